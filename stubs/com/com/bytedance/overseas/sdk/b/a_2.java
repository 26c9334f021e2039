// Stand-in for the ad SDK's a_2 singleton: only the members this project calls.
package com.com.bytedance.overseas.sdk.b;

public class a_2 {
    private static final a_2 I = new a_2();

    public static a_2 a() {
        return I;
    }

    /** No value is held here: empty. */
    public String b() {
        return "";
    }
}
