/*
 * Builds one JSON POST body from the request key, the environment, the build info and each
 * requested code with its version. It sends the body through the HTTP client and maps the reply to
 * a CheckUpdateResponse.
 */
package app.config.update

import app.build.BuildInfo
import app.cloudconfig.ConfigEnv
import condition.CheckUpdateResponse
import condition.ConfigItem
import condition.ConfigRequest
import http.HttpClient
import org.json.JSONArray
import org.json.JSONObject

/** Asks the config server which of the requested configs have other versions. */
internal class CheckUpdateRequest(
    private val httpClient: HttpClient,
    private val buildInfo: BuildInfo,
    private val env: ConfigEnv
) {
    fun requestUpdate(url: String, requests: List<ConfigRequest>, key: String): CheckUpdateResponse {
        val body = JSONObject()
            .put("requestKey", key)
            .put("env", env.name)
            .put("region", buildInfo.region)
            .put("customParams", JSONObject(buildInfo.customParams))
            .put("configs", JSONArray(requests.map { JSONObject().put("code", it.code).put("version", it.version) }))
        val response = httpClient.execute("POST", url, body.toString().toByteArray())
        // A non-2xx status gives a response that carries only that status, with no max version and
        // no configs.
        if (!response.isSuccess()) return CheckUpdateResponse(response.code(), null, null)
        val json = JSONObject(String(response.body()))
        val configs = json.optJSONArray("configs")?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }.map {
                ConfigItem(
                    it.optString("code"), it.optInt("type"), it.optInt("version"),
                    it.optInt("networkType"), it.optString("url"), it.optString("md5")
                )
            }
        }
        // Missing fields read as 0 or as an empty string through the opt getters. A reply without
        // a configs array gives null configs rather than an empty list.
        return CheckUpdateResponse(json.optInt("code"), json.optInt("maxVersion"), configs)
    }
}
