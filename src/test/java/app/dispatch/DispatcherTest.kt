/*
 * Checks where Dispatcher runs work: post and the IO dispatcher hand it to another thread, while
 * the main dispatcher runs it straight away.
 */
package app.dispatch

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DispatcherTest {
    @Test
    fun ioRunsOnPool() {
        val viaPost = CompletableFuture<Thread>()
        Dispatcher.post { viaPost.complete(Thread.currentThread()) }
        assertNotSame(Thread.currentThread(), viaPost.get(5, TimeUnit.SECONDS))
        val viaIo = CompletableFuture<Thread>()
        Dispatcher.getIoDispatcher().resolve().post { viaIo.complete(Thread.currentThread()) }
        assertNotSame(Thread.currentThread(), viaIo.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun mainRunsAtOnceOnMainThread() {
        // mainDispatcher is private and read by reflection; under Robolectric the test thread is
        // the main thread, so ran is set before post returns.
        val main = ReflectionHelpers.getStaticField<Dispatcher>(Dispatcher::class.java, "mainDispatcher")
        var ran = false
        main.resolve().post { ran = true }
        assertTrue(ran)
    }
}
