/*
 * Drives ConfigUpdater through check rounds, each against a canned answer. The outcome is read
 * from the listener's recorded deletes and errors and from ConfigDirectory's stored versions,
 * maxVersion and checkState. The init block sets up TrackConfigManager, and the controller is
 * built after it because property initialisers run in order. A round ends when the controller's
 * running flag, set true before checkUpdate, goes back to false.
 */
package app.config.update

import app.build.BuildInfo
import app.cloudconfig.ConfigController
import app.cloudconfig.ConfigEnv
import app.parser.ConfigParser
import app.retry.RetryPolicy
import com.oplus.nearx.track.internal.remoteconfig.CloudHttpClient
import com.oplus.nearx.track.internal.remoteconfig.HostConfig
import core.AreaHost
import core.StateListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import support.Stub
import track.TrackConfigManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/** One update round of ConfigUpdater against a canned config server, as seen by its StateListener and ConfigDirectory. */
@RunWith(RobolectricTestRunner::class)
class ConfigUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each delete and error is kept as one string, such as "D deleted" or "A -5", so a whole round
     * compares with one list.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private val listener = object : StateListener {
        override fun onCheckingStart(code: String) {}
        override fun onDownloadStart(type: Int, code: String, version: Int) {}
        override fun onDelete(type: Int, code: String, version: Int, path: String) { calls += "$code deleted" }
        override fun onError(type: Int, code: String, errorCode: Int, t: Throwable) { calls += "$code $errorCode" }
        override fun setNetworkType(type: String) {}
    }
    private val http = CloudHttpClient(9310L)
    init { TrackConfigManager.init(app, TrackConfigManager.TrackConfig.Builder("US").build()) }
    private val controller = ConfigController.Builder().env(ConfigEnv.RELEASE).productId("p").hostConfig(HostConfig())
        .configParser(object : ConfigParser { override fun parse(service: Class<*>) = Pair("", 1) })
        .buildInfo(BuildInfo("US")).httpClient(http).build(app)
    private val dir = ConfigDirectory(app, "p", controller.prefs) { _, _, _ -> }

    private fun updater(server: Stub.Canned) = ConfigUpdater(dir, controller, listener, http, AreaHost(server.url),
        RetryPolicy(3, 30), CheckUpdateRequest(http, BuildInfo("US"), ConfigEnv.RELEASE), "p", UpdateLogic(controller.logger))

    private fun check(updater: ConfigUpdater, vararg codes: String) {
        calls.clear()
        controller.setRunning(AtomicBoolean(true))
        updater.checkUpdate(app, "p", codes.toList())
        // The controller's private running flag is read by reflection; its return to false marks
        // the end of the round.
        assertTrue(Stub.await { !ReflectionHelpers.getField<AtomicBoolean>(controller, "running").get() })
    }

    private fun round(answer: String, vararg codes: String) {
        val server = Stub.Canned(answer)
        check(updater(server), *codes)
        // Exactly one request per round: a retry would show as a second one.
        assertEquals(1, server.requests.size)
        server.stop()
    }

    @Test
    fun itemsReportExistingOlderPluginDeleteAndWifiOnly() {
        // Stored entries for A, P and D that the answer below is set against; the expected reports
        // are -5 for A, -8 for P's older plugin item and a delete for D.
        dir.saveConfig("A", 2, 1)
        dir.saveConfig("P", 3, 3)
        dir.saveConfig("D", 2, 1)
        // A file at D's config path, which the delete is expected to remove.
        val stored = File(dir.buildConfigPath("D", 1, 2)).apply { parentFile!!.mkdirs(); writeText("{}") }
        round("""{"code":200,"maxVersion":4,"configs":[{"code":"A","type":2,"version":1},{"code":"P","type":3,"version":2},
            {"code":"D","type":2,"version":-1},{"code":"W","type":2,"version":4,"networkType":1}]}""",
            "A", "P", "D", "W")
        // Reports follow the answer's order; W, whose item carries networkType 1, gets -12.
        assertEquals(listOf("A -5", "P -8", "D deleted", "W -12"), calls)
        assertFalse(stored.exists())
        assertEquals(0, dir.getConfigVersion("D"))
        assertEquals(1, dir.checkState)
        // A fresh ConfigDirectory on the same prefs reads checkState 1, so the state is stored and
        // not only held in memory.
        assertEquals(1, ConfigDirectory(app, "p", controller.prefs) { _, _, _ -> }.checkState)
    }

    @Test
    fun answersWithMissingCodesOrNoItemsAreReported() {
        round("""{"code":200,"maxVersion":2,"configs":[{"code":"A","type":2,"version":2}]}""", "A", "B")
        assertEquals(listOf("B -11"), calls)
        // B is missing from the answer and reports -11, and maxVersion stays 0, so the answer's 2
        // is not taken.
        assertEquals(0, dir.maxVersion)
        round("""{"code":200,"maxVersion":7,"configs":[]}""", "A", "B")
        assertEquals(listOf("A -101", "B -101"), calls)
        // An empty configs list reports -101 for every code asked for, yet maxVersion 7 is kept.
        assertEquals(7, dir.maxVersion)
    }

    @Test
    fun laterRoundsAreNotHeldByEarlierWifiSkipsOrFailedRequests() {
        val server = Stub.Canned("""{"code":200,"maxVersion":4,"configs":[{"code":"W","type":2,"version":4,"networkType":1}]}""")
        val updater = updater(server)
        val missing = Stub.Canned("", 404)
        check(updater, "W")
        // A round whose only item carries networkType 1 sets checkState 1.
        assertEquals(1, dir.checkState)
        server.body = """{"code":200,"maxVersion":4,"configs":[{"code":"W","type":2,"version":4,"url":"${missing.url}"}]}"""
        check(updater, "W")
        // The download from the 404 server fails, and checkState falls back to 0.
        assertEquals(0, dir.checkState)
        server.body = "not json"
        check(updater, "W")
        val sent = server.requests.size
        check(updater, "W")
        // After an unreadable answer the next check still sends a request, so a failed round does
        // not block later ones.
        assertEquals(sent + 1, server.requests.size)
        server.stop()
        missing.stop()
    }
}
