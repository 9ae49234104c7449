/*
 * Builds the ask form from the teacher's profile reply and publishes the question through
 * RoboSpice requests. Each reply comes back to onRequestSuccess, which tells the three requests
 * apart by their tag. The fields questionId, mTradeId and mOptions are filled from the publish
 * reply and then read by onSubmit, showPayDialog and onAsked. The pay dialog sends the trade id to
 * a PFPayer or to the cash pay request. PFPayer results arrive through the PayerListener
 * callbacks, and cash results arrive through the questionPayTag reply; both end in onAsked.
 */
package com.jalritec.ychmusic.activity3.question;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.model.UserBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

import java.util.ArrayList;

/**
 * 提问: asks a teacher a paid question. The teacher's profile gives the price range the asker
 * chooses from (price_min to price_max, price_commend first). The question is published, and a
 * question with a price comes back with its trade and pay options: the asker pays it with his
 * cash balance, Alipay or WeChat pay, as an answer is bought on QuestionAnswerActivity. Once paid,
 * the question opens on QuestionAnswerActivity and the "my questions" lists reload.
 * Opened from the teacher cards of QuestionSearchActivity and the ask button of the teacher's
 * profile (PersonalInfoActivity), with the teacher's user id.
 */
public class PFAskQuestionActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface, PFPayer.PayerListener {

    /**
     * Intent extra key that carries the teacher's user id from createActivity to onCreate.
     */
    private static final String INTENT_PARAM_USERID = "userId";

    /**
     * Request tags: onRequestSuccess compares request.getTag() against these to decide which reply
     * it is handling, so each request must be started with its own tag.
     */
    private static final String teacherRequestTag = "teacherRequestTag";
    private static final String publishRequestTag = "publishRequestTag";
    private static final String questionPayTag = "questionPayTag";

    private PFHeader mHeaderLayout;
    private InstrumentedDraweeView teacherAvatar;
    private TextView teacherName;
    private TextView teacherDesc;
    private TextView priceTips;
    private EditText questionTitle;
    private EditText questionPrice;
    private Button submit;
    private AlertDialog alertDialog;

    /**
     * The teacher asked.
     */
    private int userId;
    private UserBean.Teacher teacher;
    /**
     * Bounds of the allowed price, set by onTeacher and checked inclusively in checkPrice. They
     * stay 0 until the profile arrives, and submit stays disabled until then.
     */
    private float priceMin = 0;
    private float priceMax = 0;

    /**
     * Set once the question is published; a question already published but not yet paid is paid
     * again on the next submit instead of being published twice.
     */
    private int questionId = 0;
    /**
     * Id of the trade taken from the publish reply's questionTrade. A non-empty value means the
     * question still has to be paid, and onSubmit goes straight to the pay dialog.
     */
    private String mTradeId;
    /**
     * Options object of the publish reply. It supplies the pay tips HTML and the list of pay
     * channels; when it is null, payOptions falls back to defaults.
     */
    private PFGoodsBuyActivity.Options mOptions;

