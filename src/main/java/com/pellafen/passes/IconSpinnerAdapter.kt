/*
 * Adapts a list of Icon values to a Spinner. The closed view and each dropdown row are both drawn
 * by inflating icon_spinner_choice and setting its image from the icon's resource id. The
 * simple_spinner_dropdown_item layout given to ArrayAdapter is never used for display, because
 * both overrides route through getIconView.
 */
package com.pellafen.passes

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

/**
 * Creates either the closed or expanded spinner view with icon.
 */
class IconSpinnerAdapter(context: Context, val icons: List<Icon>) :
        ArrayAdapter<Icon>(context, android.R.layout.simple_spinner_dropdown_item, icons) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Display the closed view.
        return getIconView(position, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Display the expanded dropdown view.
        return getIconView(position, parent)
    }

    private fun getIconView(position: Int, parent: ViewGroup): View {
        // The context must be an Activity, or this cast throws ClassCastException;
        // EditCardActivity passes itself.
        val activity = context as Activity
        val inflater = activity.layoutInflater

        // convertView is ignored, so each call inflates a new row; attachToRoot is false because
        // the Spinner adds the row itself.
        val rowView = inflater.inflate(R.layout.icon_spinner_choice, parent, false)
        rowView.findViewById<ImageView>(R.id.spinnerIconView).setImageResource(icons[position].resource())
        return rowView
    }
}
