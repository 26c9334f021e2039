package app.executor

object AsyncExecutor {
    const val LOCAL_TIME = 0

    /** Calls [callback] with the current time before it returns. */
    fun requestTime(callback: (time: Long, state: Int) -> Unit) {
        callback(System.currentTimeMillis(), LOCAL_TIME)
    }
}
