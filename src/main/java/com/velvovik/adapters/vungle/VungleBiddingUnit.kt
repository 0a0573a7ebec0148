/*
 * Builds and sends a real-time bid request for a Vungle placement, then turns the winning markup
 * into an ad agent. bid runs its checks for network, SDK initialization, placement and bid token,
 * and stops at the first one that fails. If all pass, it writes a JSON body through a single
 * JSONStringer, adding the imp, the format object, the app and the user in order, and POSTs it.
 * onBidResponse records the bid. initAgent reads adMarkup and throws if it is still null, so it
 * can only succeed after a bid has supplied markup.
 */
package com.velvovik.adapters.vungle

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingError
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.vungle.warren.Vungle
import org.json.JSONObject
import org.json.JSONStringer

internal class VungleBiddingUnit(
    adType: Int,
    data: MediationInfo,
    placementId: String,
    private val appId: String,
    private val publisherId: String,
    private val endPointId: String,
    private val vungleVersion: String
) : BiddingUnit(adType, data, placementId) {

    /**
     * Tests the 8 bit of adType: an adType of 9 gives true and an adType of 1 gives false.
     */
    private val isNative = (adType and 8) == 8

    override fun initAgent(): MediationAgent {
        val markup = adMarkup!!
        // Types 2 and 4 share the fullscreen agent, and type 1 picks the native or classic banner
        // agent by isNative. Any other type throws NotImplementedError.
        return when (type) {
            2, 4 ->
                FullscreenAgent(placementId, markup)
            1 -> {
                if (isNative) VungleNativeBannerAgent(placementId, markup)
                else BannerAgent(placementId, markup)
            }
            else -> throw NotImplementedError()
        }
    }

    override fun bid(request: BidRequest) {
        if (!CASHandler.isNetworkConnected()) {
            onBidRequestFailed(BiddingError(2, "Not connection"))
            return
        }
        if (!Vungle.isInitialized()) {
            onBidRequestFailed("Not initialized")
            return
        }

        val placements = Vungle.getValidPlacements()
        // An empty list from the SDK skips this check, so any placementId passes when no
        // placements are reported.
        if (placements.isNotEmpty() && !placements.contains(placementId)) {
            onBidRequestFailed(BiddingError(6, "Invalid placement id"))
            return
        }

        // Request Token for bid
        val bidToken = Vungle.getAvailableBidTokens(request.context, placementId, 0)
        // Tokens shorter than 10 characters are rejected, so a 9-character token fails here just
        // like a null one.
        if (bidToken.isNullOrEmpty() || bidToken.length < 10) {
            onBidRequestFailed(BiddingError(2, "Bid token is empty"))
            return
        }

        // Request bid
        val writer: JSONStringer = request.createBody(1)
        // Writes ext.vungle.bid_token inside the imp opened by createImp and closes both nested
        // objects, so the writer is back at imp level for the format object.
        request.createImp(placementId, "Vungle", vungleVersion, writer).apply {
            writer.key("ext").`object`()
                .key("vungle").`object`()
                .key("bid_token").value(bidToken)
                .endObject().endObject()
        }
        // Native is checked first, so a type-1 unit with the 8 bit set sends an empty native
        // object and never the banner one.
        if (isNative || type == 8) {
            writer.key("native").`object`().endObject()
        } else if (type == 1) {
            writer.key("instl").value(1L)
            val banner = writer.key("banner").`object`()
            request.appendScreenSize(banner)
            banner.key("pos").value(7L)
                .key("topframe").value(1L)
                .key("ext").`object`()
                .key("placementtype").value("interstitial")
                .key("playableonly").value(false)
                .key("allowscustomclosebutton").value(false)
                .endObject()
                .key("btype").array().value(4L).endArray()
                .key("battr").array()
                .value(1L)
                .value(2L)
                .endArray()
                .endObject()
        } else {
            // Every type that is not native and not 1 takes the video branch.
            val video = writer.key("video").`object`()
            request.appendScreenSize(video)
            video.key("mimes").array()
                .value("video/mp4")
                .endArray()
                .key("protocols").array()
                .value(2L)
                .value(5L)
                .endArray()
                .key("skip").value(1L) // Skippable
                .key("skipmin").value(6L)
                .key("skipafter").value(5L) // 5sec skip button
                .key("minduration").value(0L)
                .key("maxduration").value(60L) // Maximal 1 min
                .key("linearity").value(1L)
                .key("minbitrate").value(250L)
                .key("maxbitrate").value(9999L)
                .key("boxingallowed").value(1L) // Enabled
                .key("playbackmethod").array()
                .value(1L)
                .value(2L)
                .value(3L)
                .value(4L)
                .endArray()
                .key("delivery").array()
                .value(2L)
                .endArray()
                .key("pos").value(7L)
                .endObject()
        }
        // The imp must be closed before the app and user sections, because JSONStringer writes
        // strictly in sequence and throws on misnested calls.
        request.endImp(writer)

        request.createApp(appId, publisherId, writer).endObject()
        request.createUser(writer).endObject()
        writer.endObject()

        processPOSTRequest("https://rtb.ads.vungle.com/bid/t/$endPointId", writer.toString())
    }

    /**
     * updateBid runs before the base handling so the bid values are stored before super processes
     * the response.
     */
    override fun onBidResponse(response: JSONObject) {
        updateBid(response)
        super.onBidResponse(response)
    }
}
