/*
 * Binds each card in the list to a CardView row for a RecyclerView. onCreateViewHolder inflates
 * list_item_card, and onBindViewHolder hands the position to ViewHolder.bindView, which fills in
 * the icon, name, favorite star, click handler and margins. Clicks report only the bound position
 * through CardClickListener, and getIdForPosition turns that position back into the card's id.
 * bindView, getItemCount and getIdForPosition all read the same cards list.
 */
package com.pellafen.passes

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Provides a binding from a list of cards to card views that are inflated and
 * added to a RecyclerView.
 */
class CardsAdapter(private var cards: List<Card>,
                   private val clickListener: CardClickListener) : RecyclerView.Adapter<CardsAdapter.ViewHolder>() {

    /**
     * Receives the adapter position the row was bound at, not a card id; resolve it with
     * getIdForPosition.
     */
    interface CardClickListener {
        fun onCardClick(position: Int)
    }

    /**
     * Inner so that bindView can read the adapter's cards list and clickListener.
     */
    inner class ViewHolder(private val cardView: CardView) : RecyclerView.ViewHolder(cardView) {
        fun bindView(position: Int) {
            val context = cardView.context
            val card = cards[position]
            cardView.findViewById<ImageView>(R.id.listImageView).setImageDrawable(card.icon.getDrawable(cardView.context))

            val nameTextView = cardView.findViewById<TextView>(R.id.listCardName)
            nameTextView.text = card.name

            if (card.isFavorite) {
                cardView.findViewById<ImageView>(R.id.starImageView).setImageDrawable(
                    ContextCompat.getDrawable(context, R.drawable.ic_star_filled_24dp)
                )
                cardView.findViewById<ImageView>(R.id.starImageView).visibility = View.VISIBLE
            } else {
                // Hiding the star explicitly matters because a recycled view may still show the
                // star from an earlier favorite card.
                cardView.findViewById<ImageView>(R.id.starImageView).visibility = View.GONE
            }

            // The lambda captures the position at bind time and replaces any listener left from a
            // previous binding of this view.
            cardView.setOnClickListener { clickListener.onCardClick(position) }

            // Give an extra large, bottom margin to the last item in the list
            val leftMargin = context.resources.getDimension(R.dimen.cardview_layout_margin_left).toInt()
            val topMargin = context.resources.getDimension(R.dimen.cardview_layout_margin_top).toInt()
            val rightMargin = context.resources.getDimension(R.dimen.cardview_layout_margin_right).toInt()
            val bottomMargin = context.resources.getDimension(R.dimen.cardview_layout_margin_bottom).toInt()
            val lastItemBottomMargin = context.resources.getDimension(R.dimen.cardview_layout_margin_bottom_large).toInt()
            // Inflating with the RecyclerView as parent gives RecyclerView.LayoutParams, which
            // extend MarginLayoutParams, so this cast holds.
            val params = cardView.layoutParams as ViewGroup.MarginLayoutParams
            // The comparison uses CardTracker's index, not cards.size. For example, if
            // getIndexOfLastElement returns 5, only position 3 gets the large bottom margin. The
            // else branch restores the normal margin on reused views.
            if (position == CardTracker.getIndexOfLastElement(context) - 2) {
                params.setMargins(leftMargin, topMargin, rightMargin, lastItemBottomMargin)
            } else {
                params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardsAdapter.ViewHolder {
        val cardView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_card, parent, false) as CardView
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(holder: CardsAdapter.ViewHolder, position: Int) {
        holder.bindView(position)
    }

    override fun getItemCount() = cards.size

    /**
     * Throws IndexOutOfBoundsException for a position outside the cards list.
     */
    fun getIdForPosition(position: Int): Int {
        return cards[position].id
    }
}
