package com.pellafen.passes

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.pellafen.shared.AdmobAdsActivity

class EditCardActivity : AdmobAdsActivity() {

    companion object {
        const val CARD_ID_KEY = "card_id_key"

        const val CARD_BARCODE_RESULT_EXTRA = "card_barcode_result_extra"
        const val CARD_BARCODE_RESULT_FORMAT_EXTRA = "card_barcode_result_format_extra"

        // Request code associated with this Activity.
        const val EDIT_CARD_ACTIVITY_REQUEST_CODE = 23489

        // This is to differentiate the requests in onActivityResult to know whether a scan has been
        // returned for the Edit activity.
        private const val CAMERA_PERMISSION_ACTIVITY_REQUEST_CODE = 3211

        // Indicates that no card ID has been set.
        private const val NO_CARD_ID = -1

        // These are for saving and restoring the instance state
        private const val CARD_ID_ICICLE_KEY = "card_id_icicle_key"
        private const val CONTENTS_ICICLE_KEY = "contents_icicle_key"
        private const val FORMAT_ICICLE_KEY = "format_icicle_key"
        private const val IS_FAVORITE_ICICLE_KEY = "is_favorite_icicle_key"
    }

    private var card: Card? = null

    private var cardId = NO_CARD_ID
    private var barcodeResultFormat: BarcodeFormat? = null
    private var barcodeContents: String? = null

