/*
 * After the engine activity's own onCreate, starts OBusSDKInit, then the AdManage singleton and
 * its banner, in that order.
 */
package com.cocos.game;

import android.os.Bundle;

import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OBusSDKInit.InitOBusSDK(getApplication(), this);
        AdManage.getInstance().init(this);
        AdManage.getInstance().initBanner(this);
    }
}
