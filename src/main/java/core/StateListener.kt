/*
 * Each callback carries the config's code, and type and version where known; onError also carries
 * an error code and the cause.
 */
package core

/** Follows one config product's update rounds. */
interface StateListener {
    fun onCheckingStart(code: String)
    fun onDownloadStart(type: Int, code: String, version: Int)
    fun onDelete(type: Int, code: String, version: Int, path: String)
    fun onError(type: Int, code: String, errorCode: Int, t: Throwable)
    fun setNetworkType(type: String)
}
