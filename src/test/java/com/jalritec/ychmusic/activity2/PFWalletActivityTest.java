/*
 * Drives the personal centre's wallet, balance and order screens against a test backend, with a
 * fresh user for each test. Each step taps a view, then open() builds the next screen from the
 * intent the current one started, so screens chain in the order the app starts them. awaitFrames
 * pumps the main looper and advances its clock frame by frame until a condition holds, and the
 * helpers built on it find list rows, grids and dialogs by the text they show. Tests arrange
 * coins, cash, items and orders directly through Backend, then check both the screens and the
 * backend's records.
 */
package com.jalritec.ychmusic.activity2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.config.AppConstants;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFConvertActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPersonalCenterFragment;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity2.market.PFCategoryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zennerel.app.Zither.Accounts;
import com.zennerel.app.Zither.AppHost;
import com.zennerel.app.Zither.wxapi.WXEntryActivity;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kobjects.htmlview.DefaultRequestHandler;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import zither.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet and the store, reached from the personal centre: coins, cash, top-ups, withdrawals, goods. */
@RunWith(RobolectricTestRunner.class)
public class PFWalletActivityTest {

    @After
    public void endApp() throws Exception {
        // Sets the payer's test hook back to false after each test, so a test that turned it on
        // does not make a later test's payments go through.
        PFPayer.testPays(false);
        AppHost.finish();
    }

