/*
 * Loads and shows one Vungle interstitial or rewarded placement, optionally with a bid markup, and
 * maps Vungle's load and play callbacks to mediation agent events. requestAd reports loaded
 * immediately when the SDK can already play the placement. showAd checks playability again and
 * reports not ready instead of playing. Callbacks for any other placement id are ignored.
 */
package com.velvovik.adapters.vungle

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

class FullscreenAgent(placement: String, private val markup: String?) : MediationAgent(placement),
    LoadAdCallback, PlayAdCallback {

    override fun requestAd() {
        if (Vungle.canPlayAd(placementId, markup)) {
            onAdLoaded()
        } else {
            Vungle.loadAd(placementId, markup, AdConfig(), this)
        }
    }

    override fun showAd(activity: Activity) {
        if (Vungle.canPlayAd(placementId, markup)) {
            val configuration = AdConfig()
            // The mute setting is read fresh on every show.
            configuration.setMuted(adSettings.mutedAdSounds)
            Vungle.playAd(placementId, markup, configuration, this)
        } else {
            onAdNotReadyToShow()
        }
    }

    override fun onAdLoad(id: String?) {
        if (id == placementId) onAdLoaded()
    }

    override fun onError(id: String?, cause: VungleException?) {
        if (id == placementId) reportError(cause)
    }

    override fun onAdStart(id: String?) {
        if (id == placementId) onAdShown()
    }

    override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
    }

    override fun onAdClick(id: String?) {
        if (id == placementId) onAdClicked()
    }

    override fun onAdLeftApplication(id: String?) {
    }

    /**
     * A reward maps to completed. The single-argument onAdEnd closes the ad, while the
     * three-argument overload does nothing.
     */
    override fun onAdRewarded(id: String?) {
        if (id == placementId) onAdCompleted()
    }

    override fun onAdViewed(id: String?) {
    }

    override fun onAdEnd(id: String?) {
        if (id == placementId) onAdClosed()
    }

    override fun creativeId(creativeId: String?) {
        creativeIdentifier = creativeId
    }
}
