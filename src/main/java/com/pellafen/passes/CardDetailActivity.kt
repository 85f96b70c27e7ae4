/*
 * Shows one stored card, drawing its barcode and raising screen brightness to full when the
 * barcode is shown, and offers edit and delete from the menu. The card ID comes from the launching
 * intent or, after recreation, from the saved state, and setUpView reloads the card from
 * CardTracker by that ID. Returning RESULT_OK after an edit or delete tells the caller its card
 * data changed.
 */
package com.pellafen.passes

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.pellafen.shared.AdmobAdsActivity

class CardDetailActivity : AdmobAdsActivity() {
	private var card: Card? = null
	private var cardId = -1

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_card_detail)

		// The saved ID takes precedence over the intent, so a recreated screen shows the card it
		// last showed, including one whose ID an edit changed.
		cardId = if (savedInstanceState != null) {
			savedInstanceState.getInt(ICICLE_CARD_ID)
		} else {
			intent.getIntExtra("card_id_extra", -1)
		}

		setUpView()
	}

	private fun setUpView() {
		card = CardTracker.get(this, cardId)
		// setUpView assumes a card exists for cardId; the !! throws if CardTracker returns null,
		// such as for the default -1.
		setTitle(card!!.name)
		findViewById<TextView>(R.id.barcodeContentsTextView).text = card!!.displayBarcodeContents
		findViewById<TextView>(R.id.cardNotesTextView).text = card!!.userNotes

		// Draw the barcode and, if it was shown, raise the screen brightness
		val barcodeImageView = findViewById<ImageView>(R.id.barcodeImageView)
		if (WriterHelper.showBarcode(windowManager, card!!.barcodeContents, card!!.barcodeFormat, barcodeImageView)) {
			val attributes: WindowManager.LayoutParams = window.attributes
			// A value of 1.0f is full brightness for this window only, and it takes effect when
			// the attributes are written back.
			attributes.screenBrightness = 1.0f
			window.attributes = attributes
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putInt(ICICLE_CARD_ID, cardId)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_card_detail, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> onBackPressed()
			R.id.menu_item_edit -> {
				val intent = Intent(this, EditCardActivity::class.java)
				intent.putExtra("card_id_extra", cardId)
				startActivityForResult(intent, EditCardActivity.EDIT_CARD_ACTIVITY_REQUEST_CODE)
			}
			R.id.menu_item_delete -> delete()
			else -> return super.onOptionsItemSelected(item)
		}
		return true
	}

	@Deprecated("Deprecated in Java")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// After a successful edit, this screen reports RESULT_OK to its own caller. It then
		// reloads using the ID the editor returns under CARD_ID_KEY, which differs from the extra
		// key used to start it. A missing extra gives -1.
		if (requestCode == EditCardActivity.EDIT_CARD_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK)
				cardId = data?.getIntExtra(EditCardActivity.CARD_ID_KEY, -1) ?: -1
				setUpView()
			}
		}
	}

	private fun delete() {
		AlertDialog.Builder(this).setMessage(R.string.confirmation_delete_this_card)
			.setNegativeButton(R.string.button_label_cancel, null)
			.setPositiveButton(R.string.button_label_delete) {
				_, _ -> 
				CardTracker.delete(this, card!!.id)
				setResult(RESULT_OK)
				finish()
			}.show()
	}

	companion object {
		const val CARD_DETAIL_ACTIVITY_REQUEST_CODE = 3682
		private const val ICICLE_CARD_ID = "icicle_card_id"
	}
}
