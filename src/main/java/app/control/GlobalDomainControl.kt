/*
 * Fetches one app's domain list through a typed DomainService instead of a key query. The key
 * embeds appId and gains a test suffix in test mode, and the parser returns that key for any
 * class. The subscription delivers DomainEntity lists on the IO dispatcher until release disposes
 * it after the controller has been released.
 */
package app.control

import app.cloudconfig.DomainEntity
import app.cloudconfig.DomainService
import app.dispatch.Dispatcher
import app.dispatch.Disposable
import app.parser.ConfigParser
import app.track.header.LogHelper

class GlobalDomainControl(appId: Long, isTest: Boolean) : BaseControl(appId, PRODUCT_ID_GLOBAL_DOMAIN, false) {

    private val domainKey = if (isTest) {
        String.format("BUSINESS_%s_DOMAIN_TEST", appId)
    } else {
        String.format("BUSINESS_%s_DOMAIN", appId)
    }
    private var subscription: Disposable? = null

    override fun createConfigParser(): ConfigParser {
        return object : ConfigParser {
            override fun parse(service: Class<*>): Pair<String, Int> {
                return Pair(domainKey, 1)
            }
        }
    }

    override fun getConfigClasses(): List<Class<*>> {
        return listOf(DomainEntity::class.java)
    }

    override fun release() {
        super.release()
        runCatching {
            subscription?.dispose()
            subscription = null
        }
    }

    fun subscribeGlobalDomain(subscriber: (List<DomainEntity>) -> Unit) {
        // Unlike the other controls, no defaultValue is set here; the stream comes straight from
        // the DomainService created for domainKey at version 1.
        subscription = control.create(DomainService::class.java, domainKey, 1).domains()
            .observeOn(Dispatcher.getIoDispatcher())
            .subscribe(subscriber = subscriber) {
                LogHelper.logger().debug(
                    TAG,
                    "subscribe error: ${it.message}"
                )
            }
    }

    companion object {
        private const val PRODUCT_ID_GLOBAL_DOMAIN = "global-domain_1281"
        private const val TAG = "GlobalDomainControl"
    }
}
