/*
 * Runs the whole start of the game with a fully set-up activity against the stub server. It then
 * checks what reached the server: tracked events, their header ids and balance counts. It also
 * checks that an ad message goes back to the script. Events and stored rows are polled through
 * lambdas because uploads run in the background, and each check also waits for the local rows to
 * empty. The printed lines show the sent events, the balance requests and the script messages.
 */
package com.cocos.game

import app.entity.TrackEvent
import app.info.DefaultBuildInfo
import app.model.DataType
import com.cocos.lib.JsbBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import storage.TrackStorage
import support.Stub

/** The game's start, as the README runs it: it prints what the game did. */
@RunWith(RobolectricTestRunner::class)
class GameStartTest {

    @Test
    fun startSendsEventsWithIdsAndBalanceAndLoadsAds() {
        Stub.gameConfigs()
        val server = Stub.server
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // Two events posted by the test; 10001/101 is expected from the start itself.
        OBusSDKInit.PostEvent("10002", "201")
        OBusSDKInit.PostEvent("10002", "202")
        // Each /track request is a JSON array of events, flattened here into one list.
        val events = { server.received("/track").flatMap { JSONArray(it).let { a -> (0 until a.length()).map(a::getJSONObject) } } }
        val bodies = { events().map { it.getJSONObject("body").let { b -> b.getString("\$event_group") + "/" + b.getString("\$event_id") } } }
        val rows = { TrackStorage.instance.trackEventDao(OBusSDKInit.AppId).queryEvents(0, 100, DataType.BIZ.value(), TrackEvent::class.java) }
        val balance = { TrackStorage.instance.balanceEventDao(OBusSDKInit.AppId).queryCompleteness() }
        assertTrue(Stub.await { bodies().containsAll(listOf("10001/101", "10002/201", "10002/202")) && rows().isEmpty() })
        assertTrue(Stub.await { server.received("/balance").isNotEmpty() && balance().isEmpty() })
        // Header ids must equal what DefaultBuildInfo and the cached Google ad id give on the same
        // device.
        val head = events().first { it.getJSONObject("head").optString("\$app_id") == "${OBusSDKInit.AppId}" }.getJSONObject("head")
        val buildInfo = DefaultBuildInfo(activity)
        assertEquals(GoogleAdIdUtils.getGoogleAdIdFromCache(activity), head.getString("\$custom_client_id"))
        assertEquals(buildInfo.getClientId(), head.getString("\$client_id"))
        assertEquals(buildInfo.getLocalId(), head.getString("\$app_uuid"))
        assertEquals(buildInfo.getOrFetchStdId()!!.ouid, head.getString("\$ouid"))
        val counts = server.received("/balance").map(::JSONObject).filter { it.getJSONObject("head").optString("\$app_id") == "${OBusSDKInit.AppId}" }
            .map { it.getJSONObject("body").getJSONArray("completeness") }
            .sumOf { a -> (0 until a.length()).sumOf { a.getJSONObject(it).getInt("upload_count") } }
        // Three events, 10001/101 and the two posted here, each counted once across all balance
        // requests.
        assertEquals(3, counts)
        AdManage.showRewardVideoAd()
        println("Events sent: ${bodies()}")
        println("Balance sent: ${server.received("/balance")}")
        println("Messages to the script: ${JsbBridge.sent}")
        assertTrue(JsbBridge.sent.contains("ad_close"))
    }
}
