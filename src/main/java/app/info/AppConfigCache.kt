/*
 * Keeps one TrackConfigManager per app id, created lazily on first lookup and reused afterwards.
 * Config requests register a callback on that shared manager, while the list of app ids comes from
 * the storage id store rather than from this cache.
 */
package app.info

import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import track.TrackConfigManager
import storage.TrackStorage
import java.util.concurrent.ConcurrentHashMap

object AppConfigCache {
    private val configCache = ConcurrentHashMap<Long, TrackConfigManager>()

    /**
     * 获取或创建 TrackConfigManager
     *
     * @return  TrackConfigManager
     */
    @Synchronized
    private fun getOrCreate(appId: Long): TrackConfigManager {
        if (configCache[appId] == null) {
            val newCache = TrackConfigManager(appId)
            configCache.putIfAbsent(appId, newCache)
        }
        return configCache[appId]!!
    }

    /**
     * 获取 TrackConfigManager
     *
     * @param appId
     * @return TrackConfigManager
     */
    operator fun get(appId: Long): TrackConfigManager {
        // The read runs without a lock first, and only a miss takes the synchronized path. There,
        // the re-check and putIfAbsent keep two callers from installing different managers for one
        // id.
        return configCache[appId] ?: getOrCreate(appId)
    }

    /**
     * 请求 AppConfig
     *
     * @param appId           AppId
     * @param callback AppConfig 回调
     */
    fun requestConfig(appId: Long, callback: (AppConfig) -> Unit) {
        get(appId).addCallback { callback.invoke(it) }
    }

    /**
     * 提供appIds
     * @return Array<Long>
     */
    fun getAppIds(): Array<Long> {
        return TrackStorage.instance.idStore().getAppIds()
    }
}