    private var isFavorite = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_edit)

        setTitle(getString(R.string.title_edit))

        // Set up the icon spinner.
        val spinner = findViewById<Spinner>(R.id.iconSpinner)
        spinner.adapter = IconSpinnerAdapter(this, Icon.values().asList())

        if (savedInstanceState != null) {
            // If the instance is being restored, then populate various member variables with the
            // latest data.
            cardId = savedInstanceState.getInt(CARD_ID_ICICLE_KEY)
            // Missing contents restore as an empty string, while a missing format restores as null
            // through the safe cast.
            barcodeContents = savedInstanceState.getString(CONTENTS_ICICLE_KEY) ?: ""
            barcodeResultFormat = savedInstanceState.getSerializable(FORMAT_ICICLE_KEY) as? BarcodeFormat
            isFavorite = savedInstanceState.getBoolean(IS_FAVORITE_ICICLE_KEY)

        } else if (intent.hasExtra(CARD_BARCODE_RESULT_EXTRA)
                && intent.hasExtra(CARD_BARCODE_RESULT_FORMAT_EXTRA)) {
            // If this Activity is the result of a scan from another Activity, then both a barcode
            // value and its format must be passed within the intent extras.

            // Marks a card that was created from a scan result.
            cardId = Card.CREATE_NEW_CARD

            // If the contents extra is null, onCreate returns here and skips the barcode drawing,
            // the favorite icon and the favorite button listener.
            barcodeContents = intent.getStringExtra(CARD_BARCODE_RESULT_EXTRA) ?: return
            // The format name must match a BarcodeFormat constant exactly, because valueOf throws
            // IllegalArgumentException for any other string.
            findViewById<EditText>(R.id.barcodeContentsEditText).setText(barcodeContents)

            // Fall back to CODE_39 when no format is given.
            barcodeResultFormat = BarcodeFormat.valueOf(intent.getStringExtra(
                    CARD_BARCODE_RESULT_FORMAT_EXTRA) ?: "CODE_39")
            isFavorite = false

        } else if (!intent.hasExtra("card_id_extra")) {
            // Without a card id extra, this is a new card made by hand: card stays null, and Save
            // stores it under a free id.
            cardId = Card.CREATE_NEW_CARD

        } else {
            // Load an existing card.
            cardId = intent.getIntExtra("card_id_extra", NO_CARD_ID)
            // This requires CardTracker to hold a card for this id, since the !! below throws
            // otherwise.
            card = CardTracker.get(this, cardId)
            if (card!!.isFavorite) {
                isFavorite = true
            }
            setUpViewWithCard()
        }
        WriterHelper.showBarcode(windowManager, barcodeContents, barcodeResultFormat,
                findViewById(R.id.barcodeImageView))
        setUpFavoriteIcon(isFavorite)

        findViewById<ImageButton>(R.id.favoriteButton).setOnClickListener {
            isFavorite = !isFavorite
            setUpFavoriteIcon(isFavorite)
        }
    }

    override fun onResume() {
        super.onResume()
        // This hides the progress bar that onScanClicked shows, once the screen comes back from
        // the camera flow.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // This is to preserve data if the activity lifecycle is interrupted by something like
        // screen rotation.
        outState.putString(CONTENTS_ICICLE_KEY, barcodeContents)
        // Only these four fields are saved, not card, so after a restore card is null and isEdited
        // reports an edit.
        outState.putSerializable(FORMAT_ICICLE_KEY, barcodeResultFormat)
        outState.putInt(CARD_ID_ICICLE_KEY, cardId)
        outState.putBoolean(IS_FAVORITE_ICICLE_KEY, isFavorite)
    }

    private fun setUpViewWithCard() {
        findViewById<EditText>(R.id.cardNameEditText).setText(card!!.name)

        barcodeContents = card!!.barcodeContents

        findViewById<EditText>(R.id.barcodeContentsEditText).setText(
                card!!.displayBarcodeContents)

        findViewById<EditText>(R.id.cardNotesEditText).setText(card!!.userNotes)

        barcodeResultFormat = card!!.barcodeFormat
        findViewById<Spinner>(R.id.iconSpinner).setSelection(Icon.values().asList().indexOf(card!!.icon))

    }

    private fun setUpFavoriteIcon(isSelected: Boolean) {
        val iconId = if (isSelected) R.drawable.ic_star_filled_24dp else R.drawable.ic_star_border_24dp
        findViewById<ImageButton>(R.id.favoriteButton).setImageDrawable(
                ContextCompat.getDrawable(this, iconId)
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_card_edit, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.menu_item_save -> {
                if (findViewById<EditText>(R.id.cardNameEditText).text.isEmpty()) {
                    findViewById<EditText>(R.id.cardNameEditText).error = getString(R.string.error_name_is_required)
                    return true
                }

                // Publish the edited card
                card = Card(
                        cardId,
                        findViewById<EditText>(R.id.cardNameEditText).text.toString(),
                        barcodeContents ?: "",
                        barcodeResultFormat,
                        findViewById<EditText>(R.id.barcodeContentsEditText).text.toString(),
                        findViewById<EditText>(R.id.cardNotesEditText).text.toString(),
                        Icon.values().asList()[findViewById<Spinner>(R.id.iconSpinner).selectedItemPosition],
                        isFavorite,
                        Card.VERSION
                )
                // The icon is the spinner position indexed into Icon.values(), which matches
                // because the spinner adapter was built from that same list in the same order.
                CardTracker.add(this, card!!)

                // Set the result
                val intent = Intent()
                // The caller receives the same cardId the card was built with, which is -2 for a
                // card created from a scan.
                intent.putExtra(CARD_ID_KEY, cardId)
                setResult(Activity.RESULT_OK, intent)

                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (isEdited()) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.confirmation_discard_edits)
                    .setNegativeButton(R.string.button_label_cancel, null)
                    .setPositiveButton(R.string.button_label_discard) { _, _ -> super.onBackPressed() }
                    .show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * On click listener for the "SCAN" button.
     */
    fun onScanClicked(view: View) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        startActivityForResult(Intent(this, CameraPermissionActivity::class.java),
                CAMERA_PERMISSION_ACTIVITY_REQUEST_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // If this is a returned barcode scan, then handle it.
        if (requestCode == CAMERA_PERMISSION_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data == null) return

            // Process the return from the camera screen.
            barcodeContents = data.getStringExtra("SCAN_RESULT") ?: return
            findViewById<EditText>(R.id.barcodeContentsEditText).setText(barcodeContents)

            // Fall back to CODE_39 when no format is given.
            barcodeResultFormat = BarcodeFormat.valueOf(data.getStringExtra("SCAN_RESULT_FORMAT") ?: "CODE_39")
            WriterHelper.showBarcode(windowManager, barcodeContents, barcodeResultFormat, findViewById(R.id.barcodeImageView))
        }
    }

    /**
     * When card is null, every text comparison is against null and so unequal, which makes this
     * return true for scan-created or restored screens. The icon check uses identity, which is
     * enough for enum constants.
     */
    private fun isEdited(): Boolean {
        return findViewById<EditText>(R.id.cardNameEditText).text.toString() != card?.name
                || findViewById<EditText>(R.id.barcodeContentsEditText).text.toString() != card?.displayBarcodeContents
                || findViewById<EditText>(R.id.cardNotesEditText).text.toString() != card?.userNotes
                || Icon.values().asList()[findViewById<Spinner>(R.id.iconSpinner).selectedItemPosition] !== card?.icon
    }
}
