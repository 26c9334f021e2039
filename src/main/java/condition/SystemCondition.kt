/*
 * SystemCondition is a Wire protobuf message that holds eleven optional fields describing an app
 * build and the device it runs on, and has no builder. Its companion ADAPTER converts between
 * instances and protobuf bytes. Decoding reads each tag into a local variable, keeps any tags it
 * does not recognise as raw bytes, and then calls the constructor once. Encoding writes the known
 * fields first and then appends those saved bytes. equals, hashCode and toString work directly on
 * the same eleven properties, and the hash is cached in the base Message.
 */
package condition

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import okio.ByteString

/**
 * A null property means the field is absent. Wire's encodedSizeWithTag counts 0 bytes for it and
 * encodeWithTag writes nothing, so an instance with every field null encodes only its unknown
 * bytes.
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
) : Message<SystemCondition, Nothing>(ADAPTER, unknownFields) {
    /**
     * The Nothing type argument means no builder exists, so instances are made only through the
     * constructor, for example by decode.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are not generated for this message")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SystemCondition) return false
        // Two messages are equal only if their retained unknown bytes also match. Leaving those
        // bytes out of the hash still keeps equal objects hashing equally.
        return unknownFields == other.unknownFields && package_name == other.package_name && version_code == other.version_code && build_number == other.build_number && channel_id == other.channel_id && platform_brand == other.platform_brand && platform_os_version == other.platform_os_version && platform_android_version == other.platform_android_version && model == other.model && region_code == other.region_code && adg_model == other.adg_model && preview == other.preview
    }

    override fun hashCode(): Int {
        // The base Message stores the cached hash, and 0 means it has not been computed yet. A
        // message whose computed hash is 0, such as one with every field null, is therefore
        // recomputed on every call.
        var result = super.hashCode
        if (result == 0) {
            // Unknown fields do not take part in the hash
            result = package_name?.hashCode() ?: 0
            // Each step multiplies the running total by 37 and adds the next field's hash, with
            // null counting as 0. If only adg_model = 2 and preview = 1 are set, the total is 2
            // after adg_model and 2*37+1 = 75 after preview. Larger values wrap around on Int
            // overflow.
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
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        // Only non-null fields are listed. With version_code = 5 and model = "X" the result is
        // SystemCondition{version_code=5, model=X}, and with no fields set it is
        // SystemCondition{}.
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
        @JvmField
        val ADAPTER: ProtoAdapter<SystemCondition> = object : ProtoAdapter<SystemCondition>(
            FieldEncoding.LENGTH_DELIMITED,
            SystemCondition::class.java
        ) {
            // STRING is paired with String? fields and INT32 with Int? fields. Keep the same field numbers
            // and pairing here, in encode and in decode.
            override fun encodedSize(value: SystemCondition): Int = ProtoAdapter.STRING.encodedSizeWithTag(1, value.package_name) + ProtoAdapter.INT32.encodedSizeWithTag(2, value.version_code) + ProtoAdapter.STRING.encodedSizeWithTag(3, value.build_number) + ProtoAdapter.STRING.encodedSizeWithTag(4, value.channel_id) + ProtoAdapter.STRING.encodedSizeWithTag(5, value.platform_brand) + ProtoAdapter.STRING.encodedSizeWithTag(6, value.platform_os_version) + ProtoAdapter.INT32.encodedSizeWithTag(7, value.platform_android_version) + ProtoAdapter.STRING.encodedSizeWithTag(8, value.model) + ProtoAdapter.STRING.encodedSizeWithTag(9, value.region_code) + ProtoAdapter.INT32.encodedSizeWithTag(10, value.adg_model) + ProtoAdapter.INT32.encodedSizeWithTag(11, value.preview) + value.unknownFields.size

            // Fields are written in ascending tag order, 1 to 11, before the unknown fields.
            override fun encode(writer: ProtoWriter, value: SystemCondition) {
                ProtoAdapter.STRING.encodeWithTag(writer, 1, value.package_name)
                ProtoAdapter.INT32.encodeWithTag(writer, 2, value.version_code)
                ProtoAdapter.STRING.encodeWithTag(writer, 3, value.build_number)
                ProtoAdapter.STRING.encodeWithTag(writer, 4, value.channel_id)
                ProtoAdapter.STRING.encodeWithTag(writer, 5, value.platform_brand)
                ProtoAdapter.STRING.encodeWithTag(writer, 6, value.platform_os_version)
                ProtoAdapter.INT32.encodeWithTag(writer, 7, value.platform_android_version)
                ProtoAdapter.STRING.encodeWithTag(writer, 8, value.model)
                ProtoAdapter.STRING.encodeWithTag(writer, 9, value.region_code)
                ProtoAdapter.INT32.encodeWithTag(writer, 10, value.adg_model)
                ProtoAdapter.INT32.encodeWithTag(writer, 11, value.preview)
                // Unrecognised tags kept by decode are written back unchanged, so a decode
                // followed by an encode does not drop them.
                writer.writeBytes(value.unknownFields)
            }

            // The same instance is returned, so redaction leaves every field in place.
            override fun redact(value: SystemCondition): SystemCondition = value

            override fun decode(reader: ProtoReader): SystemCondition {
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
                // forEachTag calls the lambda once per tag and returns the bytes gathered by
                // readUnknownField. If a tag appears more than once, the last value read replaces
                // the earlier ones.
                val unknownFields = reader.forEachTag { id ->
                    when (id) {
                        1 -> package_name = ProtoAdapter.STRING.decode(reader)
                        2 -> version_code = ProtoAdapter.INT32.decode(reader)
                        3 -> build_number = ProtoAdapter.STRING.decode(reader)
                        4 -> channel_id = ProtoAdapter.STRING.decode(reader)
                        5 -> platform_brand = ProtoAdapter.STRING.decode(reader)
                        6 -> platform_os_version = ProtoAdapter.STRING.decode(reader)
                        7 -> platform_android_version = ProtoAdapter.INT32.decode(reader)
                        8 -> model = ProtoAdapter.STRING.decode(reader)
                        9 -> region_code = ProtoAdapter.STRING.decode(reader)
                        10 -> adg_model = ProtoAdapter.INT32.decode(reader)
                        11 -> preview = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(id)
                    }
                }
                // Arguments are positional and must follow the constructor's property order.
                // Swapping two fields of the same type, such as model and region_code, would still
                // compile but would store the values in the wrong properties.
                return SystemCondition(package_name, version_code, build_number, channel_id, platform_brand, platform_os_version, platform_android_version, model, region_code, adg_model, preview, unknownFields)
            }
        }
    }
}
