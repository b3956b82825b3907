/*
 * Runs the app's main screen: a navigation drawer whose entries either swap in a selection
 * fragment or open other screens, a toolbar search box that forwards text to that fragment, and
 * the ad, consent and purchase handling around them. onCreate first sends an asynchronous
 * ad-consent request, then builds the layout and drawer. It creates the fragment and starts the
 * media scan 200 ms later, and starts remote config, suggestion scheduling and the waveform cache
 * service 10 seconds later. A stored KEY_SHOWADS flag, written by the purchase listener, decides
 * whether interstitials follow back presses and menu picks and whether the go-pro dialog opens.
 * Non-personalized consent replaces the shared ad request, reloads ads and asks the fragment to
 * recheck its ad views.
 */
package com.veltaria.cutsongs.Activties

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.graphics.drawable.AnimatedVectorDrawableCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.MenuItemCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.appinvite.AppInviteInvitation
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.veltaria.cutsongs.Adapters.Adapter_Menu
import com.veltaria.cutsongs.Dialogs.InAppPurchaseDialog
import com.veltaria.cutsongs.Entities.SuggestionJobScheduler
import com.veltaria.cutsongs.Fragments.Fragment_Selection
import com.veltaria.cutsongs.Listeners.InAppPurchasseListener
import com.veltaria.cutsongs.R
import com.veltaria.cutsongs.Services.GenerateWaveFormCache
import com.veltaria.cutsongs.Services.SuggestionsService
import com.veltaria.cutsongs.UILapplication
import com.veltaria.cutsongs.Utils.AdsController
import com.veltaria.cutsongs.Utils.Constants
import com.veltaria.cutsongs.Utils.MediaStoreFetcher
import com.veltaria.cutsongs.Utils.SharedPref

import io.github.tslamic.prem.Premiumer
import io.github.tslamic.prem.PremiumerBuilder

import java.net.MalformedURLException
import java.net.URL

import kotlinx.android.synthetic.main.activity_main.*

class Activity_Main : AppCompatActivity(), Adapter_Menu.ListenerOnMenuItemClick, DrawerLayout.DrawerListener, SearchView.OnQueryTextListener  {

