/*
 * Copies text, rating and icon from a Vungle NativeAd into the mediation content fields, turning
 * empty strings into null. trackView binds the ad into a CASNativeView: it wraps the view in a
 * NativeAdLayout, registers the media, icon and clickable views, and renders. destroy releases
 * everything, so a later trackView throws.
 */
package com.velvovik.adapters.vungle

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.nativead.CASNativeView
import com.vungle.warren.NativeAd
import com.vungle.warren.NativeAdLayout
import com.vungle.warren.ui.view.MediaView
import kotlin.math.roundToInt

class VungleNativeAdContent(ad: NativeAd) : MediationNativeAdContent() {

	private var nativeAd: NativeAd? = ad

	init {
		headline = ad.adTitle.takeIf(String::isNotEmpty)
		body = ad.adBodyText.takeIf(String::isNotEmpty)
		callToAction = ad.adCallToActionText.takeIf(String::isNotEmpty)
		starRating = ad.adStarRating
		advertiser = ad.adSponsoredText.takeIf(String::isNotEmpty)
		iconUri = ad.appIcon.takeIf(String::isNotEmpty)?.let(Uri::parse)
		mediaContentHeightRequired = 0
	}

	override fun createAdChoicesContentView(context: Context): View? {
		// This gives a square of 20 dp; for example, a density of 2.75 gives 55 px.
		val size = (context.resources.displayMetrics.density * 20f).roundToInt()
		return FrameLayout(context.applicationContext).apply {
			layoutParams = ViewGroup.LayoutParams(size, size)
		}
	}

	override fun createMediaContentView(context: Context): View {
		return createMediaView(context)
	}

	private var adLayout: NativeAdLayout? = null

	override fun trackView(customView: CASNativeView) {
		val ad = nativeAd
			?: throw UnsupportedOperationException("The ad may have already been destroyed")

		// An ad that can no longer play is rejected before any view is touched.
		if (!ad.canPlayAd()) {
			throw IllegalStateException("The ad has expired")
		}

		// The AdChoices view's first child must be a FrameLayout, which becomes the ad options
		// root.
		val adChoicesView = customView.adChoicesView
			?.getChildAt(0) as? FrameLayout ?: throw NoSuchElementException(
			"Vungle requires the AdChoicesView as FrameLayout attached to CASNativeView"
		)

		ad.setAdOptionsRootView(adChoicesView)

		val view = NativeAdLayout(customView.context).apply {
			disableLifeCycleManagement(true)
		}.also {
			adLayout = it
		}

		insertContainer(view, customView)

		// A MediaView already placed as the first child of the media view is reused; otherwise a
		// new one is created. Either way it is added to the clickable views.
		val mediaView = customView.mediaView?.getChildAt(0) as? MediaView
			?: createMediaView(customView.context)

		val clickableViews = customView.clickableViews
		clickableViews.add(mediaView)

		ad.registerViewForInteraction(
			view,
			mediaView,
			customView.iconView,
			clickableViews
		)

		view.renderNativeAd()
	}

	/**
	 * The view is unregistered and the layout finished before the ad is destroyed. Nulling
	 * nativeAd makes any later trackView throw UnsupportedOperationException.
	 */
	override fun destroy() {
		nativeAd?.unregisterView()
		adLayout?.finishNativeAd()
		nativeAd?.destroy()
		nativeAd = null
		adLayout = null
	}

	fun createMediaView(context: Context): MediaView {
		return MediaView(context)
	}
}
