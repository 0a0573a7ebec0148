/*
 * Loads a bidding native ad for a placement and shows it as a banner view. requestAd passes the
 * markup to NativeAd.loadAd with this agent as the listener. A successful load defers view
 * building to CASHandler.main. disposeAd clears the view and passes the content to
 * destroyMainThread, and onDestroyMainThread destroys any VungleNativeAdContent it receives.
 */
package com.velvovik.adapters.vungle

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler
import com.vungle.warren.AdConfig
import com.vungle.warren.NativeAd
import com.vungle.warren.NativeAdListener
import com.vungle.warren.error.VungleException

internal class VungleNativeBannerAgent(placement: String, private val markup: String?) :
    MediationBannerAgent(placement), NativeAdListener {

    private var nativeContent: VungleNativeAdContent? = null
    override var view: View? = null

    override fun requestAd() {
        NativeAd(context, placementId).loadAd(AdConfig(), markup, this)
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(nativeContent)
        nativeContent = null
        view = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is VungleNativeAdContent) {
            target.destroy()
        }
    }

    /**
     * The content is kept only when it produced a view. If loadAdToView returns null, view is null
     * and nativeContent is left as it was.
     */
    private fun loadNativeAd(ad: NativeAd, agent: VungleNativeBannerAgent) {
        val content = VungleNativeAdContent(ad)
        agent.view = content.loadAdToView(agent, agent.size)
        if (agent.view != null) {
            agent.nativeContent = content
        }
    }

    /**
     * A null ad fails with code 3. Otherwise the view is built inside the CASHandler.main callback
     * rather than in this callback.
     */
    override fun onNativeAdLoaded(nativeAd: NativeAd?) {
        if (nativeAd == null)
            onAdFailedToLoad(3)
        else {
            CASHandler.main(10) {
                loadNativeAd(nativeAd, this)
            }
        }
    }

    /**
     * Load errors and play errors both use the shared exception-to-code mapping.
     */
    override fun onAdLoadError(placementId: String?, exception: VungleException?) =
        reportError(exception)

    override fun onAdPlayError(placementId: String?, exception: VungleException?) =
        reportError(exception)

    override fun onAdImpression(placementId: String?) = onAdShown()

    override fun onAdClick(placementId: String?) = onAdClicked()

    override fun onAdLeftApplication(placementId: String?) {
    }

    /**
     * Stores the creative id reported by the SDK for this agent.
     */
    override fun creativeId(creativeId: String?) {
        creativeIdentifier = creativeId
    }

}