    // Replaced on every ChangeFragment call; search, ad-visibility and collapse callbacks reach
    // the fragment through this field and skip it while it is still null.
    var fragment: Fragment_Selection? = null
    private var mAuth: FirebaseAuth ?=null
    private var mSearchView: SearchView? = null
    // Request code sent with the invitation intent; the result comes back through
    // onActivityResult.
    private var REQUEST_INVITE: Int = 0
    // True for 2000 ms after a first back press; a second press inside that window finishes the
    // activity.
    private var doubleBackToExitPressedOnce: Boolean = false
    // Picks which of the five wave drawables the next drawer opening shows; StartAnimation
    // advances it.
    private var AnimateCounter = 1
    // Held in a field so the form's own loaded callback can show it.
    var form: ConsentForm? = null
    private var mInterstitialAd: InterstitialAd? =null
    // Bound in onResume and unbound in onPause, so its connection follows the activity's visible
    // lifetime.
    private var premiumer: Premiumer? =null
    // Created and first loaded in onCreate; the consent callbacks reload it after swapping in the
    // non-personalized request.
    internal lateinit var adsController :AdsController
    // Holds the FIRST_TIME and KEY_SHOWADS flags.
    private var mSharedPref : SharedPref? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The update runs asynchronously, so onCreate goes on setting up views and ads while it is
        // pending.
        val consentInformation :ConsentInformation = ConsentInformation.getInstance(this.applicationContext)
        val publisherIds = arrayOf("pub-XXXXXXXXXXXXXXXX")
        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener{
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                // User's consent status successfully updated.
                val isInEeea = ConsentInformation.getInstance(applicationContext).isRequestLocationInEeaOrUnknown
                // Users in the EEA, or whose location cannot be determined, go through consent
                // handling; all others keep the default ad request.
                if (isInEeea) {
                    Toast.makeText(applicationContext, consentStatus.toString(), Toast.LENGTH_LONG).show()
                    // PERSONALIZED keeps the default request, NON_PERSONALIZED switches to npa
                    // requests at once, and any other status opens the consent form so the user
                    // chooses.
                    when (consentStatus) {
                        ConsentStatus.NON_PERSONALIZED -> {
                            val extras = Bundle()
                            // A value of "1" for "npa" marks the AdMob request as
                            // non-personalized. Every ad loads with it from here on, the ones
                            // already loaded again.
                            extras.putString("npa", "1")
                            AdsController.adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                            adsController.LoadAds(this@Activity_Main)
                            fragment?.CheckAdsVisibilityStatus()
                        }
                        ConsentStatus.PERSONALIZED -> {
                        }
                        else -> {
                            // If the URL fails to parse, the form is built with a null privacy
                            // URL.
                            var defaultPrivacyUrl : URL ?= null
                            try {
                                defaultPrivacyUrl = URL("https://privacy-policy.example/")
                            } catch (e: MalformedURLException) {
                                e.printStackTrace()
                            }
                            // The form offers personalized, non-personalized and ad-free choices;
                            // only a non-personalized answer changes the ad request, the same way
                            // as the branch above.
                            form = ConsentForm.Builder(this@Activity_Main, defaultPrivacyUrl)
                                    .withListener(object: ConsentFormListener(){
                                        override fun onConsentFormLoaded() {
                                            form?.show()
                                        }
                                        override fun onConsentFormOpened() {}
                                        override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                                            if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                                val extras = Bundle()
                                                extras.putString("npa", "1")
                                                AdsController.adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                                                adsController.LoadAds(this@Activity_Main)
                                                fragment?.CheckAdsVisibilityStatus()
                                            }
                                        }
                                        override fun onConsentFormError(errorDescription: String?) {}
                                    }).withPersonalizedAdsOption()
                                    .withNonPersonalizedAdsOption()
                                    .withAdFreeOption()
                                    .build()
                            // Loading is asynchronous; the form is shown from onConsentFormLoaded.
                            form?.load()
                        }
                    }
                } else {
                    Toast.makeText(applicationContext, "Not In EEA", Toast.LENGTH_LONG).show()
                }
            }
            // On failure nothing changes and ads keep whatever request AdsController already
            // holds.
            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
            }
        })


        window.decorView
                .setBackgroundColor(ContextCompat.getColor(this, R.color.app_decorview_color))
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)



        // The toggle is registered as a drawer listener and synced, so the toolbar icon matches
        // the drawer's current state.
        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_drawer_recycler_view.layoutManager = LinearLayoutManager(this)
        nav_drawer_recycler_view.adapter = Adapter_Menu(this, this)
        // The activity is a second drawer listener so that onDrawerOpened can start the wave
        // animation.
        drawer_layout.addDrawerListener(this)

        // Below Lollipop the first wave drawable is set as the drawer list's background.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            val drawable = AnimatedVectorDrawableCompat.create(this, R.drawable.animate_wave_1)
            nav_drawer_recycler_view.background = drawable
        }



        // Deferred by 200 ms; until it runs, fragment is null and search text or ad checks aimed
        // at it are ignored.
        Handler().postDelayed({
            MediaStoreFetcher(this)
            ChangeFragment(null)


        }, 200)

        mSharedPref = SharedPref(this)
        // Records that the app has already been opened once.
        mSharedPref?.SaveBoolean(Constants.FIRST_TIME,false)

        // Ads load right away with the request AdsController holds now; a later non-personalized
        // consent replaces that request and loads again.
        adsController = AdsController()
        adsController.LoadAds(this)

        // The listener reports purchase state by writing KEY_SHOWADS, which the rest of this
        // activity reads.
        premiumer = PremiumerBuilder.with(this)
                .sku(getString(R.string.InAppPucharseSku))
                .listener(AdsListener())
                .build()

        mAuth = FirebaseAuth.getInstance()
        signInAnonymously()

        RunBackGroundServices()
    }

    fun RunBackGroundServices() {
        // Ten seconds after onCreate this fetches remote configs, schedules the suggestion job and
        // starts the waveform cache service, all with this activity as context.
        Handler().postDelayed({

            UILapplication.CheckFireBaseRemoteConfigs(this)
            SuggestionJobScheduler(this,false)
            val msgIntent = Intent(this, GenerateWaveFormCache::class.java)
            startService(msgIntent)


        }, 10000)
    }

    // Cycles through the five wave animations, one per drawer opening
    private fun StartAnimation(){

        // Example: with the counter at 5, wave 5 is chosen and the counter is set to 0; the
        // increment below makes it 1, so the next opening shows wave 1 again. Values outside 1 to
        // 5 fall back to wave 1.
        val    drawable = when(AnimateCounter) {
            1 -> (AnimatedVectorDrawableCompat.create(this, R.drawable.animate_wave_1))
            2 -> (AnimatedVectorDrawableCompat.create(this, R.drawable.animate_wave_2))
            3 -> (AnimatedVectorDrawableCompat.create(this, R.drawable.animate_wave_3))
            4 -> (AnimatedVectorDrawableCompat.create(this, R.drawable.animate_wave_4))
            5 -> {
                AnimateCounter = 0
                (AnimatedVectorDrawableCompat.create(this, R.drawable.animate_wave_5))
            }
            else -> (AnimatedVectorDrawableCompat.create(this, R.drawable.animate_wave_1))
        }
        AnimateCounter++
        WaveContainer.background = drawable
        // assert only checks when JVM assertions are enabled; the !! below throws if create
        // returned null.
        assert(drawable != null)
        drawable!!.start()

    }

    // An open drawer is closed first. Otherwise the first press arms the exit flag for two
    // seconds, shows a toast and, when ads are on, an interstitial, and a second press within that
    // time finishes.
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START)
        } else {

            if (doubleBackToExitPressedOnce) {
                finish()
                return
            }
            this.doubleBackToExitPressedOnce = true
            Toast.makeText(this, getString(R.string.Exist_Toast), Toast.LENGTH_SHORT).show()
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
            // Defaults to true, so ads show unless the purchase listener has saved false.
            val showAd = mSharedPref?.LoadBoolean(Constants.KEY_SHOWADS, true)
            if(showAd == true) {
                adsController.ShowAd()
            }
        }
    }

    // Entries are matched by comparing the title with localized menu strings, so the adapter's
    // titles must be those same strings; unmatched titles open the About screen. After any entry,
    // even one that starts another activity, an interstitial follows when ads are on.
    override fun Item(Title: String?) {
        drawer_layout.closeDrawer(Gravity.START)

        if(Title == resources.getString(R.string.menu_home)){
            ChangeFragment(null)
        } else if (Title==resources.getString(R.string.menu_history)){
            ChangeFragment(true)
        }
        else if (Title==resources.getString(R.string.menu_gopro)){

            // The purchase dialog opens only while ads are still on; once KEY_SHOWADS is false the
            // user is told they are already pro.
            val showAd = mSharedPref?.LoadBoolean(Constants.KEY_SHOWADS, true)
            if(showAd == true) {
                val dialogAudioActions = InAppPurchaseDialog(this)
                dialogAudioActions.show()
            } else {

                val duration = Toast.LENGTH_SHORT
                val toast = Toast.makeText(this, "You are already pro!", duration)
                toast.show()
            }
        }
        else if (Title==resources.getString(R.string.menu_feedback)){

            startActivity(Intent(this,Activity_Feedback::class.java))

        }
        else if (Title==resources.getString(R.string.menu_shareapp)){
            shareTextUrl()
        }
        else if (Title==resources.getString(R.string.menu_smartsuggestion)){
            // Starts the suggestion service directly instead of waiting for the scheduled job.
            startService(Intent(this, SuggestionsService::class.java))
        }
        else if(Title == resources.getString(R.string.menu_invitefriends)){
            onInviteClicked()
        }
        else if(Title == resources.getString(R.string.menu_settings)){
            startActivity(Intent(this,Activity_Settings::class.java))
        }
        else if (Title==resources.getString(R.string.menu_about)){
            startActivity(Intent(this,Activity_About::class.java))
        } else {
            startActivity(Intent(this,Activity_About::class.java))
        }

        val showAd = mSharedPref?.LoadBoolean(Constants.KEY_SHOWADS, true)
        if(showAd == true) {
            adsController.ShowAd()
        }

    }

    private fun shareTextUrl() {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        // With this flag the share target is cleared from this app's task when the task is reset
        // from the launcher.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharetitle))
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.Google_Play_Link))

        startActivity(Intent.createChooser(share, getString(R.string.sharetitle)))
    }

    private fun onInviteClicked() {
        // Title, message, deep link and call-to-action text all come from string resources.
        val intent = AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(getString(R.string.invitation_message))
                .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                .setCallToActionText(getString(R.string.invitation_cta))
                .build()
        startActivityForResult(intent, REQUEST_INVITE)
    }

    // null or false shows home, true shows history. Each call builds a new fragment, replaces
    // whatever sits in R.id.fragement and sets the toolbar title from the same flag.
    private fun ChangeFragment(History: Boolean?) {
       fragment = Fragment_Selection.newInstance(History)
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragement, fragment)
                .commit()

        if(History==true){
            toolbar.title = resources.getString(R.string.menu_history)
        } else {
            toolbar.title = resources.getString(R.string.menu_home)
        }

    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

    }

    // Each opening starts the next wave in StartAnimation's cycle.
    override fun onDrawerOpened(drawerView: View) {

        StartAnimation()
    }

    override fun onDrawerClosed(drawerView: View) {
    }

    override fun onDrawerStateChanged(newState: Int) {
    }

    // Returning false leaves submission to SearchView's default handling; filtering already
    // happens on each text change.
    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    // Every change, including clearing the text, is forwarded to the fragment as it is typed.
    override fun onQueryTextChange(newText: String?): Boolean {

            if(fragment!=null){
                fragment?.SearchQuery(newText)
            }

        return false
    }

    public override fun onResume() {
        super.onResume()
        // Rebinds on every resume, matching the unbind in onPause.
        premiumer?.bind()
    }

    public override fun onPause() {
        super.onPause()
        premiumer?.unbind()
    }

    // Starts the purchase flow for the SKU set in onCreate through the bound premiumer.
    fun onPurchase() {
        premiumer?.purchase(this)
    }

    // Starts anonymous sign-in on the default FirebaseAuth instance and returns the pending task;
    // onCreate ignores the result.
    fun signInAnonymously(): Task<AuthResult> {
        return FirebaseAuth.getInstance().signInAnonymously();
    }


    // Inner so that it can reach mSharedPref and fragment: onShowAds stores true, onHideAds stores
    // false and asks the fragment to recheck its ad views.
    inner class AdsListener : InAppPurchasseListener() {

        public override fun onShowAds() {
            super.onShowAds()
            mSharedPref?.SaveBoolean(Constants.KEY_SHOWADS,true)
        }

        public override fun onHideAds() {
            super.onHideAds()
            mSharedPref?.SaveBoolean(Constants.KEY_SHOWADS,false)

            if(fragment!=null) {
                fragment?.CheckAdsVisibilityStatus()
            }

        }
    }




    // The search view starts expanded but unfocused, so it shows as a field without raising the
    // keyboard; collapsing it asks the fragment to restore its default state.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.select_options, menu)
        val searchItem = menu.findItem(R.id.menu_search)
        mSearchView = MenuItemCompat.getActionView(searchItem) as SearchView
        menu.findItem(R.id.menu_search).isVisible = true
        mSearchView!!.setIconifiedByDefault(false)
        mSearchView!!.setIconified(false)
        mSearchView!!.clearFocus()
        mSearchView!!.setOnQueryTextListener(this)

        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search), object : MenuItemCompat.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                if(fragment!=null) {
                    fragment?.RestoreToDefault()
                }
                return true
            }
        })

        return true
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Premiumer sees every result first; super is called only when handleActivityResult
        // returns true, and !! throws if premiumer is null.
        if (premiumer?.handleActivityResult(requestCode, resultCode, data)!!) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
