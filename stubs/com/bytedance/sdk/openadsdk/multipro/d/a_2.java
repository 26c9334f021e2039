// Stand-in for the ad SDK's multi-process settings store: only the members this project calls.
// Values are kept in memory, one map per file; b() reads any stored value as String.valueOf(value).
package com.bytedance.sdk.openadsdk.multipro.d;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static final Map<String, Map<String, Object>> FILES = new HashMap<>();

    private static synchronized void put(String file, String key, Object value) {
        FILES.computeIfAbsent(file, f -> new HashMap<>()).put(key, value);
    }

    public static void a(String file, String key, int value) { put(file, key, value); }
    public static void a(String file, String key, long value) { put(file, key, value); }
    public static void a(String file, String key, float value) { put(file, key, value); }
    public static void a(String file, String key, boolean value) { put(file, key, value); }
    public static void a(String file, String key, String value) { put(file, key, value); }

    public static synchronized String b(String file, String key, String defaultValue) {
        Map<String, Object> m = FILES.get(file);
        Object v = m == null ? null : m.get(key);
        return v == null ? defaultValue : String.valueOf(v);
    }
}
