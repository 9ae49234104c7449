/* Stand-in for the yuntongxun ECSDK (IM/VoIP), not served: only the members the app calls. */
package com.yuntongxun.ecsdk;

public class ECDevice {

    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void unInitial() {
        initialized = false;
    }
}
