package condition

import okio.ByteString

/**
 * Every field is nullable and defaults to null, meaning not set.
 */
class SystemCondition(
    val package_name: String? = null,
    val version_code: Int? = null,
    val build_number: String? = null,
    val channel_id: String? = null,
    val platform_brand: String? = null,
    val platform_os_version: String? = null,
    val platform_android_version: Int? = null,
    val model: String? = null,
    val region_code: String? = null,
    val adg_model: Int? = null,
    val preview: Int? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : f0.b_2(ADAPTER, unknownFields) {
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SystemCondition) return false
        // hashCode reads only the named fields, a subset of what is compared here, so instances
        // that are equal here always hash equal.
        return d() == other.d() && package_name == other.package_name && version_code == other.version_code && build_number == other.build_number && channel_id == other.channel_id && platform_brand == other.platform_brand && platform_os_version == other.platform_os_version && platform_android_version == other.platform_android_version && model == other.model && region_code == other.region_code && adg_model == other.adg_model && preview == other.preview
    }

    override fun hashCode(): Int {
        var result = e
        // A computed hash of 0 is stored but still looks unset, so instances whose fields all hash
        // to 0 recompute it on every call.
        if (result == 0) {
            // Unknown fields do not take part in the hash
            result = package_name?.hashCode() ?: 0
            // Int overflow wraps silently. With only version_code = 1 set, the result is 1 * 37^9,
            // which exceeds Int range and wraps.
            result = result * 37 + (version_code?.hashCode() ?: 0)
            result = result * 37 + (build_number?.hashCode() ?: 0)
            result = result * 37 + (channel_id?.hashCode() ?: 0)
            result = result * 37 + (platform_brand?.hashCode() ?: 0)
            result = result * 37 + (platform_os_version?.hashCode() ?: 0)
            result = result * 37 + (platform_android_version?.hashCode() ?: 0)
            result = result * 37 + (model?.hashCode() ?: 0)
            result = result * 37 + (region_code?.hashCode() ?: 0)
            result = result * 37 + (adg_model?.hashCode() ?: 0)
            result = result * 37 + (preview?.hashCode() ?: 0)
            e = result
        }
        return result
    }

    /**
     * Null fields are omitted, so an instance with nothing set prints "SystemCondition{}".
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (package_name != null) result += "package_name=$package_name"
        if (version_code != null) result += "version_code=$version_code"
        if (build_number != null) result += "build_number=$build_number"
        if (channel_id != null) result += "channel_id=$channel_id"
        if (platform_brand != null) result += "platform_brand=$platform_brand"
        if (platform_os_version != null) result += "platform_os_version=$platform_os_version"
        if (platform_android_version != null) result += "platform_android_version=$platform_android_version"
        if (model != null) result += "model=$model"
        if (region_code != null) result += "region_code=$region_code"
        if (adg_model != null) result += "adg_model=$adg_model"
        if (preview != null) result += "preview=$preview"
        return result.joinToString(", ", "SystemCondition{", "}")
    }

    companion object {
        /**
         * Exposes ADAPTER as a static field to Java callers.
         */
        @JvmField
        val ADAPTER: f0.d_2<SystemCondition> = object : f0.d_2<SystemCondition>(
            f0.a_2.LENGTH_DELIMITED,
            javaClass
        ) {
            // q is paired with String? fields and e with Int? fields. Keep the same field numbers
            // and pairing here, in f and in c.
            override fun j(value: SystemCondition): Int = f0.d_2.q.k(1, value.package_name) + f0.d_2.e.k(2, value.version_code) + f0.d_2.q.k(3, value.build_number) + f0.d_2.q.k(4, value.channel_id) + f0.d_2.q.k(5, value.platform_brand) + f0.d_2.q.k(6, value.platform_os_version) + f0.d_2.e.k(7, value.platform_android_version) + f0.d_2.q.k(8, value.model) + f0.d_2.q.k(9, value.region_code) + f0.d_2.e.k(10, value.adg_model) + f0.d_2.e.k(11, value.preview) + ByteStrings.size(value.d())

            // Fields are written in ascending tag order, 1 to 11, before writer.k.
            override fun f(writer: f0.f_2, value: SystemCondition) {
                f0.d_2.q.i(writer, 1, value.package_name)
                f0.d_2.e.i(writer, 2, value.version_code)
                f0.d_2.q.i(writer, 3, value.build_number)
                f0.d_2.q.i(writer, 4, value.channel_id)
                f0.d_2.q.i(writer, 5, value.platform_brand)
                f0.d_2.q.i(writer, 6, value.platform_os_version)
                f0.d_2.e.i(writer, 7, value.platform_android_version)
                f0.d_2.q.i(writer, 8, value.model)
                f0.d_2.q.i(writer, 9, value.region_code)
                f0.d_2.e.i(writer, 10, value.adg_model)
                f0.d_2.e.i(writer, 11, value.preview)
                writer.k(value.d())
            }

            override fun c(reader: f0.e): SystemCondition {
                var package_name: String? = null
                var version_code: Int? = null
                var build_number: String? = null
                var channel_id: String? = null
                var platform_brand: String? = null
                var platform_os_version: String? = null
                var platform_android_version: Int? = null
                var model: String? = null
                var region_code: String? = null
                var adg_model: Int? = null
                var preview: Int? = null
                // Tags other than 1–11 are not errors. They go to readUnknownField, and what
                // forEachTag returns is passed on as unknownFields.
                val unknownFields = MessageDecoder.forEachTag(reader) { id ->
                    when (id) {
                        // A tag seen more than once overwrites the earlier value, so the last one
                        // wins. Absent tags stay null.
                        1 -> package_name = f0.d_2.q.c(reader)
                        2 -> version_code = f0.d_2.e.c(reader)
                        3 -> build_number = f0.d_2.q.c(reader)
                        4 -> channel_id = f0.d_2.q.c(reader)
                        5 -> platform_brand = f0.d_2.q.c(reader)
                        6 -> platform_os_version = f0.d_2.q.c(reader)
                        7 -> platform_android_version = f0.d_2.e.c(reader)
                        8 -> model = f0.d_2.q.c(reader)
                        9 -> region_code = f0.d_2.q.c(reader)
                        10 -> adg_model = f0.d_2.e.c(reader)
                        11 -> preview = f0.d_2.e.c(reader)
                        else -> MessageDecoder.readUnknownField(reader, id)
                    }
                }
                // Arguments are positional, so reordering constructor parameters of the same type
                // would swap values here without a compile error.
                return SystemCondition(package_name, version_code, build_number, channel_id, platform_brand, platform_os_version, platform_android_version, model, region_code, adg_model, preview, unknownFields)
            }
        }
    }
}
