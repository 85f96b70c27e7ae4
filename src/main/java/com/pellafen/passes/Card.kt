/*
 * Holds one stored card's barcode data, display text, notes, icon and favorite flag, and flattens
 * it to a Parcel and back so it can travel in intents.
 */
package com.pellafen.passes

import android.os.Parcel
import android.os.Parcelable
import com.google.zxing.BarcodeFormat

data class Card(
	var id: Int,
	val name: String,
	val barcodeContents: String,
	val barcodeFormat: BarcodeFormat?,
	val displayBarcodeContents: String,
	val userNotes: String,
	val icon: Icon,
	val isFavorite: Boolean,
	val version: Int
): Parcelable {
	companion object {
		/**
		 * Sentinel ID meaning the card has no slot yet; CardTracker.add swaps it for the first
		 * free ID.
		 */
		const val CREATE_NEW_CARD = -2
		const val VERSION = 1
		@JvmField
		val CREATOR: Parcelable.Creator<Card> = object : Parcelable.Creator<Card> {
			// Reads fields in exactly the order writeToParcel writes them; a change on either side
			// must be mirrored, or every later field is misread.
			override fun createFromParcel(parcel: Parcel) = Card(
				parcel.readInt(),
				parcel.readString()!!,
				parcel.readString()!!,
				if (parcel.readInt() == 0) null else BarcodeFormat.valueOf(parcel.readString()!!),
				parcel.readString()!!,
				parcel.readString()!!,
				Icon.valueOf(parcel.readString()!!),
				parcel.readInt() != 0,
				parcel.readInt()
			)
			override fun newArray(size: Int): Array<Card?> {
				return arrayOfNulls(size)
			}
		}
	}

	override fun describeContents() = 0

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeInt(id)
		parcel.writeString(name)
		parcel.writeString(barcodeContents)
		// A 0/1 marker precedes the format name, so a null format round-trips as null.
		if (barcodeFormat == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			parcel.writeString(barcodeFormat.name)
		}
		parcel.writeString(displayBarcodeContents)
		parcel.writeString(userNotes)
		parcel.writeString(icon.name)
		parcel.writeInt(if (isFavorite) 1 else 0)
		parcel.writeInt(version)
	}

}
