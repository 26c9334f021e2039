// Stand-in for the ad SDK's f_2: its string look-up returns its argument unchanged.
package com.bytedance.sdk.component.b.a;

public class f_2 {
    public static String f1697614735155dc(String s) {
        return s;
    }
}
