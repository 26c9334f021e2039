/*
 * Checks a server for newer versions of the requested configuration codes, then downloads, stores,
 * installs or deletes each returned item and reports every outcome through the state listener.
 * checkUpdate posts the work to the Dispatcher and either reports an error at once, when no host
 * URL is set, or calls checkUpdateConfigs. checkUpdateConfigs skips codes already in flight, sends
 * the request, validates the reply and passes its items to processUpdateList. processUpdateList
 * picks an action per item from the server version and the local version, calling downloadConfig
 * for newer ones. The outcome of each round is written to dirConfig and retryPolicy.
 */
package app.config.update

import android.content.Context
import app.dispatch.Dispatcher
import condition.CheckUpdateResponse
import condition.ConfigItem
import condition.ConfigRequest
import app.cloudconfig.ConfigController
import core.AreaHost
import core.StateListener
import http.HttpClient
import network.NetworkUtils
import app.retry.RetryPolicy
import task.DatabaseSaveTask
import task.DownloadResult
import task.DownloadTask
import task.FileSaveTask
import task.ZipInstallTask
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

internal class ConfigUpdater(
    private val dirConfig: ConfigDirectory,
    private val controller: ConfigController,
    private val stateListener: StateListener,
    private val httpClient: HttpClient,
    private val areaHost: AreaHost,
    private val retryPolicy: RetryPolicy,
    private val checkUpdateRequest: CheckUpdateRequest,
    private val signatureKey: String,
    private val updateLogic: UpdateLogic
) {

    /**
     * Codes whose download has started; added under lock in processUpdateList and removed by
     * releaseConfig once the caller finishes with the item.
     */
    private val downloadingIds = CopyOnWriteArrayList<String>()
    /**
     * Zero-length array used only as a monitor that guards downloadingIds.
     */
    private val lock = ByteArray(0)

    /**
     * Codes of check requests currently being sent, so a second checkUpdate for the same code is
     * dropped until the first request ends; the element type is nullable because request codes are
     * stored as they are.
     */
    private val inFlightIds = CopyOnWriteArraySet<String?>()

    /**
     * 1 marks a Wi-Fi skip or a Wi-Fi-only failure on WIFI. 0 marks a failure with UNKNOWN
     * network. Cleared before each round's downloads.
     */
    private val skippedTypes = CopyOnWriteArrayList<Int>()

    /**
     * Logger is read from the controller once, at construction.
     */
    private val logger = controller.logger

    /**
     * Handles each returned item and returns true only if no download failed; existing-version,
     * mismatch and invalid-item reports do not make it false.
     */
    private fun processUpdateList(
        context: Context,
        updateList: List<ConfigItem>,
        productId: String
    ): Boolean {
        var isAllDownSuccess = true
        updateList.forEach { updateConfig ->
            val configVersion: Int = updateConfig.version ?: 0
            // A null code throws here, and the exception reaches the catch block in
            // checkUpdateConfigs.
            val configCode: String = updateConfig.code!!
            // Despite its name, this is the version stored locally for the code.
            val newVersion = getConfigVersion(configCode)
            // Example: local 3 and server 5 starts a download; local 5 and server 5 reports -5;
            // local 7 and server 5 reports -8 for a type 3 item and -5 for any other type.
            if (configVersion > 0) {
                // 拉取新组件或更新组件
                if (newVersion == configVersion) {
                    // 需要更新的模块已存在  不再更新
                    reportConfigExists(updateConfig)
                } else if (newVersion > configVersion) {
                    // 本地新版本高于此次更新模块版本 不再更新
                    if (updateConfig.type == 3) {
                        reportVersionMismatch(updateConfig, newVersion)
                    } else {
                        reportConfigExists(updateConfig)
                    }
                } else {
                    // 更新
                    log(
                        "start download ConfigItem: $updateConfig",
                        "Down[$configCode]"
                    )
                    stateListener.onDownloadStart(
                        updateConfig.type!!,
                        configCode,
                        configVersion
                    )
                    // The code is recorded before the download starts, so releaseConfig can remove
                    // it whether or not the download succeeds.
                    synchronized(lock) {
                        downloadingIds.add(configCode)
                    }
                    val result = downloadConfig(context, updateConfig)
                    // Non-short-circuit and: downloadConfig still runs for every later item after
                    // one fails.
                    isAllDownSuccess = isAllDownSuccess and result
                }
            } else if (configVersion == -1) {
                // 删除停用的配置
                if (updateConfig.type != 3) {
                    // The path is built from the locally stored version, not from the -1 sent by
                    // the server.
                    val configPath = dirConfig.buildConfigPath(
                        configCode, getConfigVersion(configCode), updateConfig.type!!
                    )
                    val configFile = File(configPath)
                    if (configFile.exists()) {
                        dirConfig.removeConfig(
                            configCode,
                            updateConfig.type!!, configFile
                        )
                        log(
                            "start delete local ConfigItem: $configFile",
                            "Clean"
                        )
                        stateListener.onDelete(
                            updateConfig.type!!,
                            configCode,
                            configVersion,
                            configFile.path
                        )
                    } else {
                        // 本 地 不 存 在 此 配 置 信 息
                        log("unavailable module was found $configCode", "Clean")
                        // Nothing exists locally to delete, so a -8 error carrying -1 as the
                        // version is reported.
                        reportVersionMismatch(updateConfig, configVersion)
                    }
                } else {
                    // Type 3 items are never deleted in this branch; -8 is reported with the local
                    // version.
                    reportVersionMismatch(updateConfig, newVersion)
                }
            } else if (configVersion == -2) {
                reportInvalidConfig(updateConfig.code!!, updateConfig.type)
            } else if (configVersion == 0) {
                // 无效版本 后台已停用配置
                val msg = "后台已停用配置，配置项code [$configCode]，请检查对应配置项是否正确！！"
                logger.error("DataSource", msg)
                // A missing type is reported as 0, and this branch does not change
                // isAllDownSuccess.
                stateListener.onError(updateConfig.type ?: 0, configCode, -3, IllegalArgumentException(msg))
            }
        }
        // The time is stored under "<productId>-lastCheckUpdateTime" and is also written when
        // nothing was downloaded, for example when every item already existed locally.
        if (isAllDownSuccess) {
            val checkUpdateTime = System.currentTimeMillis()
            controller.prefs.putLong(
                "$productId-lastCheckUpdateTime",
                checkUpdateTime
            )
        }
        return isAllDownSuccess
    }

    /**
     * Downloads one item, verifies it, then saves or installs it by type; returns false when the
     * Wi-Fi check fails, when a step throws, or when the state ends unsuccessful.
     */
    private fun downloadConfig(
        context: Context,
        configItem: ConfigItem
    ): Boolean {
        val result: DownloadResult?
        val networkType = NetworkUtils.helper.getNetworkType(context)
        var success = true

        val logTag = "Down[${configItem.code}]"
        // The state object gathers the error code, message, success flag and report extras across
        // the download and save tasks.
        val state = updateLogic.createDownloadState(configItem)
        log(
            "检查网络状态: 当前为「" +
                (if (configItem.networkType == 1) "仅Wifi下载" else "有网络均可下载") + '」', logTag
        )
        // A Wi-Fi-only item on any other network returns here, before the try block, so the
        // finally block never runs: no updateLogic report is sent, and the -12 error is the only
        // callback.
        if (configItem.networkType == 1) {
            if (networkType != "WIFI") {
                skippedTypes.add(1)
                state.setState(-12)
                val message = "当前设备网络类型 [" + networkType +
                    "] 与下载配置项：" + configItem.code +
                    " 设置网络类型 [WIFI] 不匹" +
                    "配 ,请检查当前设置网络..."
                // The error code sent is whatever state holds after setState(-12).
                stateListener.onError(configItem.type!!, configItem.code!!, state.errorCode,
                    IllegalStateException(message))
                return false
            }
        }

        try {
            // 1. 下载执行器
            val downloadTask = DownloadTask(dirConfig, httpClient, state, configItem,signatureKey,
                  retryPolicy.backoffMillis.toInt())
            // A failed result does not throw; whether the failure is reported depends on
            // state.isSuccess in finally, not on result.isSuccess.
            result = downloadTask.execute()
            if (result.isSuccess) {
                // 下载配置组件成功 进行解压入库
                log(
                    "配置项 [${result.configInfo?.code}]下载校验成功，" +
                        "文件目录为: ${result.path}"
                    , logTag
                )
                // Type 2 goes to the file directory, type 1 to the database and type 3 to a plugin
                // install; any other type is only logged, and the outcome then rests on state.
                if (configItem.type == 2) {
                    log("解压配置项[${result.configInfo?.code}] 并存放至文件目录", logTag)
                    // 解压存放至文件目录
                    val saveTask = FileSaveTask(dirConfig, result, state)
                    saveTask.execute()
                } else if (configItem.type == 1) {
                    log("解压配置项[${result.configInfo?.code}] 并存放至 数据库", logTag)
                    // database类型配置 解压并入库
                    val saveTask = DatabaseSaveTask(dirConfig, result, state)
                    saveTask.execute()
                } else if (configItem.type == 3) {
                    log("解压配置项[${result.configInfo?.code}] 存放至插件包目录", logTag)
                    // plugin类型配置 安装插件
                    val installTask = ZipInstallTask(dirConfig, result, state)
                    installTask.install()
                } else {
                    log(
                        "未知的配置项${result.configInfo?.code}]，解压失败"
                        , logTag
                    )
                }
            } else {
                log(
                    "配置项 [${result.configInfo?.code}] 下载失败..."
                    , logTag
                )
            }
        } catch (t: Throwable) {
            // Storing the throwable in state lets the finally block report it with the error code
            // and message kept there.
            success = false
            state.setError(t)
            // 下载失败异常
        } finally {
            // This also catches a download that succeeded but whose save or install task left the
            // state unsuccessful.
            if (!state.isSuccess) {
                // 下载失败异常
                val message = "下载失败异常配置项：" + configItem.code +
                    ", 错误信息 ：message-> " + state.errorMessage
                // 下载失败回调
                stateListener.onError(configItem.type!!, configItem.code!!, state.errorCode,
                    IllegalStateException(message))
                
                // 上报异常网络状态
                val netStatus = NetworkUtils.helper.getNetworkType(context)
                log(
                    "cloudConfig:[${configItem.code!!}].... 下载失败了,当前网络状态：$netStatus",
                    logTag
                )
                // Example: a failure with network UNKNOWN adds 0; a failure on WIFI adds 1 only
                // for a Wi-Fi-only item; other network types add nothing.
                if (netStatus == "UNKNOWN") {
                    skippedTypes.add(0)
                }
                if (netStatus == "WIFI") {
                    if (configItem.networkType == 1) {
                        skippedTypes.add(1)
                    }
                }
                success = false
            }
            // A report is sent after success or failure, whenever the state yields extras.
            state.extras(context)?.let {
                updateLogic.report(
                    context,
                    "10010",
                    "10011",
                    it
                )
            }
        }

        // True only when nothing threw and the state ended successful.
        return success
    }

    private fun checkUpdateConfigs(
        context: Context,
        willCheckList: List<ConfigRequest>,
        productId: String
    ) {
        val checkList = mutableListOf<ConfigRequest>()
        try {
            // Filtering and marking happen under one lock so concurrent calls cannot both claim a
            // code; example: with A in flight, a request for [A, B] checks only B.
            synchronized(inFlightIds) {
                willCheckList.forEach {
                    if (!inFlightIds.contains(it.code)) {
                        checkList.add(it)
                    }
                }
                // When every code is already in flight, the method returns with nothing logged or
                // reported.
                if (checkList.isEmpty()) return
                
                val codes = checkList.map {
                    val code = it.code
                    stateListener.onCheckingStart(code.toString())
                    code
                }
                inFlightIds.addAll(codes)
            }

            log("will checking $checkList", "Request")

            // check update !!!
            val url = areaHost.url.let {
                // Example: host H with product P gives "H/v2/P/checkUpdate"; a host already
                // containing "/v2/checkUpdate" is used unchanged.
                if (it.contains("/v2/checkUpdate")) it else "$it/v2/$productId/checkUpdate"
            }
            // The network request runs outside the lock, so other calls can mark other codes
            // meanwhile.
            val response = checkUpdateRequest.requestUpdate(url, checkList, dirConfig.requestKey)
            // Codes are released before the reply is processed, so a new check for them can start
            // while their downloads are still running.
            synchronized(inFlightIds) {
                val codes = checkList.map { it.code }
                inFlightIds.removeAll(codes)
            }
            // When validation fails, the -11 error is the only result; check state, max version
            // and retry time stay unchanged.
            if (validateResponse(checkList, response)) {
                if (response.errorCode == 200) {
                    if (!response.configs.isNullOrEmpty()) {
                        // A missing or non-positive maxVersion means the items are treated as
                        // invalid rather than applied.
                        if (response.maxVersion != null && response.maxVersion!! > 0) {
                            // Cleared before downloading so that flags from an earlier round do
                            // not decide this round's check state.
                            skippedTypes.clear()
                            val downResult = processUpdateList(context, response.configs, productId)
                            if (downResult) {
                                // 全部更新完成 重置max_version
                                dirConfig.setMaxVersion(response.maxVersion!!)
                                // The full success path records the new max version, marks the
                                // check state -1 and resets the retry policy.
                                dirConfig.setCheckState(-1)
                                retryPolicy.reset()
                            } else {
                                if (skippedTypes.contains(1)) {
                                    // 仅Wifi下载但当前非Wifi网络
                                    dirConfig.setCheckState(1)
                                } else {
                                    // 其他原因下载失败
                                    dirConfig.setCheckState(0)
                                }
                                // Example: a Wi-Fi-only item skipped on mobile data with auto
                                // update on leaves state 1 and no retry time; with auto update
                                // off, or with state 0, the retry time is updated.
                                if (dirConfig.checkState != 1 ||
                                    !dirConfig.isAutoUpdate) {
                                    retryPolicy.updateTime(System.currentTimeMillis().toString())
                                }
                            }
                            // The check state and max version set above are persisted in both
                            // outcomes.
                            dirConfig.save()
                        } else {
                            log("unavailable checkUpdate Request, maxVersion is 0",
                                "Request"
                            )
                            // 返回异常数据，上报无效配置项
                            val handlingConfigs =
                                response.configs.filter { (it.version ?: 0) <= 0 }
                            handlingConfigs.forEach {
                                reportInvalidConfig(it.code!!, it.type)
                            }
                        }
                    } else {
                        log("config update list is empty, need not to pull new configs", "Request")
                        // An empty list is handled as a request error: the retry time is updated
                        // and -101 is sent per code, yet a positive maxVersion is still stored.
                        reportUpdateError(checkList)
                        response.maxVersion?.let {
                            if (it > 0) {
                                dirConfig.setMaxVersion(it)
                            }
                        }
                    }
                } else {
                    val errorCode = response.errorCode
                    // 拉取异常 请网络错误 请求参数或server错误
                    log(
                        "request failed, errorCode is $errorCode. please check network " +
                            ", request params or server response",
                        "Request"
                    )
                    // 上报请求异常
                    reportUpdateError(checkList)
                }
            }
        } catch (t: Exception) {
            // 上报异常
            log("checkUpdateRequest failed, reason is $t", "Request")
            // Codes are released here as well; removing codes that were already released after the
            // response is harmless.
            synchronized(inFlightIds) {
                inFlightIds.removeAll(checkList.map { it.code }.toSet())
            }
            // A null exception message is passed on as an empty string.
            updateLogic.reportError(t.message ?: "", t)
        }
    }

    /**
     * 校验返回的配置项是否与请求的配置项一致
     */
    private fun validateResponse(
        requestConfigCode: List<ConfigRequest>,
        response: CheckUpdateResponse
    ): Boolean {
        // 校验 返回结果
        val responseCodeList = CopyOnWriteArrayList<String>()
        // A null or empty list passes validation, leaving the empty-list case to
        // checkUpdateConfigs.
        if (!response.configs.isNullOrEmpty()) {
            response.configs.forEach { responseCodeList.add(it.code!!) }
            requestConfigCode.forEach {
                // Returns at the first requested code missing from the reply, so one -11 error is
                // sent at most; extra codes in the reply are not checked.
                if (!responseCodeList.contains(it.code)) {
                    // 请求数据与后台返回数据不匹配 请求数据：requestCodeList 与
                    // 后台返回数据：responseCodeList 不匹配
                    val message =
                        "response config_code:$responseCodeList no match request config_code:${it.code}" +
                            ", response data:${response.configs}"
                    stateListener.onError(
                        0,
                        it.code!!,
                        -11,
                        IllegalStateException(message)
                    )
                    return false
                }
            }
        }
        return true
    }

    /** 上传更新相关异常 */
    private fun reportUpdateError(requestList: List<ConfigRequest>) {
        // The retry time is updated first, then each code gets a -101 error with type 0.
        retryPolicy.updateTime(System.currentTimeMillis().toString())
        requestList.forEach {
            stateListener.onError(
                0,
                it.code!!,
                -101,
                IllegalStateException(
                    "配置项 ：" + it.code + " 请求检查更新出错....."
                )
            )
        }
    }

    /**
     * Sends -8 with the version given by the caller, which is the local version or -1, depending
     * on the branch.
     */
    private fun reportVersionMismatch(
        configItem: ConfigItem,
        version: Int
    ) {
        // 已停用
        val code = configItem.code!!
        val message =
            "后台已删除停用配置，配置项code [$code]，配置项Version [$version]，请检查对应配置项是否正确！！"
        stateListener.onError(
            configItem.type!!,
            code,
            -8,
            IllegalArgumentException(message)
        )
    }

    // 配置项已存在
    private fun reportConfigExists(entity: ConfigItem) {
        // Sends -5; used both when the versions are equal and when a non-plugin item is older
        // locally.
        stateListener.onError(
            entity.type!!,
            entity.code!!,
            -5,
            IllegalArgumentException("配置项已存在。")
        )
    }

    /**
     * Logs and sends -2 with type 0 when the type is missing; a null code throws.
     */
    private fun reportInvalidConfig(code: String?, type: Int?) {
        val msg = "非法的产品id 或 配置项code [$code]，请检查配置后台对应配置项是否正确！！"
        logger.error("DataSource", msg)
        stateListener.onError(
            type ?: 0,
            code!!,
            -2,
            IllegalArgumentException(msg)
        )
    }

    private fun getConfigVersion(
        configCode: String
    ): Int {
        // Delegates to dirConfig, which supplies both request versions and comparison versions.
        return dirConfig.getConfigVersion(configCode)
    }

    private fun log(content: Any, logTag: String) {
        logger.info(logTag, content.toString())
    }

    //////////////////////// interface /////////////////////////////

    /**
     * 组件拉取完成 移除缓存
     */
    fun releaseConfig(configId: String, updateType: Int, version: Int) {
        // Only configId is used; removing a code that is absent does nothing.
        synchronized(lock) {
            if (downloadingIds.contains(configId)) {
                downloadingIds.remove(configId)
            }
        }
    }

    /**
     * 清除 拉取/更新集合
     */
    fun clearAll() {
        // Both sets are cleared without taking their locks.
        downloadingIds.clear()
        inFlightIds.clear()
    }

    /**
     * Returns true at once; the check runs later on the Dispatcher, and results arrive only
     * through the state listener.
     */
    fun checkUpdate(
        context: Context,
        productId: String,
        keyList: List<String>
    ): Boolean {
        Dispatcher.post {
            // Null and empty codes are dropped before any request is built.
            val validCodes = keyList.filter { !it.isNullOrEmpty() }
            // Each request pairs the code with its locally stored version, which the server
            // compares against.
            val keys = validCodes.map { ConfigRequest(it, getConfigVersion(it)) }

            // With no host URL, the network type is recorded and every code gets -101 without any
            // request.
            if (areaHost.url.isNullOrEmpty()) {
                stateListener.setNetworkType(NetworkUtils.helper.getNetworkType(context))
                reportUpdateError(keys)
            } else {
                checkUpdateConfigs(context, keys, productId)
            }
            // The controller's running flag is set to a new false value after either path
            // finishes.
            controller.setRunning(AtomicBoolean(false))
        }
        return true
    }
}