    private Backend backend;
    private JsonObject login;
    private int me;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        backend = AppHost.backend();
        // Runs before registerAndLogin, so whatever it clears cannot undo this test's own login.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        login = Accounts.registerAndLogin(Accounts.newPhone(), "secret1");
        // The user id; item names and category names get it as a suffix so the texts searched for
        // belong to this test's data.
        me = login.getAsJsonObject("user").get("id").getAsInt();
    }

    /**
     * Runs the main looper as a device would, its clock moving on a frame (16 ms) at a time (the
     * lists' pull headers animate until their time is up).
     */
    private static void awaitFrames(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so an already true condition returns at
        // once. Timing uses wall-clock time, up to 30 s.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // At most 100 tasks per round, so a looper that keeps posting work cannot keep the
            // condition from being checked again.
            for (int i = 0; i < 100 && !main.isIdle(); i++) {
                main.runOneTask();
            }
            // Under Robolectric this moves the device clock 16 ms, one frame, so delayed and
            // animated work falls due. Thread.sleep gives real time to background requests.
            SystemClock.sleep(16);
            Thread.sleep(5);
        }
    }

    /** The screen an activity has started, built as Android would build it. */
    private static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        // Waits for the start, then takes the started intent off the queue. Each call uses up one
        // intent, so opens must follow the order in which screens were started.
        AppHost.awaitStarted(from, screen);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // setup() runs create through resume and makes the screen visible, as a started activity
        // would be.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The list of a screen's pull-to-refresh list. */
    private static ListView list(Activity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.chatlist_listview)).getRefreshableView();
    }

    /** All the text shown under view. */
    private static String textOf(View view) {
        // TextViews, buttons included, give their text. Groups give each child's text followed by
        // '\n', and other views give nothing. For example, a row with TextViews "购买商品" and "-200"
        // yields "购买商品\n-200\n".
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return text.toString();
    }

    /** The position of list's first item whose text contains text, or -1. */
    private static int position(AdapterView<?> list, String text) {
        // A list with no adapter yet counts as not showing the text, so waits simply keep polling.
        if (list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view is built for each position, so items off screen are also searched; the
            // first match in position order wins.
            View item = list.getAdapter().getView(i, null, list);
            if (item != null && textOf(item).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for list's item showing text, and taps it. */
    private static void tap(final AdapterView<?> list, final String text) throws Exception {
        awaitFrames(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return position(list, text) >= 0;
            }
        });
        int i = position(list, text);
        // The click carries the built view, the position and the adapter's item id, as a real tap
        // on that row would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    /** The first list or grid under view. */
    private static AdapterView<?> adapterView(View view) {
        // Depth-first, children in order: the first AdapterView found wins, including the view
        // itself.
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = adapterView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the latest dialog shows text. */
    private static Dialog awaitDialogWith(final String text) throws Exception {
        awaitFrames("a dialog with " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only the latest dialog is looked at, and it must be showing with the text
                // somewhere in its window.
                return dialog != null && dialog.isShowing()
                        && AppHost.withText(dialog.getWindow().getDecorView(), text) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The personal centre, as tab 3's header opens it. */
    private static PFPersonalCenterFragment centre() {
        // Built directly by Robolectric, rather than through the tab that would normally open it.
        return Robolectric.buildActivity(PFPersonalCenterFragment.class).setup().get();
    }

    /** The personal centre's balance screen: a tap on its balance button. */
    private static PFMoneyActivity balance() throws Exception {
        final PFPersonalCenterFragment centre = centre();
        awaitFrames("the balance button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button may not exist yet right after setup, so its presence is polled before
                // the tap.
                return centre.findViewById(R.id.money_button) != null;
            }
        });
        centre.findViewById(R.id.money_button).performClick();
        return open(centre, PFMoneyActivity.class);
    }

    /** The personal centre's wallet: a tap on its 我的资产 row. */
    private static PFWalletActivity wallet(PFPersonalCenterFragment centre) throws Exception {
        final ListView rows = list(centre);
        awaitFrames("the assets row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return position(rows, "我的资产") >= 0;
            }
        });
        int assets = position(rows, "我的资产");
        // The click passes no view, only the row's position.
        rows.performItemClick(null, assets, 0);
        return open(centre, PFWalletActivity.class);
    }

    @Test
    public void buysAnItemWithCoinsAndSeesTheOrderAndTheCoinsLeft() throws Exception {
        // The numbers 20, 200 and 5 are taken as given. The test later expects an order total of
        // 20.00元, a coin cost of 200, and 500 − 200 = 300 coins left.
        backend.addItem(backend.addItemCategory("配件" + me), "古筝琴弦" + me, false, 20, 200, 5);
        backend.setCoin(me, 500);

        PFWalletActivity wallet = wallet(centre());
        final ListView walletRows = list(wallet);
        tap(walletRows, "商店");
        final PFConvertActivity store = open(wallet, PFConvertActivity.class);
        // the store's category cells lead to the category's own page
        final View[] category = new View[1];
        awaitFrames("the category", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                category[0] = AppHost.withText(store.findViewById(R.id.headList), "配件" + me);
                return category[0] != null;
            }
        });
        category[0].performClick();
        PFCategoryActivity accessories = open(store, PFCategoryActivity.class);
        tap(((PullToRefreshGridView) accessories.findViewById(R.id.chatlist_listview)).getRefreshableView(), "古筝琴弦" + me);

        PFGoodsDetailActivity detail = open(accessories, PFGoodsDetailActivity.class);
        assertEquals("古筝琴弦" + me, ((TextView) detail.findViewById(R.id.goods_detail_title)).getText().toString());
        detail.findViewById(R.id.goods_detail_buy).performClick();
        PFGoodsBuyActivity buy = open(detail, PFGoodsBuyActivity.class);
        buy.findViewById(R.id.goods_buy_submit).performClick();

        final PFGoodsOrderPayActivity pay = open(buy, PFGoodsOrderPayActivity.class);
        tap((ListView) pay.findViewById(R.id.pay_type_list), "约豆支付");
        // The success dialog's 确定 leads on to the order detail screen opened next.
        AppHost.withText(awaitDialogWith("购买成功").getWindow().getDecorView(), "确定").performClick();

        // the order, finished, and the coins it took
        final PFGoodsOrderDetailActivity order = open(pay, PFGoodsOrderDetailActivity.class);
        awaitFrames("the order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "交易完成".equals(((TextView) order.findViewById(R.id.goods_order_status)).getText().toString());
            }
        });
        assertEquals("古筝琴弦" + me, ((TextView) order.findViewById(R.id.goods_order_title)).getText().toString());
        assertEquals("订单总价: 20.00元", ((TextView) order.findViewById(R.id.goods_order_total)).getText().toString());
        JsonArray trades = backend.itemTrades(me);
        assertEquals(1, trades.size());
        // The backend must hold exactly one trade for the user, already finished.
        assertEquals("FINISHED", trades.get(0).getAsJsonObject().get("status").getAsString());

        // the wallet's coins: the balance left and the statement's row
        tap(walletRows, "约豆");
        final PFInsertCoinActivity coins = open(wallet, PFInsertCoinActivity.class);
        awaitFrames("the coins left", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 500 set by setCoin, minus the 200 the purchase took, is 300.
                return "约豆余额: 300".equals(((TextView) coins.findViewById(R.id.insert_coin_balance)).getText().toString());
            }
        });
        ((PFHeader) coins.findViewById(R.id.insert_coin_header)).getmRightBtn().performClick();
        final ListView statement = list(open(coins, PFCoinTradesActivity.class));
        awaitFrames("the purchase in the coin statement", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The trailing '\n' makes the match end where a TextView's text ends, so the
                // search matches the row whose text view ends in 购买商品.
                return position(statement, "购买商品\n") >= 0;
            }
        });
        String row = textOf(statement.getAdapter().getView(position(statement, "购买商品\n"), null, statement));
        assertTrue(row, row.contains("-200") && row.contains("古筝琴弦" + me + " x1"));
    }

    @Test
    public void anUnpaidOrderIsRefusedWhenTheCoinsAreShort() throws Exception {
        // Category 0 and the numbers 8, 80 and 3 are taken as given; this test depends only on 30
        // coins being too few to pay.
        int item = backend.addItem(0, "松香" + me, false, 8, 80, 3);
        backend.setCoin(me, 30);
        // ordered earlier, from this user's phone, and left unpaid
        JsonObject body = new JsonObject();
        body.addProperty("userId", me);
        body.addProperty("itemId", item);
        body.addProperty("quantity", 1);
        // The order is placed through the API with this user's login and is never paid, so it is
        // listed as unpaid.
        Accounts.post(backend.baseUrl() + "/api/item_trade/order", body.toString(), login);

        final PFPersonalCenterFragment centre = centre();
        awaitFrames("the orders button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return centre.findViewById(R.id.orders_button) != null;
            }
        });
        centre.findViewById(R.id.orders_button).performClick();
        PFAllOrdersActivity all = open(centre, PFAllOrdersActivity.class);
        tap(list(all), "商品订单");
        PFGoodsOrderActivity orders = open(all, PFGoodsOrderActivity.class);
        final View[] payButton = new View[1];
        final ViewGroup pages = (ViewGroup) orders.findViewById(R.id.pager);
        awaitFrames("the unpaid order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = AppHost.withText(pages, "松香" + me);
                // The 付款 button is looked for among the siblings of the view showing the item's
                // name, so only that order's button is taken.
                payButton[0] = row == null ? null : AppHost.withText((View) row.getParent(), "付款");
                return payButton[0] != null;
            }
        });
        payButton[0].performClick();

        final PFGoodsOrderPayActivity pay = open(orders, PFGoodsOrderPayActivity.class);
        awaitFrames("the order to pay", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pay.findViewById(R.id.pay_type_list) != null;
            }
        });
        tap((ListView) pay.findViewById(R.id.pay_type_list), "约豆支付");
        // The dialog's text must name the current balance, 30, as set above.
        awaitDialogWith("约豆不足，当前约豆30，请先充值");
        assertEquals(30, backend.user(String.valueOf(me)).get("coin").getAsInt());
        // After the refusal, both the coins and the order's ORDER status must be unchanged.
        assertEquals("ORDER", backend.itemTrades(me).get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void theGoodsOrdersStillShowWhenTheScreenTurns() throws Exception {
        int item = backend.addItem(0, "松香" + me, false, 8, 80, 3);
        JsonObject body = new JsonObject();
        body.addProperty("userId", me);
        body.addProperty("itemId", item);
        body.addProperty("quantity", 1);
        Accounts.post(backend.baseUrl() + "/api/item_trade/order", body.toString(), login);

        // the all-orders screen's 商品订单, turned while its order shows: the order shows again
        final ActivityController<PFGoodsOrderActivity> orders = Robolectric.buildActivity(PFGoodsOrderActivity.class).setup();
        Callable<Boolean> shown = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The callable reads orders.get() on every call, so after recreate it inspects the
                // new instance and not the destroyed one.
                return AppHost.withText(orders.get().findViewById(R.id.pager), "松香" + me) != null;
            }
        };
        awaitFrames("the order", shown);
        // Destroys and recreates the activity as a configuration change would, such as turning the
        // screen.
        orders.recreate();
        awaitFrames("the order after the turn", shown);
    }

    @Test
    public void appliesToWithdrawAndSeesItInTheCashStatement() throws Exception {
        backend.setCash(me, 100);
        // 100 in cash and teacher approval are in place before the balance screen opens; the test
        // later expects 100 − 50 = 50.00 left.
        backend.approveTeacher(me);

        // the balance screen's 提现, not bound to WeChat yet (绑定微信): WeChat asks the user, who approves
        // as the WeChat account wx<me>; once bound, the withdrawal page opens, whose link opens the form
        final PFMoneyActivity money = balance();
        final TextView encash = (TextView) money.findViewById(R.id.price_tail);
        awaitFrames("绑定微信", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return encash.isShown() && "绑定微信".equals(encash.getText().toString());
            }
        });
        encash.performClick();
        WXAPIFactory.testConfirm(money, WXAPIFactory.testSent.get(WXAPIFactory.testSent.size() - 1), "wx" + me);
        // The answer screen must already be finishing right after setup, before the web page is
        // opened.
        assertTrue(open(money, WXEntryActivity.class).isFinishing());
        WebViewActivity page = open(money, WebViewActivity.class);
        assertEquals("wx" + me, backend.user(String.valueOf(me)).get("wx_unionid").getAsString());
        WebView web = (WebView) page.findViewById(R.id.webview);
        // Fetches the page the web view last loaded over a real connection. The \A delimiter makes
        // Scanner return the whole stream as one token.
        String html = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The apply link must have its id before its href, in this exact form.
        Matcher apply = Pattern.compile("id=\"apply\" href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, apply.find());
        // The link is handed to the app's own WebViewClient, which must start the form screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, apply.group(1));
        PFEnchashmentActivity form = open(page, PFEnchashmentActivity.class);
        ((EditText) form.findViewById(R.id.input_name)).setText("张三");
        ((EditText) form.findViewById(R.id.input_email)).setText("zhangsan@example.com");
        ((EditText) form.findViewById(R.id.input_verify)).setText("50");
        form.findViewById(R.id.button_login_activity_main).performClick();
        // The success dialog's 确定 leads on to the withdrawal history opened next.
        AppHost.withText(awaitDialogWith("申请提现成功").getWindow().getDecorView(), "确定").performClick();

        PFEnchashmentHistoryActivity history = open(form, PFEnchashmentHistoryActivity.class);
        final ListView records = list(history);
        awaitFrames("the application", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return position(records, "申请中") >= 0;
            }
        });
        assertEquals(1, backend.withdrawals(me).size());
        // Exactly one withdrawal is recorded, still in the APPLY state.
        assertEquals("APPLY", backend.withdrawals(me).get(0).getAsJsonObject().get("status").getAsString());

        // the balance screen's statement, the personal centre opened again
        final PFMoneyActivity balance = balance();
        final PFHeader header = (PFHeader) balance.findViewById(R.id.chatlist_header);
        awaitFrames("the statement button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return header.getmRightBtn().getVisibility() == View.VISIBLE
                        && " 50.00".equals(((TextView) balance.findViewById(R.id.price_content)).getText().toString());
            }
        });
        header.getmRightBtn().performClick();
        PFChashTradesActivity statement = open(balance, PFChashTradesActivity.class);
        final ListView rows = list(statement);
        awaitFrames("the withdrawal in the statement", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return position(rows, "提现") >= 0;
            }
        });
        String row = textOf(rows.getAdapter().getView(position(rows, "提现"), null, rows));
        // The statement row for 提现 must show the amount taken, -50.00.
        assertTrue(row, row.contains("-50.00"));
    }

    @Test
    public void aWeixinTopUpStaysUnpaidUnlessThePaymentIsConfirmed() throws Exception {
        final PFMoneyActivity money = balance();
        final ViewGroup tags = (ViewGroup) money.findViewById(R.id.flowView);
        awaitFrames("the top-ups", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.withText(tags, "充值10元") != null;
            }
        });

        AppHost.withText(tags, "充值10元").performClick();
        // The top-up tag opens a dialog whose first AdapterView lists the pay channels; 微信 is
        // chosen.
        tap(adapterView(ShadowDialog.getLatestDialog().getWindow().getDecorView()), "微信");
        // With testPays false, as endApp leaves it, the payment ends cancelled.
        awaitDialogWith("支付已取消");
        // the app tells the server the payment was given up
        awaitFrames("the cancelled order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The cancelled status reaches the backend asynchronously, so it is polled rather
                // than read once.
                return "CANCELLED".equals(backend.topUps(me).get(0).getAsJsonObject().get("status").getAsString());
            }
        });
        JsonArray orders = backend.topUps(me);
        assertEquals(1, orders.size());
        assertEquals("wxpay", orders.get(0).getAsJsonObject().get("payChannel").getAsString());
        assertEquals("10.00", orders.get(0).getAsJsonObject().get("rmb").getAsString());
        // Nothing was paid, so the balance still reads " 0.00".
        assertEquals(" 0.00", ((TextView) money.findViewById(R.id.price_content)).getText().toString());

        // paid: WeChat pay answers paid and its server confirms the order before the app hears it
        PFPayer.testPays(true);
        AppHost.withText(tags, "充值10元").performClick();
        tap(adapterView(ShadowDialog.getLatestDialog().getWindow().getDecorView()), "微信");
        long end = System.currentTimeMillis() + 30000;
        // Polls the backend without pumping the main looper, up to 30 s, until the second order
        // exists.
        while (backend.topUps(me).size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Index 1 is taken as this new order, index 0 being the cancelled one. payTopUp confirms
        // it on the server's side and must return true before the app's success dialog is awaited.
        assertEquals(true, backend.payTopUp(backend.topUps(me).get(1).getAsJsonObject().get("tradeId").getAsString()));
        awaitDialogWith("成功！");
        awaitFrames("the new balance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The 10元 top-up raises the balance from " 0.00" to " 10.00".
                return " 10.00".equals(((TextView) money.findViewById(R.id.price_content)).getText().toString());
            }
        });
    }

    @Test
    public void aWithdrawalOfMoreDigitsThanTheFormTakesIsRefused() throws Exception {
        // the withdrawal page's link opens the form
        PFMoneyActivity money = balance();
        // Acts as if the withdrawal page's apply link were pressed, without loading that page.
        DefaultRequestHandler.webViewUrlPressed(AppConstants.PLATFORM_MUSIC_WEB_SERVER + "/transfer/apply", money);
        PFEnchashmentActivity form = open(money, PFEnchashmentActivity.class);
        ((EditText) form.findViewById(R.id.input_name)).setText("张三");
        ((EditText) form.findViewById(R.id.input_email)).setText("zhangsan@example.com");
        ((EditText) form.findViewById(R.id.input_verify)).setText("50000000000");
        form.findViewById(R.id.button_login_activity_main).performClick();
        awaitDialogWith("金额不正确");
        // The refusal dialog shows and no withdrawal is recorded.
        assertEquals(0, backend.withdrawals(me).size());
    }

    @Test
    public void aTopUpAmountTooLongForANumberIsRefused() throws Exception {
        final PFMoneyActivity money = balance();
        awaitFrames("the amount field", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The amount field's container must be visible before text is typed into the edit
                // box.
                return money.findViewById(R.id.money_input).getVisibility() == View.VISIBLE;
            }
        });
        ((EditText) money.findViewById(R.id.money_edit)).setText("10000000000");
        money.findViewById(R.id.money_confirm_button).performClick();
        awaitDialogWith("请输入正确的金额");
        // The refusal dialog shows and no top-up order reaches the backend.
        assertEquals(0, backend.topUps(me).size());
    }
}
