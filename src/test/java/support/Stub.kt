package support

import android.os.Looper
import android.content.pm.PackageManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/** The stub server of stubs/ on the port the manifest's settings name, with a config folder of its own. */
object Stub {
    val folder: File = Files.createTempDirectory("stub-configs").toFile()
    val server: StubServer by lazy {
        val app = RuntimeEnvironment.getApplication()
        val settings = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        StubServer(URI(settings.getString("track.config_host")).port, folder).start()
    }

    /** Serves the configs of stubs/config, as the README's start does. */
    fun gameConfigs() = File("stubs/config").listFiles()!!.forEach { it.copyTo(File(folder, it.name), true) }

    fun config(code: String, version: Int, data: Any?, type: Int = 2, networkType: Int = 0) =
        File(folder, "$code.json").writeText(
            JSONObject().put("version", version).put("type", type).put("networkType", networkType).put("data", data).toString()
        )

    /** A server on this machine that answers every request with [status] and [body] after [delayMillis], keeping the request bodies. */
    class Canned(var body: String, private val status: Int = 200, private val delayMillis: Long = 0) {
        val requests = CopyOnWriteArrayList<String>()
        private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                requests += exchange.requestBody.readBytes().decodeToString()
                Thread.sleep(delayMillis)
                val bytes = this@Canned.body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val url = "http://127.0.0.1:${http.address.port}"

        fun stop() = http.stop(0)
    }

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
