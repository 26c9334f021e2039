/*
 * Round-trips a Wire SystemCondition through its ADAPTER with one extra field appended. It checks
 * that the extra field is kept on decode, that re-encoding gives the same bytes, and that toString
 * leaves unknown fields out.
 */
package condition

import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

class SystemConditionTest {
    @Test
    fun encodeDecodeKeepsUnknownFields() {
        val message = SystemCondition(package_name = "p", version_code = 3, model = "m", preview = 1)
        // Field 20 with value 5, which the decoded message is expected to hold in unknownFields.
        val unknown = Buffer().also { ProtoAdapter.INT32.encodeWithTag(ProtoWriter(it), 20, 5) }.readByteString()
        val bytes = Buffer().write(SystemCondition.ADAPTER.encode(message)).write(unknown).readByteArray()
        val decoded = SystemCondition.ADAPTER.decode(bytes)
        assertEquals(SystemCondition("p", 3, model = "m", preview = 1, unknownFields = unknown), decoded)
        assertEquals(bytes.toList(), SystemCondition.ADAPTER.encode(decoded).toList())
        assertEquals("SystemCondition{package_name=p, version_code=3, model=m, preview=1}", message.toString())
    }
}
