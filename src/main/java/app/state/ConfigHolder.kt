/*
 * Mutable holder whose priority starts at 1 and whose enabled flag starts false.
 */
package app.state

class ConfigHolder {
    var priority = 1
    var enabled = false
    var serviceType: Class<*>? = null
    var token: String? = null
    var label: String? = null
}
