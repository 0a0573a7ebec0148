// Stand-in for the Vungle SDK 6.12.1 (not served here): ad configs, callbacks and banners.
package com.vungle.warren

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.vungle.warren.error.VungleException

open class AdConfig {
    enum class AdSize { BANNER, BANNER_LEADERBOARD, VUNGLE_MREC }

    /** The stand-in plays no sound, so there is nothing to mute. */
    fun setMuted(muted: Boolean) {
    }
}

class BannerAdConfig(val adSize: AdSize) : AdConfig()

interface LoadAdCallback {
    fun onAdLoad(id: String?)
    fun onError(id: String?, exception: VungleException?)
}

interface PlayAdCallback {
    fun creativeId(creativeId: String?)
    fun onAdStart(id: String?)
    fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean)
    fun onAdEnd(id: String?)
    fun onAdClick(id: String?)
    fun onAdRewarded(id: String?)
    fun onAdLeftApplication(id: String?)
    fun onError(id: String?, exception: VungleException?)
    fun onAdViewed(id: String?)
}

object Banners {
    fun loadBanner(placementId: String, markup: String?, config: BannerAdConfig, callback: LoadAdCallback) =
        Vungle.loadAd(placementId, markup, config, callback)

    /** The loaded banner as a view, or null when none is loaded. */
    fun getBanner(placementId: String, markup: String?, config: BannerAdConfig, callback: PlayAdCallback) =
        if (Vungle.take(placementId, markup)) VungleBanner(Vungle.context, placementId, callback) else null
}

/** Reports its impression when rendered while visible, and a click on it. */
class VungleBanner internal constructor(
    context: Context,
    private val placementId: String,
    private val callback: PlayAdCallback
) : FrameLayout(context) {
    private var adVisible = false

    init {
        setOnClickListener { callback.onAdClick(placementId) }
    }

    fun setAdVisibility(visible: Boolean) {
        adVisible = visible
    }

    fun renderAd() {
        if (adVisible) callback.onAdViewed(placementId)
    }

    fun destroyAd() {
        adVisible = false
        (parent as? ViewGroup)?.removeView(this)
    }

    /** The stand-in follows no lifecycle, so there is nothing to disable. */
    fun disableLifeCycleManagement(disable: Boolean) {
    }
}
