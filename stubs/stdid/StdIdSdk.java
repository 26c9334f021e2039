// Stand-in for the device's identifier service: each id is made once per process; a test may turn support off.
package stdid;

import android.content.Context;

import java.util.UUID;

public class StdIdSdk {
    public static boolean supported = true;
    private static final String VAID = UUID.randomUUID().toString();
    private static final String OUID = UUID.randomUUID().toString();
    private static boolean ready;

    public static void init(Context context) {
        ready = true;
    }

    public static boolean isSupported() {
        return ready && supported;
    }

    public static String getVaid(Context context) {
        return VAID;
    }

    public static boolean getOuidStatus(Context context) {
        return true;
    }

    public static String getOuid(Context context) {
        return OUID;
    }

    public static void clear(Context context) {
        ready = false;
    }
}
