/*
 * Runs TrackUploader and TrackBeanUploader against the stub server and against Canned servers.
 * start builds an app's manager and stores rows encrypted, uploader makes a timed BIZ uploader for
 * all networks, and sent keeps only the /track bodies whose first event has a given group, so
 * tests on different apps can share one stub server. The first test expects 150 rows to be sent in
 * order and then deleted. The second expects failures to fall back and the row to be kept.
 */
package upload

import app.db.TrackEventDao
import app.entity.TrackEvent
import app.model.DataType
import app.model.EventNetType
import app.track.header.AesUtils
import app.track.header.TrackHeadBuilder
import app.track.model.UploadType
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.remoteconfig.HostConfig
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import storage.TrackStorage
import support.Stub
import track.TrackConfigManager

@RunWith(RobolectricTestRunner::class)
class UploadersTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var rc: RemoteConfigManager
    private lateinit var dao: TrackEventDao

    /** The app's manager with a key, its RemoteConfigManager and DAO; rows stored as postEvent stores them. */
    private fun start(appId: Long, events: Int) {
        Stub.server
        TrackConfigManager.init(app, TrackConfigManager.TrackConfig.Builder("US").build())
        val manager = TrackConfigManager.getInstance(appId)
        manager.setCredentials(TrackConfigManager.AppCredentials.Builder("key-$appId", "").build())
        // Read by reflection from the private remoteConfig field, because the test waits on its
        // hosts and hands it to the uploaders.
        rc = ReflectionHelpers.getField(manager, "remoteConfig")
        dao = TrackStorage.instance.trackEventDao(appId)
        repeat(events) {
            // Row i has event id "i" and eventTime 1000+i (row 2 gets 1002), and the upload order
            // is later checked against these ids.
            val json = TrackHeadBuilder.buildEventJson(TrackBean("g$appId", "$it", 1000L + it), appId).toString()
            dao.insert(TrackEvent(data = AesUtils.encrypt(json, manager.aesKey())!!, encryptType = 1, eventTime = 1000L + it, dataType = 1))
        }
    }

    private fun uploader(appId: Long) =
        TrackUploader(appId, UploadType.TIMING.value, DataType.BIZ.value(), EventNetType.NET_TYPE_ALL_NET, dao, rc)

    private fun stored() = dao.queryEvents(0, 500, DataType.BIZ.value(), TrackEvent::class.java).size

    /**
     * The opt calls give null rather than throw when a batch is empty or lacks body or group, so
     * such batches are filtered out.
     */
    private fun sent(group: String) = Stub.server.received("/track").map(::JSONArray)
        .filter { it.optJSONObject(0)?.optJSONObject("body")?.optString("\$event_group") == group }

    private fun JSONArray.events() = (0 until length()).map(::getJSONObject)

    @Test
    fun uploadersSendEventsToServer() {
        start(45001, 150) // no domain served for this app: the backup settings name the stub server
        uploader(45001).startUpload()
        val batches = sent("g45001")
        // 150 rows give one full batch of 100 and a remainder of 50.
        assertEquals(listOf(100, 50), batches.map { it.length() })
        val events = batches.flatMap { it.events() }
        assertEquals((0 until 150).map(Int::toString), events.map { it.getJSONObject("body").getString("\$event_id") })
        assertTrue(events.all { it.getJSONObject("head").getString("\$app_id") == "45001" })
        // All 150 rows are expected gone after the stub answered each batch with code 200.
        assertEquals(0, stored())

        TrackBeanUploader(45001, HostConfig.bizBackupDomain(), "", TrackBean("b45001", "1"), rc).startUpload()
        val bean = sent("b45001").single().getJSONObject(0)
        assertEquals("45001", bean.getJSONObject("head").getString("\$app_id"))
    }

    @Test
    fun failedUploadsFallBackRetryAndKeepRows() {
        val failing = Stub.Canned("{\"code\":500}")
        val ok = Stub.Canned("{\"code\":200}")
        // Stopped at once, so its url points at a closed port and connections are refused.
        val closed = Stub.Canned("").apply { stop() }
        // The domain config for app 45002 names the closed server as its biz domain, and the
        // backup setting names the failing one.
        Stub.config("BUSINESS_45002_DOMAIN", 1, JSONArray().put(JSONObject().put("region", "").put("bizDomain", closed.url)))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("track.biz_backup_domain", failing.url)
        start(45002, 1)
        // The upload must not start until the remote config has picked up the closed url.
        assertTrue(Stub.await(10) { rc.bizUploadHost() == closed.url })
        uploader(45002).startUpload() // primary refused, backup once a try, body code 500: 3 tries
        assertEquals(3, failing.requests.size)
        assertEquals(1, stored())

        TrackBeanUploader(45002, closed.url, ok.url, TrackBean("g", "e"), rc).startUpload()
        assertEquals(1, ok.requests.size)

        ShadowLog.clear()
        // With both hosts empty, nothing is sent, both request counts stay unchanged, and a
        // BaseControl log naming GlobalDomainControl is expected instead.
        TrackBeanUploader(45002, "", "", TrackBean("g", "e"), rc).startUpload()
        assertTrue(ShadowLog.getLogsForTag("BaseControl").any { "GlobalDomainControl" in it.msg })
        assertEquals(3, failing.requests.size)
        assertEquals(1, ok.requests.size)
        failing.stop()
        ok.stop()
    }
}
