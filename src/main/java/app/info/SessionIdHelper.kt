/*
 * Holds one in-memory session id, created lazily as a random UUID and replaced with a new one by
 * resetSessionId.
 */
package app.info

import app.track.header.LogHelper
import java.util.UUID

object SessionIdHelper {

    private var sessionId: String? = null

    /**
     * SessionId
     *
     * @return 当前会话的SessionId
     */
    fun getSessionId(): String {
        return sessionId ?: UUID.randomUUID().toString().apply { sessionId = this }
    }

    fun resetSessionId() {
        LogHelper.logger().debug("SessionIdHelper", "updateSessionId")
        sessionId = UUID.randomUUID().toString()
    }
}
