/*
 * Tests OBusSDKInit's static message helpers as one chain of calls, where each step relies on the
 * state the step before it left, and checks that SetDefaultRegion replaces a null region with
 * RegionProvider.DEFAULT's region.
 */
package com.cocos.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import track.RegionProvider

@RunWith(RobolectricTestRunner::class)
class MessageHelpersTest {
    @Test
    fun messageHelpers() {
        OBusSDKInit.CreateMsg()
        OBusSDKInit.SetMsg("a", "x")
        OBusSDKInit.SetMsgInt("n", 3)
        assertEquals("x", OBusSDKInit.GetMsg("a"))
        assertEquals("3", OBusSDKInit.GetMsg("n"))
        OBusSDKInit.CompleteMsg()
        assertNull(OBusSDKInit.GetMsg("a"))
        // SetMsg is expected to work after CompleteMsg with no fresh CreateMsg, and the next
        // CreateMsg is expected to drop b.
        OBusSDKInit.SetMsg("b", "y")
        assertEquals("y", OBusSDKInit.GetMsg("b"))
        assertNull(OBusSDKInit.GetMsg("a"))
        OBusSDKInit.CreateMsg()
        assertNull(OBusSDKInit.GetMsg("b"))
        OBusSDKInit.CompleteMsg()
    }

    @Test
    fun setDefaultRegion() {
        OBusSDKInit.region = null
        OBusSDKInit.SetDefaultRegion()
        assertEquals(RegionProvider.DEFAULT.getRegion(), OBusSDKInit.region)
    }
}
