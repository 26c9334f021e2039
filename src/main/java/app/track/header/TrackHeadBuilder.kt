/*
 * Builds the JSON head sent with tracked events. It starts from device and app values collected
 * once into baseParams, then blanks or fills single fields according to a bit mask. buildEventJson
 * pairs such a head with the event body, fillHeaderFields adds send-time values to an existing
 * head, and buildHeadWithConfig builds a separate head from a differently numbered mask. isFlagSet
 * reads the mask bits, pick chooses between a value and its cleared form, and putAnnotatedFields
 * copies TrackField-tagged fields into JSON by reflection.
 */
package app.track.header

import annotations.TrackField
import app.info.AppConfigCache
import appinfo.AppEnvironment
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import track.TrackConfigManager
import org.json.JSONException
import org.json.JSONObject
import app.executor.AsyncExecutor

object TrackHeadBuilder {

    /**
     * Filled once when the object is first initialised, so values that can change later, such as
     * carrier, keep what was read then. The builders copy this map into a fresh JSONObject instead
     * of editing it.
     */
    private val baseParams = HashMap<String, Any?>().apply {
        val context = AppEnvironment.instance.context
        put("\$client_id", DeviceInfo.instance.clientId)
        put("\$client_type", DeviceInfo.instance.clientType)
        put("\$ouid", DeviceInfo.instance.ouid)
        put("\$duid", DeviceInfo.instance.duid)
        put("\$brand", DeviceInfo.instance.brand)
        put("\$model", DeviceInfo.instance.model)
        put("\$platform", DeviceInfo.instance.platform)
        put("\$os_version", DeviceInfo.instance.osVersion)
        put("\$rom_version", DeviceInfo.instance.romVersion)
        put("\$android_version", DeviceInfo.instance.androidVersion)
        put("\$sdk_package_name", AppEnvironment.instance.sdkPackageName)
        put("\$sdk_version", 30413)
        put("\$carrier", DeviceInfo.instance.carrier(context))
        put("\$region", AppEnvironment.instance.region)
        put("\$region_mark", DeviceInfo.instance.regionMark)
        put("\$multi_user_id", DeviceInfo.instance.multiUserId)
        put("\$app_uuid", DeviceInfo.instance.appUuid)
        put("\$app_package", context.packageName)
        put("\$app_version", DeviceInfo.instance.appVersion)
        put("\$region_code", DeviceInfo.instance.regionCode)
        put("\$app_version_code", DeviceInfo.instance.appVersionCode.toString())
    }


