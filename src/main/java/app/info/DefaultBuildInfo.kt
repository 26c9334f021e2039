/*
 * Supplies device identifiers for a context. Local and client ids come from the provider
 * ClientIdHolder currently holds, or an empty string when it has none. The standard id is queried
 * from StdIdSdk and kept in memory: getStdId only reads that copy, and getOrFetchStdId fills it on
 * first need.
 */
package app.info

import android.content.Context
import android.os.SystemClock
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import core.StdId
import stdid.StdIdSdk
import utils.ClientIdHolder
import app.track.header.LogHelper

class DefaultBuildInfo(private val context: Context) : BuildInfo {
    private val tag = "DefaultApkBuildInfo"

    private var stdId: StdId? = null

    /**
     * Synchronized with an early return, so once one caller succeeds the SDK init, query and clear
     * sequence does not run again. If the SDK is unsupported, stdId stays null and the next call
     * retries.
     */
    @Synchronized
    private fun fetchStdId() {
        if(stdId != null) {
            LogHelper.logger().debug(tag, "StdIDSDK buildStdId but stdId is not null")
            return
        }
        val time = SystemClock.elapsedRealtime()

        StdIdSdk.init(context)
        if (StdIdSdk.isSupported()) {
            val vaid = StdIdSdk.getVaid(context)
            var ouId = ""
            // When the OUID status is false, StdId is still built, with an empty ouId.
            if (StdIdSdk.getOuidStatus(context)) {
                ouId = StdIdSdk.getOuid(context)
            } else {
                LogHelper.logger().debug(tag, "getOUIDStatus is [${StdIdSdk.getOuidStatus(context)}]")
            }
            stdId = StdId(vaid, ouId)
            if (RemoteConfigManager.config.isDebug) {
                LogHelper.logger().debug(tag, "stdId=[$stdId]")
            }
        } else {
            LogHelper.logger().warn(tag, "StdIDSDK isSupported[${StdIdSdk.isSupported()}]")
        }
        StdIdSdk.clear(context)
        LogHelper.logger().debug(tag, "StdIDSDK get time=[${SystemClock.elapsedRealtime() - time}]")
    }

    override fun getLocalId(): String = ClientIdHolder.provider.current()?.buildIdMap(context)?.get("localId") as String? ?: ""

    override fun getClientId(): String = ClientIdHolder.provider.current()?.getClientId(context) ?: ""

    override fun getStdId(): StdId? = stdId

    override fun getOrFetchStdId(): StdId? {
        stdId?.let { return it }
        fetchStdId()
        return stdId
    }
}
