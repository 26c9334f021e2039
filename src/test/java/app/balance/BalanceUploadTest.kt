/*
 * Checks that per-minute balance counts reach the balance endpoint and then leave local storage.
 * Each test builds an app's manager after the stored global config is removed. In two tests the
 * backup-host meta-data first points at a canned server. Uploads show up as requests on that
 * server and as rows left in the app's balance table. The first two tests wait on background
 * uploads, while the third runs one BalanceUploadTask by hand.
 */
package app.balance

import app.track.model.UploadType
import app.upload.BalanceUploadRequest
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BalanceUploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val timing = UploadType.TIMING.value

    /** The app's manager, with no global domain served: balance goes to the backup host. */
    private fun manager(appId: Long): TrackConfigManager {
        Stub.server
        File(Stub.folder, "TrackGlobalConfig3.json").delete()
        TrackConfigManager.init(app, TrackConfigManager.TrackConfig.Builder("US").build())
        return TrackConfigManager.getInstance(appId)
    }

    @Test
    fun recordedCountsAreUploadedPerMinuteAndDeleted() {
        val manager = manager(46001) // the backup host setting names the stub server
        // Start of the minute five minutes back: at 10:07:30 this gives 10:02:00, in milliseconds.
        val minute = (System.currentTimeMillis() / 60_000 - 5) * 60_000
        manager.balanceRecorder().record(BalanceEvent.obtain().apply {
            mode = timing
            // Two times fall in the first minute and one in the next, giving rows of 2 and 1; the
            // week-old time is expected to add no row.
            uploadedTimes = listOf(minute, minute + 1_000, minute + 60_000, System.currentTimeMillis() - 7 * 24 * 3_600_000L)
        })
        // Only a request whose head carries this app id counts, since other apps may post to the
        // same stub path.
        val sent = {
            Stub.server.received("/balance").map(::JSONObject)
                .firstOrNull { it.optJSONObject("head")?.optString("\$app_id") == "46001" }
        }
        assertTrue(Stub.await(10) { sent() != null })
        val rows = sent()!!.getJSONObject("body").getJSONArray("completeness")
        assertEquals(listOf(minute to 2L, minute + 60_000 to 1L),
            (0 until rows.length()).map { rows.getJSONObject(it).run { getLong("minute") to getLong("upload_count") } })
        val dao = TrackStorage.instance.balanceEventDao(46001)
        // Rows are expected to go once the upload is answered, so this waits rather than checking
        // once.
        assertTrue(Stub.await(10) { dao.queryCompleteness().isEmpty() })
    }

    @Test
    fun countsAddedWhileAnUploadWaitsAreSentLater() {
        // The balance server answers slowly, so the second batch's counts land while the first upload waits.
        val slow = Stub.Canned("{\"code\":200}", delayMillis = 1_500)
        // The slow server becomes the backup host before the manager is made.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("track.balance_backup_host", slow.url)
        val manager = manager(46003)
        manager.setCredentials(TrackConfigManager.AppCredentials.Builder("key-46003", "").build())
        repeat(130) { manager.postEvent("g46003", "$it") }
        val dao = TrackStorage.instance.balanceEventDao(46003)
        // Totals over every request: 130 events should count 130 uploads and 130 records, so a
        // batch that is lost or sent twice changes a sum.
        val sums = {
            slow.requests.map { JSONObject(it).getJSONObject("body").getJSONArray("completeness") }
                .flatMap { a -> (0 until a.length()).map(a::getJSONObject) }
                .run { sumOf { it.getLong("upload_count") } to sumOf { it.getLong("record_count") } }
        }
        // The wait's result is ignored; the asserts below report what the sums were.
        Stub.await(20) { sums() == 130L to 130L && dao.queryCompleteness().isEmpty() }
        assertEquals(130L to 130L, sums())
        assertTrue(dao.queryCompleteness().isEmpty())
        slow.stop()
    }

    @Test
    fun failedOrImpossibleUploadKeepsRows() {
        val failing = Stub.Canned("{\"code\":500}")
        val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        metaData.putString("track.balance_backup_host", failing.url)
        val manager = manager(46002)
        val rc = ReflectionHelpers.getField<RemoteConfigManager>(manager, "remoteConfig")
        val dao = TrackStorage.instance.balanceEventDao(46002)
        dao.addUploadCount(60_000, 3, timing)
        // Run on this thread, so the request count and rows can be checked as soon as run returns.
        val task = BalanceUploadTask(46002, dao, rc, BalanceUploadRequest(46002))
        task.run()
        assertEquals(1, failing.requests.size)
        // An answer with code 500 leaves the row in place for a later round.
        assertEquals(1, dao.queryCompleteness().size)

        // With a blank backup host there is nowhere to send, so the second run is expected to log
        // instead of posting.
        metaData.putString("track.balance_backup_host", "")
        ShadowLog.clear()
        task.run()
        assertTrue(ShadowLog.getLogsForTag("BaseControl").any { "AppConfigControl" in it.msg })
        assertEquals(1, failing.requests.size)
        assertEquals(1, dao.queryCompleteness().size)
        failing.stop()
    }
}
