/*
 * Drives VungleAdapter the way a host mediation SDK would and prints what each agent reports, with
 * no assertions. It sets up privacy, reads the settings, and creates the bidding units before
 * initMain. It then loads and shows the interstitial and rewarded agents, loads, renders, clicks
 * and disposes a banner and an MREC, and takes each bidding unit through bid, exchange answer and
 * agent load. CASHandler.main posts every callback to the main looper, so results arrive only
 * after runMainThread flushes it.
 */
package com.velvovik.adapters

import android.app.Activity
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationPrivacy
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.sdk.nativead.CASNativeView
import com.vungle.warren.Plugin
import com.vungle.warren.Vungle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Plays the host mediation SDK: loads VungleAdapter and drives each of its jobs, printing the results. */
@RunWith(RobolectricTestRunner::class)
class VungleAdapterExample {
    /**
     * Also runs delayed tasks, because an init report or retry posted with a delay would stay
     * queued under a plain idle().
     */
    private fun runMainThread() = ShadowLooper.runUiThreadTasksIncludingDelayedTasks()

    @Test
    fun run() {
        // Must be set before any agent or bidding unit runs, because CASHandler.isNetworkConnected
        // reads this lateinit property.
        ContextService.application = RuntimeEnvironment.getApplication()
        // setup() takes the activity through create, start and resume, so a show has a live
        // activity to present from.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // rtb_Banner and rtb_Native are the keys MediationInfo.key builds for ad type 1 and for
        // any type with bit 8 set (9 and 8 == 8 gives "Native"); AccountID and EndPointID complete
        // the bidding config.
        val info = MediationInfo(
            JSONObject().put("ApplicationID", "example-app").put("PlacementID", "placement")
                .put("IdMREC", "mrec").put("AccountID", "publisher").put("EndPointID", "endpoint")
                .put("rtb_Banner", "bid-banner").put("rtb_Native", "bid-native").toString()
        )
        val adapter = VungleAdapter()
        // Set before prepareSettings and initMain so the flags are applied when the SDK starts.
        adapter.privacySettings = MediationPrivacy(appliesCOPPA = true, outSaleCCPA = true, consentGDPR = true)

        // 1. Initialize, with the bidding units the host asks for before initMain
        adapter.prepareSettings(info)
        // The verify error is null once prepareSettings has given the adapter an app ID, and "App
        // Id is empty" before that.
        println("1. appID ${adapter.appID}, verify error ${adapter.getVerifyError()}")
        // 1 or 8 = 9 asks for a native banner, and BiddingUnit.type strips bit 8 back to 1; !!
        // holds because both units have a key, an AccountID and an EndPointID.
        val bidding = listOf(adapter.initBidding(1, info, AdSize.BANNER)!!, adapter.initBidding(1 or 8, info, AdSize.BANNER)!!)
        adapter.initMain()
        // isInitialized stays null until the posted onInitialized task runs here.
        runMainThread()
        println("   initialized ${adapter.isInitialized}, error ${adapter.initError}, wrapper ${Plugin.wrapperInfo}")
        println("   Android ID opt-out ${Vungle.settings?.androidIdOptOut}, COPPA ${Vungle.coppaStatus}, CCPA ${Vungle.ccpaStatus}, GDPR ${Vungle.consentStatus}")

        // 2. Versions
        println("2. SDK ${adapter.getVersionAndVerify()}, adapter ${adapter.getAdapterVersion()}, " +
            "required ${adapter.getRequiredVersion()}, network class ${adapter.networkClass.qualifiedName}")

        // 3. Interstitial and rewarded: load, show, show again
        for ((name, agent) in listOf("interstitial" to adapter.initInterstitial(info), "rewarded" to adapter.initRewarded(info))) {
            agent.context = activity
            // A fullscreen show plays shown, completed and closed, and onAdShown clears the loaded
            // flag.
            agent.requestAd()
            agent.showAd(activity)
            // Nothing is loaded for this second show, so the agent reports "not ready".
            agent.showAd(activity)
            println("3. $name ${agent.placementId}: ${agent.events}, creative ${agent.creativeIdentifier}")
        }

        // 4. Banner and MREC: load, render on resume, click, dispose
        for (size in listOf(AdSize.BANNER, AdSize.MEDIUM_RECTANGLE)) {
            // The MREC size takes the IdMREC placement ("mrec"), and other supported sizes take
            // PlacementID.
            val agent = adapter.initBanner(info, size)
            agent.context = activity
            // initBanner leaves the agent at the default BANNER size, so the size is set here;
            // sizeId maps MEDIUM_RECTANGLE to 2.
            agent.size = size
            agent.requestAd()
            runMainThread()
            // Resuming renders the banner, which reports its impression only while it is marked
            // visible.
            agent.resume()
            val view = agent.view as ViewGroup
            // Child 0 of the agent's container is the network's banner view, whose click listener
            // reports "clicked".
            view.getChildAt(0).performClick()
            println("4. banner ${agent.placementId} ${size.width}x${size.height}: ${agent.events}, view $view holding ${view.getChildAt(0)}")
            agent.disposeAd()
            // Disposal is posted through destroyMainThread, so the container empties only after
            // this flush.
            runMainThread()
            println("   disposed: view ${agent.view}, holding ${view.childCount} views")
        }

        // 5. Bidding for a banner and a native banner, answered as the exchange would
        val markups = listOf("<banner creative>", JSONObject().put("title", "Example game").put("body", "Play now")
            .put("cta", "Install").put("rating", 4.5).put("icon", "https://example.com/icon.png").toString())
        // zip pairs by position: the banner unit gets the string and the native unit gets the
        // JSON.
        for ((unit, markup) in bidding.zip(markups)) {
            // The stub's processPOSTRequest records the URL and the OpenRTB body instead of
            // sending them.
            unit.bid(BidRequest(activity))
            // postedBody is null when bid stopped at a check (network, init, placement or token)
            // and set onBidFailed instead.
            val body = JSONObject(unit.postedBody!!)
            println("5. bid ${unit.placementId} (type ${unit.type}) posted to ${unit.postedUrl}:\n${body.toString(2)}")
            // updateBid reads seatbid[0].bid[0], so this single bid supplies price 2.5 and the
            // markup.
            val bid = JSONObject().put("impid", "1").put("price", 2.5).put("adm", markup)
            // The response id echoes the request's random UUID, as an exchange answer would.
            unit.onBidResponse(JSONObject().put("id", body.getString("id"))
                .put("seatbid", JSONArray().put(JSONObject().put("bid", JSONArray().put(bid)))))
            val agent = unit.initAgent() as MediationBannerAgent
            println("   price ${unit.price}, agent ${agent.javaClass.simpleName} with markup ${unit.adMarkup}")
            agent.context = activity
            agent.requestAd()
            runMainThread()
            agent.resume()
            val view = agent.view
            // Only the native unit's agent builds a CASNativeView through loadAdToView, and the
            // plain banner gives another view.
            if (view is CASNativeView) {
                view.callToActionView.performClick()
                println("   native: headline ${view.headlineView.text}, call to action ${view.callToActionView.text}, view $view")
            }
            println("   ${agent.events}, view $view")
            // Disposing the native agent stops its call-to-action from reporting further clicks,
            // as the test checks.
            agent.disposeAd()
            runMainThread()
        }
    }
}
