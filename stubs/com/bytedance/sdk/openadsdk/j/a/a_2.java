// Stand-in for the ad SDK's request-payload interface: only the member this project implements.
package com.bytedance.sdk.openadsdk.j.a;

import org.json.JSONObject;

public interface a_2 {
    JSONObject a();
}
