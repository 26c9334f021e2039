/*
 * Mutable holder that starts with no services, no name and a zero retry count.
 */
package app.state

import app.model.ServiceInfo

class ServiceHolder {
    var services: Array<ServiceInfo> = emptyArray()
    var name: String? = null
    var retryCount = 0
}
