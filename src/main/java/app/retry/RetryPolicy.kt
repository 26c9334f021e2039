package app.retry

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * After a failed round ([updateTime] with the failure time) the retry action runs again once the
 * back-off has passed, at most [maxRetry] times until [reset]; the back-off grows with each retry.
 */
class RetryPolicy(private val maxRetry: Int, private val intervalSeconds: Long) {
    private var retries = 0
    private var pending: ScheduledFuture<*>? = null
    private var action: (() -> Unit)? = null

    val backoffMillis: Long
        get() = intervalSeconds * 1000L * (retries + 1)

    fun onRetry(action: () -> Unit) {
        this.action = action
    }

    @Synchronized
    fun reset() {
        retries = 0
        pending?.cancel(false)
        pending = null
    }

    @Synchronized
    fun updateTime(time: String) {
        val retry = action ?: return
        if (retries >= maxRetry || pending?.isDone == false) return
        val delay = time.toLong() + backoffMillis - System.currentTimeMillis()
        retries++
        pending = timer.schedule({ retry() }, delay.coerceAtLeast(0), TimeUnit.MILLISECONDS)
    }

    private companion object {
        val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "config_retry").apply { isDaemon = true } }
    }
}
