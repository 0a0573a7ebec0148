// Stand-in for the host mediation SDK: the privacy flags the app set, null where it set nothing.
package com.velvovik.mediation

class MediationPrivacy(
    private val appliesCOPPA: Boolean? = null,
    private val outSaleCCPA: Boolean? = null,
    private val consentGDPR: Boolean? = null
) {
    fun isAppliesCOPPA(network: String): Boolean? = appliesCOPPA
    fun isOutSaleCCPA(network: String): Boolean? = outSaleCCPA
    fun hasConsentGDPR(network: String): Boolean? = consentGDPR
}
