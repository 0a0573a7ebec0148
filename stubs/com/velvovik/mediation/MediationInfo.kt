// Stand-in for the host mediation SDK: a network's settings for one ad unit.
package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import org.json.JSONObject

class MediationInfo(private val settings: String) {
    fun readSettings() = MediationSettings(settings)

    /** The settings key of the bidding placement for the ad type, or null when the settings lack it. */
    fun key(name: String, adType: Int, size: AdSize?, mrecOwnKey: Boolean): String? {
        val kind = when {
            adType and 8 == 8 -> "Native"
            adType == 1 -> if (mrecOwnKey && size == AdSize.MEDIUM_RECTANGLE) "MREC" else "Banner"
            adType == 2 -> "Inter"
            adType == 4 -> "Reward"
            else -> return null
        }
        return "${name}_$kind".takeIf { readSettings().has(it) }
    }
}

class MediationSettings(json: String) : JSONObject(json) {
    fun bannerId(key: String): String = optString(key)
    fun interId(key: String): String = optString(key)
    fun rewardId(key: String): String = optString(key)
}
