/*
 * Owns one interstitial ad per controller. LoadAds creates it and starts loading, and it loads
 * again after each close so that a later ShowAd has an ad ready. ShowAd does nothing until LoadAds
 * has run and an ad has finished loading.
 */
package com.veltaria.cutsongs.Utils

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.veltaria.cutsongs.R

class AdsController {
    private var mInterstitialAd: InterstitialAd? = null

    fun LoadAds(activity: Activity) {
        mInterstitialAd = InterstitialAd(activity)
        mInterstitialAd!!.adUnitId = activity.getString(R.string.interstitial_ad_unit_id)
        mInterstitialAd!!.adListener = object : AdListener() {
            override fun onAdClosed() {
                // adRequest is read when the ad closes, so a request replaced after consent
                // applies to the loads that follow.
                mInterstitialAd!!.loadAd(adRequest)
            }
        }
        mInterstitialAd!!.loadAd(adRequest)
    }

    fun ShowAd() {
        if (mInterstitialAd?.isLoaded == true) mInterstitialAd!!.show()
    }

    companion object {
        // What every ad loads with; the user's consent to non-personalized ads replaces it
        var adRequest: AdRequest = AdRequest.Builder().build()
    }
}
