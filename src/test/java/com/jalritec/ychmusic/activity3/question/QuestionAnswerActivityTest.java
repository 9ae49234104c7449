/*
 * Robolectric tests for the question answer screen as seen by the teacher who answers, the student
 * who asked, and another user who buys access. setUp registers both accounts and gives the student
 * cash without logging anyone in. Each test creates its question through the Questions helpers and
 * then logs in whoever acts, using logIn. Screens are reached through the my-questions list or
 * built straight from createIntent. Results are checked through which layouts are visible, what
 * the VideoView was started with, and the backend's stored question, trades and balances. The
 * expected balances follow from a 12-yuan price moving from the asker or a buyer to the teacher.
 */
package com.jalritec.ychmusic.activity3.question;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.Questions;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionAnswerActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    private Application app;
    /**
     * Registration responses for the asker and the teacher; the user object inside each gives its
     * id and nickname.
     */
    private JsonObject student;
    private JsonObject teacher;

    /** A teacher who takes questions at 5 to 20 yuan, and a student with cash; nobody logged in yet. */
    @Before
    public void setUp() throws Exception {
        app = AppHost.prepare();
        teacher = Accounts.register(Accounts.newPhone(), "secret1");
        AppHost.backend().openQuestions(userId(teacher), 5, 20, "古筝指法答疑");
        // Registered but not logged in, so each test picks who is signed in.
        student = Accounts.register(Accounts.newPhone(), "secret1");
        AppHost.backend().setCash(userId(student), 30);
    }

    private static int userId(JsonObject login) {
        return login.getAsJsonObject("user").get("id").getAsInt();
    }

    private static String nickname(JsonObject login) {
        return login.getAsJsonObject("user").get("nickname").getAsString();
    }

    private static double cash(JsonObject login) {
        // Reads the balance from the backend rather than the app, so it reflects transfers made on
        // the backend.
        return AppHost.backend().user(String.valueOf(userId(login))).get("rmb").getAsDouble();
    }

    /** The app's login switched to that user, as the login screens leave it. */
    private static void logIn(JsonObject login) throws Exception {
        // Converts the Gson object to org.json through its string form, because
        // saveAccountInfoWithLogin takes a JSONObject.
        AccountInfoManager.sharedManager().saveAccountInfoWithLogin(new JSONObject(login.toString()));
    }

    private static View inner(QuestionAnswerActivity screen, int id) {
        // findViewById gives null when the view is not in the screen's hierarchy; this throws an
        // AssertionError with a message instead of handing null to the caller.
        View view = screen.findViewById(id);
        if (view == null) {
            throw new AssertionError("the header row is not shown");
        }
        return view;
    }

    private static String text(QuestionAnswerActivity screen, int id) {
        return ((TextView) inner(screen, id)).getText().toString();
    }

    private static void awaitShown(final QuestionAnswerActivity screen, final int id) throws Exception {
        // The view's resource entry name labels the wait. Only View.VISIBLE ends it; INVISIBLE and
        // GONE keep it waiting.
        AppHost.await("view " + screen.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = screen.findViewById(id);
                return view != null && view.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** The question screen as a question row opens it. */
    private QuestionAnswerActivity open(int questionId) {
        // createIntent carries the question id, so the screen loads that question without going
        // through a list.
        return Robolectric.buildActivity(QuestionAnswerActivity.class,
                QuestionAnswerActivity.createIntent(app, questionId)).setup().get();
    }

    /** The URL the answer's player was given, or null. */
    private static String playing(QuestionAnswerActivity screen) {
        // The player's VideoView is the first child of the surface_view container.
        VideoView video = (VideoView) ((ViewGroup) inner(screen, R.id.surface_view)).getChildAt(0);
        ShadowVideoView shadow = shadowOf(video);
        // Only a started player counts: a VideoView that holds a URI but is not in the START state
        // gives null.
        return shadow.getCurrentVideoState() == ShadowVideoView.START ? shadow.getVideoURIString() : null;
    }

    private static String videoUrl(int questionId) {
        // The answer's v_normal on the backend is the URL that a playing screen is expected to
        // have been given.
        return AppHost.backend().question(questionId).getAsJsonObject("answer").get("v_normal").getAsString();
    }

    @Test
    public void theTeacherAnswersWithARecordedVideo() throws Exception {
        // The student asks and pays 12 yuan, leaving 18 of his 30, before the teacher logs in.
        int questionId = Questions.askAndPay(student, teacher, "摇指总是不均匀怎么办？", "12");
        logIn(teacher);
        // 我的求教 (the 求教 page's right button) as a teacher gets it (AccountInfoManager.isTeacher(), which
        // the login screen sets from the profile's teacher): the first tab, 向我提问, lists the question
        PFMyQuestionsActivity mine = Robolectric.buildActivity(PFMyQuestionsActivity.class,
                PFMyQuestionsActivity.createActivity(app, true)).setup().get();
        View row = PFAskQuestionActivityTest.awaitRow(mine, "摇指总是不均匀怎么办？");
        // In the teacher's list the name field shows the asker, here the student.
        assertEquals(nickname(student), ((TextView) row.findViewById(R.id.teacher_name)).getText().toString());
        assertEquals("待回答", ((TextView) row.findViewById(R.id.question_state)).getText().toString());
        row.performClick();
        AppHost.awaitStarted(mine, QuestionAnswerActivity.class);
        Intent opened = shadowOf(mine).getNextStartedActivity();
        // The row opens the answer screen for this question's id.
        assertEquals(questionId, opened.getIntExtra("QUESTION_ID", 0));

        // The controller is kept so that the recording can later be delivered to this same screen
        // through newIntent.
        ActivityController<QuestionAnswerActivity> controller =
                Robolectric.buildActivity(QuestionAnswerActivity.class, opened).setup();
        QuestionAnswerActivity screen = controller.get();
        awaitShown(screen, R.id.question_record_layout);
        assertEquals("摇指总是不均匀怎么办？", text(screen, R.id.question_title));
        assertEquals(nickname(student), text(screen, R.id.teacher_name));
        // The price is shown with two decimals.
        assertEquals("￥12.00", text(screen, R.id.question_recorded_layout_price));

        // the camera records a 3 s video, which comes back to this question
        File video = Questions.recording(640, 480, 3);
        // MediaRecorderActivity.testRecords is given the recorded file before the recorder that
        // the tap below starts is built.
        MediaRecorderActivity.testRecords(video, null, 3);
        inner(screen, R.id.question_record_button).performClick();
        AppHost.awaitStarted(screen, MediaRecorderActivity.class);
        MediaRecorderActivity recorder = Robolectric.buildActivity(MediaRecorderActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // The recorder must start the answer screen again right after setup, and that intent is
        // checked to target QuestionAnswerActivity.
        Intent recorded = shadowOf(recorder).getNextStartedActivity();
        assertEquals(QuestionAnswerActivity.class.getName(), recorded.getComponent().getClassName());
        // newIntent hands the recorder's intent to the existing screen instead of building a new
        // one, so the recorded layout appears on the screen under test.
        controller.newIntent(recorded);
        awaitShown(screen, R.id.question_recorded_layout);
        // The preview plays the local file path, not a URL.
        assertEquals(video.getPath(), shadowOf((VideoView) inner(screen, R.id.videoview)).getVideoPath());

        // Publishing sends the recording. The wait lasts until the backend marks the question
        // ACCEPTED and the screen has started playing the answer.
        inner(screen, R.id.question_publish_button).performClick();
        final QuestionAnswerActivity answering = screen;
        final int id = questionId;
        AppHost.await("the answer playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "ACCEPTED".equals(AppHost.backend().question(id).get("status").getAsString())
                        && playing(answering) != null;
            }
        });
        JsonObject stored = AppHost.backend().question(questionId);
        // The stored attachment must match the recorded file byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(video.toPath()),
                AppHost.backend().attachment(stored.get("answerVideo").getAsInt())));
        assertEquals(640, stored.getAsJsonObject("answer").get("width").getAsInt());
        assertEquals(480, stored.getAsJsonObject("answer").get("height").getAsInt());
        // The duration is stored as the string 3.
        assertEquals("3", stored.getAsJsonObject("answer").get("duration").getAsString());
        assertEquals(videoUrl(questionId), playing(screen));
        // After publishing, the uploaded layout takes the place of the record layout, and no
        // purchase offer is shown to the teacher.
        assertEquals(View.VISIBLE, inner(screen, R.id.question_uploaded_layout).getVisibility());
        assertEquals(View.GONE, inner(screen, R.id.question_record_layout).getVisibility());
        assertEquals(View.GONE, inner(screen, R.id.purchase_layout).getVisibility());
        assertEquals("您获得了", text(screen, R.id.question_recorded_layout_tip));
        // the held price went to the teacher
        assertEquals(0, stored.get("heldCents").getAsInt());
        assertEquals(12.0, cash(teacher), 0.001);
        assertEquals(18.0, cash(student), 0.001);
    }

    @Test
    public void theAskerFindsTheAnswerInHisList() throws Exception {
        int questionId = answered();
        // The asker logs in only now, since the answer was made through the helpers.
        logIn(student);
        // 我的求教 of a user who is no teacher: the questions he asked
        PFMyQuestionsActivity mine = Robolectric.buildActivity(PFMyQuestionsActivity.class,
                PFMyQuestionsActivity.createActivity(app, AccountInfoManager.sharedManager().isTeacher())).setup().get();
        View row = PFAskQuestionActivityTest.awaitRow(mine, "右手托劈怎么练？");
        assertEquals(nickname(teacher), ((TextView) row.findViewById(R.id.teacher_name)).getText().toString());
        // 已回答 marks an answered question.
        assertEquals("已回答", ((TextView) row.findViewById(R.id.question_state)).getText().toString());
        row.performClick();
        AppHost.awaitStarted(mine, QuestionAnswerActivity.class);

        final QuestionAnswerActivity screen = Robolectric.buildActivity(QuestionAnswerActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        // the asker watches the answer he paid for and is asked to rate it
        awaitShown(screen, R.id.question_comment_layout);
        // The big title puts 提问： before the question's title.
        assertEquals("提问：右手托劈怎么练？", text(screen, R.id.question_big_title));
        // The asker has already paid, so no purchase layout is shown and the answer plays.
        assertEquals(View.GONE, inner(screen, R.id.purchase_layout).getVisibility());
        assertEquals(videoUrl(questionId), playing(screen));
    }

    /** A question the student asked and the teacher answered with a video, both from their own phones. */
    private int answered() throws Exception {
        int questionId = Questions.askAndPay(student, teacher, "右手托劈怎么练？", "12");
        Questions.answer(teacher, questionId, Questions.mp4(640, 480, 3));
        return questionId;
    }

    /**
     * Waits for the pay dialog's list and has its rows built, so an option can be clicked.
     */
    private static ListView awaitPayList() throws Exception {
        AppHost.await("the pay dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.pay_list) != null;
            }
        });
        ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pay_list);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Returns the adapter position of the first option whose pay_name starts with prefix, and
     * fails the test when none matches.
     */
    private static int optionRow(ListView list, String prefix) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.pay_name)).getText().toString().startsWith(prefix)) {
                return i;
            }
        }
        throw new AssertionError("no pay option " + prefix);
    }

    /** The locked answer's 购买 button, then the pay dialog's option. */
    private static void buyWith(QuestionAnswerActivity screen, String option) throws Exception {
        inner(screen, R.id.purchase_button).performClick();
        ListView pay = awaitPayList();
        shadowOf(pay).performItemClick(optionRow(pay, option));
    }

    @Test
    public void aBuyerPaysWithCashAndWatchesTheAnswer() throws Exception {
        final int questionId = answered();
        // A third user, neither asker nor teacher, for whom the answer starts locked.
        JsonObject buyer = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        AppHost.backend().setCash(userId(buyer), 20);
        final QuestionAnswerActivity screen = open(questionId);
        awaitShown(screen, R.id.purchase_layout);
        // The button shows the price with one decimal, on a second line.
        assertEquals("购买本视频\n￥12.0", text(screen, R.id.purchase_button));
        // Nothing plays before buying.
        assertNull(playing(screen));

        // Pays 12 out of the buyer's 20.
        buyWith(screen, "余额");
        AppHost.await("the answer playing", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playing(screen) != null;
            }
        });
        assertEquals(videoUrl(questionId), playing(screen));
        assertEquals(View.GONE, inner(screen, R.id.purchase_layout).getVisibility());
        assertEquals(View.VISIBLE, inner(screen, R.id.user_comment_btn).getVisibility());
        JsonObject stored = AppHost.backend().question(questionId);
        // The buyer is recorded exactly once in buyers.
        assertEquals(1, stored.getAsJsonArray("buyers").size());
        assertEquals(userId(buyer), stored.getAsJsonArray("buyers").get(0).getAsInt());
        // The buyer keeps 20 − 12 = 8, and the teacher's 12 from answering plus 12 from this sale
        // makes 24.
        assertEquals(8.0, cash(buyer), 0.001);
        assertEquals(24.0, cash(teacher), 0.001);
    }

    @Test
    public void anAnswerWithoutAPictureSizeKeepsItsPurchaseButtonShown() throws Exception {
        int questionId = Questions.askAndPay(student, teacher, "轮指怎么练？", "12");
        // a video whose header gives no picture size: the answer comes with width and height 0
        Questions.answer(teacher, questionId, Questions.mp4(0, 0, 3));
        // A new, unrelated user is logged in, so the screen offers the purchase.
        Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        QuestionAnswerActivity screen = open(questionId);
        awaitShown(screen, R.id.purchase_layout);
        // Even with an answer width and height of 0, the purchase layout keeps a positive height.
        assertTrue(inner(screen, R.id.purchase_layout).getLayoutParams().height > 0);
    }

    @Test
    public void anAlipayAttemptLeavesTheAnswerLocked() throws Exception {
        final int questionId = answered();
        JsonObject buyer = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        AppHost.backend().setCash(userId(buyer), 20);
        final QuestionAnswerActivity screen = open(questionId);
        awaitShown(screen, R.id.purchase_layout);

        // 支付宝 picks Alipay.
        buyWith(screen, "支付宝");
        AppHost.await("the pay result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.confirm_content) != null;
            }
        });
        // The attempt ends in a dialog reading 支付已取消 (payment cancelled).
        assertEquals("支付已取消",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_content)).getText().toString());
        // The answer stays locked: the purchase layout is still shown and nothing plays.
        assertEquals(View.VISIBLE, inner(screen, R.id.purchase_layout).getVisibility());
        assertNull(playing(screen));
        JsonObject stored = AppHost.backend().question(questionId);
        assertEquals(0, stored.getAsJsonArray("buyers").size());
        // the buyer's order was made and left unpaid
        JsonArray trades = stored.getAsJsonArray("trades");
        // The last trade is the one this attempt created.
        JsonObject order = trades.get(trades.size() - 1).getAsJsonObject();
        assertEquals(userId(buyer), order.get("user_id").getAsInt());
        // ORDER is the state of a trade that was created but not paid.
        assertEquals("ORDER", order.get("status").getAsString());
        // No money moved: the buyer keeps 20 and the teacher keeps the 12 from answering.
        assertEquals(20.0, cash(buyer), 0.001);
        assertEquals(12.0, cash(teacher), 0.001);
    }
}
