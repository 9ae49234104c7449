/*
 * Checks the profile-completion screen for a freshly registered, logged-in user. Choosing a
 * portrait through the gallery and crop flow, picking a gender and pressing the main button must
 * upload the image and save both values on the backend and in AccountInfoManager. choosePortrait
 * plays both external screens by hand: it registers a crop activity with the shadow package
 * manager and feeds results back. It returns the exact JPEG bytes it wrote, so the upload can be
 * compared byte for byte. Without a portrait, the save is refused with a dialog and the backend
 * keeps portrait 0.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFCompleteInfoActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * Phone number the user registers with; the tests look up the backend's user record by it.
     */
    private String phone;
    private PFCompleteInfoActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        phone = Accounts.newPhone();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        Accounts.registerAndLogin(phone, "secret1");
        screen = Robolectric.buildActivity(PFCompleteInfoActivity.class).setup().get();
    }

    /**
     * Portrait -> 相册: the gallery answers with a picture, the device's crop screen writes the
     * cropped JPEG into the file it was given and answers RESULT_OK.
     */
    private byte[] choosePortrait() throws Exception {
        ComponentName cropScreen = new ComponentName("com.android.gallery3d", "com.android.gallery3d.CropActivity");
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(cropScreen);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(cropScreen, filter);

        screen.findViewById(R.id.image_complete_activity_portrait).performClick();
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "相册"));
        // Robolectric records the gallery request instead of launching it; the test answers
        // RESULT_OK with a media content Uri as the picked image.
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop request carries its output file in EXTRA_OUTPUT. The test writes a 48x48 JPEG
        // there, with one coloured pixel at 10,10, as the crop screen would.
        File file = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xCC3300);
        ImageIO.write(image, "jpg", file);
        // Answers RESULT_OK with no data, so the screen must take the image from the file it
        // named.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // The returned bytes are what the backend's stored attachment must equal.
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly; returns that view's
     * performClick result. If a match returns false, the search goes on through the remaining
     * siblings, and false comes back when nothing matches.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void uploadsThePortraitAndSavesGenderAndPortrait() throws Exception {
        byte[] jpeg = choosePortrait();
        // The girl button is expected to give gender 0 on the backend.
        screen.findViewById(R.id.radiobutton_girl_complete_activity).performClick();
        screen.findViewById(R.id.button_complete_activity_main).performClick();
        // The screen finishes itself once saving succeeds, so isFinishing marks the save as done.
        AppHost.await("profile saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // The result code must be the screen's own requestCodeComplete constant.
        assertEquals(PFCompleteInfoActivity.requestCodeComplete, shadowOf(screen).getResultCode());
        JsonObject user = AppHost.backend().user(phone);
        assertEquals(0, user.get("gender").getAsInt());
        // The portrait is an attachment id: its stored bytes must equal the written JPEG, and the
        // album field holds the same id as a string.
        int portrait = user.get("portrait").getAsInt();
        assertArrayEquals(jpeg, AppHost.backend().attachment(portrait));
        assertEquals(String.valueOf(portrait), user.get("album").getAsString());
        // The local account must carry the same portrait id and gender as the backend.
        assertEquals(portrait, AccountInfoManager.sharedManager().loginUserPortrait());
        assertEquals(0, AccountInfoManager.sharedManager().loginUserGender());
    }

    @Test
    public void withoutAPortraitAsksForOneAndSavesNothing() throws Exception {
        // A gender is chosen but no portrait, so the main button must only raise the dialog asking
        // for one.
        screen.findViewById(R.id.radiobutton_boy_complete_activity).performClick();
        screen.findViewById(R.id.button_complete_activity_main).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请上传头像", ((TextView) dialog.findViewById(R.id.confirm_content)).getText().toString());
        assertFalse(screen.isFinishing());
        // Portrait 0 in the backend record means nothing was stored.
        assertEquals(0, AppHost.backend().user(phone).get("portrait").getAsInt());
    }
}
