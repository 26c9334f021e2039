/*
 * Subscribes to one global tracking config entry under a fixed product id that does not depend on
 * appId, with random-time requests off. isTest picks the normal or the test key, and the parser
 * maps every requested class to that key at version 1. subscribeGlobalConfig delivers the parsed
 * list, or an empty list by default, on the IO dispatcher.
 */
package app.control

import app.dispatch.Dispatcher
import app.dispatch.Disposable
import app.parser.ConfigParser
import app.track.header.LogHelper
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.GlobalConfigEntity

/** 获取全局配置 */
class GlobalConfigControl(appId: Long, isTest: Boolean) : BaseControl(appId, PRODUCT_ID_GLOBAL, false) {

    /**
     * Only the key depends on isTest; the product id is the same in both modes.
     */
    private val globalConfigKey = if (isTest) KEY_GLOBAL_CONFIG_TEST else KEY_GLOBAL_CONFIG
    private var subscription: Disposable? = null

    override fun createConfigParser(): ConfigParser {
        return object : ConfigParser {
            override fun parse(service: Class<*>): Pair<String, Int> {
                return Pair(globalConfigKey, 1)
            }
        }
    }

    override fun getConfigClasses(): List<Class<*>> {
        return listOf(GlobalConfigEntity::class.java)
    }

    /**
     * Releases the controller first, then disposes the single stored subscription; any exception
     * from dispose is swallowed.
     */
    override fun release() {
        super.release()
        runCatching {
            subscription?.dispose()
            subscription = null
        }
    }

    fun subscribeGlobalConfig(subscriber: (List<GlobalConfigEntity>) -> Unit) {
        subscription = control.query(globalConfigKey)
            .defaultValue(emptyList())
            .asList(GlobalConfigEntity::class.java)
            .observeOn(Dispatcher.getIoDispatcher())
            .subscribe(subscriber = subscriber) {
                LogHelper.logger().debug(
                    TAG,
                    "subscribe error: ${it.message}"
                )
            }
    }

    companion object {
        private const val PRODUCT_ID_GLOBAL = "50351"
        private const val KEY_GLOBAL_CONFIG = "TrackGlobalConfig3"
        private const val KEY_GLOBAL_CONFIG_TEST = "TrackGlobalConfig3_test"
        private const val TAG = "GlobalConfigControl"
    }
}
