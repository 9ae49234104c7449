package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoTagFragmentActivity;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFUploadCertificateActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private Application app;
    private String phone;
    private int teacherId;

    /**
     * The phone's gallery (the system's media provider): the picture the user picks is a row whose
     * DATA column is the file.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Robolectric creates the provider instance, so tests can reach its answer only through
         * this static field. Each test sets it before the pick result is delivered. A null value
         * models a picture that has no local file.
         */
        static String picked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets one row with only the DATA column, whatever the URI, projection or
            // selection. Any image id therefore resolves to the same picked path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picked});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The tests only read from this gallery, so insert returns null and delete and update
            // change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A teacher whose certification (school, instruments, phone) the platform approved. */
    @Before
    public void setUp() throws Exception {
        // The returned Application supplies the cache directory for the picture and the context
        // for createIntent.
        app = AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        phone = Accounts.newPhone();
        JsonObject teacher = Accounts.register(phone, "secret1");
        // The register response holds the user object and the token that post sends as headers.
        teacherId = teacher.getAsJsonObject("user").get("id").getAsInt();
        JsonObject apply = new JsonObject();
        apply.addProperty("userId", teacherId);
        apply.addProperty("school", "中央音乐学院");
        apply.addProperty("teach_tags", "古筝");
        apply.addProperty("phone", phone);
        apply.addProperty("description", "十年教龄");
        // The application is made directly against the backend API rather than through the app's
        // screens.
        post("/api/teacher/apply", apply, teacher);
        // Approval makes the user a teacher, so the edit screen later shows the certification
        // section.
        AppHost.backend().approveTeacher(teacherId);
        Robolectric.buildContentProvider(Gallery.class).create("media");
    }

    private static void post(String path, JsonObject body, JsonObject login) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.backend().baseUrl() + path).openConnection();
        c.setDoOutput(true);
        // Both headers come from the register response: the user's id and its X-MEET-USER-TOKEN.
        c.setRequestProperty("X-MEET-USER-ID", login.getAsJsonObject("user").get("id").getAsString());
        c.setRequestProperty("X-MEET-USER-TOKEN", login.get("X-MEET-USER-TOKEN").getAsString());
        OutputStream out = c.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // Asking for the input stream sends the request. HttpURLConnection throws an IOException
        // on an error status, which fails setUp.
        InputStream in = c.getInputStream();
        in.close();
    }

    /** The teacher logs in on the login screen, which reads the teacher fields of their user. */
    private void logIn() throws Exception {
        PFPhoneLoginActivity login = Robolectric.buildActivity(PFPhoneLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_email)).setText(phone);
        ((EditText) login.findViewById(R.id.input_pwd)).setText("secret1");
        login.findViewById(R.id.button_login_activity_main).performClick();
        // The login flow starts PFCompleteInfoActivity; waiting for it signals that the login has
        // finished.
        AppHost.awaitStarted(login, PFCompleteInfoActivity.class);
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        AppHost.awaitStarted(from, screen);
        // getNextStartedActivity removes the intent from the queue, so each call to open takes the
        // next started screen. The new screen is built with that intent's extras.
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** A picture in the phone's gallery. */
    private File galleryPicture() throws Exception {
        // A 48 by 32 image whose size the tests later compare with the stored attachment to
        // confirm that this picture was uploaded.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(48, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Each call writes to the same file in the cache directory, replacing any earlier picture.
        File file = new File(app.getCacheDir(), "certificate.png");
        FileOutputStream out = new FileOutputStream(file);
        javax.imageio.ImageIO.write(image, "png", out);
        out.close();
        return file;
    }

    /** The shown row with that title (the list's first row is the pull-to-refresh header). */
    private static View row(ListView list, String title) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowTitle = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (rowTitle != null && rowTitle.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        // Returns null instead of throwing, so await can poll it until the row appears.
        return null;
    }

    /** The logged-in teacher's profile editor (personal centre, my row, 资料, 编辑), its certification loaded. */
    private PFEditInfoActivity editor() throws Exception {
        logIn();
        PFPersonalCenterFragment centre = Robolectric.buildActivity(PFPersonalCenterFragment.class).setup().get();
        final ListView rows = ((PullToRefreshListView) centre.findViewById(R.id.chatlist_listview)).getRefreshableView();
        // the first row: my name, which opens my profile
        final String nickname = AccountInfoManager.sharedManager().loginUserNickname();
        AppHost.await("the profile row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(rows, nickname) != null;
            }
        });
        View profileRow = row(rows, nickname);
        rows.performItemClick(profileRow, rows.getPositionForView(profileRow), 0);
        final PersonalInfoActivity profile = open(centre, PersonalInfoActivity.class);
        // the profile screen hands on the loaded profile
        AppHost.await("my profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the private field "data" by reflection. Once it is non-null the profile
                // has loaded, and the info button can pass it on.
                return ReflectionHelpers.getField(profile, "data") != null;
            }
        });
        profile.findViewById(R.id.tv_info).performClick();
        PersonalInfoTagFragmentActivity info = open(profile, PersonalInfoTagFragmentActivity.class);
        ((PFHeader) info.findViewById(R.id.chatlist_header)).getmRightBtn().performClick();
        final PFEditInfoActivity edit = open(info, PFEditInfoActivity.class);
        // a teacher's certification photos show once the certification has loaded
        AppHost.await("the certification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The teacher section becomes visible only after the certification has loaded.
                return edit.findViewById(R.id.ll_edit_info_teacher).getVisibility() == View.VISIBLE;
            }
        });
        return edit;
    }

    @Test
    public void aTeacherAddsACertificatePhotoThatIsStoredWithTheCertification() throws Exception {
        PFEditInfoActivity edit = editor();
        assertEquals("未上传", ((TextView) edit.findViewById(R.id.tv_edit_info_certificates)).getText().toString());

        edit.findViewById(R.id.ll_edit_info_certificates).performClick();
        // The recorded intent builds the upload screen and is later used as the request when the
        // result is returned to the editor.
        ShadowActivity.IntentForResult toUpload = shadowOf(edit).getNextStartedActivityForResult();
        final PFUploadCertificateActivity upload = Robolectric.buildActivity(PFUploadCertificateActivity.class,
                toUpload.intent).setup().get();
        // the add button, then the sheet's 相册
        ViewGroup grid = (ViewGroup) ((ViewGroup) upload.findViewById(R.id.photocell)).getChildAt(0);
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        AppHost.withText(sheet.getWindow().getDecorView(), "相册").performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // Must be set before the result is delivered, because handling the result queries Gallery
        // for the file path.
        Gallery.picked = galleryPicture().getAbsolutePath();
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        AppHost.await("the photo added", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return upload.photoCell.getAttachments().size() == 1;
            }
        });
        // The left header button sets the upload screen's result. Robolectric does not pass
        // results between separately built activities, so the next line forwards the result code
        // and intent to the editor by hand.
        upload.onLeftClicked();
        ShadowActivity shadowUpload = shadowOf(upload);
        shadowOf(edit).receiveResult(toUpload.intent, shadowUpload.getResultCode(), shadowUpload.getResultIntent());
        assertEquals("1张", ((TextView) edit.findViewById(R.id.tv_edit_info_certificates)).getText().toString());

        ((PFHeader) edit.findViewById(R.id.edit_info_header)).getmRightBtn().performClick();
        AppHost.await("saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        // the photo is stored with the certification
        JsonObject certification = AppHost.backend().user(String.valueOf(teacherId)).getAsJsonObject("certification");
        assertEquals("中央音乐学院", certification.get("school").getAsString());
        // certificates holds attachment ids separated by commas, so one added photo gives exactly
        // one id.
        String[] photos = certification.get("certificates").getAsString().split(",");
        assertEquals(1, photos.length);
        // Decodes the stored bytes. A 48 by 32 image shows that the picture picked from the
        // gallery is the one that was stored.
        byte[] stored = AppHost.backend().attachment(Integer.parseInt(photos[0]));
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(stored));
        assertEquals(48, image.getWidth());
        assertEquals(32, image.getHeight());
        // Saving keeps the user marked as a teacher on the device.
        assertTrue(AccountInfoManager.sharedManager().isTeacher());
    }

    @Test
    public void aTeacherAddsTheIdCardsFrontThatIsStoredWithTheCertification() throws Exception {
        final PFEditInfoActivity edit = editor();
        assertEquals("未上传", ((TextView) edit.findViewById(R.id.tv_edit_info_idcard)).getText().toString());

        edit.findViewById(R.id.ll_edit_info_idcard).performClick();
        ShadowActivity.IntentForResult toUpload = shadowOf(edit).getNextStartedActivityForResult();
        PFUploadIDActivity upload = Robolectric.buildActivity(PFUploadIDActivity.class, toUpload.intent).setup().get();
        // the front side, then the sheet's 相册
        GridView sides = (GridView) upload.findViewById(R.id.id_gridview);
        ShadowLooper.idleMainLooper();
        // The grid's first child is the ID card's front side, at position 0.
        sides.performItemClick(sides.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        AppHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "相册").performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        Gallery.picked = galleryPicture().getAbsolutePath();
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        final ShadowActivity shadowUpload = shadowOf(upload);
        AppHost.await("the front side", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The result intent gains path_f once the front side's picture has been handled.
                return shadowUpload.getResultIntent() != null && shadowUpload.getResultIntent().hasExtra("path_f");
            }
        });
        upload.onLeftClicked();
        shadowOf(edit).receiveResult(toUpload.intent, shadowUpload.getResultCode(), shadowUpload.getResultIntent());
        assertEquals("已上传1张", ((TextView) edit.findViewById(R.id.tv_edit_info_idcard)).getText().toString());

        ((PFHeader) edit.findViewById(R.id.edit_info_header)).getmRightBtn().performClick();
        AppHost.await("saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        // idcard_front holds the attachment id of the stored front-side picture.
        String front = AppHost.backend().user(String.valueOf(teacherId)).getAsJsonObject("certification")
                .get("idcard_front").getAsString();
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(
                new java.io.ByteArrayInputStream(AppHost.backend().attachment(Integer.parseInt(front))));
        assertEquals(48, image.getWidth());
    }

    @Test
    public void aPictureTheGalleryGivesNoFileForAddsNothing() throws Exception {
        // An empty array opens the upload screen with no existing photos, so any attachment could
        // only come from this pick.
        PFUploadCertificateActivity upload = Robolectric.buildActivity(PFUploadCertificateActivity.class,
                PFUploadCertificateActivity.createIntent(app, new String[0])).setup().get();
        ViewGroup grid = (ViewGroup) ((ViewGroup) upload.findViewById(R.id.photocell)).getChildAt(0);
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
        AppHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "相册").performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        // a picture of a cloud album: the gallery has its row but no file for it
        Gallery.picked = null;
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // Runs the result handling before the checks below.
        ShadowLooper.idleMainLooper();
        assertEquals(0, upload.photoCell.getAttachments().size());
        // A pick with no file neither adds a photo nor closes the screen.
        assertFalse(upload.isFinishing());
    }
}
