package com.zennerel.app.Zither;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.jalritec.robospice.MultiJacksonGoogleHttpClientSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android system that Robolectric leaves out, done for the launcher and the tests.
 */
public class AppHost {

    /**
     * Android tells each app where its native libraries are (here: on java.library.path) and binds
     * the services it asks for, such as RoboSpice's SpiceService.
     */
    public static Application prepare() {
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path").split(":")[0];
        MultiJacksonGoogleHttpClientSpiceService service =
                Robolectric.buildService(MultiJacksonGoogleHttpClientSpiceService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MultiJacksonGoogleHttpClientSpiceService.class),
                service.onBind(new Intent(application, MultiJacksonGoogleHttpClientSpiceService.class)));
        return application;
    }
}
