package app.track.header

import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import org.json.JSONArray
import org.json.JSONObject

/** The body of a balance upload: the counts of each minute, a list for each upload mode. */
object BalanceJsonBuilder {
    fun build(
        completeness: List<BalanceCompleteness>?,
        realtime: List<BalanceCompleteness>?,
        hash: List<BalanceCompleteness>?
    ): JSONObject = JSONObject()
        .put("completeness", toJson(completeness))
        .put("realtime_completeness", toJson(realtime))
        .put("hash_completeness", toJson(hash))

    private fun toJson(rows: List<BalanceCompleteness>?) = JSONArray(rows.orEmpty().map {
        JSONObject().put("minute", it.minute).put("upload_count", it.uploadCount).put("record_count", it.recordCount)
    })
}
