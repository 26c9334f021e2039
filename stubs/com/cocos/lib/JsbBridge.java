// Stand-in for the Cocos engine's JsbBridge: keeps and prints what the game sends to the script.
package com.cocos.lib;

import java.util.ArrayList;
import java.util.List;

public class JsbBridge {
    public static final List<String> sent = new ArrayList<>();

    public static void sendToScript(String msg) {
        sent.add(msg);
        System.out.println("JsbBridge to script: " + msg);
    }
}
