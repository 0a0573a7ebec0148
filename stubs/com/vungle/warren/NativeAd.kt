// Stand-in for the Vungle SDK 6.12.1 (not served here): native ads, whose assets it reads from the
// bid's markup, a JSON object with title, body, cta, rating, sponsored and icon.
package com.vungle.warren

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.vungle.warren.error.VungleException
import com.vungle.warren.ui.view.MediaView
import org.json.JSONObject

interface NativeAdListener {
    fun onNativeAdLoaded(nativeAd: NativeAd?)
    fun onAdLoadError(placementId: String?, exception: VungleException?)
    fun onAdPlayError(placementId: String?, exception: VungleException?)
    fun onAdClick(placementId: String?)
    fun onAdLeftApplication(placementId: String?)
    fun onAdImpression(placementId: String?)
    fun creativeId(creativeId: String?)
}

class NativeAd(private val context: Context, private val placementId: String) {
    var adTitle = ""
        private set
    var adBodyText = ""
        private set
    var adCallToActionText = ""
        private set
    var adStarRating: Double? = null
        private set
    var adSponsoredText = ""
        private set
    var appIcon = ""
        private set
    private var listener: NativeAdListener? = null
    private var playable = false
    private var registeredViews = listOf<View>()

    fun loadAd(config: AdConfig, markup: String?, listener: NativeAdListener) {
        this.listener = listener
        if (!Vungle.isInitialized()) return listener.onAdLoadError(placementId, VungleException(9))
        val assets = JSONObject(markup ?: "{}")
        adTitle = assets.optString("title")
        adBodyText = assets.optString("body")
        adCallToActionText = assets.optString("cta")
        adStarRating = assets.optDouble("rating").takeUnless(Double::isNaN)
        adSponsoredText = assets.optString("sponsored")
        appIcon = assets.optString("icon")
        playable = true
        listener.onNativeAdLoaded(this)
    }

    fun canPlayAd() = playable

    fun setAdOptionsRootView(root: FrameLayout) {
        root.addView(ImageView(context))
    }

    /**
     * The stub ignores mediaView and iconView and only wires click listeners, whereas the SDK
     * fills those views with the ad's main image and app icon.
     */
    fun registerViewForInteraction(layout: NativeAdLayout, mediaView: MediaView, iconView: ImageView?, clickable: List<View>) {
        layout.ad = this
        registeredViews = clickable
        clickable.forEach { it.setOnClickListener { listener?.onAdClick(placementId) } }
    }

    internal fun onRendered() = listener?.onAdImpression(placementId)

    fun unregisterView() {
        registeredViews.forEach { it.setOnClickListener(null) }
        registeredViews = emptyList()
    }

    fun destroy() {
        unregisterView()
        playable = false
    }
}

class NativeAdLayout(context: Context) : FrameLayout(context) {
    internal var ad: NativeAd? = null

    /** The stand-in follows no lifecycle, so there is nothing to disable. */
    fun disableLifeCycleManagement(disable: Boolean) {
    }

    fun renderNativeAd() {
        // Reports the impression at once, where the SDK waits until the ad is seen on screen.
        ad?.onRendered()
    }

    fun finishNativeAd() {
        ad = null
    }
}
