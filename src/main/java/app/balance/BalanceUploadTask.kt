/*
 * Sends all stored balance counts in one request and removes them once the server confirms. run
 * reads the primary and back hosts; if both are blank, it asks the remote config to update and
 * stops. Otherwise uploadEvents checks the CTA and upload-process gates, reads the three
 * completeness tables and builds the body. uploadBalance then posts head plus body, trying the
 * primary host and then the back host. The three lists are deleted only when uploadBalance returns
 * true.
 */
package app.balance

import app.info.AppInfo
import app.storage.BalanceEventDao
import app.track.header.BalanceJsonBuilder
import app.track.header.TrackUtil
import app.track.header.LogHelper
import app.track.header.TrackHeadBuilder
import app.model.JsonUtils
import app.upload.BalanceUploadRequest
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigHelper
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness
import org.json.JSONObject

/**
 * 上传 balance 数据的任务
 */
internal class BalanceUploadTask(
    private val appId: Long,
    private val balanceEventDao: BalanceEventDao,
    private val remoteConfigManager: RemoteConfigManager,
    private val balanceUploadRequest: BalanceUploadRequest
) : Runnable {

    companion object {
        private const val TAG = "TrackBalance"

    }

    /**
     * Set by run before uploadEvents reads them; uploadBalance picks its host from these two
     * fields.
     */
    private var uploadHost = ""

    private var backUploadHost = ""


    override fun run() {
        uploadHost = remoteConfigManager.getGlobalDomain()
        backUploadHost = RemoteConfigHelper.backUploadHost()

        // With no host there is nothing to send to, so the rows stay in the DAO for a later task.
        if (uploadHost.isBlank() && backUploadHost.isBlank()) {
            remoteConfigManager.checkUpdate()
            LogHelper.logger().error(TAG, "appId[$appId] uploadHost and backUploadHost is blank")
        } else {
            uploadEvents()
        }
    }

    /**
     * 上传所有 balance 数据
     */
    private fun uploadEvents() {
        if (!AppInfo.isCtaOpen()) {
            LogHelper.logger().info(TAG, "appId[$appId] isCtaOpen(): false")
            return
        }

        if (AppInfo.isUploadProcess().not()) {
            LogHelper.logger().info(TAG, "upload: appId[$appId] current process isn't upload process")
            return
        }

        val uploadData: List<BalanceCompleteness>? = balanceEventDao.queryCompleteness()
        val uploadRealTimeData: List<BalanceRealtimeCompleteness>? = balanceEventDao.queryRealtimeCompleteness()
        val uploadHashData: List<BalanceHashCompleteness>? = balanceEventDao.queryHashCompleteness()

        // No request is made when all three tables are empty.
        if (uploadData.isNullOrEmpty() && uploadRealTimeData.isNullOrEmpty() && uploadHashData.isNullOrEmpty()) {
            LogHelper.logger().error(TAG, "appId[$appId] balance data is null, don't upload")
            return
        }

        val bodyJson = BalanceJsonBuilder.build(uploadData, uploadRealTimeData, uploadHashData)

        // A failed or unconfirmed upload leaves the rows in place, so a later task can send them
        // again.
        if (uploadBalance(appId, bodyJson)) {
            balanceEventDao.delete(uploadData)
            balanceEventDao.delete(uploadRealTimeData)
            balanceEventDao.delete(uploadHashData)
            LogHelper.logger().info(TAG, "appId[$appId] balance upload&&clear success\t $bodyJson")
        }


    }

    private fun uploadBalance(appId: Long, bodyJson: JSONObject): Boolean {
        val header = TrackHeadBuilder.buildHeadWithConfig(
            appId,
            remoteConfigManager.getHeadConfig()
        )
        val uploadData = JSONObject()
        uploadData.put("head", header)
        uploadData.put("body", bodyJson)
        // Tracks which host produced the final response, for the result log.
        var currentHost = uploadHost

        // A blank primary host means run found a non-blank back host, so that host gets the only
        // attempt.
        val response = if (currentHost.isBlank()) {
            LogHelper.logger().info(
                TAG,
                "appId=[$appId] globalDomain is not configured, use backUploadHost=$backUploadHost"
            )
            currentHost = backUploadHost
            balanceUploadRequest.sendRequest(currentHost, uploadData.toString())
        } else {
            balanceUploadRequest.sendRequest(currentHost, uploadData.toString())
                .let {
                    if (it.isSuccess()) {
                        it
                    } else {
                        LogHelper.logger().info(
                            TAG,
                            "appId[$appId] balance uploadHost=$uploadHost request error ${it.message()}, use backUploadHost=$backUploadHost"
                        )
                        // Only a failed primary response is retried, once, on the back host; with
                        // no back host, the failed response is kept.
                        if (backUploadHost.isNotBlank()) {
                            currentHost = backUploadHost
                            balanceUploadRequest.sendRequest(currentHost, uploadData.toString())
                        } else {
                            it
                        }
                    }
                }
        }

        LogHelper.logger().info(
            TAG, "appId[$appId] balance upload success\t $bodyJson"
        )

        LogHelper.logger().info(
            TAG,
            "appId[$appId] balance upload data:\n ${TrackUtil.formatJson(uploadData)}"
        )

        // The body bytes are used both for the log text and for the code check below.
        val resultBytes = response.body()

        val responseContent =
            "code=[${response.code()}], msg=[${response.message()}], body=[${
                String(
                    resultBytes,
                    Charsets.UTF_8
                )
            }], uploadHost = [$currentHost]"
        var resultSuccess = false
        try {
            // Success needs both a successful response and a body that parses as JSON with code
            // 200; a parse error is logged and leaves false. For example, HTTP success with code
            // 500 in the body returns false.
            resultSuccess = response.isSuccess() && JsonUtils.parse(String(resultBytes)).getInt("code") == 200
        } catch (e: Exception) {
            LogHelper.logger().error(TAG, LogHelper.stackTrace(e))
        }
        LogHelper.logger().info(
            TAG,
            "appId[$appId] balance data upload success:$resultSuccess    responseContent:$responseContent"
        )
        return resultSuccess
    }
}
