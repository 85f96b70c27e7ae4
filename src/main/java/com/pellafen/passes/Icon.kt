/*
 * Enumerates the icon choices a card can show. Each constant overrides resource() with its
 * drawable id, and getDrawable resolves that id through ContextCompat. EditCardActivity uses the
 * order of Icon.values() as spinner positions, so that order must stay stable.
 */
package com.pellafen.passes

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

enum class Icon {
    CREDIT_CARD {
        override fun resource(): Int {
            return R.drawable.ic_credit_card_black_24dp
        }
    },
    GIFT_CARD {
        override fun resource(): Int {
            return R.drawable.ic_card_giftcard_black_24dp
        }
    },
    LOYALTY_CARD {
        override fun resource(): Int {
            return R.drawable.ic_loyalty_black_24dp
        }
    },
    MEMBERSHIP_CARD {
        override fun resource(): Int {
            return R.drawable.ic_card_membership_black_24dp
        }
    },
    TRAVEL_CARD {
        override fun resource(): Int {
            return R.drawable.ic_card_travel_black_24dp
        }
    };

    /**
     * Each constant must supply its own drawable id.
     */
    abstract fun resource(): Int

    /**
     * Returns the nullable result of ContextCompat.getDrawable for this icon's resource.
     */
    fun getDrawable(context: Context): Drawable? {
        return ContextCompat.getDrawable(context, resource())
    }
}
