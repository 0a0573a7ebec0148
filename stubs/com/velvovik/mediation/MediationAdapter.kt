// Stand-in for the host mediation SDK: the base class of a network adapter.
package com.velvovik.mediation

import android.app.Application
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import kotlin.reflect.KClass

/** The application the host runs in. */
object ContextService {
    lateinit var application: Application
}

abstract class MediationAdapter(val network: String) {
    var appID = ""
    val contextService get() = ContextService
    var privacySettings = MediationPrivacy()

    /** Null until the adapter reports; then whether init failed, and with what. */
    var isInitialized: Boolean? = null
        private set
    var initError: String? = null
        private set

    abstract val networkClass: KClass<out Any>
    abstract fun getVersionAndVerify(): String
    abstract fun getAdapterVersion(): String
    abstract fun getRequiredVersion(): String
    abstract fun prepareSettings(info: MediationInfo)
    abstract fun getVerifyError(): String?
    abstract fun initMain()
    abstract fun initInterstitial(info: MediationInfo): MediationAgent
    abstract fun initRewarded(info: MediationInfo): MediationAgent
    abstract fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit?
    abstract fun onUserPrivacyChanged(privacy: MediationPrivacy)

    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        throw UnsupportedOperationException("Size ${size.width}x${size.height} not supported")

    /** The host moves the ad type of this network from bidding to mediation. */
    open fun migrateToMediation(network: String, adType: Int, info: MediationInfo) {
    }

    fun getConstValue(className: String, field: String): String =
        Class.forName(className).getField(field).get(null).toString()

    fun warning(message: String) {
        Log.w(network, message)
    }

    /** The result reaches the host after [delay] milliseconds. */
    fun onInitialized(error: String? = null, delay: Long = 0) {
        CASHandler.main(delay) {
            initError = error
            isInitialized = error == null
        }
    }
}
