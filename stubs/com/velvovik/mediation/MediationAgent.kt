// Stand-in for the host mediation SDK: the base class of one ad placement's agent.
// The host's listeners are replaced by a list of the events the agent reports.
package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import com.cleversolutions.ads.AdSize
import com.velvovik.sdk.base.CASHandler

class AdSettings(var mutedAdSounds: Boolean = false)

abstract class MediationAgent(val placementId: String) {
    lateinit var context: Context
    var adSettings = AdSettings()
    val events = mutableListOf<String>()
    private var loaded = false

    var creativeIdentifier: String? = null

    abstract fun requestAd()

    open fun showAd(activity: Activity) {
        onAdNotReadyToShow()
    }

    open fun isAdCached() = loaded

    open fun disposeAd() {
        loaded = false
    }

    fun requestMainThread() = CASHandler.main { onRequestMainThread() }

    open fun onRequestMainThread() {
    }

    fun destroyMainThread(target: Any?) {
        if (target != null) CASHandler.main { onDestroyMainThread(target) }
    }

    open fun onDestroyMainThread(target: Any) {
    }

    fun warning(message: String) {
        Log.w(placementId, message)
    }

    fun onAdLoaded() {
        loaded = true
        events += "loaded"
    }

    fun onAdFailedToLoad(code: Int) = onAdFailedToLoad(null, code)

    fun onAdFailedToLoad(message: String?, code: Int, delay: Long = 0) {
        loaded = false
        events += "failed $code: $message" + if (delay > 0) ", retry in $delay ms" else ""
    }

    fun onAdNotReadyToShow() {
        events += "not ready"
    }

    fun onAdShown() {
        loaded = false
        events += "shown"
    }

    fun onAdClicked() {
        events += "clicked"
    }

    fun onAdCompleted() {
        events += "completed"
    }

    fun onAdClosed() {
        events += "closed"
    }
}

abstract class MediationBannerAgent(placementId: String) : MediationAgent(placementId) {
    var size: AdSize = AdSize.BANNER
    val sizeId
        get() = when (size) {
            AdSize.LEADERBOARD -> 1
            AdSize.MEDIUM_RECTANGLE -> 2
            else -> 0
        }
    abstract val view: View?

    /** The host calls this when the banner's view is shown. */
    open fun resume() {
    }
}
