/*
 * Holds one batch of event timestamps and upload times with their mode, recycled through a shared
 * lock-free queue: obtain takes a pooled instance or makes a new one, and reset clears both lists
 * and hands the instance back.
 */
package app.balance

import app.track.model.UploadType
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * balance 收集的事件集合
 */
internal class BalanceEvent {
    private var inUse: Boolean = false
    var mode: Int = UploadType.TIMING.value
    var timestamps: List<Long>? = emptyList()
    var uploadedTimes: List<Long>? = emptyList()

    companion object {
        private val pool: ConcurrentLinkedQueue<BalanceEvent> by lazy(LazyThreadSafetyMode.PUBLICATION) {
            ConcurrentLinkedQueue<BalanceEvent>()
        }

        /**
         * 从对象池中获取一个对象，如果有则返回对象池中的对象，如果没有则返回一个新对象
         */
        fun obtain(): BalanceEvent {
            // A recycled instance arrives with null lists left by reset, so callers assign them
            // before use.
            return pool.poll() ?: BalanceEvent()
        }

        /**
         * 当对象不再使用的时候将此对象放入对象池中
         */
        private fun release(event: BalanceEvent): Boolean {
            return pool.offer(event)
        }
    }


    /**
     * 重置事件并放回对象池。
     */
    @Synchronized
    fun reset() {
        inUse = false
        timestamps = null
        uploadedTimes = null
        release(this)
    }
}
