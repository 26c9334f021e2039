/*
 * Checks that head_switch bits blank or drop header fields in the three TrackHeadBuilder entry
 * points, using app 44003 with a custom id set.
 */
package app.track.header

import com.oplus.nearx.track.internal.record.TrackBean
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import track.TrackConfigManager

@RunWith(RobolectricTestRunner::class)
class TrackHeadBuilderTest {

    @Test
    fun headSwitchBitsBlankTheirFields() {
        TrackConfigManager.init(RuntimeEnvironment.getApplication(), TrackConfigManager.TrackConfig.Builder("US").build())
        TrackConfigManager.getInstance(44003).setCustomId("cid-3")
        val fields = listOf("\$client_id", "\$custom_client_id", "\$app_id")
        val on = TrackHeadBuilder.buildEventJson(TrackBean("g", "e"), 44003)!!.getJSONObject("head")
        fields.forEach { assertNotEquals(it, "", on.getString(it)) }
        // Bits 0, 2 and 19 give 1 + 4 + 524288 = 524293, and each of the three fields becomes
        // empty.
        val off = TrackHeadBuilder.buildEventJson(TrackBean("g", "e", head_switch = 1L or (1L shl 2) or (1L shl 19)), 44003)!!
        fields.forEach { assertEquals(it, "", off.getJSONObject("head").getString(it)) }

        assertEquals("cid-3", TrackHeadBuilder.fillHeaderFields(44003, JSONObject(), 5, 0)!!.getString("\$custom_client_id"))
        // Bits 2 and 20 give 4 + 1048576 = 1048580: the custom id turns empty and $post_time turns
        // 0.
        val filled = TrackHeadBuilder.fillHeaderFields(44003, JSONObject(), 5, (1L shl 2) or (1L shl 20))!!
        assertEquals("", filled.getString("\$custom_client_id"))
        assertEquals(0L, filled.getLong("\$post_time"))

        assertEquals("44003", TrackHeadBuilder.buildHeadWithConfig(44003, 0).getString("\$app_id"))
        // With bit 11 the $app_id key is left out entirely rather than blanked.
        assertFalse(TrackHeadBuilder.buildHeadWithConfig(44003, 1L shl 11).has("\$app_id"))
    }
}
