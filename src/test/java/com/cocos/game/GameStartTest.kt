package com.cocos.game

import com.cocos.lib.JsbBridge
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import support.Stub

/** The game's start, as the README runs it: it prints what the game did. */
@RunWith(RobolectricTestRunner::class)
class GameStartTest {

    @Test
    fun startSendsStartEventWithCustomIdAndLoadsAds() {
        Stub.gameConfigs()
        val server = Stub.server
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        val customId = GoogleAdIdUtils.getGoogleAdIdFromCache(activity)
        val start = { server.received("/track").flatMap { JSONArray(it).let { a -> (0 until a.length()).map(a::getJSONObject) } }
            .firstOrNull { it.getJSONObject("body").optString("\$event_group") == "10001" } }
        assertTrue(Stub.await { start() != null && server.received("/balance").isNotEmpty() })
        val event = start()!!
        assertEquals("101", event.getJSONObject("body").getString("\$event_id"))
        assertEquals(customId, event.getJSONObject("head").getString("\$custom_client_id"))
        AdManage.showRewardVideoAd()
        println("Events sent: ${server.received("/track")}")
        println("Balance sent: ${server.received("/balance")}")
        println("Messages to the script: ${JsbBridge.sent}")
        assertTrue(JsbBridge.sent.contains("ad_close"))
    }
}
