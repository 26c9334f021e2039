/*
 * Builds and owns the cloud-config controller used by every concrete control, and adds update
 * throttling and version handling on top of it. Subclasses supply the parser and the config
 * classes, which are read only when the lazy control property is first touched. The shown
 * subclasses do this after construction, so their key fields are already set. The builder combines
 * the SDK environment, region, OS version, retry policy, mode provider and any bundled default
 * assets that match the product id. checkUpdate, getCurrentConfig, applyUpdate and release all go
 * through control, so the first of these calls triggers the build.
 */
package app.control

import android.content.Context
import app.build.BuildInfo
import app.cloudconfig.ConfigController
import app.cloudconfig.ConfigEnv
import com.oplus.nearx.track.internal.remoteconfig.HostConfig
import app.env.SdkEnv
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import app.log.LogLevel
import app.mode.ModeProvider
import app.parser.ConfigParser
import app.retry.RetryPolicy
import app.track.header.DeviceInfo
import app.track.header.LogHelper
import com.oplus.nearx.track.internal.remoteconfig.CloudHttpClient
import com.oplus.nearx.track.internal.remoteconfig.ConfigLogHook
import java.io.File
import kotlin.math.abs

/** 云控层 */
abstract class BaseControl(
    appId: Long,
    private val productId: String,
    private val enableRandomTimeRequest: Boolean = false
) {

    /** 上一次试图更新的时间 */
    private var lastCheckTime = 0L

    /**
     * PUBLICATION mode lets concurrent first readers each run the initializer, but every reader
     * receives the first value stored.
     */
    protected val control: ConfigController by lazy(LazyThreadSafetyMode.PUBLICATION) {
        newCloudConfigCtrl(
            productId = productId,
            httpClient = CloudHttpClient(appId),
            configParser = createConfigParser(),
            clazz = *getConfigClasses().toTypedArray()
        )
    }

    /**
     * Limits remote checks to at most one per 30 seconds per instance. Because lastCheckTime
     * starts at 0, the first call passes. With lastCheckTime 100000 and now 120000, the interval
     * is 20000 and the call returns false without contacting the controller. abs makes a clock set
     * backwards count as a positive gap.
     */
    fun checkUpdate(): Boolean {
        val now = System.currentTimeMillis()
        val interval = abs(now - lastCheckTime)
        val isTimeToUpdate = interval > (30 * 1000L)
        LogHelper.logger().debug(
            TAG,
            "[$productId] [${javaClass.simpleName}] checkUpdate lastCheckTime=$lastCheckTime, interval =$interval, isTimeToUpdate=$isTimeToUpdate"
        )
        if (isTimeToUpdate) {
            // The time is stamped before the check runs, so a failed check also waits the full
            // interval before the next attempt.
            lastCheckTime = now
            if (control.checkUpdate()) {
                LogHelper.logger().debug(
                    TAG,
                    "[$productId] [${javaClass.simpleName}] checkUpdate productId of [$productId], checkUpdate success!"
                )
                return true
            }
            LogHelper.logger().debug(
                TAG,
                "[$productId] [${javaClass.simpleName}] checkUpdate productId of [$productId], checkUpdate fail!"
            )
        }
        return false
    }

    abstract fun createConfigParser(): ConfigParser

    /**
     * 获取当前指定 appid 生效的配置版本
     *
     * @return pair.first 是 key
     *
     * @return pair.second 是生效的版本号
     */
    fun getCurrentConfig(): Pair<String, Int> {
        // Delegates to the controller; first is the key and second is the version in effect.
        return control.configVersion()
    }

    /**
     * 更新现有的配置，如果productID 相同，则更新现有
     *
     * @param configVersion 配置的版本
     */
    fun applyUpdate(productId: String, configVersion: Int) {
        // The product id filter lets a caller hand the same update to every control; only the
        // instance whose productId matches applies it.
        if (this.productId == productId) {
            control.updateConfigVersion(configVersion)
        }
    }

    /** 获取配置的class集合 */
    abstract fun getConfigClasses(): List<Class<*>>


    /**
     * context defaults to the manager's context. The test SDK environment selects the test config
     * environment, and every other environment selects release.
     */
    private fun newCloudConfigCtrl(
        context: Context = RemoteConfigManager.instance.context,
        productId: String,
        httpClient: CloudHttpClient,
        configParser: ConfigParser,
        vararg clazz: Class<*>
    ): ConfigController {
        val instance = RemoteConfigManager.instance
        val builder = ConfigController.Builder()
            .env(if (instance.currentEnv() == SdkEnv.TEST) ConfigEnv.TEST else ConfigEnv.RELEASE)
            .logLevel(LogLevel.LEVEL_VERBOSE)
            .logHook(ConfigLogHook())
            .productId(productId)
            .hostConfig(HostConfig())
            .configParser(configParser, *clazz)
            .buildInfo(
                BuildInfo(
                    region = instance.region(),
                    customParams = mapOf(Pair("C_OS_VERSION", DeviceInfo.instance.osVersion ?: ""))
                )
            )
        // Bundled defaults are registered only when at least one matching file exists; a null or
        // empty listing leaves the builder without local assets.
        val assets = loadDefaultAssets(context, productId)
        if (assets?.isNotEmpty() == true) {
            LogHelper.logger().debug(
                TAG,
                "productId of [$productId], localAssets is [${assets.contentToString()}]!"
            )
            builder.localAssets(*assets)
        }
        builder.retryPolicy(RetryPolicy(3, 30))
        builder.modeProvider(ControlModeProvider())
        builder.enableRandomTimeRequest(enableRandomTimeRequest)
        if (instance.isDebug()) {
            builder.enableDebug()
        }
        builder.httpClient(httpClient)
        return builder.build(context)
    }


    class ControlModeProvider : ModeProvider {
        /**
         * The flag is read on each call rather than captured when the controller is built.
         */
        override fun isEnabled(): Boolean {
            return RemoteConfigManager.instance.isControlModeEnabled()
        }
    }

    /** 本地 assets 中与 productId 对应的默认配置文件 */
    private fun loadDefaultAssets(context: Context, productId: String): Array<String>? {
        // Lists the "track_default" asset folder and keeps paths whose file name starts with the
        // product id minus a leading "compass_". For "compass_123_test" the prefix is "123_test",
        // so "track_default/123_test.json" is kept. An id without that prefix is used whole, and a
        // null listing yields null.
        return context.assets.list(SECURESDK_ASSETS_ROOT_DIR)?.map {
            SECURESDK_ASSETS_ROOT_DIR + File.separator + it
        }?.filter {
            File(it).name.startsWith(productId.removePrefix(ASSETS_FILE_PRE))
        }?.toTypedArray()
    }

    /**
     * Subclasses override this to dispose their own subscriptions after calling super.
     */
    open fun release() {
        control.release()
    }

    companion object {
        private const val SECURESDK_ASSETS_ROOT_DIR = "track_default"
        private const val ASSETS_FILE_PRE = "compass_"
        private const val TAG = "BaseControl"
    }
}
