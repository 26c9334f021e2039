/*
 * Checks the subscription controls against the stub config server. A subscriber first gets the
 * control's defaults, before any round. After Stub.config serves a config under a product code,
 * checkUpdate starts a round and subscribers receive the parsed entities. AtomicReference holders
 * take each delivered value so that Stub.await can poll them. The last test follows one
 * AppConfigControl through throttling, version reporting, updates naming another product, and
 * release.
 */
package app.control

import com.oplus.nearx.track.internal.remoteconfig.HostConfig
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.*
import app.cloudconfig.DomainEntity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.Stub
import track.TrackConfigManager
import java.util.concurrent.atomic.AtomicReference

/** The three controls: defaults before any stored config, then the entities of a round against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    @Before
    fun start() {
        TrackConfigManager.init(RuntimeEnvironment.getApplication(), TrackConfigManager.TrackConfig.Builder("US").build())
        Stub.server
    }

    private fun <T> ref() = AtomicReference<T>()
    private fun obj(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }

    @Test
    fun appConfigControlGivesDefaultsThenDownloadedConfigs() {
        val id = 9301L
        val control = AppConfigControl(id, false)
        val app = ref<AppConfigEntity>(); val flex = ref<AppConfigFlexibleEntity>()
        val black = ref<List<EventBlackEntity>>(); val rules = ref<List<EventRuleEntity>>()
        control.subscribeAppConfig(app::set); control.subscribeFlexibleConfig(flex::set)
        control.subscribeBlackList(black::set); control.subscribeEventRules(rules::set)
        // Defaults arrive without any round, so all four holders fill before anything is served.
        assertTrue(Stub.await { app.get() != null && flex.get() != null && black.get() != null && rules.get() != null })
        assertEquals("", app.get().channel); assertEquals("", flex.get().content)
        assertTrue(black.get().isEmpty() && rules.get().isEmpty())

        // Product codes carry the app id, here BUSINESS_9301_CONFIG, and each is served at version
        // 1.
        Stub.config("BUSINESS_${id}_CONFIG", 1, obj("channel" to "ch", "customHead" to "{\"k\":1}", "enableBalance" to false))
        Stub.config("BUSINESS_${id}_BanList_V3", 1, JSONArray().put(obj("eventType" to "t", "eventId" to "e")))
        // Two rules, one with only eventType, to show that partial rules are kept and kept in
        // order.
        Stub.config("BUSINESS_${id}_EventRule_V3", 1, JSONArray().put(obj("eventType" to "a", "eventId" to "b", "targetId" to "c"))
            .put(obj("eventType" to "x")), type = 1)
        // true means a round was started.
        assertTrue(control.checkUpdate())
        assertTrue(Stub.await { app.get().channel == "ch" && black.get().size == 1 && rules.get().size == 2 })
        assertEquals("{\"k\":1}", app.get().customHead); assertFalse(app.get().enableBalance)
        assertEquals("e", black.get()[0].eventId)
        assertEquals("c", rules.get()[0].targetId); assertEquals("x", rules.get()[1].eventType)
    }

    @Test
    fun globalControlsGiveEmptyListsThenDownloadedLists() {
        val id = 9302L
        val global = GlobalConfigControl(id, false); val domain = GlobalDomainControl(id, false)
        val configs = ref<List<GlobalConfigEntity>>(); val domains = ref<List<DomainEntity>>()
        global.subscribeGlobalConfig(configs::set); domain.subscribeGlobalDomain(domains::set)
        assertTrue(Stub.await { configs.get()?.isEmpty() == true && domains.get()?.isEmpty() == true })

        Stub.gameConfigs()
        Stub.config("BUSINESS_${id}_DOMAIN", 1, JSONArray().put(obj("region" to "US", "bizDomain" to "http://b", "techDomain" to "http://t")))
        assertTrue(global.checkUpdate() && domain.checkUpdate())
        assertTrue(Stub.await { configs.get().size == 1 && domains.get().size == 1 })
        // The single global entry is expected to name the default config host.
        assertEquals(HostConfig().configHost(), configs.get()[0].globalDomain)
        val d = domains.get()[0]
        assertEquals(listOf("US", "http://b", "http://t"), listOf(d.region, d.bizDomain, d.techDomain))
    }

    @Test
    fun defaultAssetsOfTheProductAreRead() {
        val app = ref<AppConfigEntity>()
        AppConfigControl(9304L, false).subscribeAppConfig(app::set)
        // No round runs here, so channel "local" must come from the product's default assets.
        assertTrue(Stub.await { app.get()?.channel == "local" })
    }

    @Test
    fun baseControlThrottlesReportsVersionAppliesUpdatesAndReleases() {
        val id = 9303L
        // getCurrentConfig reports this product code together with the applied version.
        val product = "compass_$id"
        val serve = { v: Int -> Stub.config("BUSINESS_${id}_CONFIG", v, obj("channel" to "v$v")) }
        val control = AppConfigControl(id, false)
        val app = ref<AppConfigEntity>()
        control.subscribeAppConfig(app::set)
        serve(3)
        assertTrue(control.checkUpdate())
        assertTrue(Stub.await { app.get()?.channel == "v3" && control.getCurrentConfig() == Pair(product, 3) })
        // A second check straight after the first is expected to be refused.
        assertFalse(control.checkUpdate())

        serve(4)
        control.applyUpdate("50351", 4)
        // An update naming another product is ignored: the version stays at 3 through a short
        // wait.
        assertFalse(Stub.await(1) { control.getCurrentConfig().second == 4 })
        // A round still running drops the call, so it is repeated until one starts.
        assertTrue(Stub.await { control.applyUpdate(product, 4); app.get().channel == "v4" && control.getCurrentConfig().second == 4 })

        control.release()
        serve(5)
        // After release the control still applies version 5 but no longer delivers it to the
        // subscriber.
        assertTrue(Stub.await { control.applyUpdate(product, 5); control.getCurrentConfig().second == 5 })
        assertFalse(Stub.await(1) { app.get().channel == "v5" })
    }
}
