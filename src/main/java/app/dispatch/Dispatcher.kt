/*
 * Chooses where work runs: the io dispatcher resolves to a target feeding one shared five-thread
 * pool, and the main dispatcher resolves to a target that runs inline on the main thread or posts
 * to a main-looper Handler. The companion post skips resolve and sends work straight to that pool.
 */
package app.dispatch

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class Dispatcher private constructor(
    private val onMain: Boolean = false
) {

    interface DispatchTarget {
        fun post(action: Runnable)
    }

    class ExecutorDispatch(private val executor: Executor) : DispatchTarget {
        override fun post(action: Runnable) {
            executor.execute(action)
        }
    }

    class MainThreadDispatch : DispatchTarget {
        private val mainHandler = Handler(Looper.getMainLooper())

        override fun post(action: Runnable) {
            // On the main thread already, the action runs at once, ahead of anything queued on the
            // main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run()
            } else {
                mainHandler.post(ActionRunnable(action))
            }
        }

        private class ActionRunnable(private val action: Runnable) : Runnable {
            override fun run() {
                action.run()
            }
        }
    }

    companion object {
        fun getIoDispatcher(): Dispatcher = ioDispatcher

        fun post(task: Runnable) {
            ioExecutor.execute(task)
        }

        private var ioExecutor: ExecutorService = Executors.newFixedThreadPool(5)
        private val ioDispatcher = Dispatcher()
        private val mainDispatcher = Dispatcher(true)
    }

    fun resolve(): DispatchTarget {
        return if (onMain) {
            mainDispatch
        } else {
            // Each call makes a new wrapper, but every wrapper shares ioExecutor.
            ExecutorDispatch(ioExecutor)
        }
    }

    /**
     * Lazy, so the Handler is created only when resolve runs on the main dispatcher.
     */
    private val mainDispatch: MainThreadDispatch by lazy { MainThreadDispatch() }
}
