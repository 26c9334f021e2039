/*
 * Turns each BalanceEvent into per-minute counters in the DAO, working on one record thread per
 * recorder. Upload times under seven days old are grouped by minute and added as upload counts,
 * then an upload task is queued on a separate single upload thread. Each timestamp then adds one
 * record count at its minute. The event goes back to the pool at the end, so a caller must not
 * touch it after record.
 */
package app.balance

import app.executor.AsyncExecutor
import app.storage.BalanceEventDao
import app.upload.BalanceUploadRequest
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

internal class BalanceRecorder(
    val appId: Long,
    private val balanceEventDao: BalanceEventDao,
    private val remoteConfigManager: RemoteConfigManager
) {

    private val recordExecutor: Executor = Executors.newSingleThreadExecutor {
        Thread(it, "track_balance_record_task_$appId")
    }

    private val uploadExecutor: Executor = Executors.newSingleThreadExecutor {
        Thread(it, "track_balance_upload_task_$appId")
    }

    /**
     * 记录所有事件
     */
    fun record(event: BalanceEvent) = recordExecutor.execute {
        // Skipped for null or empty upload times, so no upload task is queued for such an event.
        event.uploadedTimes?.takeIf { it.isNotEmpty() }?.run {
            val eventMap = groupEventsByMinute(this)
            for ((time, eventCount) in eventMap) {
                balanceEventDao.addUploadCount(time, eventCount, event.mode)
            }
            uploadExecutor.execute(BalanceUploadTask(appId, balanceEventDao, remoteConfigManager,
                BalanceUploadRequest(appId)
            ))
        }


        event.timestamps?.forEach { ts ->
            balanceEventDao.addRecordCount(ts.toMinute(), 1, event.mode)
        }
        // 重置事件并放回对象池
        event.reset()
    }

    /**
     * 统计时间戳集合中每一分钟时间内的的事件次数
     * @param events 所有事件相关的时间戳集合
     * @return key:每一分钟内的时间戳，value:该时间戳内的事件总个数
     */
    private fun groupEventsByMinute(events: List<Long>?): ConcurrentHashMap<Long, Long> {
        val resultMap = ConcurrentHashMap<Long, Long>()
        AsyncExecutor.requestTime { currentTime: Long, _ ->
            events?.forEach { ts ->
                if (currentTime - ts >= 7 * 24 * 60 * 60 * 1000L) {
                    return@forEach
                }
                val minute = ts.toMinute()
                if (resultMap.containsKey(minute)) {
                    resultMap[minute]?.let { count ->
                        resultMap.replace(minute, count + 1)
                    }
                } else {
                    resultMap.putIfAbsent(minute, 1)
                }
            }
        }
        return resultMap
    }

    /**
     * Floors to the start of its minute, e.g. 125,999 becomes 120,000.
     */
    private fun Long.toMinute() = 60 * 1000L * (this / (60 * 1000L))
}
