/*
 * Moves stored TrackEvent rows of one data type and upload type from the local database to the
 * tracking server, in batches of up to 100. startUpload chooses the biz or tech host from remote
 * config, checks the upload switch and that a host exists, loads app info, and then runs
 * uploadPendingEvents. Each batch is read from nextDataIndex, decrypted and reshaped by
 * buildPackData, and posted by uploadEvents, which falls back to the backup domain. A confirmed
 * batch moves nextDataIndex forward, deletes its rows, may record balance data and notifies the
 * upload listener. Three failures in a row stop the run.
 */
package upload

import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import app.balance.BalanceEvent
import app.balance.BalanceRecorder
import track.TrackConfigManager
import app.db.TrackEventDao
import app.entity.TrackEvent
import app.executor.AsyncExecutor
import app.info.AppInfoManager
import app.model.DataType
import app.model.EventNetType
import app.model.JsonUtils
import app.net.UploadResponse
import app.track.header.AesUtils
import app.track.header.LogHelper
import app.track.header.TrackHeadBuilder
import app.track.header.TrackUtil
import com.oplus.nearx.track.internal.remoteconfig.HostConfig
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import com.oplus.nearx.track.internal.upload.request.TrackUploadRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wrap  upload event data.
 */
class TrackUploader(
    private val appId: Long,
    private val uploadType: Int,
    private val dataType: Int,
    eventNetType: EventNetType,
    private val trackEventDao: TrackEventDao,
    private val remoteConfigManager: RemoteConfigManager
) {
    /**
     * Failures in a row within the current uploadPendingEvents run. A successful batch sets it
     * back to 0.
     */
    private var uploadTryCount: Int = 0
    /**
     * Lower bound passed to queryEvents. It changes only after a successful batch and is never
     * reset, so it keeps its value across startUpload calls on the same instance.
     */
    private var nextDataIndex: Long = 0L
    private val balanceRecorder: BalanceRecorder = TrackConfigManager.getInstance(appId).balanceRecorder()
    /**
     * Chooses the stored event class from the network type value and the upload type. Every query
     * and log line uses it.
     */
    private val dataClass: Class<out TrackEvent> = TrackUtil.eventClass(
        eventNetType.value(), uploadType)
    private var uploadHost: String = ""
    /**
     * Built on first use. PUBLICATION mode lets threads racing on first use each build one, but
     * all of them then use the same published value.
     */
    private val trackUploadRequest: TrackUploadRequest by lazy(LazyThreadSafetyMode.PUBLICATION) {
        TrackUploadRequest(appId)
    }
    /**
     * Evaluated on every access, so each use reads the current biz or tech backup domain from
     * HostConfig.
     */
    private val backupDomain: String
        get() = if (dataType == DataType.BIZ.value()) {
            HostConfig.bizBackupDomain()
        } else {
            HostConfig.techBackupDomain()
        }

    private fun queryTrackEvents(): List<TrackEvent> {
        return trackEventDao.queryEvents(nextDataIndex, CPU_TRACK_EVENT_LIMIT, dataType, dataClass)
    }

    private fun removeTrackEvents(dataList: List<TrackEvent>): Boolean {
        // Removal counts as successful when the DAO reports at least one row removed.
        val removeSuccess = trackEventDao.removeEvents(dataList) > 0
        LogHelper.logger().debug(TAG,
            "appId[$appId] removeTrackEventList removeSuccess=$removeSuccess")
        return removeSuccess
    }

    /**
     * Returns true only when the final post succeeded and its body parses with a code of 200.
     */
    private fun uploadEvents(listData: List<TrackEvent>): Boolean {
        // Holds whatever requestTime's callback has set by the time buildPackData runs, and stays 0
        // if the callback has not run.
        var nowRealTime = 0L
        AsyncExecutor.requestTime { time, _ ->
            nowRealTime = time
        }
        val packData = buildPackData(nowRealTime, listData)
        var tempUploadHost: String = uploadHost

        var result: UploadResponse
        // A blank configured host means a single post to the backup domain. Otherwise the backup
        // domain is tried after a failed primary post, and only if it is non-blank.
        if (tempUploadHost.isBlank()) {
            tempUploadHost = backupDomain
            LogHelper.logger().debug(TAG,
                "appId=[$appId] ${if (dataType == DataType.BIZ.value()) "bizGlobalDomain is not configured, use bizBackupDomain" else "techGlobalDomain is not configured, use techBackupDomain"} uploadHost=$tempUploadHost")
            result = trackUploadRequest.post(tempUploadHost, packData.toString())
        } else {
            result = trackUploadRequest.post(tempUploadHost, packData.toString())
            if (!result.isSuccess()) {
                if (dataType == DataType.BIZ.value()) {
                    LogHelper.logger().debug(TAG,
                        "appId=[$appId] bizGlobalDomain uploadHost=$uploadHost request error ${result.message()}, use bizBackupDomain uploadHost=$backupDomain")
                } else {
                    LogHelper.logger().debug(TAG,
                        "appId=[$appId] techGlobalDomain uploadHost=$uploadHost request error =${result.message()}, use techBackupDomain uploadHost=$backupDomain")
                }
                if (backupDomain.isNotBlank()) {
                    tempUploadHost = backupDomain
                    result = trackUploadRequest.post(tempUploadHost, packData.toString())
                }
            }
        }
        val resultStr = String(result.body(), Charsets.UTF_8)
        var isSuccess = false
        try {
            // Any exception thrown while parsing the body or reading code is logged and counts as
            // a failure.
            if (result.isSuccess() && JsonUtils.parse(resultStr).getInt("code") == 200) {
                isSuccess = true
            }
        } catch (e: Exception) {
            LogHelper.logger().error(TASK_LABEL, LogHelper.stackTrace(e))
        }

        LogHelper.logger().info(TAG,
            "appId=[$appId] dataType[$dataType], classType=[${dataClass.simpleName}], size=[${listData.size}], result=[code:${result.code()}, msg:\"${result.message()}\"] uploadHost=[$tempUploadHost]")
        return isSuccess
    }

    /**
     * Collects the eventTime of every event in the batch into one balance event. Nothing is
     * recorded when balance is disabled.
     */
    private fun recordUploadEvents(list: List<TrackEvent>, mode: Int) {
        if (remoteConfigManager.isBalanceEnabled()) {
            val uploadEvent = BalanceEvent.obtain()
            uploadEvent.mode = mode
            val uploadedTimes = mutableListOf<Long>()
            list.forEach {
                uploadedTimes.add(it.eventTime)
            }
            uploadEvent.uploadedTimes = uploadedTimes
            balanceRecorder.record(uploadEvent)
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun ensureTrackInit() {
        if (AppInfoManager.appInfo().cached() == null) {
            AppInfoManager.appInfo().load()
        }
    }

    /**
     * Returns the parsed event with its head adjusted, or null if anything inside throws. The head
     * is changed only when both head and body objects exist.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun parseTrackJson(trackData: String, nowRealTime: Long): JSONObject? {
        return runCatching {
            val dataJson = JSONObject(trackData)
            val headJson = dataJson.optJSONObject("head")
            val bodyJson = dataJson.optJSONObject("body")
            if (headJson != null && bodyJson != null) {
                // body 中的 $event_access 移至 header 中
                val eventAccess = bodyJson.optString("\$event_access")
                // A non-empty $event_access in the body is always removed from the body. It is
                // copied to the head only if the head lacks the key, so a value already in the
                // head wins.
                if (eventAccess.isNotEmpty()) {
                    bodyJson.remove("\$event_access")
                }
                if (!headJson.has("\$event_access") && eventAccess.isNotEmpty()) {
                    headJson.put("\$event_access", eventAccess)
                }

                // head_switch
                if (bodyJson.has(HEAD_SWITCH)) {
                    // The head is filled only when the body carries head_switch. The key is then
                    // removed so it is not uploaded in the body.
                    val headSwitch = bodyJson.optLong(HEAD_SWITCH)
                    TrackHeadBuilder.fillHeaderFields(
                        appId,
                        headJson,
                        nowRealTime,
                        headSwitch
                    )
                    bodyJson.remove(HEAD_SWITCH)
                }
            }
            LogHelper.logger().debug(TAG,
                "appId=[$appId] dataType[$dataType], classType=[${dataClass.simpleName}] dataJson=${TrackUtil.formatJson(dataJson)}")
            dataJson
        }.onFailure {
            LogHelper.logger().error(TASK_LABEL, LogHelper.stackTrace(it))
        }.getOrNull()
    }

    /**
     * Decrypts the stored payload with the app's AES key and the row's own encryption type. The
     * time spent is logged, and the result may be null or empty.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun decryptEventData(item: TrackEvent): String? {
        val aesStartTime = SystemClock.elapsedRealtime()
        val decryptData = AesUtils
            .decryptSafely(item.data, TrackConfigManager.getInstance(appId).aesKey(), item.encryptType)
        LogHelper.logger().debug(TAG,
            "appId=[$appId] dataType[$dataType], classType=[${dataClass.simpleName}] event data do AES Decode spends time=${SystemClock.elapsedRealtime() - aesStartTime}")

        if (decryptData.isNullOrEmpty()) {
            LogHelper.logger().debug(TAG,
                "appId=[$appId] dataType[$dataType], classType=[${dataClass.simpleName}] decryptData is null}")
        }

        return decryptData
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun buildPackData(nowRealTime: Long, listData: List<TrackEvent>): JSONArray {
        val dataArray = JSONArray()
        // Events that decrypt to null or empty, or whose JSON cannot be parsed, are skipped. For
        // example, 100 rows with 2 failing decryptions give a 98-element array. An array with no
        // elements is still posted.
        listData.forEach { eventData ->
            val decryptData = decryptEventData(eventData) ?: return@forEach
            if (decryptData.isEmpty()) {
                return@forEach
            }
            try {
                parseTrackJson(decryptData, nowRealTime)?.let { json ->
                    dataArray.put(json)
                }
            } catch (e: Exception) {
                LogHelper.logger().error(TASK_LABEL, LogHelper.stackTrace(e))
            }
        }
        return dataArray
    }

    /**
     * Query [TrackEvent] data from [TrackEventDao],
     * then put into network upload task.
     */
    fun startUpload() {
        // The host is resolved before the switch check, so it reflects the latest remote config
        // even when the upload is skipped.
        uploadHost =
            if (dataType == DataType.BIZ.value()) remoteConfigManager.bizUploadHost()
            else remoteConfigManager.techUploadHost()
        if (!remoteConfigManager.isEnableUploadTrack()) {
            LogHelper.logger().debug(TASK_LABEL,
                "appId[$appId] dataType[$dataType] enableUploadTrack is false")
            return
        }
        // With no usable host at all, a remote config refresh is requested instead of posting.
        if (uploadHost.isBlank() && backupDomain.isBlank()) {
            LogHelper.logger().error(TAG,
                "appId[$appId] dataType[$dataType] uploadHost is null or blank")
            remoteConfigManager.requestUpdate()
            return
        }
        ensureTrackInit()
        uploadPendingEvents()
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun uploadPendingEvents() {
        uploadTryCount = 0
        // After a failure, the same batch is queried again on the next pass, because nextDataIndex
        // did not move. Three failures in a row end the run.
        while (uploadTryCount < UPLOAD_TRY_COUNT_LIMIT) {
            val dataList = queryTrackEvents()
            if (dataList.isEmpty()) {
                LogHelper.logger().debug(TASK_LABEL, "埋点数据库为空")
                break
            }
            val result = uploadEvents(dataList)
            if (result.not()) {
                uploadTryCount++
                LogHelper.logger().debug(TAG,
                    "appId[$appId] dataIndex[$nextDataIndex] uploadTryCount[$uploadTryCount] upload fail, and go on to upload")
            } else {
                uploadTryCount = 0
                // Starts the next query just past this batch. For example, if the last row's _id
                // is 100, the next query starts at 101.
                nextDataIndex = dataList.last()._id + 1

                // Balance data is recorded only when the rows were removed, and never for TECH
                // data.
                val removeSuccess = removeTrackEvents(dataList)
                if (removeSuccess) {
                    if (dataType != DataType.TECH.value()) {
                        recordUploadEvents(dataList, uploadType)
                    }
                }
                // The listener is told after every confirmed batch, whether or not removal
                // succeeded.
                eventUploadFinished()
                // A short batch means the table is drained. For example, 250 pending rows give
                // batches of 100, 100 and 50, and the run stops after the third.
                if (dataList.size < CPU_TRACK_EVENT_LIMIT) {
                    LogHelper.logger().debug(TAG,
                        "appId[$appId] upload success, but size less than $CPU_TRACK_EVENT_LIMIT, upload end!")
                    break
                }
            }
        }
    }

    private fun eventUploadFinished() {
        TrackConfigManager.getInstance(appId)
            .eventManager().uploadListener()
            .onUploadSuccess(appId, dataType, uploadType)
    }

    companion object {
        private const val TASK_LABEL = "UploadTask"
        private const val TAG = "TrackUpload"
        private const val HEAD_SWITCH = "head_switch"
        /**
         * Largest batch read and posted at once. A batch smaller than this ends the run.
         */
        private const val CPU_TRACK_EVENT_LIMIT = 100
        private const val UPLOAD_TRY_COUNT_LIMIT = 3
    }
}
