// Stand-in for the host mediation SDK's bidding: an error, the OpenRTB request builder and the
// base of a network's bidding unit. The host posts nothing here: it keeps the request for the
// caller, who answers it through onBidResponse as the exchange would.
package com.velvovik.mediation.bidding

import android.content.Context
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import org.json.JSONObject
import org.json.JSONStringer
import java.util.UUID

class BiddingError(val code: Int, val message: String)

class BidRequest(val context: Context) {
    /** Opens the body object; the caller closes it. */
    fun createBody(auctionType: Int): JSONStringer = JSONStringer().`object`()
        .key("id").value(UUID.randomUUID().toString())
        .key("at").value(auctionType.toLong())

    /** Opens the imp array and its one imp; [endImp] closes both. */
    fun createImp(placementId: String, network: String, sdkVersion: String, writer: JSONStringer): JSONStringer =
        writer.key("imp").array().`object`()
            .key("id").value("1")
            .key("tagid").value(placementId)
            .key("displaymanager").value(network)
            .key("displaymanagerver").value(sdkVersion)
            .key("secure").value(1L)

    fun endImp(writer: JSONStringer): JSONStringer = writer.endObject().endArray()

    /** Screen width and height in dp. */
    fun appendScreenSize(writer: JSONStringer): JSONStringer {
        val metrics = context.resources.displayMetrics
        return writer.key("w").value((metrics.widthPixels / metrics.density).toLong())
            .key("h").value((metrics.heightPixels / metrics.density).toLong())
    }

    /** Opens the app object; the caller closes it. */
    fun createApp(appId: String, publisherId: String, writer: JSONStringer): JSONStringer =
        writer.key("app").`object`()
            .key("id").value(appId)
            .key("bundle").value(context.packageName)
            .key("publisher").`object`().key("id").value(publisherId).endObject()

    /** Opens the user object; the caller closes it. */
    fun createUser(writer: JSONStringer): JSONStringer = writer.key("user").`object`()
}

abstract class BiddingUnit(adType: Int, val info: MediationInfo, val placementId: String) {
    /** The ad type without the native bit 8. */
    val type = adType and 8.inv()
    var adMarkup: String? = null
    var price = 0.0
        private set
    var error: BiddingError? = null
        private set
    var postedUrl: String? = null
        private set
    var postedBody: String? = null
        private set

    abstract fun bid(request: BidRequest)
    abstract fun initAgent(): MediationAgent

    fun onBidRequestFailed(error: BiddingError) {
        this.error = error
    }

    fun onBidRequestFailed(message: String) = onBidRequestFailed(BiddingError(0, message))

    fun processPOSTRequest(url: String, body: String) {
        postedUrl = url
        postedBody = body
    }

    /** Takes the price and markup of the first bid. */
    fun updateBid(response: JSONObject) {
        val bid = response.getJSONArray("seatbid").getJSONObject(0).getJSONArray("bid").getJSONObject(0)
        price = bid.getDouble("price")
        adMarkup = bid.optString("adm")
    }

    /** The host's auction takes the bid from here. */
    open fun onBidResponse(response: JSONObject) {
        error = null
    }
}
