/*
 * Encodes card contents with zxing's MultiFormatWriter into a black-and-white bitmap and shows it
 * in an ImageView. The size follows the display width: square for 2D formats, and a third as tall
 * for linear ones. Callers use the Boolean result to learn whether a barcode is shown.
 */
package com.pellafen.passes

import android.graphics.Bitmap
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

/**
 * Draws a card's barcode into an ImageView, sized from the display's width.
 */
object WriterHelper {
	private val TWO_D_FORMATS = setOf(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC, BarcodeFormat.MAXICODE)

	/**
	 * Returns true when a barcode was drawn; with no contents or format, or contents that the
	 * format cannot encode, the view shows none.
	 */
	fun showBarcode(windowManager: WindowManager, contents: String?, format: BarcodeFormat?, imageView: ImageView): Boolean {
		val displayMetrics = DisplayMetrics()
		windowManager.defaultDisplay.getMetrics(displayMetrics)
		val width = displayMetrics.widthPixels
		// For example, a 1080-pixel-wide display gives 1080x1080 for QR_CODE and 1080x360 for
		// EAN_13. The bitmap itself takes the matrix's own dimensions.
		val height = if (format in TWO_D_FORMATS) width else width / 3

		val bitmap = if (contents == null || format == null) null else try {
			val matrix = MultiFormatWriter().encode(contents, format, width, height)
			val pixels = IntArray(matrix.width * matrix.height) {
				// Pixels are filled row by row: index i is column i % width and row i / width.
				if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE
			}
			Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
		} catch (e: WriterException) {
			null
		} catch (e: IllegalArgumentException) {
			null
		}
		// Setting null clears any barcode the view showed before.
		imageView.setImageBitmap(bitmap)
		return bitmap != null
	}
}
