/*
 * Implements a settings interface with fixed values, a value from j_2 for the context, and a
 * choice between two four-entry lists. It also does key-value reads and writes against the file
 * name in spFileName: reads go to a_2.b, and writes go to the a_2.a overload that matches each
 * value's type.
 */
package app.track.header;

import android.content.Context;
import android.location.Address;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.core.j_2;
import com.bytedance.sdk.openadsdk.core.o_2;
import com.bytedance.sdk.openadsdk.multipro.d.a_2;
import com.bytedance.sdk.openadsdk.utils.ab;

import java.util.Map;

public class AdNetConfig implements com.bytedance.sdk.component.f.c.b_2 {

    private final Context context;
    String spFileName = "sp_multi_ttadnet_config";

    public AdNetConfig(Context context) {
        this.context = context;
    }

    /**
     * No address is supplied, and the context argument is unused.
     */
    @Override
    public Address a(Context context) {
        return null;
    }

    @Override
    public String b() {
        return "pangle_sdk";
    }

    @Override
    public String c() {
        return "android";
    }

    @Override
    public int d() {
        return 5506;
    }

    @Override
    public String e() {
        return j_2.a(context);
    }

    /**
     * A non-empty string from o_2.d().M() picks between the two lists by comparison. Otherwise
     * ab.p() returning 1 or 2 picks alternateList, and any other value picks defaultList.
     */
    @Override
    public String[] f() {
        final String[] defaultList = {"",
                "", "",
                ""};
        final String[] alternateList = {"", "", "", ""};

        String conf = o_2.d().M();

        if (!TextUtils.isEmpty(conf)) {

            if ("".equals(conf) || "".equals(conf)) {
                return alternateList;
            }

            return defaultList;
        }

        // This is reached only when the config string is null or empty, since TextUtils.isEmpty
        // treats both alike.
        int netType = ab.p();
        if (netType == 2 || netType == 1) {
            return alternateList;
        }

        return defaultList;
    }

    @Override
    public int a() {
        return Integer.parseInt("");
    }

    /**
     * The context argument is unused; the result is whatever a_2.b returns for spFileName, key and
     * default.
     */
    @Override
    public String a(Context context, String key, String defaultValue) {
        return a_2.b(
                spFileName,
                key,
                defaultValue
        );
    }

    @Override
    public void a(Context context, Map<String, ?> map) {
        if (map == null) {
            return;
        }

        // Any throwable stops the loop, so the entries after a failing one are not written, and
        // nothing reaches the caller.
        try {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                Object val = entry.getValue();
                // Only Integer, Long, Float, Boolean and String values are written; other types
                // and null values are skipped.
                if (val instanceof Integer) {
                    a_2.a(
                            spFileName,
                            entry.getKey(), ((Integer) val).intValue()
                    );
                } else if (val instanceof Long) {
                    a_2.a(
                            spFileName,
                            entry.getKey(), ((Long) val).longValue()
                    );
                } else if (val instanceof Float) {
                    a_2.a(
                            spFileName,
                            entry.getKey(),
                            ((Float) val).floatValue()
                    );
                } else if (val instanceof Boolean) {
                    a_2.a(
                            spFileName,
                            entry.getKey(),
                            ((Boolean) val).booleanValue()
                    );
                } else if (val instanceof String) {
                    a_2.a(
                            spFileName,
                            entry.getKey(),
                            ((String) val)
                    );
                }
            }
        } catch (Throwable t) {
            // do nothing
        }

    }
}
