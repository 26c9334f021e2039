/*
 * Parses a string into a JSONObject and throws on text that is not an object.
 */
package app.model

import org.json.JSONObject

object JsonUtils {
    fun parse(json: String) = JSONObject(json)
}
