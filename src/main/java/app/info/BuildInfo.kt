/*
 * Contract for supplying local, client and standard device identifiers.
 */
package app.info

import core.StdId

interface BuildInfo {
    fun getLocalId(): String

    fun getClientId(): String

    fun getStdId(): StdId?

    fun getOrFetchStdId(): StdId?
}
