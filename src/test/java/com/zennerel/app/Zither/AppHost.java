package com.zennerel.app.Zither;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.config.AppConstants;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.qiniu.Conf;
import com.jalritec.robospice.MultiJacksonGoogleHttpClientSpiceService;
import com.jalritec.robospice.RoboSpiceManager;
import com.qiniu.android.common.AutoZone;
import com.qiniu.android.common.ZoneInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVisualizer;

import zither.backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android system and of the network that Robolectric leaves out, done for the
 * launcher and the tests: the stand-in server, the native library folder, the bound services.
 */
public class AppHost {

    private static Backend backend;

    /**
     * The stand-in server, started once; the app's server address (the setting "zither.server")
     * points at it. Call before the app's classes read AppConstants.
     */
    public static synchronized Backend backend() {
        if (backend == null) {
            backend = Backend.start(0);
            System.setProperty("zither.server", backend.baseUrl());
        }
        return backend;
    }

    /**
     * Android tells each app where its native libraries are (here: on java.library.path) and binds
     * the services it asks for, such as RoboSpice's SpiceService.
     */
    public static Application prepare() throws Exception {
        backend();
        newProcess();
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path").split(":")[0];
        MultiJacksonGoogleHttpClientSpiceService service =
                Robolectric.buildService(MultiJacksonGoogleHttpClientSpiceService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MultiJacksonGoogleHttpClientSpiceService.class),
                service.onBind(new Intent(application, MultiJacksonGoogleHttpClientSpiceService.class)));
        pointQiniuAtBackend();
        return application;
    }

    /**
     * The test's app process ends: answers still on their way reach no screen of it.
     */
    public static void finish() throws Exception {
        if (RoboSpiceManager.spiceManager != null) {
            RoboSpiceManager.spiceManager.dontNotifyAnyRequestListeners();
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Each test is a new start of the app, as a new process would be: the app's singletons that
     * hold the last test's application, its unanswered requests and its device place are let go.
     */
    private static void newProcess() throws Exception {
        if (RoboSpiceManager.spiceManager != null) {
            RoboSpiceManager.spiceManager.dontNotifyAnyRequestListeners();
            Thread.sleep(100);
            // answers already on their way to the last test's screens end with that process
            for (int i = 0; i < 10; i++) {
                try {
                    ShadowLooper.idleMainLooper();
                    break;
                } catch (RuntimeException endedWithTheLastTest) {
                    // a screen or context of the last test is gone
                }
            }
        }
        // the IM SDK of the last test's process (its sign-in and polling) ends with it
        com.yuntongxun.ecsdk.ECDevice.unInitial();
        RoboSpiceManager.spiceManager = null;
        RoboSpiceManager.roboSpiceManager = null;
        Field account = AccountInfoManager.class.getDeclaredField("_sharedManager");
        account.setAccessible(true);
        account.set(null, null);
        Field place = BaiduLBSManager.class.getDeclaredField("_sharedInstance");
        place.setAccessible(true);
        place.set(null, null);
    }

    /**
     * The Qiniu SDK asks Qiniu's own host which upload host serves a bucket; the answer, the
     * stand-in server, is put where the SDK keeps it, as a hosts entry would. Its upload log,
     * which it would send to Qiniu's own host, is switched off.
     */
    private static void pointQiniuAtBackend() throws Exception {
        com.qiniu.android.collect.Config.isUpload = false;
        String host = backend.baseUrl().substring("http://".length());
        JSONObject domains = new JSONObject().put("main", new org.json.JSONArray().put(host));
        JSONObject up = new JSONObject().put("acc", domains).put("src", domains)
                .put("old_acc", domains).put("old_src", domains);
        ZoneInfo zone = ZoneInfo.buildFromJson(new JSONObject().put("ttl", 86400).put("up", up));
        Constructor<?> index = Class.forName("com.qiniu.android.common.AutoZone$ZoneIndex")
                .getDeclaredConstructor(String.class, String.class);
        index.setAccessible(true);
        Field zones = AutoZone.class.getDeclaredField("zones");
        zones.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Object, ZoneInfo> map = (Map<Object, ZoneInfo>) zones.get(AutoZone.autoZone);
        map.put(index.newInstance(Conf.ACCESS_KEY, AppConstants.QiniuBucketName), zone);
    }

    /**
     * Runs the main looper until the condition holds: the server's answers arrive on RoboSpice's
     * threads and reach the screens through the main looper.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper until the screen has started the given activity.
     */
    public static void awaitStarted(final android.app.Activity screen, final Class<?> started) throws Exception {
        await(started.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(screen).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(started.getName());
            }
        });
    }

    /**
     * The first view under view that shows exactly text.
     */
    public static android.view.View withText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The device's audio visualizer reports the capture sizes and rate it supports, which
     * Robolectric's leaves out. Named in robolectric.properties.
     */
    @Implements(android.media.audiofx.Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {

        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }
}
