/*
 * Shows the stored cards in a list and routes the user to the other screens. A row tap opens
 * CardDetailActivity with that card's id. The add item goes through CameraPermissionActivity, and
 * a scan result coming back from it is forwarded to EditCardActivity with the barcode text and
 * format. The list and its empty hint are rebuilt from CardTracker in onResume, so the adapter
 * field is set only after the first resume. Changes made on those screens show once this activity
 * is in the foreground again.
 */
package com.pellafen.passes

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pellafen.shared.AdmobAdsActivity

/**
 * The launcher activity: lists the stored cards and adds new ones by scanning.
 */
class MainActivity : AdmobAdsActivity(), CardsAdapter.CardClickListener {
	/**
	 * Replaced on every resume. onCardClick reads ids through whichever adapter is current, so
	 * positions always refer to the list last shown.
	 */
	private lateinit var adapter: CardsAdapter

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		findViewById<RecyclerView>(R.id.cardsRecyclerView).layoutManager = LinearLayoutManager(this)
	}

	override fun onResume() {
		super.onResume()
		// Reloaded on every resume, so saved, edited and deleted cards show.
		adapter = CardsAdapter(CardTracker.getAll(this), this)
		findViewById<RecyclerView>(R.id.cardsRecyclerView).adapter = adapter
		// The hint comes from its own CardTracker query, not from the adapter's item count.
		findViewById<TextView>(R.id.noCardsTextView).visibility =
			if (CardTracker.isAtLeastOneDefined(this)) View.GONE else View.VISIBLE
	}

	override fun onCardClick(position: Int) {
		val intent = Intent(this, CardDetailActivity::class.java)
		// The key is a bare string, so it must stay equal to the one that the receiving screen and
		// JobsTest use.
		intent.putExtra("card_id_extra", adapter.getIdForPosition(position))
		startActivityForResult(intent, CardDetailActivity.CARD_DETAIL_ACTIVITY_REQUEST_CODE)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_main, menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			// A full store stops the add flow before any camera screen opens. JobsTest reaches
			// this branch by storing ids 1 to 1000.
			R.id.menu_item_add -> if (CardTracker.isFull(this)) {
				Toast.makeText(this, R.string.error_storage_full, Toast.LENGTH_LONG).show()
			} else {
				// The result of this request arrives in onActivityResult. CameraPermissionActivity
				// passes the scanner's result back as its own.
				startActivityForResult(Intent(this, CameraPermissionActivity::class.java), CAMERA_PERMISSION_ACTIVITY_REQUEST_CODE)
			}
			R.id.menu_item_about -> startActivity(Intent(this, AboutActivity::class.java))
			else -> return super.onOptionsItemSelected(item)
		}
		return true
	}

	@Deprecated("Deprecated in Java")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// A scanned barcode opens the editor for a new card.
		if (requestCode == CAMERA_PERMISSION_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			val intent = Intent(this, EditCardActivity::class.java)
			// These are the keys that ScanActivity sets. The format travels as the enum's name,
			// e.g. QR_CODE.
			intent.putExtra(EditCardActivity.CARD_BARCODE_RESULT_EXTRA, data.getStringExtra("SCAN_RESULT"))
			intent.putExtra(EditCardActivity.CARD_BARCODE_RESULT_FORMAT_EXTRA, data.getStringExtra("SCAN_RESULT_FORMAT"))
			startActivityForResult(intent, EditCardActivity.EDIT_CARD_ACTIVITY_REQUEST_CODE)
		}
	}

	companion object {
		private const val CAMERA_PERMISSION_ACTIVITY_REQUEST_CODE = 5122
	}
}
