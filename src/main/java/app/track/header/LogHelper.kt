/*
 * Routes all SDK logging through one shared Logger whose four levels pass tag and message
 * unchanged to android.util.Log, and turns a Throwable into stack-trace text to log as a message.
 */
package app.track.header

import android.util.Log

/** The SDK's one logger: every part logs through [logger]. */
object LogHelper {

    interface Logger {
        fun debug(tag: String, msg: String)
        fun info(tag: String, msg: String)
        fun warn(tag: String, msg: String)
        fun error(tag: String, msg: String)
    }

    /**
     * Private and stateless, so every caller shares this one object through logger().
     */
    private val logger = object : Logger {
        override fun debug(tag: String, msg: String) { Log.d(tag, msg) }
        override fun info(tag: String, msg: String) { Log.i(tag, msg) }
        override fun warn(tag: String, msg: String) { Log.w(tag, msg) }
        override fun error(tag: String, msg: String) { Log.e(tag, msg) }
    }

    fun logger(): Logger = logger

    fun stackTrace(t: Throwable): String = Log.getStackTraceString(t)
}
