// Stand-in for the maker's ad screen base of its ads and billing library: no ad network, so no
// consent form is ever available.
package com.pellafen.shared

open class AdmobAdsActivity : AdsActivity() {
	val isConsentFormAvailable = false
}
