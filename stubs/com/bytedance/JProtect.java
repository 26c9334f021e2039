// Stand-in for the ad SDK's JProtect annotation: a plain marker.
package com.bytedance;

public @interface JProtect {
}
