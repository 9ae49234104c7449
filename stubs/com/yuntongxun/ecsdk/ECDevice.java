/* Stand-in for the yuntongxun ECSDK (IM/VoIP), not served: only the members the app calls. */
package com.yuntongxun.ecsdk;

public class ECDevice {

    private static boolean initialized;
    private static boolean loggedIn;

    public interface OnLogoutListener {
        void onLogout();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void unInitial() {
        initialized = false;
    }

    /** Marks the SDK logged out, then tells the listener. */
    public static void logout(OnLogoutListener listener) {
        loggedIn = false;
        if (listener != null) {
            listener.onLogout();
        }
    }
}