    /**
     * The bit numbers here follow this method's own layout, which differs from
     * buildHeadWithConfig: bit 3 clears $ouid here but $duid there. A set bit replaces the field
     * with an empty string, except bit 27, which gives an empty object, and bit 30, which forces
     * $track_type to 1.
     */
    fun buildEventJson(eventData: TrackBean, appId: Long): JSONObject? {
        var appConfig: AppConfig? = null
        // appConfig is read below for $channel and $custom_head. It holds a value only if
        // requestConfig has called back by then. If it has not, $channel is removed and
        // $custom_head becomes an empty object.
        AppConfigCache.requestConfig(appId) { appConfig = it }
        val json = JSONObject()
        val headSwitch = eventData.head_switch
        // Copying baseParams keeps the per-event edits out of the shared map.
        val head = JSONObject(baseParams)

        // $client_id survives only when track_type is 1 and bit 0 is clear. Any other track type
        // blanks it whatever the mask says.
        if (eventData.track_type != 1 || isFlagSet(headSwitch, 0)) {
            head.put("\$client_id", "")
        }
        if (isFlagSet(headSwitch, 1)) {
            head.put("\$client_type", "")
        }
        if (isFlagSet(headSwitch, 2)) {
            head.put("\$custom_client_id", "")
        } else {
            // Fields not in baseParams, such as this one, are added from per-app config when their
            // bit is clear.
            head.put("\$custom_client_id", TrackConfigManager.getInstance(appId).customClientId)
        }
        if (isFlagSet(headSwitch, 3)) {
            head.put("\$ouid", "")
        }
        if (isFlagSet(headSwitch, 4)) {
            head.put("\$duid", "")
        }
        if (isFlagSet(headSwitch, 5)) {
            head.put("\$brand", "")
        }
        if (isFlagSet(headSwitch, 6)) {
            head.put("\$model", "")
        }
        if (isFlagSet(headSwitch, 7)) {
            head.put("\$platform", "")
        }
        if (isFlagSet(headSwitch, 8)) {
            head.put("\$os_version", "")
        }
        if (isFlagSet(headSwitch, 9)) {
            head.put("\$rom_version", "")
        }
        if (isFlagSet(headSwitch, 10)) {
            head.put("\$android_version", "")
        }
        if (isFlagSet(headSwitch, 11)) {
            head.put("\$sdk_package_name", "")
        }
        if (isFlagSet(headSwitch, 12)) {
            head.put("\$sdk_version", "")
        }
        if (isFlagSet(headSwitch, 13)) {
            head.put("\$channel", "")
        } else {
            // A null channel makes org.json drop the key rather than store a value.
            head.put("\$channel", appConfig?.channel)
        }
        if (isFlagSet(headSwitch, 14)) {
            head.put("\$carrier", "")
        }
        // Bit 15 is not read here, because fillHeaderFields uses it for $access.
        if (isFlagSet(headSwitch, 16)) {
            head.put("\$region", "")
        }
        if (isFlagSet(headSwitch, 17)) {
            head.put("\$region_mark", "")
        }
        if (isFlagSet(headSwitch, 18)) {
            head.put("\$multi_user_id", "")
        }
        if (isFlagSet(headSwitch, 19)) {
            head.put("\$app_id", "")
        } else {
            head.put("\$app_id", appId.toString())
        }
        // Bit 20 is skipped here, because fillHeaderFields reads it for $post_time.
        if (isFlagSet(headSwitch, 21)) {
            head.put("\$app_uuid", "")
        }
        if (isFlagSet(headSwitch, 23)) {
            head.put("\$app_package", "")
        }
        if (isFlagSet(headSwitch, 24)) {
            head.put("\$app_version", "")
        }
        if (isFlagSet(headSwitch, 25)) {
            head.put("\$user_id", "")
        } else {
            head.put("\$user_id", TrackConfigManager.getInstance(appId).userId)
        }
        if (isFlagSet(headSwitch, 26)) {
            head.put("\$cloud_config_product_version", "")
        } else {
            head.put("\$cloud_config_product_version", AppConfigCache[appId].info().version())
        }
        if (isFlagSet(headSwitch, 27)) {
            head.put("\$custom_head", JSONObject())
        } else {
            val customHead: JSONObject =
                try {
                    // A missing config gives an empty object, and customHead text that is not
                    // valid JSON is caught and also becomes an empty object. So $custom_head is
                    // always a JSON object.
                    appConfig?.let { JSONObject(it.customHead) } ?: JSONObject()
                } catch (e: Exception) {
                    JSONObject()
                }
            head.put("\$custom_head", customHead)
        }
        if (isFlagSet(headSwitch, 28)) {
            head.put("\$region_code", "")
        }
        if (isFlagSet(headSwitch, 29)) {
            head.put("\$app_version_code", "")
        }
        if (isFlagSet(headSwitch, 30)) {
            head.put("\$track_type", 1)
        } else {
            head.put("\$track_type", eventData.track_type)
        }
        if (isFlagSet(headSwitch, 31)) {
            head.put("\$event_access", "")
        } else {
            head.put("\$event_access", eventData.event_access)
        }
        val body = TrackBean.toBodyJson(eventData)
        json.put("head", head)
        json.put("body", body)
        return json
    }


    /**
     * Adds values read at send time. It uses buildEventJson's bit numbers (2, 3, 4, 16, 25) plus
     * 15 for $access and 20 for $post_time. A null headJson makes every put do nothing and returns
     * null. Cleared strings become empty, and a cleared post time becomes 0.
     */
    @Throws(JSONException::class)
    fun fillHeaderFields(appId: Long, headJson: JSONObject?, postTime: Long, headerSwitch: Long): JSONObject? {
        headJson?.put(
            "\$custom_client_id",
            pick(headerSwitch, 2, TrackConfigManager.getInstance(appId).customClientId, "")
        )
        headJson?.put("\$ouid", pick(headerSwitch, 3, DeviceInfo.instance.ouid, ""))
        headJson?.put("\$duid", pick(headerSwitch, 4, DeviceInfo.instance.duid, ""))
        headJson?.put(
            "\$access",
            pick(
                headerSwitch,
                15,
                NetworkAccess.instance.access(AppEnvironment.instance.context),
                ""
            )
        )
        headJson?.put("\$region", pick(headerSwitch, 16, AppEnvironment.instance.region, ""))
        // With bit 20 set, for example headerSwitch = 1 shl 20, $post_time is written as 0L
        // instead of postTime.
        headJson?.put("\$post_time", pick(headerSwitch, 20, postTime, 0L))
        headJson?.put("\$user_id", pick(headerSwitch, 25, TrackConfigManager.getInstance(appId).userId, ""))
        return headJson
    }


    /**
     * Walks from the object's runtime class up through its superclasses, stopping before Any. Each
     * field marked with TrackField is put under the annotation's value, or under the field name
     * when that value is empty. Subclass fields are written first, so a superclass field with the
     * same name overwrites them. A null field value makes org.json remove the key.
     */
    fun putAnnotatedFields(o: Any?, container: JSONObject) {
        if (o == null) {
            return
        }
        var clazz: Class<*> = o.javaClass
        do {
            for (field in clazz.declaredFields) {
                val trackField = field.getAnnotation(TrackField::class.java) ?: continue
                val name = if (trackField.value.isEmpty()) {
                    field.name
                } else {
                    trackField.value
                }
                // Lets private fields be read by reflection.
                field.isAccessible = true
                container.put(name, field.get(o))
            }
            clazz = clazz.superclass as Class<*>
        } while (clazz != Any::class.java)
    }


