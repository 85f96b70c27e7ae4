/*
 * Stores cards as Gson JSON strings in the default shared preferences, one key per numbered slot
 * from 1 to MAX_NUM_CARDS. Every lookup reads and parses a single slot, so getAll, isFull and
 * isAtLeastOneDefined scan all slots in order. add gives a new card the first empty slot before
 * writing, and delete empties a slot by storing an empty string, which get treats as no card.
 */
package com.pellafen.passes

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import java.util.ArrayList

/**
 * Persists and retrieves card details to/from SharedPreferences.
 *
 * The data is Gson JSON Strings.
 */
object CardTracker {
	private const val MAX_NUM_CARDS = 1000
	private var sharedPreferences: SharedPreferences? = null

	fun add(context: Context, card:Card) {
		if (card.id == Card.CREATE_NEW_CARD) {
			card.id = getNextAvailableId(context)
		}

		// Convert the card object to a JSON string
		val gson = Gson()
		val jsonCard = gson.toJson(card)

		// Write the JSON string to shared preferences
		getPrefs(context).edit().putString(getKeyName(card.id), jsonCard).commit()
	}

	private fun getNextAvailableId(context: Context): Int {
		// Aside from starting the search at 1, this algorithm reuses the first available ID
		var i = 1
		while (i < MAX_NUM_CARDS + 1) {
			if (get(context, i) == null) {
				return i
			}
			i++
		}
		throw IllegalStateException("Storage is full")
	}

	fun delete(context:Context, cardId:Int):Boolean {
		// commit writes synchronously and returns whether the write succeeded.
		return getPrefs(context).edit().putString(getKeyName(cardId), "").commit()
	}

	fun getName(context:Context, cardId:Int):String? {
		val card = get(context, cardId)
		if (card != null) {
			return card.name
		}
		return null
	}

	operator fun get(context: Context, id: Int): Card? {
		val gson = Gson()
		val jsonCard = getPrefs(context).getString(getKeyName(id), "")
		var card: Card? = null
		if (jsonCard != "") {
			card = gson.fromJson(jsonCard, Card::class.java)
		}
		return card
	}

	fun getAll(context: Context): List<Card> {
		val allCards = ArrayList<Card>()
		var i = 1
		while (i < MAX_NUM_CARDS + 1) {
			val card = get(context, i)
			if (card != null) {
				allCards.add(card)
			}
			i++
		}
		// Favorites sort first because false orders before true on the negated flag, and names
		// then compare ignoring case, e.g. favorite "zoo" precedes non-favorites "Apple" and
		// "bank".
		return allCards.sortedWith<Card>(compareBy<Card> { !it.isFavorite }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name })
	}

	fun isFull(context: Context): Boolean {
		val cardsSize = getAll(context).size
		return cardsSize == MAX_NUM_CARDS
	}

	fun isAtLeastOneDefined(context: Context): Boolean {
		var i = 1
		while (i < MAX_NUM_CARDS + 1) {
			if (get(context, i) != null) {
				return true
			}
			i++
		}
		return false
	}

	fun getIndexOfLastElement(context: Context): Int {
		// A count plus one, e.g. cards in slots 1 and 5 give 3, not the next free slot.
		return getAll(context).size + 1
	}

	private fun getKeyName(i: Int): String {
		return "Elements$i"
	}

	private fun getPrefs(context: Context): SharedPreferences {
		return if (sharedPreferences == null) {
			PreferenceManager.getDefaultSharedPreferences(context)
		} else {
			sharedPreferences!!
		}
	}
}
