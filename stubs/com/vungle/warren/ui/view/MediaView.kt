// Stand-in for the Vungle SDK 6.12.1 (not served here): the view that holds a native ad's media.
package com.vungle.warren.ui.view

import android.content.Context
import android.widget.FrameLayout

class MediaView(context: Context) : FrameLayout(context)
