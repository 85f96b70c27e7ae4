// Stand-in for the maker's ads and billing library, which is not rebuilt: it shows no ads and sells
// nothing. It answers unpaid: advertising is on and billing is not available.
package com.pellafen.shared

import androidx.appcompat.app.AppCompatActivity

open class AdsActivity : AppCompatActivity() {
	companion object {
		// Only a test's own call may change these.
		var mIsAdvertisingDisabled = false
		var mIsBillingAvailable = false
	}
}
