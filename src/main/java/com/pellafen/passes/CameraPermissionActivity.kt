/*
 * Obtains camera permission before launching ScanActivity, and relays whatever ScanActivity
 * returns back to its own caller. onCreate either launches the scanner at once when permission is
 * already granted, or starts the request, showing the rationale dialog first when the system says
 * one is due. Each denial in onRequestPermissionsResult bumps askCount and asks again until the
 * limit. After that the scanner still starts but is told through HAS_CAMERA_PERMISSION_EXTRA that
 * permission is missing. onActivityResult forwards the scanner's result code and data and
 * finishes, so this activity lives only as long as the scan.
 */
package com.pellafen.passes

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pellafen.shared.AdmobAdsActivity

/**
 * The bootstrap activity responsible for requesting the CAMERA permission.
 */
class CameraPermissionActivity : AdmobAdsActivity() {
	private var askCount = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		
		setContentView(R.layout.activity_startup_wait_for_permissions)

		if (ContextCompat.checkSelfPermission(this, CAMERA_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
			startCaptureActivity(true)
		} else {
			prepareToAskForPermission()
		}
	}

	private fun prepareToAskForPermission() {
		// The rationale dialog appears only when the system reports that one is due, and its OK
		// button then sends the actual request.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, CAMERA_PERMISSION)) {
			val alertDialog = AlertDialog.Builder(this)
				.setMessage(R.string.msg_permission_rationale)
				.setPositiveButton(R.string.button_ok) {
					_, _ -> askForPermission()
				}.create()
			alertDialog.show()
		} else {
			askForPermission()
		}
	}

	private fun askForPermission() {
		ActivityCompat.requestPermissions(this, arrayOf(CAMERA_PERMISSION), PERMISSIONS_REQUEST_CODE)
	}

	public override fun onRequestPermissionsResult(
		requestCode: Int,  permissions: Array<String>, grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		when (requestCode) {
			PERMISSIONS_REQUEST_CODE -> {
				if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startCaptureActivity(true)
				} else {
					// The first request isn't counted: with a limit of 2, the first denial asks
					// again and the second launches the scanner without permission.
					askCount++
					if (askCount < MAX_TIMES_TO_ASK_FOR_PERMISSION) {
						val alertDialog = AlertDialog.Builder(this)
							.setMessage(R.string.msg_permission_rationale)
							.setPositiveButton(R.string.button_ok) {
								_, _ -> askForPermission()
							}.create()
						alertDialog.show()
					} else {
						startCaptureActivity(false)
					}
				}
				return
			}
			else -> throw UnsupportedOperationException()
		}
	}

	private fun startCaptureActivity(hasCameraPermission: Boolean) {
		val intent = Intent()
			.setClass(this@CameraPermissionActivity, ScanActivity::class.java)
		intent.putExtra("SAVE_HISTORY", false)
		intent.putExtra(HAS_CAMERA_PERMISSION_EXTRA, hasCameraPermission)
		intent.action = "com.pellafen.passes.SCAN"

		// The request code only marks this launch; onActivityResult forwards every result without
		// checking it.
		@Suppress("DEPRECATION")
		startActivityForResult(intent, ACTIVITY_REQUEST_CODE)
	}

	@Deprecated("Deprecated in Java")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Send back whatever ScanActivity returned
		setResult(resultCode, data)
		finish()
	}

	companion object {
		private val TAG = "CameraPermissionActivity"
		private const val PERMISSIONS_REQUEST_CODE = 101
		private const val MAX_TIMES_TO_ASK_FOR_PERMISSION = 2
		private const val CAMERA_PERMISSION = Manifest.permission.CAMERA
		private const val ACTIVITY_REQUEST_CODE = 201

		const val HAS_CAMERA_PERMISSION_EXTRA = "has_camera_permission_extra"
	}
}
