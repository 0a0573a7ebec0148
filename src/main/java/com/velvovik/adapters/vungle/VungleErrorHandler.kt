/*
 * Converts Vungle load and play exceptions into onAdFailedToLoad calls, grouping the SDK's
 * exception codes under shared messages and codes. It also holds a map of banner agents keyed by
 * string.
 */
package com.velvovik.adapters.vungle

import com.velvovik.mediation.MediationAgent
import com.vungle.warren.error.VungleException
import java.lang.ref.WeakReference

/**
 * Values are weak references, so an entry does not keep its agent alive and may resolve to null.
 */
internal val activeAgents = hashMapOf<String, WeakReference<BannerAgent?>?>()

internal fun MediationAgent.reportError(error: VungleException?) {
    // A null exception is reported as an unknown error with code 0, the same as any unmatched
    // exception code.
    if (error == null)
        onAdFailedToLoad("Unknown error", 0)
    else {
        when (error.exceptionCode) {
            1 -> onAdFailedToLoad(3)

            3, 5, 12, 13, 17, 18, 19, 28, 29, 30, 34, 35, 36
            -> onAdFailedToLoad(error.localizedMessage, 6)

            4, 37
            -> onAdFailedToLoad("Ad Expired", 1001, 0)

            6, 7, 9, 16
            -> onAdFailedToLoad("Not initialized", 0)

            8
            -> onAdFailedToLoad("Instance already presenting or loading", 0, 5000)

            10, 25
            -> onAdFailedToLoad("Operation canceled", 0)

            11, 20, 23, 24, 33, 38
            -> onAdFailedToLoad(2)

            14, 21, 22, 26
            -> onAdFailedToLoad("Server error", 2)

            15
            -> onAdFailedToLoad("Already playing", 0)

            27, 31, 32
            -> onAdFailedToLoad("WebView Error", 0)

            else -> onAdFailedToLoad("Unknown error", 0)
        }
    }
}
