package support

import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File
import java.nio.file.Files

/** The stub server of stubs/ on the port the manifest's settings name, with a config folder of its own. */
object Stub {
    val folder: File = Files.createTempDirectory("stub-configs").toFile().also { org.robolectric.shadows.ShadowLog.stream = System.out }
    val server: StubServer by lazy {
        File("stubs/config").listFiles()!!.forEach { it.copyTo(File(folder, it.name), true) }
        StubServer(18765, folder).start()
    }

    fun config(code: String, version: Int, data: Any, type: Int = 2, networkType: Int = 0) =
        File(folder, "$code.json").writeText(
            JSONObject().put("version", version).put("type", type).put("networkType", networkType).put("data", data).toString()
        )

    /** Waits up to [seconds] for [done], running the main looper meanwhile. */
    fun await(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }
}