    /**
     * For flags 0b100, index 2 returns cleared and index 1 returns value.
     */
    private fun <T> pick(flags: Long, index: Int, value: T, cleared: T): T {
        return if (isFlagSet(flags, index)) cleared else value
    }


    // headSwitch 中对应位为 1 时，该字段置空
    private fun isFlagSet(flags: Long, index: Int): Boolean {
        // Shifts the wanted bit down to position 0 and masks it. With flags 10 (binary 1010),
        // index 1 gives true (10 shr 1 = 5, odd) and index 2 gives false (10 shr 2 = 2, even).
        return (flags shr index) and 0x1L != 0L
    }

    /**
     * Uses its own bit layout and clears a field by putting null, which removes the key instead of
     * leaving an empty string. All edits run inside the requestConfig callback. The returned head
     * carries them only if that callback has run before requestConfig returns; otherwise it holds
     * just the baseParams copy.
     */
    fun buildHeadWithConfig(appId: Long, headSwitch: Long): JSONObject {
        val head = JSONObject(baseParams)
        AppConfigCache.requestConfig(appId) { appConfig ->
            var postTime = 0L
            // postTime stays 0 unless requestTime calls back before $post_time is written below.
            AsyncExecutor.requestTime { currentTime: Long, _ ->
                postTime = currentTime
            }
            val context = AppEnvironment.instance.context
            if (isFlagSet(headSwitch, 0)) {
                head.put("\$client_id", null)
            }
            if (isFlagSet(headSwitch, 1)) {
                head.put("\$client_type", null)
            }
            if (isFlagSet(headSwitch, 2)) {
                head.put("\$custom_client_id", null)
            } else {
                head.put("\$custom_client_id", TrackConfigManager.getInstance(appId).customClientId)
            }
            if (isFlagSet(headSwitch, 3)) {
                head.put("\$duid", null)
            }
            if (isFlagSet(headSwitch, 4)) {
                head.put("\$brand", null)
            }
            if (isFlagSet(headSwitch, 5)) {
                head.put("\$model", null)
            }
            if (isFlagSet(headSwitch, 6)) {
                head.put("\$platform", null)
            }
            if (isFlagSet(headSwitch, 7)) {
                head.put("\$os_version", null)
            }
            if (isFlagSet(headSwitch, 8)) {
                head.put("\$rom_version", null)
            }
            if (isFlagSet(headSwitch, 9)) {
                head.put("\$android_version", null)
            }
            if (isFlagSet(headSwitch, 10)) {
                head.put("\$sdk_version", null)
            }
            if (isFlagSet(headSwitch, 11)) {
                head.put("\$app_id", null)
            } else {
                head.put("\$app_id", appId.toString())
            }
            if (isFlagSet(headSwitch, 12)) {
                head.put("\$post_time", null)
            } else {
                head.put("\$post_time", postTime)
            }
            if (isFlagSet(headSwitch, 13)) {
                head.put("\$app_package", null)
            }
            if (isFlagSet(headSwitch, 14)) {
                head.put("\$app_version", null)
            }
            if (isFlagSet(headSwitch, 15)) {
                head.put("\$region_code", null)
            }
            if (isFlagSet(headSwitch, 16)) {
                head.put("\$ouid", null)
            }
            if (isFlagSet(headSwitch, 17)) {
                head.put("\$sdk_package_name", null)
            }
            if (isFlagSet(headSwitch, 18)) {
                head.put("\$channel", null)
            } else {
                head.put("\$channel", appConfig?.channel)
            }
            if (isFlagSet(headSwitch, 19)) {
                head.put("\$carrier", null)
            }
            if (isFlagSet(headSwitch, 20)) {
                head.put("\$access", null)
            } else {
                // $access is not in baseParams, so it is looked up on each call when bit 20 is
                // clear.
                head.put("\$access", NetworkAccess.instance.access(context))
            }
            if (isFlagSet(headSwitch, 21)) {
                head.put("\$region", null)
            }
            if (isFlagSet(headSwitch, 22)) {
                head.put("\$region_mark", null)
            }
            if (isFlagSet(headSwitch, 23)) {
                head.put("\$multi_user_id", null)
            }
            if (isFlagSet(headSwitch, 24)) {
                head.put("\$app_uuid", null)
            }
            if (isFlagSet(headSwitch, 25)) {
                head.put("\$app_name", null)
            } else {
                head.put("\$app_name", DeviceInfo.instance.appName)
            }
            if (isFlagSet(headSwitch, 26)) {
                head.put("\$user_id", null)
            } else {
                head.put("\$user_id", TrackConfigManager.getInstance(appId).userId)
            }
            if (isFlagSet(headSwitch, 27)) {
                head.put("\$cloud_config_product_version", null)
            } else {
                // The version comes through AppConfigCache[appId] directly, not from the appConfig
                // passed to this callback.
                head.put("\$cloud_config_product_version", AppConfigCache[appId].info().version())
            }
            if (isFlagSet(headSwitch, 28)) {
                head.put("\$app_version_code", null)
            }
        }
        return head
    }
}
