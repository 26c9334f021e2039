/*
 * Checks DefaultBuildInfo's caching: a fetched std id is kept and reused, a failed fetch is not
 * cached, and the local id persists across instances.
 */
package app.info

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stdid.StdIdSdk
import track.TrackConfigManager

@RunWith(RobolectricTestRunner::class)
class DefaultBuildInfoTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun init() = TrackConfigManager.init(app, TrackConfigManager.TrackConfig.Builder("US").build())

    @Test
    fun stdIdFetchedOnceAndLocalIdKept() {
        val info = DefaultBuildInfo(app)
        val stdId = info.getOrFetchStdId()
        assertNotNull(stdId)
        // The same instance comes back, so the second call reused the first fetch.
        assertSame(stdId, info.getOrFetchStdId())
        assertSame(stdId, info.getStdId())
        assertTrue(info.getLocalId().isNotEmpty())
        // A second DefaultBuildInfo reads the same local id, so the id is stored beyond a single
        // instance.
        assertEquals(info.getLocalId(), DefaultBuildInfo(app).getLocalId())
    }

    @Test
    fun unsupportedGivesNullAndTriesAgain() {
        val info = DefaultBuildInfo(app)
        StdIdSdk.supported = false
        try {
            assertNull(info.getOrFetchStdId())
            assertNull(info.getStdId())
            StdIdSdk.supported = true
            // The earlier null was not cached: once the SDK is supported, the fetch runs again.
            assertNotNull(info.getOrFetchStdId())
        } finally {
            // Restored even when an assert fails, so later tests see a supported SDK.
            StdIdSdk.supported = true
        }
    }
}
