/* Stand-in for the yuntongxun ECSDK (IM/VoIP cloud SDK, not served): only the members the app calls.
   The SDK's entry: initial, login (the IM account signs in to the relay of the stand-in backend, see
   Relay), the managers, logout. While logged in, a daemon thread polls the relay for the account's
   messages and call signals and hands them to the app's listeners on the main thread. */
package com.yuntongxun.ecsdk;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ECDevice {

    private static final String TAG = "ECSDK";
    /** Pause between two polls of the relay. */
    private static final long POLL_INTERVAL_MS = 300;
    /** Polls that may fail in a row before the SDK gives the relay up (about 10 s). */
    private static final int MAX_POLL_FAILURES = 30;

    public enum ECConnectState {
        CONNECT_FAILED, CONNECT_SUCCESS
    }

    public interface InitListener {
        void onInitialized();

        void onError(Exception exception);
    }

    public interface OnECDeviceConnectListener {
        void onConnect();

        void onDisconnect(ECError error);

        void onConnectState(ECConnectState state, ECError error);
    }

    public interface OnLogoutListener {
        void onLogout();
    }

    private static boolean initialized;
    private static boolean initializing;
    private static boolean loggedIn;
    private static InitListener initListener;
    private static PendingIntent pendingIntent;
    private static OnECDeviceConnectListener connectListener;
    static OnChatReceiveListener chatListener;
    static Context context;
    /** The relay's session of the logged-in account, and the account. */
    static volatile String session;
    static volatile String account;
    /** Grows with every login, logout and unInitial: work of an older one is dropped. */
    private static volatile int generation;

    private static final ECChatManager chatManager = new ECChatManager();
    private static final ECGroupManager groupManager = new ECGroupManager();
    private static final ECDeskManager deskManager = new ECDeskManager();
    private static final ECVoIPCallManager callManager = new ECVoIPCallManager();
    private static final ECVoIPSetupManager setupManager = new ECVoIPSetupManager();

    /** The SDK's network work, in order: logins, sends, uploads, downloads, call signals. */
    static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ECSDK-worker");
            t.setDaemon(true);
            return t;
        }
    });

    /** Starts the SDK; the listener hears onInitialized (or onError) on the main thread. */
    public static void initial(Context ctx, InitListener listener) {
        if (listener == null) {
            return;
        }
        if (ctx == null) {
            final InitListener l = listener;
            post(new Runnable() {
                @Override
                public void run() {
                    l.onError(new IllegalArgumentException("ECDevice.initial: context is null"));
                }
            });
            return;
        }
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        initListener = listener;
        if (initializing) {
            return;
        }
        initializing = true;
        final int gen = generation;
        post(new Runnable() {
            @Override
            public void run() {
                if (gen != generation || !initializing) {
                    return;
                }
                initializing = false;
                initialized = true;
                initListener.onInitialized();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Stops the SDK: the account goes offline on the relay and nothing more is delivered. */
    public static void unInitial() {
        initialized = false;
        initializing = false;
        loggedIn = false;
        generation++;
        signOff(session, null);
        session = null;
        connectListener = null;
        chatListener = null;
    }

    /** Where an incoming call is announced: sent with the call's extras (see ECVoIPCallManager). */
    public static void setPendingIntent(PendingIntent intent) {
        pendingIntent = intent;
    }

    static PendingIntent pendingIntent() {
        return pendingIntent;
    }

    /** Signs the account in to the relay; the connect listener hears the outcome on the main thread. */
    public static void login(ECInitParams params) {
        connectListener = params.connectListener;
        chatListener = params.chatReceiveListener;
        signOff(session, null);
        session = null;
        loggedIn = false;
        final int gen = ++generation;
        if (!initialized) {
            connectState(gen, ECConnectState.CONNECT_FAILED, new ECError(Relay.NOT_LOGGED_IN, "SDK未初始化"));
            return;
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("userid", params.userid);
            body.put("appKey", params.appKey);
            body.put("token", params.token);
            body.put("authType", params.authType.name());
            body.put("mode", params.mode.name());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final String user = params.userid;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ECError result;
                try {
                    JSONObject answer = Relay.call("POST", "/im/login", null, body);
                    result = Relay.errorOf(answer);
                    if (result.errorCode == Relay.OK) {
                        if (gen != generation) {
                            signOff(answer.optString("session"), null);
                            return;
                        }
                        account = user;
                        session = answer.optString("session");
                        loggedIn = true;
                        startPolling(gen, session);
                    }
                } catch (IOException e) {
                    result = new ECError(Relay.NETWORK_ERROR, "网络连接失败: " + e.getMessage());
                }
                connectState(gen, result.errorCode == Relay.OK ? ECConnectState.CONNECT_SUCCESS
                        : ECConnectState.CONNECT_FAILED, result);
            }
        });
    }

    /** Signs the account off the relay; the listener hears onLogout on the main thread. */
    public static void logout(OnLogoutListener listener) {
        loggedIn = false;
        generation++;
        String old = session;
        session = null;
        signOff(old, listener);
    }

    public static ECChatManager getECChatManager() {
        return initialized ? chatManager : null;
    }

    public static ECGroupManager getECGroupManager() {
        return initialized ? groupManager : null;
    }

    public static ECDeskManager getECDeskManager() {
        return initialized ? deskManager : null;
    }

    public static ECVoIPCallManager getECVoIPCallManager() {
        return initialized ? callManager : null;
    }

    public static ECVoIPSetupManager getECVoIPSetupManager() {
        return initialized ? setupManager : null;
    }

    // ---- the stand-in's own ----

    /** Runs r on the main thread, as the SDK's callbacks run. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Whether work begun under gen is still wanted. */
    static boolean current(int gen) {
        return gen == generation;
    }

    static int generation() {
        return generation;
    }

    private static void signOff(final String oldSession, final OnLogoutListener listener) {
        if (oldSession == null) {
            if (listener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLogout();
                    }
                });
            }
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Relay.call("POST", "/im/logout", oldSession, new JSONObject());
                } catch (IOException e) {
                    Log.w(TAG, "logout: the relay is not reachable: " + e.getMessage());
                }
                if (listener != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLogout();
                        }
                    });
                }
            }
        });
    }

    private static void connectState(final int gen, final ECConnectState state, final ECError error) {
        post(new Runnable() {
            @Override
            public void run() {
                OnECDeviceConnectListener l = connectListener;
                if (current(gen) && l != null) {
                    l.onConnectState(state, error);
                }
            }
        });
    }

    /** Ends the login gen after the relay dropped it (kicked off, relay gone). */
    private static void lost(int gen, ECError error) {
        if (current(gen)) {
            loggedIn = false;
            session = null;
        }
        connectState(gen, ECConnectState.CONNECT_FAILED, error);
    }

    private static void startPolling(final int gen, final String mySession) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int failures = 0;
                boolean connected = true;
                while (current(gen)) {
                    try {
                        JSONObject answer = Relay.call("GET", "/im/poll", mySession, null);
                        failures = 0;
                        ECError result = Relay.errorOf(answer);
                        if (result.errorCode != Relay.OK) {
                            lost(gen, result);
                            return;
                        }
                        if (!connected) {
                            connected = true;
                            connectState(gen, ECConnectState.CONNECT_SUCCESS, new ECError(Relay.OK, ""));
                        }
                        JSONArray items = answer.optJSONArray("items");
                        if (items != null && items.length() > 0) {
                            deliver(gen, items);
                        }
                    } catch (IOException e) {
                        failures++;
                        if (failures >= MAX_POLL_FAILURES) {
                            lost(gen, new ECError(Relay.NETWORK_ERROR, "网络连接失败"));
                            return;
                        }
                        if (connected) {
                            connected = false;
                            connectState(gen, ECConnectState.CONNECT_FAILED,
                                    new ECError(Relay.NETWORK_ERROR, "网络连接失败"));
                        }
                    }
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "ECSDK-poll");
        t.setDaemon(true);
        t.start();
    }

    /** Hands one poll's items to the app on the main thread: offline messages, then the rest in order. */
    private static void deliver(final int gen, JSONArray items) {
        final String me = account;
        final List<ECMessage> offline = new ArrayList<ECMessage>();
        final List<Object> live = new ArrayList<Object>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if ("message".equals(item.optString("kind"))) {
                ECMessage m = ECMessage.received(item.optJSONObject("message"), me);
                if (item.optBoolean("offline")) {
                    offline.add(m);
                } else {
                    live.add(m);
                }
            } else if ("call".equals(item.optString("kind"))) {
                live.add(item);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!current(gen)) {
                    return;
                }
                OnChatReceiveListener chat = chatListener;
                if (!offline.isEmpty() && chat != null) {
                    chat.onOfflineMessageCount(offline.size());
                    int wanted = chat.onGetOfflineMessage();
                    List<ECMessage> given = offline;
                    if (wanted == 0) {
                        given = new ArrayList<ECMessage>();
                    } else if (wanted > 0 && wanted < offline.size()) {
                        given = new ArrayList<ECMessage>(offline.subList(offline.size() - wanted, offline.size()));
                    }
                    if (!given.isEmpty()) {
                        chat.onReceiveOfflineMessage(given);
                    }
                    chat.onReceiveOfflineMessageCompletion();
                }
                for (Object o : live) {
                    if (o instanceof ECMessage) {
                        if (chat != null) {
                            chat.OnReceivedMessage((ECMessage) o);
                        }
                    } else {
                        callManager.signal((JSONObject) o);
                    }
                }
            }
        });
    }
}
