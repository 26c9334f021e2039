/*
 * Binds one app's cloud configuration to four keyed entries (app config, flexible config, event
 * blacklist and event rules) on top of the controller that BaseControl builds lazily. The
 * constructor derives the product id from appId and isTest. For appId 123 that id is
 * "compass_123", or "compass_123_test" in test mode, and random-time requests are enabled only
 * outside test mode. Each subscribe method queries its key, falls back to an empty entity or list,
 * and delivers results on the IO dispatcher. It stores the returned Disposable so that release can
 * dispose it after the base class has released the controller.
 */
package app.control

import app.dispatch.Dispatcher
import app.dispatch.Disposable
import app.parser.ConfigParser
import app.track.header.LogHelper
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigFlexibleEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventBlackEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventRuleEntity

/** 获取app级别配置 */
class AppConfigControl(private val appId: Long, isTest: Boolean) : BaseControl(
    appId,
    if (isTest) String.format("compass_%s_test", appId) else String.format("compass_%s", appId),
    !isTest
) {

    /**
     * These handles are kept only so release can dispose them; each subscribe call overwrites its
     * own field.
     */
    private var appConfigSubscription: Disposable? = null
    private var flexibleConfigSubscription: Disposable? = null
    private var blackListSubscription: Disposable? = null
    private var eventRuleSubscription: Disposable? = null

    /**
     * Each key embeds appId, so appId 123 gives "BUSINESS_123_CONFIG". The parser and the
     * subscribe methods use these same strings, so each query reads the entry the parser maps its
     * class to.
     */
    private val appConfigKey = String.format("BUSINESS_%s_CONFIG", appId)
    private val flexibleConfigKey = String.format("BUSINESS_%s_CONFIG_FLEXIBLE", appId)
    private val blackListKey = String.format("BUSINESS_%s_BanList_V3", appId)
    private val eventRuleKey = String.format("BUSINESS_%s_EventRule_V3", appId)

    /**
     * Each entity class maps to its key at version 1. The comparison is by exact Class equality,
     * so a subclass of one of these entities falls through to the last branch.
     */
    override fun createConfigParser(): ConfigParser {
        return object : ConfigParser {
            override fun parse(service: Class<*>): Pair<String, Int> {
                return if (service == EventRuleEntity::class.java) {
                    Pair(eventRuleKey, 1)
                } else if (service == AppConfigEntity::class.java) {
                    Pair(appConfigKey, 1)
                } else if (service == AppConfigFlexibleEntity::class.java) {
                    Pair(flexibleConfigKey, 1)
                } else if (service == EventBlackEntity::class.java) {
                    Pair(blackListKey, 1)
                } else {
                    Pair("", 1)
                }
            }
        }
    }

    /**
     * This list is read once, when the lazy controller in BaseControl is first built, and is
     * registered with the parser.
     */
    override fun getConfigClasses(): List<Class<*>> {
        return listOf(EventRuleEntity::class.java, AppConfigEntity::class.java, EventBlackEntity::class.java)
    }

    /**
     * super.release runs first, so the controller is released before the subscriptions are
     * disposed; runCatching keeps any exception from dispose from escaping release.
     */
    override fun release() {
        super.release()
        runCatching {
            appConfigSubscription?.dispose()
            flexibleConfigSubscription?.dispose()
            blackListSubscription?.dispose()
            eventRuleSubscription?.dispose()
            appConfigSubscription = null
            flexibleConfigSubscription = null
            blackListSubscription = null
            eventRuleSubscription = null
        }
    }

    /** 返回现有配置, 如果不存在则使用默认配置 */
    fun subscribeAppConfig(subscriber: (AppConfigEntity) -> Unit) {
        // defaultValue supplies an empty AppConfigEntity when the entry is absent, asObject parses
        // the entry as a single object, and observeOn moves delivery to the IO dispatcher.
        appConfigSubscription = control.query(appConfigKey)
            .defaultValue(AppConfigEntity()).asObject(AppConfigEntity::class.java).observeOn(Dispatcher.getIoDispatcher())
            .subscribe(subscriber = subscriber) {
                // Errors are only logged at debug level, never rethrown.
                LogHelper.logger().debug(
                    TAG,
                    "appConfig subscribe error: ${it.message}"
                )
            }
    }

    /** 返回灵活配置 如果不存在则使用默认配置 */
    fun subscribeFlexibleConfig(subscriber: (AppConfigFlexibleEntity) -> Unit) {
        flexibleConfigSubscription = control.query(flexibleConfigKey)
            .defaultValue(AppConfigFlexibleEntity())
            .asObject(AppConfigFlexibleEntity::class.java).observeOn(Dispatcher.getIoDispatcher())
            .subscribe(subscriber = subscriber) {
                LogHelper.logger().debug(
                    TAG,
                    "appFlexibleConfig subscribe error: ${it.message}"
                )
            }
    }

    /** 返回特殊事件 如果不存在则使用默认配置 */
    fun subscribeBlackList(subscriber: (List<EventBlackEntity>) -> Unit) {
        // The entry is parsed as a list of EventBlackEntity, with an empty list as the fallback.
        blackListSubscription = control.query(blackListKey).defaultValue(emptyList()).asList(EventBlackEntity::class.java)
            .observeOn(Dispatcher.getIoDispatcher())
            .subscribe(subscriber = subscriber) {
                LogHelper.logger().debug(
                    TAG,
                    "blackEntity subscribe error: ${it.message}"
                )
            }
    }

    /** 返回事件转换 如果不存在则使用默认配置 */
    fun subscribeEventRules(subscriber: (List<EventRuleEntity>) -> Unit) {
        // This follows the blacklist pattern but parses EventRuleEntity items.
        eventRuleSubscription = control.query(eventRuleKey).defaultValue(emptyList())
            .asList(EventRuleEntity::class.java)
            .observeOn(Dispatcher.getIoDispatcher())
            .subscribe(subscriber = subscriber) {
                LogHelper.logger().debug(
                    TAG,
                    "eventRuleEntity subscribe error: ${it.message}"
                )
            }
    }


    companion object {
        private const val TAG = "AppConfigControl"
    }
}
