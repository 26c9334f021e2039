/*
 * Posts two events through TrackConfigManager for app 44001, then reads the BIZ rows back from
 * TrackStorage. It expects exactly two rows, each stored encrypted rather than as plain JSON. Each
 * row must decrypt with the manager's AES key to an object whose head carries the app id and
 * custom id and whose body carries the posted group and event id, in posting order.
 */
package track

import app.entity.TrackEvent
import app.model.DataType
import app.track.header.AesUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.TrackStorage

@RunWith(RobolectricTestRunner::class)
class PostEventTest {

    @Test
    fun twoPostedEventsAreStoredEncryptedWithHeadAndBody() {
        val app = RuntimeEnvironment.getApplication()
        // No upload host at all (no domain served for this app): the upload started by postEvent sends nothing.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("track.biz_backup_domain", "")
        TrackConfigManager.init(app, TrackConfigManager.TrackConfig.Builder("US").build())
        // The id given to getInstance is the one expected back, as a string, in each head's
        // $app_id.
        val manager = TrackConfigManager.getInstance(44001)
        manager.setCredentials(TrackConfigManager.AppCredentials.Builder("key-44001", "").build())
        manager.setCustomId("cid-1")
        manager.postEvent("g1", "e1")
        manager.postEvent("g2", "e2")

        val rows = TrackStorage.instance.trackEventDao(44001).queryEvents(0, 100, DataType.BIZ.value(), TrackEvent::class.java)
        assertEquals(2, rows.size)
        rows.forEachIndexed { i, row ->
            assertFalse(row.data.startsWith("{"))
            val json = JSONObject(AesUtils.decryptSafely(row.data, manager.aesKey(), row.encryptType)!!)
            val head = json.getJSONObject("head")
            assertEquals("44001", head.getString("\$app_id"))
            assertEquals("cid-1", head.getString("\$custom_client_id"))
            assertEquals("g${i + 1}", json.getJSONObject("body").getString("\$event_group"))
            assertEquals("e${i + 1}", json.getJSONObject("body").getString("\$event_id"))
        }
    }
}
