/*
 * Keeps one app's cloud configs current: at construction it registers six callbacks on three
 * controls, each replacing a volatile field, then asks all three for updates. Readers see whatever
 * value last arrived, or the empty defaults before any. Host lookups take the first entry whose
 * region is empty or matches the SDK region, ignoring case, and give an empty string when none
 * does. The companion reads SDK-wide state, so TrackConfigManager.init must set config and the
 * environment before the first instance is built.
 */
package com.oplus.nearx.track.internal.remoteconfig

import app.cloudconfig.DomainEntity
import app.control.AppConfigControl
import app.control.GlobalConfigControl
import app.control.GlobalDomainControl
import app.env.SdkEnv
import appinfo.AppEnvironment
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigFlexibleEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventBlackEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventRuleEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.GlobalConfigEntity
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import track.TrackConfigManager

/** One app's cloud configs: its settings, upload domains and global domain, kept up to date. */
class RemoteConfigManager(private val appId: Long) {
    /**
     * Read once at construction; a later change to config does not switch this instance's
     * controls.
     */
    private val isTest = currentEnv() == SdkEnv.TEST
    private val appControl = AppConfigControl(appId, isTest)
    private val globalControl = GlobalConfigControl(appId, isTest)
    private val domainControl = GlobalDomainControl(appId, isTest)

    @Volatile private var appConfig = AppConfigEntity()
    @Volatile var flexibleConfig = AppConfigFlexibleEntity()
        private set
    @Volatile var blackList: List<EventBlackEntity> = emptyList()
        private set
    @Volatile var eventRules: List<EventRuleEntity> = emptyList()
        private set
    @Volatile private var globalConfigs: List<GlobalConfigEntity> = emptyList()
    @Volatile private var domains: List<DomainEntity> = emptyList()

    init {
        // Callbacks are registered before checkUpdate so results of that first check have
        // somewhere to land.
        appControl.subscribeAppConfig { appConfig = it }
        appControl.subscribeFlexibleConfig { flexibleConfig = it }
        appControl.subscribeBlackList { blackList = it }
        appControl.subscribeEventRules { eventRules = it }
        globalControl.subscribeGlobalConfig { globalConfigs = it }
        domainControl.subscribeGlobalDomain { domains = it }
        checkUpdate()
    }

    /**
     * Example: with region() "IN", an entry of "in" or "" matches and "ID" does not.
     */
    private fun inRegion(region: String) = region.isEmpty() || region.equals(region(), ignoreCase = true)

    fun bizUploadHost() = domains.firstOrNull { inRegion(it.region) }?.bizDomain.orEmpty()

    fun techUploadHost() = domains.firstOrNull { inRegion(it.region) }?.techDomain.orEmpty()

    fun getGlobalDomain() = globalConfigs.firstOrNull { inRegion(it.region) }?.globalDomain.orEmpty()

    fun isEnableUploadTrack() = appConfig.enableUploadTrack

    fun isBalanceEnabled() = appConfig.enableBalance

    fun getHeadConfig() = appConfig.balanceHeadSwitch

    /**
     * Builds a new AppConfig on each call from the latest settings.
     */
    fun appConfig() = AppConfig(appId, appConfig.channel, appConfig.customHead)

    fun productVersion() = appControl.getCurrentConfig().second

    /** Asks again for the upload domains. */
    fun requestUpdate() {
        domainControl.checkUpdate()
    }

    fun checkUpdate() {
        appControl.checkUpdate()
        globalControl.checkUpdate()
        domainControl.checkUpdate()
    }

    /** The SDK-wide settings: context, environment, region and debug switch. */
    companion object {
        lateinit var config: TrackConfigManager.TrackConfig

        /**
         * instance is the companion itself, so RemoteConfigManager.instance.context reads the
         * shared context.
         */
        val instance get() = this

        val context get() = AppEnvironment.instance.context

        /**
         * Debug configs use the test environment.
         */
        fun currentEnv() = if (config.isDebug) SdkEnv.TEST else SdkEnv.RELEASE

        fun region() = AppEnvironment.instance.region

        fun isDebug() = config.isDebug

        fun isControlModeEnabled() = true
    }
}
