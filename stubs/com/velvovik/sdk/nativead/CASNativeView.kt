// Stand-in for the host mediation SDK's native ad view: a plain template of asset views.
package com.velvovik.sdk.nativead

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class CASNativeView(context: Context) : FrameLayout(context) {
    val headlineView = TextView(context)
    val bodyView = TextView(context)
    val callToActionView = Button(context)
    val iconView: ImageView? = ImageView(context)
    /** Containers whose first child is the ad content's AdChoices view and media view. */
    val adChoicesView: FrameLayout? = FrameLayout(context)
    val mediaView: FrameLayout? = FrameLayout(context)
    val clickableViews = mutableListOf<View>(headlineView, callToActionView, iconView!!)

    init {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            listOf(adChoicesView, iconView, headlineView, bodyView, mediaView, callToActionView)
                .forEach(::addView)
        })
    }
}
