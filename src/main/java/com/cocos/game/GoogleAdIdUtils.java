/*
 * Caches the advertising id in private preferences. The first call fetches it, which may block and
 * throw to the caller, and later calls return the stored value; synchronized so concurrent first
 * calls fetch once.
 */
package com.cocos.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GoogleAdIdUtils {
    public static synchronized String getGoogleAdIdFromCache(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("google_ad_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
