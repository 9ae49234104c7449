/*
 * Robolectric tests for asking a teacher a paid question, from the search screen through the pay
 * dialog to the asker's my-questions list. setUp registers a teacher who takes questions and logs
 * in a student with cash. openAsk walks the user path from search to the ask screen, which each
 * test then drives. Submitting opens a pay dialog whose options are picked by label. The outcome
 * is checked in toasts, dialogs and lists, and in the backend's stored question and balances.
 * awaitRow is package-visible and is also used by QuestionAnswerActivityTest.
 */
package com.jalritec.ychmusic.activity3.question;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.config.AppConstants;
import com.jalritec.ychmusic.R;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PFAskQuestionActivityTest {

    @After
    public void endApp() throws Exception {
        AppHost.finish();
    }

    /**
     * Application context returned by AppHost.prepare, used to build intents for the screens.
     */
    private Application app;
    /**
     * The teacher's registration response; its user object gives the id and nickname the
     * assertions compare against.
     */
    private JsonObject teacher;
    /**
     * Backend id of the logged-in student, used to set and read his balance.
     */
    private int studentId;

    /** A teacher who takes questions at 5 to 20 yuan, and a student logged in with 30 yuan. */
    @Before
    public void setUp() throws Exception {
        app = AppHost.prepare();
        teacher = Accounts.register(Accounts.newPhone(), "secret1");
        // Opens the teacher to questions priced from 5 to 20, which the ask screen later shows as
        // 提问价格: ￥5.00~20.00.
        AppHost.backend().openQuestions(userId(teacher), 5, 20, "古筝指法答疑");
        studentId = userId(Accounts.registerAndLogin(Accounts.newPhone(), "secret1"));
        // 30 yuan covers the 12-yuan question in the paying test and leaves 18 after it; the
        // too-little-cash test overrides this amount.
        AppHost.backend().setCash(studentId, 30);
    }

    private static int userId(JsonObject login) {
        return login.getAsJsonObject("user").get("id").getAsInt();
    }

    private String teacherName() {
        return teacher.getAsJsonObject("user").get("nickname").getAsString();
    }

    /** The search screen (opened by the 求教 page's search bar) searching the teacher's name, then his card's 提问. */
    private PFAskQuestionActivity openAsk() throws Exception {
        // Starts the search screen with a plain intent; setQuery with false types the teacher's
        // name without submitting it.
        QuestionSearchActivity search = Robolectric.buildActivity(QuestionSearchActivity.class,
                new Intent(app, QuestionSearchActivity.class)).setup().get();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery(teacherName(), false);
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.rlist);
        // Polls until a card with the teacher's name and an ask button is shown.
        AppHost.await("the teacher's card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cardOf(list, teacherName()) != null;
            }
        });
        cardOf(list, teacherName()).findViewById(R.id.teacher_ask).performClick();
        AppHost.awaitStarted(search, PFAskQuestionActivity.class);
        final PFAskQuestionActivity ask = Robolectric.buildActivity(PFAskQuestionActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // An enabled submit button is taken as the sign that the teacher's terms have loaded;
        // returning earlier would leave the button disabled for the caller.
        AppHost.await("the teacher's terms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ask.findViewById(R.id.ask_submit).isEnabled();
            }
        });
        return ask;
    }

    /**
     * Only attached children are checked, after idling the looper. A row counts as a teacher card
     * if it has an ask button and contains the name anywhere under it.
     */
    private static View cardOf(RecyclerView list, String name) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.teacher_ask) != null && AppHost.withText(row, name) != null) {
                return row;
            }
        }
        return null;
    }

    private static String text(PFAskQuestionActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Fills in title and price as text and clicks submit, leaving all checking of the two values
     * to the screen.
     */
    private static void ask(PFAskQuestionActivity screen, String title, String price) {
        ((EditText) screen.findViewById(R.id.question_title)).setText(title);
        ((EditText) screen.findViewById(R.id.question_price)).setText(price);
        screen.findViewById(R.id.ask_submit).performClick();
    }

    /** The pay dialog's list, once it shows. */
    private static ListView awaitPayList() throws Exception {
        AppHost.await("the pay dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.pay_list) != null;
            }
        });
        ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pay_list);
        // populateItems makes the shadow build the list's rows, so that performItemClick can reach
        // an option.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Returns the adapter position of the first option whose pay_name starts with prefix, building
     * each row view fresh, and fails the test when none matches.
     */
    private static int rowWith(ListView list, String prefix) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.pay_name)).getText().toString().startsWith(prefix)) {
                return i;
            }
        }
        throw new AssertionError("no pay option " + prefix);
    }

    @Test
    public void asksATeacherAndPaysWithCash() throws Exception {
        PFAskQuestionActivity ask = openAsk();
        assertEquals(teacherName(), text(ask, R.id.teacher_name));
        assertEquals("古筝指法答疑", text(ask, R.id.teacher_desc));
        // Shows the range set in setUp with two decimals.
        assertEquals("提问价格: ￥5.00~20.00", text(ask, R.id.price_tips));

        // A price of 12 lies within 5 to 20, so the question goes on to payment.
        ask(ask, "摇指总是不均匀怎么办？", "12");
        ListView pay = awaitPayList();
        // 余额 is the account-balance option.
        int cash = rowWith(pay, "余额");
        shadowOf(pay).performItemClick(cash);
        // Paying from the balance opens the answer screen for the new question, with a 提问成功 toast.
        AppHost.awaitStarted(ask, QuestionAnswerActivity.class);
        assertEquals("提问成功", ShadowToast.getTextOfLatestToast());

        // The new question's id travels as the QUESTION_ID extra of the started intent, which
        // defaults to 0 when absent.
        int questionId = shadowOf(ask).getNextStartedActivity().getIntExtra("QUESTION_ID", 0);
        JsonObject question = AppHost.backend().question(questionId);
        assertNotNull(question);
        assertEquals("摇指总是不均匀怎么办？", question.get("title").getAsString());
        assertEquals(userId(teacher), question.get("to_user_id").getAsInt());
        assertEquals("PAID", question.get("status").getAsString());
        // heldCents is the price kept back in cents: 12 yuan gives 1200, and the student's 30 yuan
        // drops to 18.
        assertEquals(1200, question.get("heldCents").getAsInt());
        assertEquals(18.0, AppHost.backend().user(String.valueOf(studentId)).get("rmb").getAsDouble(), 0.001);

        // 我的求教 (the 求教 page's right button) lists it, waiting for the teacher's answer
        PFMyQuestionsActivity mine = Robolectric.buildActivity(PFMyQuestionsActivity.class,
                PFMyQuestionsActivity.createActivity(app, AccountInfoManager.sharedManager().isTeacher())).setup().get();
        // The logged-in student's isTeacher flag picks which list the screen shows, and the
        // question just asked must appear in it.
        View row = awaitRow(mine, "摇指总是不均匀怎么办？");
        assertEquals(teacherName(), ((TextView) row.findViewById(R.id.teacher_name)).getText().toString());
        // 待回答 marks a paid question that is waiting for its answer.
        assertEquals("待回答", ((TextView) row.findViewById(R.id.question_state)).getText().toString());
    }

    @Test
    public void anEmptyQuestionIsNotAsked() throws Exception {
        PFAskQuestionActivity ask = openAsk();
        // A title of spaces only counts as empty, which brings up the 请输入你的问题 toast.
        ask(ask, "  ", "12");
        assertEquals("请输入你的问题", ShadowToast.getTextOfLatestToast());
        // Pending work runs before checking that neither a pay dialog nor a new screen resulted.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(ask).getNextStartedActivity());
    }

    @Test
    public void tooLittleCashLeavesTheQuestionUnpaid() throws Exception {
        // Lowers the balance to 3 yuan, below the 12-yuan price asked below.
        AppHost.backend().setCash(studentId, 3);
        final PFAskQuestionActivity ask = openAsk();
        ask(ask, "泛音怎么弹得清楚？", "12");
        ListView pay = awaitPayList();
        shadowOf(pay).performItemClick(rowWith(pay, "余额"));
        // The refusal shows as a dialog with a confirm_content text, not as a toast.
        AppHost.await("refused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.confirm_content) != null;
            }
        });
        // The message quotes the current balance with two decimals, 3.00.
        assertEquals("余额不足，当前余额3.00元，请先充值",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_content)).getText().toString());
        assertNull(shadowOf(ask).getNextStartedActivity());
        // The balance stays at 3, since nothing was taken.
        assertEquals(3.0, AppHost.backend().user(String.valueOf(studentId)).get("rmb").getAsDouble(), 0.001);
        // asked, but waiting for its payment: the teacher does not see it
        PFMyQuestionsActivity mine = Robolectric.buildActivity(PFMyQuestionsActivity.class,
                PFMyQuestionsActivity.createActivity(app, false)).setup().get();
        View row = awaitRow(mine, "泛音怎么弹得清楚？");
        // 待支付 marks a question that was created but still waits for payment.
        assertEquals("待支付", ((TextView) row.findViewById(R.id.question_state)).getText().toString());
    }

    /** The row of the my-questions list that shows that title, once the list (loaded after a short delay) has it. */
    static View awaitRow(final android.app.Activity screen, final String title) throws Exception {
        // A one-element array carries the found view out of the anonymous Callable, which can only
        // capture final locals.
        final View[] found = new View[1];
        AppHost.await("a row with " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances the clock by the list's load delay, so the delayed load can
                // run.
                ShadowLooper.idleMainLooper(AppConstants.LIST_DELAY_LOAD_TIME, TimeUnit.MILLISECONDS);
                View list = screen.findViewById(R.id.rlist);
                // Matches any view under the list that shows the title, which may sit deep inside
                // a row.
                found[0] = list == null ? null : AppHost.withText(list, title);
                return found[0] != null;
            }
        });
        View row = found[0];
        // Climbs from the matched text to the row that is a direct child of the RecyclerView, so
        // callers can read the row's other views and click it.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }
}
