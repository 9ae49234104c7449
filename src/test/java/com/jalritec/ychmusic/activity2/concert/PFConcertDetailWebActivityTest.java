/*
 * Tests buying a concert ticket with balance. setUp registers an organiser and publishes a concert
 * priced "30" under a title with a unique suffix. signUpWithCash goes from the concert page's
 * attend button to the participation screen. There it adds one ticket at the first price, submits
 * and picks the balance channel in the pay dialog. In the first test a buyer with 100 ends with 70
 * and the organiser with 30. The ticket's QR bitmap decodes to the check-in link, and opening it
 * as the organiser marks the sign-up checked in. In the second test a buyer with 10 gets the
 * refusal dialog and no money moves.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Events;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFConcertDetailWebActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private Application app;
    private JsonObject organiser;
    private int concertId;
    private String title;

    @Before
    public void setUp() throws Exception {
        app = AppHost.prepare();
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        organiser = Accounts.register(Accounts.newPhone(), "secret1");
        title = "古琴音乐会" + Accounts.newPhone().substring(7);
        concertId = Events.publishConcert(organiser, title, "30");
    }

    /**
     * Reads the user id from a register or login answer.
     */
    private static int userId(JsonObject login) {
        return login.getAsJsonObject("user").get("id").getAsInt();
    }

    /**
     * Reads the user's rmb balance from the backend, not from the app.
     */
    private double cash(JsonObject login) {
        return AppHost.backend().user(String.valueOf(userId(login))).get("rmb").getAsDouble();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The concert page once its sign-up bar shows. */
    private static PFConcertDetailWebActivity awaitPage(final PFConcertDetailWebActivity page) throws Exception {
        AppHost.await("the sign-up bar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The bottom layout turning visible is taken as the sign that the page has loaded.
                return page.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE;
            }
        });
        return page;
    }

    /** Signs up for one ticket on the concert page and chooses the balance in the pay dialog. */
    private static PFParticpationActivity signUpWithCash(PFConcertDetailWebActivity page) throws Exception {
        page.findViewById(R.id.btn_attend).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(PFParticpationActivity.class.getName(), next.getComponent().getClassName());
        PFParticpationActivity signUp = Events.open(PFParticpationActivity.class, next);
        // Runs pending main-thread work so the price list has its rows before row 0 is used.
        ShadowLooper.idleMainLooper();
        ListView prices = (ListView) signUp.findViewById(R.id.participation_price_list);
        // One press of plus on the first price row gives 1 × 30 = 30.00.
        prices.getChildAt(0).findViewById(R.id.price_plus).performClick();
        assertEquals("共1张, 合计: 30.00元", text(signUp, R.id.participation_total));
        signUp.findViewById(R.id.participation_submit).performClick();
        AppHost.await("pay channels", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return payChannels() != null;
            }
        });
        ListView channels = payChannels().getListView();
        // Confirms that item 0 is balance payment before clicking it.
        assertEquals("余额支付", channels.getAdapter().getItem(0).toString());
        channels.performItemClick(channels, 0, 0);
        // Returned so the caller can wait for the screens that the sign-up starts.
        return signUp;
    }

    /** The pay dialog: the shown dialog that lists the pay channels. */
    private static AlertDialog payChannels() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static String decode(ImageView qr) throws Exception {
        // Casts the image's drawable to BitmapDrawable; any other drawable throws
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // One ARGB int per pixel, read row by row with a stride of the bitmap's width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // QRCodeReader throws NotFoundException when no code is found in the image.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void signUpWithCashGivesATicketTheOrganiserChecksIn() throws Exception {
        JsonObject buyer = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        AppHost.backend().setCash(userId(buyer), 100);

        // tab 4's concert section leads to the concert's page
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Events.discoverRow(main, title).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PFConcertDetailWebActivity.class.getName(), opened.getComponent().getClassName());
        PFConcertDetailWebActivity page = awaitPage(
                Events.open(PFConcertDetailWebActivity.class, opened));
        assertEquals("￥30.00", text(page, R.id.concert_price));

        PFParticpationActivity signUp = signUpWithCash(page);
        AppHost.awaitStarted(signUp, PFParticpationSuccessActivity.class);
        // The buyer goes from 100 to 70. The organiser, who was given no cash, receives the 30.
        assertEquals(70.0, cash(buyer), 0.001);
        assertEquals(30.0, cash(organiser), 0.001);

        // the success screen leads to the order with its ticket
        PFParticpationSuccessActivity success = Events.open(PFParticpationSuccessActivity.class, shadowOf(signUp).getNextStartedActivity());
        success.findViewById(R.id.text_button).performClick();
        final PFConcertTradeDetailsActivity order = Events.open(PFConcertTradeDetailsActivity.class, shadowOf(success).getNextStartedActivity());
        AppHost.await("the order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(order, R.id.option_order_quantity).equals("1张");
            }
        });
        // Strips the "识别码: " label to leave the ticket code.
        String code = text(order, R.id.concert_qr_id).substring("识别码: ".length());
        String link = decode((ImageView) order.findViewById(R.id.concert_qr_photo));
        assertEquals(AppHost.backend().baseUrl() + "/web/concert_trade/checkin?code=" + code, link);

        // the organiser opens the ticket's link; the sign-up shows in the organiser's list, checked in
        assertEquals(0, Events.getAs(organiser, link).get("errorCode").getAsInt());
        // Switches the app's stored account to the organiser's registration answer before opening
        // the organiser's trades.
        AccountInfoManager.sharedManager().saveAccountInfoWithLogin(new JSONObject(organiser.toString()));
        PFConcertTradesActivity orders = Events.open(PFConcertTradesActivity.class, PFConcertTradesActivity.createActivity(app, true));
        final ListView concerts = (ListView) orders.findViewById(R.id.pager).findViewById(R.id.chatlist_listview)
                .findViewById(android.R.id.list);
        AppHost.await("the organiser's concert", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for at least two rows, because the row at position 1 is clicked next.
                return concerts.getChildCount() > 1;
            }
        });
        concerts.performItemClick(concerts.getChildAt(1), 1, 0);
        final PFConcertTeacherDetailActivity signUps = Events.open(PFConcertTeacherDetailActivity.class, shadowOf(orders).getNextStartedActivity());
        final String buyerName = buyer.getAsJsonObject("user").get("nickname").getAsString();
        AppHost.await("the sign-up", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(signUps.findViewById(R.id.chatlist_listview), buyerName) != null;
            }
        });
        assertNotNull(AppHost.withText(signUps.findViewById(R.id.chatlist_listview), "已签到"));
        // The sign-up must read as checked in, with no "未签到" text left.
        assertNull(AppHost.withText(signUps.findViewById(R.id.chatlist_listview), "未签到"));
    }

    @Test
    public void aSignUpWithTooLittleCashIsRefused() throws Exception {
        JsonObject buyer = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        AppHost.backend().setCash(userId(buyer), 10);
        // Opens the concert page directly from its id instead of through the main screen.
        PFConcertDetailWebActivity page = awaitPage(Events.open(PFConcertDetailWebActivity.class, PFConcertDetailWebActivity.createActivity(app, concertId)));

        signUpWithCash(page);
        AppHost.await("refused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The refusal dialog is recognised by its confirm_content view.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.confirm_content) != null;
            }
        });
        // The message shows the balance of 10 with two decimals.
        assertEquals("余额不足，当前余额10.00元，请先充值",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_content)).getText().toString());
        // The refused payment leaves the buyer at 10 and the organiser at 0.
        assertEquals(10.0, cash(buyer), 0.001);
        assertEquals(0.0, cash(organiser), 0.001);
    }
}
