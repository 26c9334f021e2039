// Stand-in for the ad SDK's network-config interface: only the members this project implements.
package com.bytedance.sdk.component.f.c;

import android.content.Context;
import android.location.Address;
import java.util.Map;

public interface b_2 {
    Address a(Context context);
    String b();
    String c();
    int d();
    String e();
    String[] f();
    int a();
    String a(Context context, String key, String defaultValue);
    void a(Context context, Map<String, ?> map);
}
