/*
 * Checks that SessionIdHelper returns the same session id on every call until resetSessionId,
 * after which a new id is kept in the same way.
 */
package app.info

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionIdHelperTest {
    @Test
    fun sameIdUntilReset() {
        val first = SessionIdHelper.getSessionId()
        assertEquals(first, SessionIdHelper.getSessionId())
        SessionIdHelper.resetSessionId()
        val second = SessionIdHelper.getSessionId()
        assertNotEquals(first, second)
        assertEquals(second, SessionIdHelper.getSessionId())
    }
}
