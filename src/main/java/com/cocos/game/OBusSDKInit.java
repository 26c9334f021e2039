/*
 * Sets up the tracking SDK from static fields and keeps a shared JSON message buffer in posMsg.
 * InitOBusSDK stores the app and context, resolves the region, and initializes TrackConfigManager
 * with debug off. It then attaches credentials, starts a background custom-id lookup, fills the
 * buffer, posts one event and clears the buffer. The posting methods use
 * TrackConfigManager.getInstance(AppId), so they rely on that setup. The buffer follows CreateMsg,
 * then SetMsg or SetMsgInt, then GetMsg, and is set to null by CompleteMsg.
 */
package com.cocos.game;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import track.RegionProvider;
import track.TrackConfigManager;

import trackheader.TrackHeaderConfig;

public class OBusSDKInit {

    public static Application appIn;
    public static Context context;
    public static String region;
    public static long AppId = 124201;
    public static String AppKey = "YOUR_APP_KEY";
    public static String AppSecret = "";
    public static JSONObject posMsg = new JSONObject();
    public static int msgState = 0;

    public static void CompleteMsg() {
        posMsg = null;
    }

    public static void CreateMsg() {
        posMsg = new JSONObject();
    }

    public static String GetMsg(String key) {
        // Returns null after CompleteMsg. A missing key also gives null, because getString throws
        // JSONException and it is caught here.
        if (posMsg == null) {
            return null;
        }
        String msg = null;
        try {
            msg = posMsg.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    public static void InitOBusSDK(Application app, Context context) {
        OBusSDKInit.context = context;
        OBusSDKInit.appIn = app;
        region = RegionProvider.DEFAULT.getRegion();
        TrackHeaderConfig.setAppId(AppId);
        // The region resolved above is passed into the config builder, so it must be read first.
        TrackConfigManager.TrackConfig.Builder trackConfigBuilder = new TrackConfigManager.TrackConfig.Builder(region);
        TrackConfigManager.TrackConfig trackConfig = trackConfigBuilder.setDebug(false).build();
        TrackConfigManager.init(appIn, trackConfig);
        TrackConfigManager.AppCredentials.Builder trackCredentialsBuilder = new TrackConfigManager.AppCredentials.Builder(AppKey, AppSecret);
        TrackConfigManager.AppCredentials credentials = trackCredentialsBuilder.build();
        TrackConfigManager.getInstance(AppId).setCredentials(credentials);
        // The id is fetched on a new thread, so InitOBusSDK returns without waiting. If the fetch
        // throws, the error is logged and the custom id stays unset.
        SetCustomId();
        CreateMsg();
        SetMsg("game_id","Demo App");
        SetMsg("pack_name", "com.example.demoapp");
        PostMsg("10001", "101");
        CompleteMsg();
    }

    public static void PostEvent(String eventGroup, String eventID) {
        TrackConfigManager.getInstance(AppId).postEvent(eventGroup, eventID);
    }

    public static void PostMsg(String eventGroup, String eventID) {

        TrackConfigManager.getInstance(AppId).postEvent(eventGroup, eventID);
        Log.d("OBusSDKInit", "AppId: " + AppId + ", EventGroup: " + eventGroup + ", EventId: " + eventID);
    }

    private static void SetCustomId() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    TrackConfigManager.getInstance(AppId).setCustomId(GoogleAdIdUtils.getGoogleAdIdFromCache(context));
                } catch (Exception e) {
                    Log.e("OBusSDKInit", "custom id not set", e);
                }
            }
        };
        thread.start();
    }

    public static void SetDefaultRegion() {
        // Only updates the stored field; a TrackConfigManager that is already initialized keeps
        // the region it was built with.
        region = RegionProvider.DEFAULT.getRegion();
    }

    public static void SetMsg(String key, String value) {
        // Recreates the buffer if CompleteMsg cleared it, so a set after completion starts a fresh
        // object. A repeated key overwrites the earlier value.
        if (posMsg == null) {
            posMsg = new JSONObject();
        }
        try {
            posMsg.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void SetMsgInt(String key, int value) {
        if (posMsg == null) {
            posMsg = new JSONObject();
        }
        try {
            posMsg.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
