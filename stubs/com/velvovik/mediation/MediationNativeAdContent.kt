// Stand-in for the host mediation SDK: the assets of a native ad and their binding to the host's view.
package com.velvovik.mediation

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.velvovik.sdk.nativead.CASNativeView

abstract class MediationNativeAdContent {
    var headline: String? = null
    var body: String? = null
    var callToAction: String? = null
    var starRating: Double? = null
    var advertiser: String? = null
    var iconUri: Uri? = null
    var mediaContentHeightRequired = 0

    open fun createAdChoicesContentView(context: Context): View? = null
    open fun createMediaContentView(context: Context): View? = null
    open fun destroy() {
    }

    /** Registers the filled view with the network. */
    abstract fun trackView(customView: CASNativeView)

    /** Puts [container] between [view] and the view's children. */
    fun insertContainer(container: ViewGroup, view: CASNativeView) {
        val children = (0 until view.childCount).map(view::getChildAt)
        view.removeAllViews()
        children.forEach(container::addView)
        view.addView(container)
    }

    /** Builds the host's view from the assets and tracks it; null when the network refused it. */
    fun loadAdToView(agent: MediationAgent, size: AdSize): View? {
        val context = agent.context
        val density = context.resources.displayMetrics.density
        val view = CASNativeView(context).apply {
            layoutParams = ViewGroup.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
            headlineView.text = headline
            bodyView.text = body
            callToActionView.text = callToAction
            iconView?.setImageURI(iconUri)
            createAdChoicesContentView(context)?.let { adChoicesView?.addView(it) }
            createMediaContentView(context)?.let { mediaView?.addView(it) }
        }
        return try {
            trackView(view)
            agent.onAdLoaded()
            view
        } catch (e: Exception) {
            agent.onAdFailedToLoad(e.toString(), 0)
            null
        }
    }
}
