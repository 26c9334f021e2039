// Stand-in for the ad SDK's logger: only the member this project calls.
package com.bytedance.sdk.component.utils;

import android.util.Log;

public class l_2 {
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
