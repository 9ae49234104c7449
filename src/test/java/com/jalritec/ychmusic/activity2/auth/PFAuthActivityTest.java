/*
 * Tests the flow in which another installed app asks this app to sign its user in. setUp logs in a
 * user whose profile has a portrait. It registers an open app for PARTNER with the MD5 hex of a
 * certificate, and installs a fake PARTNER package signed with that certificate. The first test
 * goes from the ask intent through PFAuthActivity to PFAuthWebViewActivity. It fetches each URL
 * the shadow web view recorded, with the recorded headers, and feeds the approve link and then the
 * server's redirect back to the page's WebViewClient. The second test registers a different MD5
 * for the same package and expects only the partner's launcher to open, with no grant.
 */
package com.jalritec.ychmusic.activity2.auth;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.qiniu.Conf;
import com.jalritec.ychmusic.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UploadManager;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Works;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFAuthActivityTest {

    /**
     * One value serves as the partner's package name, its answer URI scheme and the pid in the
     * ask.
     */
    private static final String PARTNER = "com.example.partner";

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * These three fields are set in setUp and read by the tests.
     */
    private Application app;
    private int userId;
    private String appId;

    /**
     * A logged-in user who has completed their profile (a portrait), and another app on the phone,
     * signed with its certificate and registered on the open platform with that certificate's MD5.
     */
    @Before
    public void setUp() throws Exception {
        app = AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        // The login answer carries user.id and the X-MEET-USER-TOKEN that post sends as headers.
        JsonObject login = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        userId = AccountInfoManager.sharedManager().loginUserId();
        // Uploads a cover image synchronously with no key. The id in the upload's JSON response
        // becomes the portrait id sent to modifyprofile.
        ResponseInfo portrait = new UploadManager().syncPut(Works.cover(), null, Conf.getVideoToken(), null);
        String profile = post(AppHost.backend().baseUrl() + "/api/user/modifyprofile",
                "{\"portrait\":" + portrait.response.getInt("id") + "}", login);
        // Stores the server's profile answer as the app's loaded user info, so the app's local
        // account matches the server's.
        AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(new JSONObject(profile));

        Signature certificate = new Signature("3082012a3081d1a003020102020101300a06082a8648ce3d040302");
        StringBuilder md5 = new StringBuilder();
        // Hex-encodes the 16 MD5 bytes into 32 lowercase characters. b & 0xff turns a negative
        // byte such as -1 into 255, so it prints "ff" and not a sign-extended value.
        for (byte b : MessageDigest.getInstance("MD5").digest(certificate.toByteArray())) {
            md5.append(String.format("%02x", b & 0xff));
        }
        // The returned app id goes into the ask URI in each test.
        appId = AppHost.backend().registerOpenApp("合作应用", PARTNER, md5.toString());

        PackageInfo partner = new PackageInfo();
        partner.packageName = PARTNER;
        partner.signatures = new Signature[] {certificate};
        partner.applicationInfo = new ApplicationInfo();
        partner.applicationInfo.packageName = PARTNER;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(partner);
        // the activity of the other app that takes the answer at <its package>://...
        ComponentName answer = new ComponentName(PARTNER, PARTNER + ".AuthAnswerActivity");
        packages.addActivityIfNotPresent(answer);
        // VIEW with CATEGORY_DEFAULT and the PARTNER scheme lets implicit VIEW intents on that
        // scheme resolve to the answer activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(PARTNER);
        packages.addIntentFilterForActivity(answer, filter);
    }

    /** The intent the other app sends to sign its user in through this app. */
    private static Intent ask(String appId) {
        // The package and host go both into the URI's query and into the extras.
        Intent ask = new Intent(Intent.ACTION_VIEW,
                Uri.parse("zither://oauth?pid=" + PARTNER + "&appId=" + appId + "&host=oauth&state=s1"));
        ask.putExtra("pkg", PARTNER);
        ask.putExtra("host", "oauth");
        return ask;
    }

    @Test
    public void anotherAppsSignInIsApprovedAndItsCodeHandedBack() throws Exception {
        Intent ask = ask(appId);
        // Checks that the ask, resolved with MATCH_DEFAULT_ONLY, is routed to PFAuthActivity.
        ActivityInfo handler = app.getPackageManager().resolveActivity(ask, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(PFAuthActivity.class.getName(), handler.name);

        // the app is verified by its package and signature, then the platform's sign-in page opens
        PFAuthActivity auth = Robolectric.buildActivity(PFAuthActivity.class, ask).setup().get();
        AppHost.awaitStarted(auth, PFAuthWebViewActivity.class);
        assertTrue(auth.isFinishing());
        PFAuthWebViewActivity page = Robolectric.buildActivity(PFAuthWebViewActivity.class,
                shadowOf(auth).getNextStartedActivity()).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        ShadowWebView shown = shadowOf(web);

        // the page the web view loads (with the user's headers): the consent for this app and user
        String consent = fetch(shown.getLastLoadedUrl(), shown.getLastAdditionalHttpHeaders(), null);
        assertTrue(consent, consent.contains("合作应用"));
        // Captures the approve link's href. In HTML its & separators appear as &amp;, so they are
        // unescaped before the link is handed to the client.
        Matcher approve = Pattern.compile("id=\"approve\" href=\"([^\"]+)\"").matcher(consent);
        assertTrue(consent, approve.find());

        // the user taps 同意: the link loads, and the server's redirect is handed back to the other app
        shown.getWebViewClient().shouldOverrideUrlLoading(web, approve.group(1).replace("&amp;", "&"));
        // One-element array used as an out parameter for the redirect's Location header.
        String[] location = new String[1];
        fetch(shown.getLastLoadedUrl(), shown.getLastAdditionalHttpHeaders(), location);
        // The client is expected to turn this redirect target into an intent back to the partner
        // app.
        shown.getWebViewClient().shouldOverrideUrlLoading(web, location[0]);

        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertEquals(PARTNER, back.getData().getScheme());
        // errorCode "0" marks a successful grant.
        assertEquals("0", back.getData().getQueryParameter("errorCode"));
        JsonObject grant = AppHost.backend().openApp(appId).getAsJsonArray("grants").get(0).getAsJsonObject();
        // The code handed back must equal the first grant the backend recorded for this app id.
        assertEquals(grant.get("code").getAsString(), back.getData().getQueryParameter("code"));
        assertEquals(userId, grant.get("userId").getAsInt());
        assertEquals(PARTNER + ".AuthAnswerActivity",
                app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
    }

    @Test
    public void anAppSignedWithAnotherCertificateIsSentBackUnsignedIn() throws Exception {
        // the platform knows the package with another certificate: the one on the phone is not that app
        String otherAppId = AppHost.backend().registerOpenApp("合作应用", PARTNER, "0123456789abcdef0123456789abcdef");
        ComponentName launcher = new ComponentName(PARTNER, PARTNER + ".MainActivity");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // A launcher activity for PARTNER, which the refused flow is expected to start.
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);

        final PFAuthActivity auth = Robolectric.buildActivity(PFAuthActivity.class, ask(otherAppId)).setup().get();
        // Polls until the auth screen finishes; nothing is started in between to wait on instead.
        AppHost.await("the screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        Intent back = shadowOf(auth).getNextStartedActivity();
        assertEquals(launcher, back.getComponent());
        // Checks that nothing else was started after the launcher intent.
        assertNull(shadowOf(auth).getNextStartedActivity());
        // No grant may exist for the refused app.
        assertEquals(0, AppHost.backend().openApp(otherAppId).getAsJsonArray("grants").size());
    }

    /** What the web view's network does: GET with the page's headers; a redirect's target goes to location[0]. */
    private static String fetch(String url, Map<String, String> headers, String[] location) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay visible.
        connection.setInstanceFollowRedirects(false);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            connection.setRequestProperty(h.getKey(), h.getValue());
        }
        if (location != null) {
            // With a location array given, the response must be a 302.
            assertEquals(302, connection.getResponseCode());
            location[0] = connection.getHeaderField("Location");
        }
        // The body is read in both cases, including a redirect's.
        return read(connection.getInputStream());
    }

    /** A POST as the user of a login answer, as their phone would send it. */
    private static String post(String url, String json, JsonObject login) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("X-MEET-USER-ID", login.getAsJsonObject("user").get("id").getAsString());
        connection.setRequestProperty("X-MEET-USER-TOKEN", login.get("X-MEET-USER-TOKEN").getAsString());
        connection.setRequestProperty("Content-Type", "application/json");
        // setDoOutput makes the connection send the JSON as a POST body.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        return read(connection.getInputStream());
    }

    private static String read(InputStream in) {
        // The \A delimiter matches only the start of input, so next() returns the whole stream as
        // one token. An empty stream makes next() throw NoSuchElementException.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        try {
            in.close();
        } catch (java.io.IOException e) {
            // read already
        }
        return text;
    }
}
