/*
 * Checks how Activity_Main treats ads and the Go Pro row with and without the remove-ads purchase.
 * start sets the activity up and gives the main looper 300 ms. The purchase state is set through
 * PremiumerBuilder, and the After hook resets it to unpaid so no purchase carries into the next
 * test. Interstitial shows are counted against a baseline of InterstitialAd.shownCount read before
 * each action.
 */
package com.veltaria.cutsongs

import android.os.Looper
import android.view.View
import com.google.android.gms.ads.InterstitialAd
import com.veltaria.cutsongs.Activties.Activity_Main
import com.veltaria.cutsongs.Dialogs.InAppPurchaseDialog
import com.veltaria.cutsongs.Utils.Constants
import com.veltaria.cutsongs.Utils.SharedPref
import io.github.tslamic.prem.PremiumerBuilder
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GoProTest {
    /**
     * Kept as a controller so that the paid test can pause and resume the same activity.
     */
    private val controller = Robolectric.buildActivity(Activity_Main::class.java)

    private fun start(): Activity_Main {
        controller.setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return controller.get()
    }

    private fun banner(activity: Activity_Main) = activity.fragment!!.view!!.findViewById<View>(R.id.adView).visibility

    @After
    fun unpaid() = PremiumerBuilder.setPurchasedForTest(false)

    @Test
    fun unpaidShowsTheBannerAndInterstitialsAndGoProReachesThePurchase() {
        val activity = start()
        assertEquals(View.VISIBLE, banner(activity))
        val shown = InterstitialAd.shownCount
        // Go Pro shows one interstitial and opens the purchase dialog; the dialog's button asks
        // for remove_ads, and back shows one more interstitial.
        activity.Item("Go Pro")
        assertEquals(shown + 1, InterstitialAd.shownCount)
        val dialog = ShadowDialog.getLatestDialog() as InAppPurchaseDialog
        dialog.findViewById<View>(R.id.Button_Login).performClick()
        assertEquals("remove_ads", PremiumerBuilder.lastPurchaseSku)
        activity.onBackPressed()
        assertEquals(shown + 2, InterstitialAd.shownCount)
    }

    @Test
    fun paidHidesTheBannerAndInterstitials() {
        val activity = start()
        // The purchase is set after start; the pref and the banner are only expected to change
        // once the activity has paused and resumed.
        PremiumerBuilder.setPurchasedForTest(true)
        controller.pause().resume()
        assertFalse(SharedPref(activity).LoadBoolean(Constants.KEY_SHOWADS, true))
        assertEquals(View.GONE, banner(activity))
        val shown = InterstitialAd.shownCount
        activity.Item("Go Pro")
        assertEquals("You are already pro!", ShadowToast.getTextOfLatestToast())
        // When paid, neither the Go Pro row nor back shows an interstitial.
        activity.onBackPressed()
        assertEquals(shown, InterstitialAd.shownCount)
    }
}
