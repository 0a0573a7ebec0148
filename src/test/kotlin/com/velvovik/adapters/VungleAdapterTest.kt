/*
 * Pins VungleAdapter's behaviour: initialization and privacy, fullscreen and banner loading,
 * error-code mapping, the one-banner-per-placement rule, bidding checks and requests, and native
 * view tracking. Every test starts from setUp, which clears the SDK state and the activeAgents map
 * shared by all agents and keyed by placement. The helpers init, load and bidResponse build the
 * common steps. Init reports, loads and disposals are posted to the main looper, so tests flush it
 * before asserting.
 */
package com.velvovik.adapters

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.velvovik.adapters.vungle.BannerAgent
import com.velvovik.adapters.vungle.FullscreenAgent
import com.velvovik.adapters.vungle.VungleNativeAdContent
import com.velvovik.adapters.vungle.VungleNativeBannerAgent
import com.velvovik.adapters.vungle.activeAgents
import com.velvovik.adapters.vungle.reportError
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationPrivacy
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.sdk.nativead.CASNativeView
import com.vungle.warren.AdConfig
import com.vungle.warren.NativeAd
import com.vungle.warren.Plugin
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException
import com.vungle.warren.ui.VungleActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VungleAdapterTest {
    /**
     * Has rtb keys for banner, interstitial and native but none for rewarded, so initBidding(4)
     * gets no placement.
     */
    private val info = MediationInfo(
        """{"ApplicationID":"app","PlacementID":"p","IdMREC":"m","AccountID":"acc","EndPointID":"ep",
            "rtb_Banner":"rtb-b","rtb_Inter":"rtb-i","rtb_Native":"rtb-n"}"""
    )
    private val adapter = VungleAdapter()
    /**
     * Created only, not set up; the fullscreen plays asserted below do not require a resumed
     * activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    /**
     * Follows onAdFailedToLoad's format with code 0 and a 5000 ms retry delay, the result for a
     * placement that is already busy.
     */
    private val alreadyLoading = "failed 0: Instance already presenting or loading, retry in 5000 ms"

    @Before
    fun setUp() {
        // Vungle and activeAgents hold static state across tests in the same JVM, so a banner left
        // in a placement would make the next test's load fail as already loading.
        Vungle.reset()
        activeAgents.clear()
        ContextService.application = RuntimeEnvironment.getApplication()
    }

    private fun runMainThread() = ShadowLooper.runUiThreadTasksIncludingDelayedTasks()

    /**
     * prepareSettings must come first because it supplies the appID that initMain needs.
     */
    private fun init() {
        adapter.prepareSettings(info)
        adapter.initMain()
        runMainThread()
    }

    /**
     * Returns the agent itself through apply, so a test can chain a load onto initBanner or
     * initAgent.
     */
    private fun <T : MediationAgent> T.load() = apply {
        context = activity
        requestAd()
        runMainThread()
    }

    /**
     * Leaves out "id", and updateBid takes the first bid's price of 1.5 and its adm.
     */
    private fun bidResponse(adm: String) = JSONObject().put("seatbid", JSONArray().put(
        JSONObject().put("bid", JSONArray().put(JSONObject().put("price", 1.5).put("adm", adm)))))

    @Test
    fun initializeReportsReadyAfterTheSdkAndKeepsAGivenAppId() {
        assertEquals("App Id is empty", adapter.getVerifyError())
        adapter.prepareSettings(info)
        assertNull(adapter.getVerifyError())
        adapter.initMain()
        // idle() runs only tasks that are already due, so a null here means the first init report
        // is posted with a delay.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(adapter.isInitialized)
        runMainThread()
        assertEquals(true, adapter.isInitialized)
        assertTrue(Vungle.settings!!.bannerRefreshDisabled)
        assertNull(Plugin.wrapperInfo)

        // An app ID set beforehand survives prepareSettings, and with the SDK already started this
        // second init is reported without delay.
        val second = VungleAdapter().apply { appID = "given" }
        second.prepareSettings(info)
        assertEquals("given", second.appID)
        second.initMain()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, second.isInitialized)
    }

    @Test
    fun initErrorCompletesOnCodeEightAndReportsOthers() {
        // Code 8 counts as a finished init.
        adapter.onError(VungleException(8))
        runMainThread()
        assertEquals(true, adapter.isInitialized)
        // Any other code fails the init and reports "Vungle error code N".
        adapter.onError(VungleException(3))
        runMainThread()
        assertEquals(false, adapter.isInitialized)
        assertEquals("Vungle error code 3", adapter.initError)
    }

    @Test
    fun versionsAreReadFromTheSdk() {
        assertEquals("6.12.1", adapter.getVersionAndVerify())
        assertEquals(VungleActivity::class, adapter.networkClass)
    }

    @Test
    fun privacyFlagsReachTheSdk() {
        adapter.privacySettings = MediationPrivacy(appliesCOPPA = true, outSaleCCPA = true, consentGDPR = false)
        // COPPA is applied on migrateToMediation, before init; after init, COPPA true also sets
        // Android ID opt-out, and a false GDPR consent or a true CCPA out-of-sale gives OPTED_OUT.
        adapter.migrateToMediation("Vungle", 1, info)
        assertEquals(true, Vungle.coppaStatus)
        init()
        assertTrue(Vungle.settings!!.androidIdOptOut)
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.ccpaStatus)
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.consentStatus)

        // CCPA false now gives OPTED_IN, while a null GDPR flag leaves the earlier consent and the
        // earlier COPPA status stays in place.
        adapter.privacySettings = MediationPrivacy(appliesCOPPA = false, outSaleCCPA = false)
        adapter.onUserPrivacyChanged(adapter.privacySettings)
        adapter.migrateToMediation("Vungle", 1, info)
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.ccpaStatus)
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.consentStatus)
        assertEquals(true, Vungle.coppaStatus)
    }

    @Test
    fun interstitialAndRewardedLoadAndShow() {
        val rewarded = adapter.initRewarded(info).load()
        // A load before init fails with code 0 and no retry delay.
        assertEquals(listOf("failed 0: Not initialized"), rewarded.events)
        init()
        val interstitial = adapter.initInterstitial(info).load()
        interstitial.showAd(activity)
        interstitial.showAd(activity)
        assertEquals(listOf("loaded", "shown", "completed", "closed", "not ready"), interstitial.events)
        // The creative id comes from the SDK's creativeId callback for placement "p".
        assertEquals("creative-p", interstitial.creativeIdentifier)
    }

    @Test
    fun reportErrorMapsSdkCodes() {
        val agent = FullscreenAgent("p", null)
        // Each error maps to one event, in order: null is unknown, 1 gives code 3 with no message,
        // 37 gives 1001 "Ad Expired", 8 gives the already-loading retry, and an unlisted code is
        // unknown.
        listOf(null, VungleException(1), VungleException(37), VungleException(8), VungleException(99))
            .forEach(agent::reportError)
        assertEquals(listOf("failed 0: Unknown error", "failed 3: null", "failed 1001: Ad Expired", alreadyLoading,
            "failed 0: Unknown error"), agent.events)
    }

    @Test
    fun initBannerPicksThePlacementBySize() {
        assertEquals("m", adapter.initBanner(info, AdSize.MEDIUM_RECTANGLE).placementId)
        assertEquals("p", adapter.initBanner(info, AdSize.LEADERBOARD).placementId)
        // Sizes without a placement throw, here 320x49.
        assertThrows(UnsupportedOperationException::class.java) { adapter.initBanner(info, AdSize(320, 49)) }
    }

    @Test
    fun bannerLoadsRendersOnResumeAndDisposes() {
        init()
        // The size must be set on the agent, because initBanner keeps the default BANNER.
        val banner = adapter.initBanner(info, AdSize.MEDIUM_RECTANGLE).apply { size = AdSize.MEDIUM_RECTANGLE }.load()
        banner.resume()
        val view = banner.view as ViewGroup
        view.getChildAt(0).performClick()
        assertEquals(listOf("loaded", "clicked"), banner.events)
        banner.disposeAd()
        runMainThread()
        // Disposal frees the "m" slot in activeAgents and removes the banner from its container.
        assertNull(activeAgents["m"])
        assertEquals(0, view.childCount)
    }

    @Test
    fun oneBannerPerPlacementUntilItsImpression() {
        init()
        // The first agent holds placement "p" until its impression, so the second load fails as
        // already loading.
        val first = adapter.initBanner(info, AdSize.BANNER).load()
        val second = adapter.initBanner(info, AdSize.BANNER).load()
        assertEquals(listOf(alreadyLoading), second.events)
        // The holder's own reload fails as well, until resume renders its impression.
        first.load()
        assertEquals(alreadyLoading, first.events.last())
        first.resume()
        first.load()
        assertEquals("loaded", first.events.last())
        first.resume()
        second.load()
        assertEquals("loaded", second.events.last())
        // Loading the placement into the second agent empties the first agent's container.
        assertEquals(0, (first.view as ViewGroup).childCount)
    }

    @Test
    fun initBiddingNeedsACompleteConfig() {
        // 8 alone leaves ad type 0, and 4 finds no rtb_Reward key.
        assertNull(adapter.initBidding(8, info, null))
        assertNull(adapter.initBidding(4, info, null))
        // These three lack, in turn, a non-empty placement, an AccountID and an EndPointID, and
        // each gives null.
        assertNull(adapter.initBidding(1, MediationInfo("""{"rtb_Banner":"","AccountID":"a","EndPointID":"e"}"""), null))
        assertNull(adapter.initBidding(1, MediationInfo("""{"rtb_Banner":"b","EndPointID":"e"}"""), null))
        assertNull(adapter.initBidding(1, MediationInfo("""{"rtb_Banner":"b","AccountID":"a"}"""), null))
        init()
        // With no bidding unit created, init sets no wrapper info.
        assertNull(Plugin.wrapperInfo)
    }

    @Test
    fun bidChecksNetworkInitPlacementAndTokenInOrder() {
        val unit = adapter.initBidding(1, MediationInfo("""{"rtb_Banner":"b","AccountID":"a","EndPointID":"e"}"""), null)!!
        val request = BidRequest(activity)
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        // Each bid stops at the first failed check, so each fix below reveals the next check:
        // connection, init, placement known to the SDK, then bid token.
        unit.bid(request)
        assertEquals("Not connection", unit.error?.message)
        connectivity.setActiveNetworkInfo(network)
        unit.bid(request)
        assertEquals("Not initialized", unit.error?.message)
        init()
        Vungle.knownPlacements = listOf("other")
        unit.bid(request)
        assertEquals("Invalid placement id", unit.error?.message)
        Vungle.knownPlacements = listOf("other", "b")
        unit.bid(request)
        assertEquals("Bid token is empty", unit.error?.message)
        // A failed check posts nothing.
        assertNull(unit.postedBody)
    }

    @Test
    fun bidPostsOpenRtbAndGivesAnAgentWithTheMarkup() {
        // Ad type 2 takes the rtb_Inter placement, and having a unit makes init set the bidding
        // wrapper info.
        val unit = adapter.initBidding(2, info, null)!!
        init()
        assertEquals("vunglehbs/16.0.0", Plugin.wrapperInfo)
        unit.bid(BidRequest(activity))
        // The URL ends with the EndPointID, here "ep".
        assertEquals("https://rtb.ads.vungle.com/bid/t/ep", unit.postedUrl)
        val body = JSONObject(unit.postedBody!!)
        val imp = body.getJSONArray("imp").getJSONObject(0)
        assertEquals("rtb-i", imp.getString("tagid"))
        // The SDK's bid token goes in imp.ext.vungle.bid_token, and an interstitial imp asks for
        // video of at most 60 seconds.
        assertTrue(imp.getJSONObject("ext").getJSONObject("vungle").getString("bid_token").length >= 10)
        assertEquals(60, imp.getJSONObject("video").getInt("maxduration"))
        // The publisher id comes from AccountID.
        assertEquals("acc", body.getJSONObject("app").getJSONObject("publisher").getString("id"))
        unit.onBidResponse(bidResponse("markup"))
        val agent = unit.initAgent().load()
        assertTrue(agent is FullscreenAgent)
        // The loaded agent leaves the SDK holding an ad for this placement and markup.
        assertTrue(Vungle.canPlayAd("rtb-i", "markup"))
    }

    @Test
    fun nativeBannerShowsTheMarkupsAssetsUntilDisposed() {
        // 9 is banner plus the native bit, so the unit takes rtb_Native ("rtb-n") and its type is
        // 1.
        val unit = adapter.initBidding(9, info, AdSize.BANNER)!!
        init()
        unit.bid(BidRequest(activity))
        assertTrue(JSONObject(unit.postedBody!!).getJSONArray("imp").getJSONObject(0).has("native"))
        unit.onBidResponse(bidResponse("""{"title":"Game","cta":"Install"}"""))
        val agent = (unit.initAgent() as MediationBannerAgent).load()
        val view = agent.view as CASNativeView
        assertEquals("Game", view.headlineView.text.toString())
        view.callToActionView.performClick()
        // A native banner reports its impression before it reports loaded.
        assertEquals(listOf("shown", "loaded", "clicked"), agent.events)
        agent.disposeAd()
        runMainThread()
        view.callToActionView.performClick()
        // After disposal the call-to-action no longer reports clicks, so the count stays at 3.
        assertEquals(3, agent.events.size)
    }

    @Test
    fun trackViewRefusesAMissingAdChoicesAnExpiredAndADestroyedAd() {
        init()
        // Loads a native ad from "{}" markup, with a native banner agent as its callback.
        val ad = NativeAd(activity, "n").apply { loadAd(AdConfig(), "{}", VungleNativeBannerAgent("n", null)) }
        val content = VungleNativeAdContent(ad)
        val view = CASNativeView(activity)
        // CASNativeView's AdChoices container starts empty, and trackView fails on that first.
        assertThrows(NoSuchElementException::class.java) { content.trackView(view) }
        view.adChoicesView!!.addView(content.createAdChoicesContentView(activity))
        ad.destroy()
        // Once the AdChoices view is in place, a destroyed ad gives IllegalStateException, and
        // after that destroyed content gives UnsupportedOperationException; each check is reached
        // only once the one before it passes.
        assertThrows(IllegalStateException::class.java) { content.trackView(view) }
        content.destroy()
        assertThrows(UnsupportedOperationException::class.java) { content.trackView(view) }
    }
}
