/*
 * Shows the about screen with a fixed version string and, on every resume, may reveal the
 * remove-ads and ad-settings rows based on flags held in AdsActivity's companion state.
 */
package com.pellafen.passes

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pellafen.shared.AdmobAdsActivity
import com.pellafen.shared.AdsActivity

class AboutActivity : AdmobAdsActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_about)

		val appVersionNameView = findViewById<TextView>(R.id.versionTextView)
		appVersionNameView.text = "1.9.0"
	}
	
	public override fun onResume() {
		super.onResume()
		
		// Both rows keep their layout visibility unless ads are still on and billing works; the
		// settings row also needs a consent form.
		if (AdsActivity.mIsAdvertisingDisabled == false && AdsActivity.mIsBillingAvailable == true) {
			val removeAds = findViewById<LinearLayout>(R.id.remove_ads)
			removeAds.visibility = View.VISIBLE

			if (isConsentFormAvailable) {
				val adSetting = findViewById<LinearLayout>(R.id.adSettingsView)
				adSetting.visibility = View.VISIBLE
			}
		}
	}
}
