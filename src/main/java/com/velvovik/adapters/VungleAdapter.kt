/*
 * Connects the Vungle SDK to the mediation layer by reading the app ID, checking it and the API
 * level, and starting the SDK with banner refresh off and the current privacy choices applied. If
 * the SDK is already running, it reports ready at once instead. Init results arrive through the
 * InitCallback methods and are forwarded to onInitialized. The init* methods build a BannerAgent,
 * FullscreenAgent or VungleBiddingUnit per request from keys in the network settings. initBidding
 * must succeed before initMain, because it sets the flag that makes initMain register the bidding
 * wrapper info.
 */
package com.velvovik.adapters

import android.os.Build
import com.velvovik.adapters.vungle.BannerAgent
import com.velvovik.adapters.vungle.FullscreenAgent
import com.velvovik.adapters.vungle.VungleBiddingUnit
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationPrivacy
import com.velvovik.mediation.bidding.BiddingUnit
import com.cleversolutions.ads.AdSize
import com.vungle.warren.InitCallback
import com.vungle.warren.Plugin
import com.vungle.warren.Vungle
import com.vungle.warren.VungleApiClient
import com.vungle.warren.VungleSettings
import com.vungle.warren.error.VungleException
import com.vungle.warren.ui.VungleActivity
import kotlin.reflect.KClass

class VungleAdapter : MediationAdapter("Vungle"), InitCallback {

    override val networkClass: KClass<out Any>
        get() = VungleActivity::class

    override fun getVersionAndVerify(): String {
        return getConstValue("com.vungle.warren.BuildConfig", "VERSION_NAME")
    }

    override fun getAdapterVersion(): String = "6.12.1.9"
    override fun getRequiredVersion(): String = "6.12.1"

    private var biddingEnabled = false

    /**
     * An app ID that is already set is kept; only an empty one is filled from the ApplicationID
     * setting.
     */
    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty()) {
            appID = info.readSettings().optString("ApplicationID")
        }
    }

    /**
     * Returns null when the adapter can run. The empty app ID is checked first, so an old device
     * with no ID reports the ID message.
     */
    override fun getVerifyError(): String? {
        return when {
            appID.isEmpty() -> "App Id is empty"
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> "Supported only for API versions 21 and above"
            else -> null
        }
    }

    override fun initMain() {
        val builder = VungleSettings.Builder()
        builder.disableBannerRefresh()

        // Only an explicit true opts out of the Android ID; false or null keeps the builder
        // default.
        if (privacySettings.isAppliesCOPPA("Vungle") == true) {
            builder.setAndroidIdOptOut(true)
        }

        // This is true only if initBidding has already built a unit, so the order of initBidding
        // and initMain decides whether the wrapper is registered.
        if (biddingEnabled) Plugin.addWrapperInfo(
            VungleApiClient.WrapperFramework.vunglehbs, "16.0.0"
        )

        // An SDK that is already started skips both init and the COPPA update.
        if (Vungle.isInitialized()) {
            onInitialized()
        } else {
            applyCoppaStatus()
            Vungle.init(
                appID, contextService.application, this, builder.build()
            )
        }
    }

    /**
     * Current CCPA and GDPR choices are pushed into the SDK before success is reported.
     */
    override fun onSuccess() {
        onUserPrivacyChanged(privacySettings)
        onInitialized(null, 500)
    }

    override fun onAutoCacheAdAvailable(placementId: String?) {
    }

    /**
     * Exception code 8 is reported with a null error like onSuccess, but with 2000 instead of 500.
     * Other failures pass their message, or "Null" when the exception or its message is absent.
     */
    override fun onError(exception: VungleException?) {
        if (exception?.exceptionCode == 8) {
            onInitialized(null, 2000)
        } else {
            onInitialized(exception?.localizedMessage ?: "Null")
        }
    }

    /**
     * Heights below 50 fall back to the base implementation. Of the rest, only the exact
     * MEDIUM_RECTANGLE size reads IdMREC; for example, a 728x90 request reads PlacementID.
     */
    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return if (size.height < 50) {
            super.initBanner(info, size)
        } else if (size == AdSize.MEDIUM_RECTANGLE) {
            BannerAgent(info.readSettings().bannerId("IdMREC"), null)
        } else {
            BannerAgent(info.readSettings().bannerId("PlacementID"), null)
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return FullscreenAgent(info.readSettings().interId("PlacementID"), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return FullscreenAgent(info.readSettings().rewardId("PlacementID"), null)
    }

    /**
     * Returns null silently for adType 8, a missing rtb key or an empty placement. A missing
     * AccountID or EndPointID logs a warning first. Only a fully configured unit sets
     * biddingEnabled.
     */
    override fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? {
        if (adType == 8) return null

        val key = info.key("rtb", adType, adSize, true) ?: return null

        val settings = info.readSettings()
        val placementId = settings.optString(key)
        if (placementId.isEmpty()) return null

        val publisherId = settings.optString("AccountID")
        if (publisherId.isEmpty()) {
            warning("Bidding: PublisherId is not configured properly")
            return null
        }

        val endPointId = settings.optString("EndPointID")
        if (endPointId.isEmpty()) {
            warning("Bidding: Endpoint is not configured properly")
            return null
        }

        biddingEnabled = true
        return VungleBiddingUnit(
            adType, info, placementId, appID, publisherId, endPointId, getVersionAndVerify()
        )
    }

    /**
     * COPPA status is applied before the base migration only while the SDK is not started, as in
     * initMain.
     */
    override fun migrateToMediation(network: String, adType: Int, info: MediationInfo) {
        if (!Vungle.isInitialized()) {
            applyCoppaStatus()
        }
        super.migrateToMediation(network, adType, info)
    }

    private fun applyCoppaStatus() {
        privacySettings.isAppliesCOPPA("Vungle")?.let {
            Vungle.updateUserCoppaStatus(it)
        }
    }

    /**
     * Each setting is sent only when known: a CCPA opt-out of true maps to OPTED_OUT, GDPR consent
     * of true maps to OPTED_IN, and null skips that call.
     */
    override fun onUserPrivacyChanged(privacy: MediationPrivacy) {
        val outSaleCCPA = privacySettings.isOutSaleCCPA("Vungle")
        if (outSaleCCPA != null) {
            Vungle.updateCCPAStatus(
                if (outSaleCCPA) Vungle.Consent.OPTED_OUT
                else Vungle.Consent.OPTED_IN
            )
        }
        val hasConsentGDPR = privacySettings.hasConsentGDPR("Vungle")
        if (hasConsentGDPR != null) {
            Vungle.updateConsentStatus(
                if (hasConsentGDPR) Vungle.Consent.OPTED_IN
                else Vungle.Consent.OPTED_OUT,
                ""
            )
        }
    }
}
