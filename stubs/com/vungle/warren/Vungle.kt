// Stand-in for the Vungle SDK 6.12.1 (not served here): initialization, privacy state, bid tokens
// and fullscreen ads. It keeps what it is told and answers through the callbacks as the SDK would;
// no ad is fetched and nothing is shown.
package com.vungle.warren

import android.content.Context
import com.vungle.warren.error.VungleException
import java.util.Base64

object BuildConfig {
    const val VERSION_NAME = "6.12.1"
}

interface InitCallback {
    fun onSuccess()
    fun onError(exception: VungleException?)
    fun onAutoCacheAdAvailable(placementId: String?)
}

class VungleApiClient {
    enum class WrapperFramework { vunglehbs }
}

object Plugin {
    var wrapperInfo: String? = null
        internal set

    fun addWrapperInfo(framework: VungleApiClient.WrapperFramework, version: String) {
        wrapperInfo = "$framework/$version"
    }
}

class VungleSettings private constructor(val bannerRefreshDisabled: Boolean, val androidIdOptOut: Boolean) {
    class Builder {
        private var refreshDisabled = false
        private var optOut = false

        fun disableBannerRefresh() = apply { refreshDisabled = true }
        fun setAndroidIdOptOut(optOut: Boolean) = apply { this.optOut = optOut }
        fun build() = VungleSettings(refreshDisabled, optOut)
    }
}

object Vungle {
    enum class Consent { OPTED_IN, OPTED_OUT }

    private var initialized = false
    internal lateinit var context: Context
    var settings: VungleSettings? = null
        private set
    var coppaStatus: Boolean? = null
        private set
    var ccpaStatus: Consent? = null
        private set
    var consentStatus: Consent? = null
        private set
    /** The placements of the app; empty while they are unknown. */
    var knownPlacements: Collection<String> = emptySet()
    private val cached = mutableSetOf<String>()

    /** Clears all that the stand-in was told, as a new process would. */
    fun reset() {
        initialized = false
        settings = null
        coppaStatus = null
        ccpaStatus = null
        consentStatus = null
        knownPlacements = emptySet()
        cached.clear()
        Plugin.wrapperInfo = null
    }

    fun isInitialized() = initialized

    fun init(appId: String, context: Context, callback: InitCallback, settings: VungleSettings) {
        if (appId.isEmpty()) return callback.onError(VungleException(6))
        this.context = context
        this.settings = settings
        initialized = true
        callback.onSuccess()
    }

    fun updateUserCoppaStatus(isUserCoppa: Boolean) {
        coppaStatus = isUserCoppa
    }

    fun updateCCPAStatus(status: Consent) {
        ccpaStatus = status
    }

    /**
     * consentMessageVersion is dropped here; the SDK keeps it with the consent status.
     */
    fun updateConsentStatus(status: Consent, consentMessageVersion: String) {
        consentStatus = status
    }

    fun getValidPlacements(): Collection<String> = knownPlacements

    /**
     * Unlike the SDK's token, this one carries nothing but the placement id and size.
     */
    fun getAvailableBidTokens(context: Context, placementId: String, size: Int): String? =
        if (initialized) Base64.getEncoder().encodeToString("$placementId:$size".toByteArray()) else null

    fun canPlayAd(placementId: String, markup: String?) = "$placementId:$markup" in cached

    fun loadAd(placementId: String, markup: String?, config: AdConfig, callback: LoadAdCallback) {
        if (!initialized) return callback.onError(placementId, VungleException(9))
        cached += "$placementId:$markup"
        callback.onAdLoad(placementId)
    }

    internal fun take(placementId: String, markup: String?) = cached.remove("$placementId:$markup")

    /**
     * Every callback fires at once and in order, and onAdRewarded fires on every play, while the
     * SDK rewards only rewarded placements, after the ad is watched.
     */
    fun playAd(placementId: String, markup: String?, config: AdConfig, callback: PlayAdCallback) {
        if (!take(placementId, markup)) return callback.onError(placementId, VungleException(10))
        callback.creativeId("creative-$placementId")
        callback.onAdStart(placementId)
        callback.onAdViewed(placementId)
        callback.onAdRewarded(placementId)
        callback.onAdEnd(placementId, true, false)
        callback.onAdEnd(placementId)
    }
}
