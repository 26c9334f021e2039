/*
 * Uploads one TrackBean to the tracking server, retrying a whole attempt up to three times.
 * startUpload checks the remote upload switch and that a host exists, makes sure app info is
 * loaded, and then runs uploadWithRetry. uploadWithRetry calls uploadTrackBean for each attempt.
 * Each attempt builds a JSON array through buildPackData and parseTrackJson, posts it to the
 * primary host with a fallback to the backup host, and succeeds only when both the HTTP result and
 * the body's code agree. A success is reported to the balance recorder when remote config enables
 * balance.
 */
package upload

import androidx.annotation.VisibleForTesting
import app.balance.BalanceEvent
import app.balance.BalanceRecorder
import track.TrackConfigManager
import app.executor.AsyncExecutor
import app.info.AppInfoManager
import app.model.JsonUtils
import app.net.UploadResponse
import app.track.header.LogHelper
import app.track.header.TrackHeadBuilder
import app.track.header.TrackUtil
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import com.oplus.nearx.track.internal.upload.request.TrackUploadRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wrap  upload event data.
 */
class TrackBeanUploader(
    private val appId: Long,
    private val uploadHost: String,
    private val backupHost: String,
    private val trackBean: TrackBean,
    private val remoteConfigManager: RemoteConfigManager
) {
    /**
     * Failed attempts in the current uploadWithRetry run; it is set to 0 at the start and again
     * after a success.
     */
    private var uploadTryCount: Int = 0
    private val balanceRecorder: BalanceRecorder = TrackConfigManager.getInstance(appId).balanceRecorder()

    private val uploadRequest = TrackUploadRequest(appId)

    /**
     * Returns true only when the final post succeeded and its body parses with a code of 200.
     */
    private fun uploadTrackBean(trackBean: TrackBean): Boolean {
        var nowRealTime = 0L
        // Stays 0 if requestTime's callback has not run before buildPackData is called.
        AsyncExecutor.requestTime { time, _ ->
            nowRealTime = time
        }
        val packData = buildPackData(nowRealTime, trackBean)
        var tempUploadHost: String = uploadHost

        var result: UploadResponse
        // A blank primary host means a single post to the backup host. Otherwise the backup host
        // is tried only after a failed primary post and only if it is non-blank, so each attempt
        // makes at most two posts.
        if (tempUploadHost.isBlank()) {
            tempUploadHost = backupHost
            result = uploadRequest.post(tempUploadHost, packData.toString())
        } else {
            result = uploadRequest.post(tempUploadHost, packData.toString())
            if (!result.isSuccess() && backupHost.isNotBlank()) {
                tempUploadHost = backupHost
                result = uploadRequest.post(tempUploadHost, packData.toString())
            }
        }

        val resultStr = String(result.body(), Charsets.UTF_8)
        var isSuccess = false
        try {
            // Any exception thrown while parsing the body or reading code is logged and leaves
            // isSuccess false.
            if (result.isSuccess() && JsonUtils.parse(resultStr).getInt("code") == 200) {
                isSuccess = true
            }
        } catch (e: Exception) {
            LogHelper.logger().error(TASK_LABEL, LogHelper.stackTrace(e))
        }

        LogHelper.logger().info(TAG,
            "appId=[$appId], trackBean=[$trackBean], result=[code:${result.code()}, msg:\"${result.message()}\"] uploadHost=[$tempUploadHost]")
        return isSuccess
    }


    /**
     * Records the given bean's event time, using the upload type of the constructor's trackBean as
     * the mode. Nothing is recorded when balance is disabled.
     */
    private fun recordUploadedBean(bean: TrackBean) {
        if (remoteConfigManager.isBalanceEnabled()) {
            val uploadEvent = BalanceEvent.obtain()
            uploadEvent.mode = trackBean.upload_type
            uploadEvent.uploadedTimes = mutableListOf(bean.event_time)
            balanceRecorder.record(uploadEvent)
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun ensureTrackInit() {
        // App info is loaded only when nothing is cached yet.
        if (AppInfoManager.appInfo().cached() == null) {
            AppInfoManager.appInfo().load()
        }
    }

    /**
     * When both head and body exist, the head is filled from the given time and the body's
     * head_switch, which is 0 when absent because optLong is used. Returns null if anything inside
     * throws.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun parseTrackJson(trackData: String, nowRealTime: Long): JSONObject? {
        return runCatching {
            val dataJson = JSONObject(trackData)
            val headJson = dataJson.optJSONObject("head")
            val bodyJson = dataJson.optJSONObject("body")
            if (headJson != null && bodyJson != null) {
                val headSwitch = bodyJson.optLong(HEAD_SWITCH)
                TrackHeadBuilder.fillHeaderFields(
                    appId,
                    headJson,
                    nowRealTime,
                    headSwitch
                )
            }
            LogHelper.logger().debug(TAG,
                "appId=[$appId], dataType=[${trackBean.data_type}] dataJson=${TrackUtil.formatJson(dataJson)}")
            dataJson
        }.onFailure {
            LogHelper.logger().error(TASK_LABEL, LogHelper.stackTrace(it))
        }.getOrNull()
    }

    /**
     * If parsing fails, the returned array is empty, and uploadTrackBean still posts it.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun buildPackData(nowRealTime: Long, trackBean: TrackBean): JSONArray {
        val dataArray = JSONArray()
        val eventJson = TrackHeadBuilder.buildEventJson(trackBean, appId).toString()
        try {
            parseTrackJson(eventJson, nowRealTime)?.let { json ->
                dataArray.put(json)
            }
        } catch (e: Exception) {
            LogHelper.logger().error(TASK_LABEL, LogHelper.stackTrace(e))
        }

        return dataArray
    }

    /**
     * Uploads [trackBean], retrying on failure.
     */
    fun startUpload() {
        if (!remoteConfigManager.isEnableUploadTrack()) {
            LogHelper.logger().debug(TASK_LABEL,
                "appId[$appId] dataType[${trackBean.data_type}] enableUploadTrack is false")
            return
        }
        // With both hosts blank, a remote config refresh is requested instead of posting.
        if (uploadHost.isBlank() && backupHost.isBlank()) {
            LogHelper.logger().error(TAG,
                "appId[$appId] dataType[${trackBean.data_type}] uploadHost&&backupHost is null or blank")
            remoteConfigManager.requestUpdate()
            return
        }
        ensureTrackInit()
        uploadWithRetry()
    }

    /**
     * With a limit of 3, failures on attempts 1 and 2 followed by a success on attempt 3 record
     * the bean once. Three failures end the loop with nothing recorded.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun uploadWithRetry() {
        uploadTryCount = 0
        while (uploadTryCount < UPLOAD_TRY_COUNT_LIMIT) {
            val result = uploadTrackBean(trackBean)
            if (result.not()) {
                uploadTryCount++
                LogHelper.logger().debug(TAG,
                    "appId[$appId] uploadTryCount[$uploadTryCount] upload fail, and go on to upload")
                continue
            } else {
                recordUploadedBean(trackBean)
                uploadTryCount = 0
                break
            }
        }
    }

    companion object {
        private const val TASK_LABEL = "TrackUploadWithTrackBeanTask"
        private const val TAG = "TrackUpload"
        private const val HEAD_SWITCH = "head_switch"
        private const val UPLOAD_TRY_COUNT_LIMIT = 3
    }
}
