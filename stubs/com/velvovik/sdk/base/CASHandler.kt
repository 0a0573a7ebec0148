// Stand-in for the host mediation SDK's thread and network helper.
package com.velvovik.sdk.base

import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.velvovik.mediation.ContextService

object CASHandler {
    fun main(delay: Long = 0, action: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(action, delay)
    }

    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        val manager = ContextService.application.getSystemService(ConnectivityManager::class.java)
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
