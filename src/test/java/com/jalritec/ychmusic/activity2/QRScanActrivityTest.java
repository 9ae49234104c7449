/*
 * Tests the QR scan screen that opens from the main screen's fifth tab. Each test starts from a
 * prepared app host with no logged-in user. openScanFromTabFour builds MainActivity, selects the
 * tab at index 4, clicks the scan button and builds QRScanActrivity from the intent MainActivity
 * recorded. ScanCamera.testHoldUpCode hands the camera a code's text, and teardown resets it to
 * null before finishing the host.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFNearbyFragment;
import com.zennerel.app.Zither.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import device.camera.ScanCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRScanActrivityTest {

    @After
    public void endApp() throws Exception {
        ScanCamera.testHoldUpCode(null);
        AppHost.finish();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
    }

    /** The scan screen as the discover tab's scan button (the header's right button) opens it. */
    private QRScanActrivity openScanFromTabFour() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.main_tab_bar)).getChildAt(4).performClick();
        // Runs the tab switch's pending main-thread work, so the tab's fragment and its view exist
        // before the loop below looks for them.
        ShadowLooper.idleMainLooper();
        // Clicks the header button of each attached PFNearbyFragment. If none is attached nothing
        // is clicked, and the wait below fails.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof PFNearbyFragment) {
                ((PFHeader) tab.getView().findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
            }
        }
        AppHost.awaitStarted(main, QRScanActrivity.class);
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen is read once.
        Intent scan = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(QRScanActrivity.class, scan).setup().get();
    }

    @Test
    public void aScannedTextShowsInTheResultScreen() throws Exception {
        QRScanActrivity scan = openScanFromTabFour();
        String text = "古筝社招新 http://example.com/join?id=7";
        ScanCamera.testHoldUpCode(text);
        ShadowLooper.idleMainLooper();

        AppHost.awaitStarted(scan, PFQRResultActivity.class);
        // The scan screen closes itself once it has handed the text on.
        assertTrue(scan.isFinishing());
        PFQRResultActivity result = Robolectric.buildActivity(PFQRResultActivity.class,
                shadowOf(scan).getNextStartedActivity()).setup().get();
        assertEquals(text, ((TextView) result.findViewById(R.id.result)).getText().toString());
    }

    @Test
    public void aCardWithoutACodeOpensNothing() throws Exception {
        QRScanActrivity scan = openScanFromTabFour();
        ScanCamera.testHoldUpCode("");
        ShadowLooper.idleMainLooper();

        // peekNextStartedActivity looks without removing; null means the empty text started no
        // screen.
        assertNull(shadowOf(scan).peekNextStartedActivity());
        assertFalse(scan.isFinishing());
    }
}
