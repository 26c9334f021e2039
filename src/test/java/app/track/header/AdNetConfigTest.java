package app.track.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdNetConfigTest {

    @Test
    public void storedSettingsReadBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        AdNetConfig cfg = new AdNetConfig(ctx);
        Map<String, Object> m = new HashMap<>();
        m.put("i", 1);
        m.put("l", 2L);
        m.put("f", 1.5f);
        m.put("b", true);
        m.put("s", "v");
        m.put("o", Arrays.asList(1, 2));
        cfg.a(ctx, m);
        assertEquals("1", cfg.a(ctx, "i", "d"));
        assertEquals("2", cfg.a(ctx, "l", "d"));
        assertEquals("1.5", cfg.a(ctx, "f", "d"));
        assertEquals("true", cfg.a(ctx, "b", "d"));
        assertEquals("v", cfg.a(ctx, "s", "d"));
        assertEquals("d", cfg.a(ctx, "o", "d"));
    }

    @Test
    public void requestJsonLastPutWins() throws Exception {
        com.bytedance.sdk.openadsdk.j.a.b_2 r = com.bytedance.sdk.openadsdk.j.a.b_2.b();
        assertSame(r, r.a("app").b(7).h("x"));
        // every hidden key is "", so all puts share one key: n() (set by h) is the last put
        JSONObject json = r.a();
        assertEquals(1, json.length());
        assertEquals("x", json.get(""));
        // with no non-empty field after it, k() (the int set by b(int)) is the last put
        assertEquals(7, com.bytedance.sdk.openadsdk.j.a.b_2.b().b(7).a().get(""));
    }
}
