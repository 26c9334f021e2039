/*
 * Checks that simultaneous first lookups of one app id in AppConfigCache yield one
 * TrackConfigManager and record that id.
 */
package app.info

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import track.TrackConfigManager
import java.util.Collections
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AppConfigCacheTest {

    @Test
    fun concurrentFirstCallsShareOneManager() {
        TrackConfigManager.init(RuntimeEnvironment.getApplication(), TrackConfigManager.TrackConfig.Builder("US").build())
        val start = CountDownLatch(1)
        // Identity set: two equal but separate managers would still count as two.
        val got = Collections.synchronizedSet(Collections.newSetFromMap(java.util.IdentityHashMap<TrackConfigManager, Boolean>()))
        // Eight threads block on the latch, so their lookups start together once it is released.
        val threads = (1..8).map { Thread { start.await(); got += AppConfigCache[44002] }.apply { start() } }
        start.countDown()
        threads.forEach { it.join() }
        assertEquals(1, got.size)
        assertTrue(44002L in AppConfigCache.getAppIds())
    }
}
