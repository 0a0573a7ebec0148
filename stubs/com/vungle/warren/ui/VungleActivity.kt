// Stand-in for the Vungle SDK 6.12.1 (not served here): the activity that shows fullscreen ads.
package com.vungle.warren.ui

import android.app.Activity

class VungleActivity : Activity()
