// Stand-in for the Cocos engine's CocosActivity: a plain Activity.
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
