/*
 * Robolectric tests that drive the app's screens end to end. Each test starts an activity, reads
 * from its shadow what it started for a result, launches that activity itself from the same
 * intent, and hands the result back with receiveResult. Cards are put into CardTracker directly
 * through the application context. List rows are read from the RecyclerView after the main looper
 * is idled. The static flag on AdsActivity is changed only inside try/finally, so later tests see
 * the default again.
 */
package com.pellafen.passes

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.os.Looper
import android.os.Parcel
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.pellafen.shared.AdsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * One test for each job of the app, started where a user starts it, with the screens' results handed
 * back as the host would; then the branches and error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
	/**
	 * A getter, so each use gets the current test's application.
	 */
	private val context get() = RuntimeEnvironment.getApplication()

	/**
	 * New cards carry Card.CREATE_NEW_CARD as their id. The tests expect CardTracker.add to give
	 * them the lowest free id, starting at 1, and to write it back into the object.
	 */
	private fun card(name: String, isFavorite: Boolean = false, contents: String = "4006381333931", format: BarcodeFormat? = BarcodeFormat.EAN_13) =
		Card(Card.CREATE_NEW_CARD, name, contents, format, "4 006381 333931", "Back door", Icon.GIFT_CARD, isFavorite, Card.VERSION)

	/**
	 * setup() runs create, start, postCreate, resume and visible, so onResume has built the list
	 * before the activity is returned.
	 */
	private fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent()): T =
		Robolectric.buildActivity(type, intent).setup().get()

	/**
	 * Runs work posted to the main looper, such as RecyclerView layout and dialog click handlers.
	 */
	private fun idle() = shadowOf(Looper.getMainLooper()).idle()

	private fun rows(main: MainActivity): List<View> {
		idle()
		val list = main.findViewById<RecyclerView>(R.id.cardsRecyclerView)
		// Only rows that have been laid out count as children, so the tests keep their lists
		// short.
		return (0 until list.childCount).map { list.getChildAt(it) }
	}

	private fun names(main: MainActivity) = rows(main).map { it.findViewById<TextView>(R.id.listCardName).text.toString() }

	private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

	private fun barcode(activity: Activity) = (activity.findViewById<ImageView>(R.id.barcodeImageView).drawable as BitmapDrawable?)?.bitmap

	/**
	 * Uses the same keys that ScanActivity returns, so results can be handed back without a
	 * camera.
	 */
	private fun scanResult(contents: String, format: String) =
		Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format)

	/** The intent that the caller started next for a result, which must be for the given activity. */
	private fun started(caller: Activity, type: Class<out Activity>): Intent {
		// nextStartedActivityForResult takes the intent off the shadow's queue, so a second call
		// gets the next one.
		val intent = shadowOf(caller).nextStartedActivityForResult.intent
		assertEquals(type.name, intent.component!!.className)
		return intent
	}

	/** Starts the activity from the intent that the caller started for a result, as the host would. */
	private fun <T : Activity> follow(caller: Activity, type: Class<T>): Pair<Intent, T> {
		val intent = started(caller, type)
		// The activity gets the exact started intent, extras included.
		return intent to launch(type, intent)
	}

	/**
	 * Clicks the options item directly, without opening the menu.
	 */
	private fun save(editor: EditCardActivity) = shadowOf(editor).clickMenuItem(R.id.menu_item_save)

	@Test
	fun startListsFavouritesFirstThenNamesIgnoringCaseOrShowsHint() {
		assertEquals(View.VISIBLE, launch(MainActivity::class.java).findViewById<View>(R.id.noCardsTextView).visibility)

		listOf(card("beta"), card("Zulu", isFavorite = true), card("Alpha")).forEach { CardTracker.add(context, it) }
		val main = launch(MainActivity::class.java)
		assertEquals(View.GONE, main.findViewById<View>(R.id.noCardsTextView).visibility)
		// The favourite comes first, then names ignoring case, so Alpha sorts before beta.
		assertEquals(listOf("Zulu", "Alpha", "beta"), names(main))
		// Only the favourite row shows its star.
		assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), rows(main).map { it.findViewById<View>(R.id.starImageView).visibility })
		assertNotNull(rows(main)[0].findViewById<ImageView>(R.id.listImageView).drawable)
	}

	@Test
	fun addCardByScanningStoresItUnderFreeIdAndListsIt() {
		val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
		val main = controller.get()
		shadowOf(main).clickMenuItem(R.id.menu_item_add)
		val permission = started(main, CameraPermissionActivity::class.java)
		// The scan result reaches MainActivity as the result of its permission request, the only
		// request it started.
		shadowOf(main).receiveResult(permission, Activity.RESULT_OK, scanResult("PASS-42", "QR_CODE"))

		// The scanned text is expected in the editor's contents field.
		val (_, editor) = follow(main, EditCardActivity::class.java)
		assertEquals("PASS-42", text(editor, R.id.barcodeContentsEditText))
		assertNotNull(barcode(editor))
		editor.findViewById<EditText>(R.id.cardNameEditText).setText("Cinema")
		save(editor)
		assertTrue(editor.isFinishing)
		// The first card stored gets id 1.
		val stored = CardTracker.get(context, 1)!!
		assertEquals(listOf("Cinema", "PASS-42"), listOf(stored.name, stored.barcodeContents))
		assertEquals(BarcodeFormat.QR_CODE, stored.barcodeFormat)

		// Pausing and resuming reruns onResume, which rebuilds the adapter from storage.
		controller.pause().resume()
		assertEquals(listOf("Cinema"), names(main))
	}

	@Test
	fun addWithStorageFullSaysSoAndStartsNothing() {
		(1..1000).forEach { CardTracker.add(context, card("Card $it").copy(id = it)) }
		// Ids 1 to 1000 are set explicitly, and the test expects this many cards to fill the
		// store.
		val main = launch(MainActivity::class.java)
		shadowOf(main).clickMenuItem(R.id.menu_item_add)
		assertEquals(main.getString(R.string.error_storage_full), ShadowToast.getTextOfLatestToast())
		// Null means no screen was started for a result.
		assertNull(shadowOf(main).nextStartedActivityForResult)
	}

	@Test
	fun cameraPermissionGrantedOpensScannerAndHandsItsResultBack() {
		// The permission is granted before launch, so the activity starts the scanner at once
		// without asking.
		shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
		val activity = launch(CameraPermissionActivity::class.java)
		val scan = started(activity, ScanActivity::class.java)
		assertTrue(scan.getBooleanExtra(CameraPermissionActivity.HAS_CAMERA_PERMISSION_EXTRA, false))

		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, scanResult("PASS-42", "QR_CODE"))
		// The permission screen finishes with the scanner's result as its own, which MainActivity
		// then reads.
		assertTrue(activity.isFinishing)
		assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
		assertEquals("QR_CODE", shadowOf(activity).resultIntent.getStringExtra("SCAN_RESULT_FORMAT"))
	}

	@Test
	fun cameraPermissionRefusedOnceAsksAgainRefusedTwiceOpensScannerWithoutCamera() {
		val activity = launch(CameraPermissionActivity::class.java)
		// The system answers the permission request that the activity started.
		val deny = {
			val request = shadowOf(activity).nextStartedActivityForResult.intent
			assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
			shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
		}
		// After the first refusal no scanner starts. A dialog appears instead, and its positive
		// button asks again.
		deny()
		// peek leaves the queue unchanged, so the next deny still finds the second request.
		assertNull(shadowOf(activity).peekNextStartedActivityForResult())
		(ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
		idle()
		// The second refusal still starts the scanner, this time with the flag false.
		deny()

		val scan = started(activity, ScanActivity::class.java)
		assertFalse(scan.getBooleanExtra(CameraPermissionActivity.HAS_CAMERA_PERMISSION_EXTRA, true))
	}

	@Test
	fun scanSkipsFrameWithoutBarcodeAndReturnsFirstBarcodeFound() {
		val activity = launch(ScanActivity::class.java, Intent().putExtra(CameraPermissionActivity.HAS_CAMERA_PERMISSION_EXTRA, true))
		val holder = shadowOf(activity.findViewById<SurfaceView>(R.id.previewSurfaceView)).fakeSurfaceHolder
		// The fake holder creates no surface itself, so the test calls surfaceCreated to open the
		// camera.
		holder.callbacks.forEach { it.surfaceCreated(holder) }
		// The camera field is private, so reflection reads it to drive the shadow's preview
		// callback.
		val camera = ScanActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(activity) as Camera
		assertTrue(shadowOf(camera).isPreviewing)

		// An NV21 frame at the default 640x480 preview size: white luminance, then a QR code drawn in.
		val frame = ByteArray(640 * 480 * 3 / 2) { -1 }
		// Every byte is -1, that is 0xFF, which is white luminance. No barcode is found, so the
		// activity keeps running.
		shadowOf(camera).invokePreviewCallback(frame.copyOf())
		assertFalse(activity.isFinishing)
		val matrix = MultiFormatWriter().encode("PASS-42", BarcodeFormat.QR_CODE, 300, 300)
		// Dark modules are written as 0 at index y*640+x, inside the top-left 300x300 of the
		// luminance plane. The chroma part is left untouched.
		for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix[x, y]) frame[y * 640 + x] = 0
		shadowOf(camera).invokePreviewCallback(frame)

		assertTrue(activity.isFinishing)
		assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
		assertEquals("PASS-42", shadowOf(activity).resultIntent.getStringExtra("SCAN_RESULT"))
		assertEquals("QR_CODE", shadowOf(activity).resultIntent.getStringExtra("SCAN_RESULT_FORMAT"))
		// releaseCamera ran once the barcode was found.
		assertTrue(shadowOf(camera).isReleased)
	}

	@Test
	fun scanWithoutPermissionOpensNoCameraAndBackCancels() {
		val activity = launch(ScanActivity::class.java, Intent().putExtra(CameraPermissionActivity.HAS_CAMERA_PERMISSION_EXTRA, false))
		// No callback was registered, so no camera opens.
		assertTrue(shadowOf(activity.findViewById<SurfaceView>(R.id.previewSurfaceView)).fakeSurfaceHolder.callbacks.isEmpty())
		assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noCameraPermissionTextView).visibility)
		activity.onBackPressed()
		assertTrue(activity.isFinishing)
		// Back without setResult leaves RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
	}

	@Test
	fun tappingRowShowsCardWithBarcodeAtFullBrightness() {
		CardTracker.add(context, card("Grocer"))
		val main = launch(MainActivity::class.java)
		// The row click is expected to open CardDetailActivity with that card's id.
		rows(main)[0].performClick()
		val (_, detail) = follow(main, CardDetailActivity::class.java)
		assertEquals("Grocer", detail.title)
		assertEquals("4 006381 333931", text(detail, R.id.barcodeContentsTextView))
		assertEquals("Back door", text(detail, R.id.cardNotesTextView))
		assertNotNull(barcode(detail))
		// 1.0f is full brightness. The detail screen is expected to set it whenever a barcode is
		// drawn.
		assertEquals(1.0f, detail.window.attributes.screenBrightness)
	}

	@Test
	fun contentsTheFormatCannotEncodeShowNoBarcodeAndKeepBrightness() {
		// Letters cannot be encoded as EAN_13, so WriterHelper draws nothing.
		CardTracker.add(context, card("Grocer", contents = "letters"))
		val detail = launch(CardDetailActivity::class.java, Intent().putExtra("card_id_extra", 1))
		assertNull(barcode(detail))
		// A negative value means the window keeps the system brightness.
		assertTrue(detail.window.attributes.screenBrightness < 0)
	}

	@Test
	fun editFromDetailSavesOverSameIdAndReloads() {
		listOf(card("Apple"), card("Shop")).forEach { CardTracker.add(context, it) }
		// Id 2 is Shop, the second card added.
		val detail = launch(CardDetailActivity::class.java, Intent().putExtra("card_id_extra", 2))
		shadowOf(detail).clickMenuItem(R.id.menu_item_edit)
		val (edit, editor) = follow(detail, EditCardActivity::class.java)
		assertEquals("Shop", text(editor, R.id.cardNameEditText))

		editor.findViewById<EditText>(R.id.cardNameEditText).setText("Bakery")
		editor.findViewById<EditText>(R.id.cardNotesEditText).setText("Till 2")
		// Spinner items are expected in the order of Icon's ordinals.
		editor.findViewById<Spinner>(R.id.iconSpinner).setSelection(Icon.TRAVEL_CARD.ordinal)
		// Turns favourite on; the card started with it off.
		editor.findViewById<View>(R.id.favoriteButton).performClick()
		save(editor)
		// The editor's own result is handed back, so the detail screen reloads the card.
		shadowOf(detail).receiveResult(edit, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)

		assertEquals("Bakery", detail.title)
		assertEquals("Till 2", text(detail, R.id.cardNotesTextView))
		val stored = CardTracker.get(context, 2)!!
		assertEquals(Icon.TRAVEL_CARD, stored.icon)
		assertTrue(stored.isFavorite)
		// Bakery is now a favourite, so it sorts ahead of Apple.
		assertEquals(listOf("Bakery", "Apple"), names(launch(MainActivity::class.java)))
	}

	@Test
	fun scanInEditorPutsNewContentsAndFormatAndDrawsBarcode() {
		// With a null format there is no barcode to draw at first.
		CardTracker.add(context, card("Shop", format = null))
		val editor = launch(EditCardActivity::class.java, Intent().putExtra("card_id_extra", 1))
		assertNull(barcode(editor))
		val buttons = ArrayList<View>()
		// The scan button is found by its text, and it must be the only match.
		editor.window.decorView.findViewsWithText(buttons, editor.getString(R.string.button_scan), View.FIND_VIEWS_WITH_TEXT)
		buttons.single().performClick()
		val permission = started(editor, CameraPermissionActivity::class.java)

		// The format name CODE_128 is expected to be stored as the enum value on save.
		shadowOf(editor).receiveResult(permission, Activity.RESULT_OK, scanResult("987654", "CODE_128"))
		assertEquals("987654", text(editor, R.id.barcodeContentsEditText))
		assertNotNull(barcode(editor))
		save(editor)
		assertEquals(BarcodeFormat.CODE_128, CardTracker.get(context, 1)!!.barcodeFormat)
	}

	@Test
	fun saveWithEmptyNameShowsErrorAndStoresNothingThenCardMadeByHandIsStored() {
		val editor = launch(EditCardActivity::class.java, Intent()
			.putExtra(EditCardActivity.CARD_BARCODE_RESULT_EXTRA, "PASS-42")
			.putExtra(EditCardActivity.CARD_BARCODE_RESULT_FORMAT_EXTRA, "QR_CODE"))
		save(editor)
		// The error sits on the name field. Nothing is stored, and the editor stays open.
		assertEquals(editor.getString(R.string.error_name_is_required), editor.findViewById<EditText>(R.id.cardNameEditText).error)
		assertFalse(editor.isFinishing)
		assertFalse(CardTracker.isAtLeastOneDefined(context))

		// Opened with neither a card id nor a scan: the star toggles and Save stores a new card.
		val byHand = launch(EditCardActivity::class.java)
		byHand.findViewById<View>(R.id.favoriteButton).performClick()
		byHand.findViewById<EditText>(R.id.cardNameEditText).setText("Library")
		save(byHand)
		assertEquals(listOf("Library"), names(launch(MainActivity::class.java)))
		// Id 1 is still free, because the first editor stored nothing.
		assertTrue(CardTracker.get(context, 1)!!.isFavorite)
	}

	@Test
	fun backWithEditsAsksBeforeDiscardingAndWithoutLeavesAtOnce() {
		CardTracker.add(context, card("Shop"))
		val unchanged = launch(EditCardActivity::class.java, Intent().putExtra("card_id_extra", 1))
		// With no edits, back finishes at once and shows no dialog.
		unchanged.onBackPressed()
		assertTrue(unchanged.isFinishing)

		val editor = launch(EditCardActivity::class.java, Intent().putExtra("card_id_extra", 1))
		editor.findViewById<EditText>(R.id.cardNameEditText).setText("Bakery")
		editor.onBackPressed()
		// The negative button keeps the user in the editor.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
		assertFalse(editor.isFinishing)
		editor.onBackPressed()
		// The positive button discards the edits. idle runs the click handler before isFinishing
		// is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
		idle()
		assertTrue(editor.isFinishing)
		// The stored name is unchanged, so discarding wrote nothing.
		assertEquals("Shop", CardTracker.get(context, 1)!!.name)
	}

	@Test
	fun deleteAfterConfirmingRemovesCardAndFreesItsId() {
		listOf(card("Apple"), card("Shop")).forEach { CardTracker.add(context, it) }
		val detail = launch(CardDetailActivity::class.java, Intent().putExtra("card_id_extra", 1))
		shadowOf(detail).clickMenuItem(R.id.menu_item_delete)
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
		idle()
		assertTrue(detail.isFinishing)
		assertEquals(listOf("Shop"), names(launch(MainActivity::class.java)))

		val next = card("Cinema")
		CardTracker.add(context, next)
		// Id 1, freed by the delete, is reused before id 3.
		assertEquals(1, next.id)
	}

	@Test
	fun aboutShowsVersionAndRemoveAdsOnlyWithBilling() {
		val main = launch(MainActivity::class.java)
		shadowOf(main).clickMenuItem(R.id.menu_item_about)
		// About was started without a request for a result, so it comes from nextStartedActivity.
		val about = launch(AboutActivity::class.java, shadowOf(main).nextStartedActivity)
		assertEquals("1.9.0", text(about, R.id.versionTextView))
		// Billing is off by default, so no remove-ads entry shows.
		assertEquals(View.GONE, about.findViewById<View>(R.id.remove_ads).visibility)

		// This is a static flag. It is reset in finally so it cannot carry over into later tests
		// in the same process.
		AdsActivity.mIsBillingAvailable = true
		try {
			val paidReady = launch(AboutActivity::class.java)
			assertEquals(View.VISIBLE, paidReady.findViewById<View>(R.id.remove_ads).visibility)
			assertEquals(View.GONE, paidReady.findViewById<View>(R.id.adSettingsView).visibility)
		} finally {
			AdsActivity.mIsBillingAvailable = false
		}
	}

	@Test
	fun cardsLastAsJsonAndThroughParcels() {
		val stored = card("Shop", isFavorite = true)
		CardTracker.add(context, stored)
		// Reading the card back equal to the original shows that every field survives storage.
		assertEquals(stored, CardTracker.get(context, stored.id))

		// A card with a null format is round-tripped through the parcel as well.
		for (original in listOf(stored, card("Plain", format = null))) {
			val parcel = Parcel.obtain()
			original.writeToParcel(parcel, 0)
			// Rewinds the parcel before reading it back.
			parcel.setDataPosition(0)
			assertEquals(original, Card.CREATOR.createFromParcel(parcel))
			parcel.recycle()
		}
	}
}