    /**
     * Builds the intent for this screen; userId is the teacher who will be asked.
     */
    public static Intent createActivity(Context context, int userId) {
        Intent intent = new Intent(context, PFAskQuestionActivity.class);
        intent.putExtra(INTENT_PARAM_USERID, userId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_question);
        // A missing extra gives 0, and the profile request is then made for user 0.
        userId = getIntent().getIntExtra(INTENT_PARAM_USERID, 0);
        initViews();
        initEvents();
        // Runs after initViews because its reply writes into the views found there.
        loadTeacher();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.ask_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("提问", "");
        teacherAvatar = (InstrumentedDraweeView) findViewById(R.id.teacher_avatar);
        teacherName = (TextView) findViewById(R.id.teacher_name);
        teacherDesc = (TextView) findViewById(R.id.teacher_desc);
        priceTips = (TextView) findViewById(R.id.price_tips);
        questionTitle = (EditText) findViewById(R.id.question_title);
        questionPrice = (EditText) findViewById(R.id.question_price);
        submit = (Button) findViewById(R.id.ask_submit);
        questionTitle.setHint("请描述你的问题");
        questionPrice.setHint("提问价格");
        submit.setText("付费提问");
        // Asking waits for the teacher's price range.
        submit.setEnabled(false);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    private void loadTeacher() {
        String url = PFInterface.userProfileUrl(userId);
        // The reply arrives in onRequestSuccess under teacherRequestTag, or in onRequestFailed.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false, teacherRequestTag, 0, this));
    }

    /**
     * Shows the teacher and his price range. A user who is no teacher, or a teacher who takes no
     * questions, cannot be asked.
     */
    private void onTeacher(UserBean user) {
        // teacher is cleared when no user came back, so the check below also covers a missing
        // profile.
        teacher = user != null ? user.teacher : null;
        if (user != null) {
            teacherName.setText(user.nickname);
            if (!TextUtils.isEmpty(user.portrait)) {
                PFFrescoUtils.loadImageIconWithAttachmentId(user.portrait, teacherAvatar, this);
            }
        }
        // Both flags must equal "1", compared ignoring case. Otherwise the tip says questions are
        // closed and submit stays disabled.
        if (user == null || !"1".equalsIgnoreCase(user.is_teacher) || teacher == null
                || !"1".equalsIgnoreCase(teacher.q_enable)) {
            priceTips.setText("该老师暂未开启提问");
            submit.setEnabled(false);
            return;
        }
        if (!TextUtils.isEmpty(teacher.service)) {
            teacherDesc.setText(teacher.service);
        }
        // Worked example: price_min "5" with an empty price_max gives min 5 and max 0; max is
        // raised to 5, so the price is fixed.
        priceMin = parsePrice(teacher.price_min);
        priceMax = parsePrice(teacher.price_max);
        if (priceMax < priceMin) {
            priceMax = priceMin;
        }
        // The recommended price prefills the field only when it lies inside the range. With min 5,
        // max 20 and commend 30, the field shows "5.00".
        float commend = parsePrice(teacher.price_commend);
        if (commend < priceMin || commend > priceMax) {
            commend = priceMin;
        }
        questionPrice.setText(formatPrice(commend));
        // A real range shows "min~max" and leaves the field editable. Equal bounds show a single
        // price and lock the field.
        if (priceMax > priceMin) {
            priceTips.setText(Html.fromHtml("提问价格: <font color='" + getResources().getColor(R.color.orange_price) + "' >￥"
                    + formatPrice(priceMin) + "~" + formatPrice(priceMax) + "</font>"));
        } else {
            // A fixed price: nothing to choose.
            priceTips.setText(Html.fromHtml("提问价格: <font color='" + getResources().getColor(R.color.orange_price) + "' >￥"
                    + formatPrice(priceMin) + "</font>"));
            questionPrice.setEnabled(false);
        }
        submit.setEnabled(true);
    }

    /**
     * An empty or unparseable price becomes 0, so a missing price_min lets 0 through as the lower
     * bound.
     */
    private static float parsePrice(String price) {
        if (TextUtils.isEmpty(price)) {
            return 0;
        }
        try {
            return Float.valueOf(price.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String formatPrice(float price) {
        // Always two decimals: 5 becomes "5.00" and 12.5 becomes "12.50".
        return String.format("%.2f", price);
    }

    private boolean checkTitle() {
        if (TextUtils.isEmpty(questionTitle.getText().toString().trim())) {
            showCustomToast("请输入你的问题");
            return false;
        }
        return true;
    }

    /**
     * Both bounds are inclusive. With min 5 and max 20, "20" passes, while "20.01" and "4.99" are
     * rejected with the range toast.
     */
    private boolean checkPrice() {
        String text = questionPrice.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            showCustomToast("请输入提问价格");
            return false;
        }
        float price;
        try {
            price = Float.valueOf(text);
        } catch (NumberFormatException e) {
            showCustomToast("请输入正确的提问价格");
            return false;
        }
        if (price < priceMin || price > priceMax) {
            showCustomToast("提问价格应在￥" + formatPrice(priceMin) + "~" + formatPrice(priceMax) + "之间");
            return false;
        }
        return true;
    }

    private void onSubmit() {
        // A guest is sent to phone login with request code 10 and has to tap submit again
        // afterwards.
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            Intent intent = new Intent(this, PFPhoneLoginActivity.class);
            startActivityForResult(intent, 10);
            return;
        }
        // Asking oneself is refused before any request is made.
        if (userId == AccountInfoManager.sharedManager().loginUserId()) {
            showCustomToast("不能向自己提问");
            return;
        }
        // Published already, only the payment is left.
        if (questionId > 0 && !TextUtils.isEmpty(mTradeId)) {
            showPayDialog(mTradeId);
            return;
        }
        // && stops at the first failing check, so at most one toast is shown per tap.
        if (checkTitle() && checkPrice()) {
            publish();
        }
    }

    /**
     * Sends the price as the trimmed text the user typed, not the parsed float. The title is
     * trimmed too.
     */
    private void publish() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("toUserId", userId);
            jsonObject.put("title", questionTitle.getText().toString().trim());
            jsonObject.put("price", questionPrice.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The loading dialog is dismissed by onRequestSuccess or onRequestFailed, whichever
        // receives the reply.
        showLoadingDialog("请稍后...");
        String url = PFInterface.questionPublishUrl();
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), publishRequestTag, this));
    }

    /**
     * Pays the question's trade with the cash balance.
     */
    private void payWithCash(String id) {
        showLoadingDialog("请稍后...");
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = PFInterface.questionPayUrl();
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), questionPayTag, this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String response, String url) {
        // Dismissed first so that every reply path, including errors, clears the loading dialog.
        dismissLoadingDialog();
        try {
            JSONObject jsonRoot = new JSONObject(response);
            // A reply without errorCode reads as 0 and is treated as success.
            int errorCode = jsonRoot.optInt("errorCode");
            if (errorCode != 0) {
                // Code 5 has already been shown to the user by RoboSpiceInstance.
                if (errorCode != 5) {
                    String detail = jsonRoot.optString("errorDetail");
                    // A failed profile load only shows the generic load-failed toast, and submit
                    // stays disabled.
                    if (teacherRequestTag.equals(request.getTag())) {
                        onRequestFailed(request, url);
                    } else if (questionPayTag.equals(request.getTag())) {
                        showAlertDialog("支付结果", TextUtils.isEmpty(detail) ? "支付失败" : detail);
                    } else {
                        showAlertDialog("提示", TextUtils.isEmpty(detail) ? "提问失败" : detail);
                    }
                }
                return;
            }
            Gson gson = new Gson();
            if (teacherRequestTag.equals(request.getTag())) {
                UserBean user = null;
                // isNull is also true for a missing key. A reply without a user therefore reaches
                // onTeacher with null and shows questions as closed.
                if (!jsonRoot.isNull("user")) {
                    user = gson.fromJson(jsonRoot.optJSONObject("user").toString(), UserBean.class);
                }
                onTeacher(user);
            } else if (publishRequestTag.equals(request.getTag())) {
                if (!jsonRoot.isNull("question")) {
                    QuestionBean question = gson.fromJson(jsonRoot.optJSONObject("question").toString(), QuestionBean.class);
                    // Stored so that a second submit pays this question instead of publishing it
                    // again, and so onAsked can open it.
                    questionId = question.id;
                }
                if (!jsonRoot.isNull("options")) {
                    mOptions = gson.fromJson(jsonRoot.optJSONObject("options").toString(), PFGoodsBuyActivity.Options.class);
                }
                if (!jsonRoot.isNull("questionTrade")) {
                    QuestionTradeBean tradeBean = gson.fromJson(jsonRoot.optJSONObject("questionTrade").toString(), QuestionTradeBean.class);
                    mTradeId = tradeBean.id;
                }
                // No question id counts as failure. An id with a trade id locks the form and asks
                // for payment. An id without a trade id finishes at once.
                if (questionId <= 0) {
                    showAlertDialog("提示", "提问失败");
                } else if (!TextUtils.isEmpty(mTradeId)) {
                    // The question waits for its payment before the teacher sees it.
                    questionTitle.setEnabled(false);
                    questionPrice.setEnabled(false);
                    showPayDialog(mTradeId);
                } else {
                    // Nothing to pay (a free question).
                    onAsked();
                }
            } else if (questionPayTag.equals(request.getTag())) {
                // A successful cash payment finishes the ask in the same way as a successful
                // PFPayer payment.
                onAsked();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that is not valid JSON is handled like a network failure.
            onRequestFailed(request, url);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        dismissLoadingDialog();
        showCustomToast(R.string.load_failed);
    }

    /**
     * The question is paid (or free): the lists of my questions reload, and the question opens.
     */
    private void onAsked() {
        // Closes the pay dialog if it was shown, before the activity finishes.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // Other screens listen for this action string to reload their lists; it is sent before
        // this screen closes.
        sendBroadcast(new Intent("NOTIFICATION_CONCERT_ORDER_ADD"));
        showCustomToast("提问成功");
        // finish follows, so going back does not return to a form that has already been submitted.
        startActivity(QuestionAnswerActivity.createIntent(this, questionId));
        finish();
    }

    /**
     * The pay options of the publish reply; without any, the balance, Alipay and WeChat pay.
     */
    private ArrayList<PFGoodsBuyActivity.PayOptions> payOptions() {
        ArrayList<PFGoodsBuyActivity.PayOptions> options = new ArrayList<>();
        // The server's list is used as it is, in its order. Only a null or empty list falls back
        // to the three defaults.
        if (mOptions != null && mOptions.payOptions != null && mOptions.payOptions.size() > 0) {
            options.addAll(mOptions.payOptions);
        } else {
            // These channel strings are the ones showPayDialog matches when an item is tapped, so
            // they must keep exactly this spelling.
            String[][] defaults = {{"CASH_RMB", "余额支付"}, {"alipay", "支付宝支付"}, {"wxpay", "微信支付"}};
            for (String[] item : defaults) {
                PFGoodsBuyActivity.PayOptions option = new PFGoodsBuyActivity.PayOptions();
                option.pay_channel = item[0];
                option.title = item[1];
                options.add(option);
            }
        }
        return options;
    }

    private void showPayDialog(String tradeId) {
        // A submit tap while the dialog is still open does not stack a second dialog.
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        // A fresh dialog is built each time, so tips and options follow the latest publish reply.
        alertDialog = new AlertDialog.Builder(this).create();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_question_pay, null);
        alertDialog.setView(dialogView);

        HtmlView payTips = (HtmlView) dialogView.findViewById(R.id.pay_tips);
        if (mOptions != null && !TextUtils.isEmpty(mOptions.payTips)) {
            payTips.loadHtml("<div>" + mOptions.payTips + "</div>");
            payTips.setVisibility(View.VISIBLE);
        } else {
            payTips.setVisibility(View.GONE);
        }

        final ArrayList<PFGoodsBuyActivity.PayOptions> options = payOptions();
        ListView listView = (ListView) dialogView.findViewById(R.id.pay_list);
        listView.setAdapter(new PayAdapter(options));
        // Copied into a final local so that the anonymous click listener can use it.
        final String id = tradeId;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the three known channels act. A server option with any other pay_channel
                // does nothing when tapped.
                PFGoodsBuyActivity.PayOptions option = options.get(i);
                // The bean carries only the trade id; the payer posts it to the question's own pay
                // URL.
                PFInsertCoinActivity.Bean bean = new PFInsertCoinActivity.Bean();
                bean.id = id;
                if ("alipay".equals(option.pay_channel)) {
                    // The payer reports back through onPaySeccuss or onPayFailed because the
                    // activity is set as its listener.
                    PFPayer payer = new PFPayer.PFPayerTradeAlipay(PFAskQuestionActivity.this, bean, PFInterface.questionAlipayPayUrl());
                    payer.setListener(PFAskQuestionActivity.this);
                    payer.startPay();
                } else if ("wxpay".equals(option.pay_channel)) {
                    PFPayer payer = new PFPayer.PFPayerTradeWeichat(PFAskQuestionActivity.this, bean, PFInterface.questionWXPayUrl());
                    payer.setListener(PFAskQuestionActivity.this);
                    payer.startPay();
                } else if ("CASH_RMB".equals(option.pay_channel)) {
                    payWithCash(id);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Lists the pay channels in the dialog, one row per option, in the order of the list it was
     * given.
     */
    class PayAdapter extends BaseAdapter {

        private final ArrayList<PFGoodsBuyActivity.PayOptions> options;

        PayAdapter(ArrayList<PFGoodsBuyActivity.PayOptions> options) {
            this.options = options;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int i) {
            return options.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are inflated only when the ListView has no recycled view to reuse.
            if (view == null) {
                view = LayoutInflater.from(PFAskQuestionActivity.this).inflate(R.layout.list_item_question_pay, null);
            }
            InstrumentedDraweeView icon = (InstrumentedDraweeView) view.findViewById(R.id.pay_icon);
            TextView name = (TextView) view.findViewById(R.id.pay_name);
            PFGoodsBuyActivity.PayOptions option = options.get(i);
            // Recycled rows must have their visibility reset, so the icon is hidden whenever the
            // option has none.
            if (!TextUtils.isEmpty(option.icon)) {
                icon.setVisibility(View.VISIBLE);
                PFFrescoUtils.loadImageIconWithAttachmentId(option.icon, icon, PFAskQuestionActivity.this);
            } else {
                icon.setVisibility(View.GONE);
            }
            name.setText(option.title);
            // The balance option without a title shows the balance, as on QuestionAnswerActivity.
            if ("CASH_RMB".equals(option.pay_channel) && TextUtils.isEmpty(option.title)) {
                name.setText("余额: " + AccountInfoManager.sharedManager().userPropertyRMB());
            }
            return view;
        }
    }

    @Override
    public void onPayFailed(PFPayer payer, Error error) {
        // Shows the payer's error message, or a fixed text when no Error was given. The dialog
        // stays open so the user can try another channel.
        showAlertDialog("支付结果", error != null ? error.getMessage() : "失败！");
    }

    @Override
    public void onPaySeccuss(PFPayer payer) {
        // The balance changed after paying, so the stored user property is reloaded before leaving
        // the screen.
        AccountInfoManager.sharedManager().reloadUserProperty();
        onAsked();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    /**
     * Nothing to do: initViews hides the right header button.
     */
    @Override
    public void onRightClicked() {
    }
}
