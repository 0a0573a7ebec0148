/*
 * Loads and renders a Vungle banner for one placement, optionally with a bid markup, through the
 * shared activeAgents map. requestAd moves to the main thread, where the load is refused while
 * another banner of the placement awaits its impression. onAdLoad swaps out the previous banner,
 * stores the new one with a fresh container and reports loaded. The first resume afterwards
 * renders the banner into that container. onAdViewed marks the impression, and disposeAd tears the
 * banner down on the main thread.
 */
package com.velvovik.adapters.vungle

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Only one banner per placement is tracked in activeAgents, through a weak
 * reference.
 */
class BannerAgent(placement: String, private val markup: String?) : MediationBannerAgent(placement),
	LoadAdCallback, PlayAdCallback {

	/**
	 * sizeId 1 gives a leaderboard, 2 gives an MREC, and any other value gives the standard
	 * banner.
	 */
	private fun createAdConfig(): BannerAdConfig {
		val size = when (sizeId) {
			1 -> AdConfig.AdSize.BANNER_LEADERBOARD
			2 -> AdConfig.AdSize.VUNGLE_MREC
			else -> AdConfig.AdSize.BANNER
		}
		return BannerAdConfig(size)
	}

	private var banner: VungleBanner? = null

	var container: FrameLayout? = null

	override fun requestAd() {
		requestMainThread()
	}

	/**
	 * Fails with code 8 while the registered agent's banner is loaded but not yet viewed. A
	 * cleared weak reference counts as a free slot.
	 */
	override fun onRequestMainThread() {
		val activeAgent = activeAgents[placementId]?.get()
		if (activeAgent != null && !activeAgent.impressionFlag.get()) {
			// Another banner of this placement is still waiting for its impression
			reportError(VungleException(8))
		} else {
			Banners.loadBanner(placementId, markup, createAdConfig(), this)
		}
	}

	override fun isAdCached(): Boolean {
		// A disposed agent has no banner, so it is never reported as cached.
		return super.isAdCached() && banner != null
	}

	private var renderPending = false

	override fun resume() {
		super.resume()
		val banner = banner ?: return
		// Rendering waits for the first resume after a load. onAdLoad sets the banner and
		// container together, which the !! relies on.
		if (renderPending) {
			val container = container!!
			banner.setAdVisibility(true)
			container.addView(banner)
			banner.renderAd()
			renderPending = false
		}
	}

	private val impressionFlag = AtomicBoolean(false)

	fun impressionComplete() {
		impressionFlag.set(true)
	}

	override fun disposeAd() {
		super.disposeAd()
		destroyMainThread(banner)
		banner = null
	}

	override fun onDestroyMainThread(target: Any) {
		val activeAgent = activeAgents[placementId]?.get()

		// Only the agent still registered for the placement destroys the banner and frees the
		// slot, so a newer agent's banner is left alone. The container is cleared either way.
		if (activeAgent == this) {
			activeAgents[placementId] = null
			(target as? VungleBanner)?.destroyAd()
		}

		val viewLayout = container
		if (viewLayout != null) {
			viewLayout.removeAllViews()
			container = null
		}
	}

	override fun onAdLoad(id: String?) {
		if (id != placementId) {
			warning("Loaded wrong Ad format placement: $id")
			return
		}

		// A previous banner whose impression is done is destroyed and its slot freed, even when it
		// belongs to this agent. An unviewed one fails this load with code 8.
		val activeAgent = activeAgents[placementId]?.get()
		if (activeAgent != null) {
			if (!activeAgent.impressionFlag.get()) {
				reportError(VungleException(8))
				return
			}
			activeAgent.banner?.destroyAd() ?: warning("Banner is presented but instance is null")
			activeAgents[placementId] = null
		}

		// This is set before getBanner so that onError, reached from the VungleException catch,
		// can clear it; a banner is kept only if the flag survives.
		renderPending = true
		var banner: VungleBanner? = null
		try {
			banner = Banners.getBanner(placementId, markup, createAdConfig(), this)
		} catch (e: VungleException) {
			onError(placementId, e)
		} catch (e: Throwable) {
			renderPending = false
			onAdFailedToLoad(e.toString(), 0)
		}

		if (banner != null && renderPending) {
			this.banner = banner.apply {
				disableLifeCycleManagement(true)
			}
			// Registering this agent with a reset impression flag makes later loads of the
			// placement wait until onAdViewed.
			activeAgents[placementId] = WeakReference(this)
			impressionFlag.set(false)
			container = FrameLayout(context).apply {
				layoutParams = ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
				)
			}
			onAdLoaded()
		}
	}

	override fun onError(id: String?, exception: VungleException?) {
		if (id == placementId) {
			renderPending = false
			reportError(exception)
		}
	}

	override fun onAdClick(id: String?) {
		if (id == placementId) onAdClicked()
	}

	override fun creativeId(creativeId: String?) {
		creativeIdentifier = creativeId
	}

	override fun onAdStart(id: String?) {
	}

	override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
	}

	override fun onAdViewed(id: String?) {
		if (id == placementId) impressionComplete()
	}

	override fun onAdLeftApplication(id: String?) {
	}

	override fun onAdRewarded(id: String?) {
	}

	override fun onAdEnd(id: String?) {
	}

	override val view: View?
		get() = container
}
