/*
 * Runs the camera preview on a SurfaceView and feeds each preview frame to a zxing
 * MultiFormatReader until one frame decodes. It then returns the decoded text and format name as
 * the activity's result and finishes. The camera is opened only once the surface exists, in
 * surfaceCreated. It is released both when a barcode is found and when the surface goes away.
 * releaseCamera sets the field to null, so a second call finds nothing and does nothing.
 */
package com.pellafen.passes

import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.pellafen.shared.AdmobAdsActivity

/**
 * Decodes the camera's preview frames and returns the first barcode found as SCAN_RESULT and
 * SCAN_RESULT_FORMAT. Without camera permission it opens no camera.
 */
@Suppress("DEPRECATION")
class ScanActivity : AdmobAdsActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {
	private var camera: Camera? = null
	/**
	 * One reader serves every frame. The finally block resets it after each attempt, whether or
	 * not that attempt decoded.
	 */
	private val reader = MultiFormatReader()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_scan)

		// Without the flag the surface gets no callback, so no camera is ever opened, and back
		// leaves with RESULT_CANCELED.
		if (intent.getBooleanExtra(CameraPermissionActivity.HAS_CAMERA_PERMISSION_EXTRA, false)) {
			findViewById<SurfaceView>(R.id.previewSurfaceView).holder.addCallback(this)
		} else {
			findViewById<TextView>(R.id.noCameraPermissionTextView).visibility = View.VISIBLE
		}
	}

	override fun surfaceCreated(holder: SurfaceHolder) {
		// The preview callback is set before startPreview, so every frame reaches onPreviewFrame.
		camera = Camera.open().apply {
			setPreviewDisplay(holder)
			setPreviewCallback(this@ScanActivity)
			startPreview()
		}
	}

	override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

	override fun surfaceDestroyed(holder: SurfaceHolder) = releaseCamera()

	/**
	 * Frames are NV21: their first width x height bytes are the luminance that zxing reads.
	 */
	override fun onPreviewFrame(data: ByteArray, camera: Camera) {
		val size = camera.parameters.previewSize
		// The crop rectangle runs from 0,0 to the full width and height, so the whole frame is
		// searched, e.g. 640x480 in JobsTest.
		val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
		val result = try {
			reader.decode(BinaryBitmap(HybridBinarizer(source)))
		} catch (e: ReaderException) {
			// A frame without a barcode is skipped, and the camera keeps delivering frames.
			return
		} finally {
			reader.reset()
		}
		// The camera is released before the result is set, so no later frame can decode again.
		releaseCamera()
		setResult(RESULT_OK, Intent()
			.putExtra("SCAN_RESULT", result.text)
			.putExtra("SCAN_RESULT_FORMAT", result.barcodeFormat.name))
		finish()
	}

	private fun releaseCamera() {
		camera?.run {
			setPreviewCallback(null)
			stopPreview()
			release()
		}
		camera = null
	}
}
