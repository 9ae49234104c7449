/*
 * Shows one course order and lets the user cancel it while it is still cancelable. onCreate reads
 * the id and an optional parcelled copy from the intent, binds that copy at once, and then asks
 * the server for the order by id. The load and the cancel both answer through onRequestSuccess and
 * onRequestFailed, which tell them apart only by request tag. Each successful reply that carries a
 * courseTrade replaces the shared data field and rebinds the views. That makes data the single
 * source for the views, for isTeacher and for isExpired. A successful cancel also broadcasts the
 * new copy.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFOrderStatus;
import com.jalritec.common.PFSystemTime;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail of one course (lesson) order: course, status, price, time, the other party and the
 * remarks. The order is loaded from the server by its id; when opened from the order list the
 * list's copy is shown until the reply arrives. An order that is still open can be cancelled
 * here, and the change is broadcast to the order lists.
 */
public class PFOrderDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {

    private static final String TAG = "PFOrderDetailActivity";
    /** Same extra names as the order list's OrderReceiver reads. */
    private static final String INTENT_PARAM_ORDER_ID = "INTENT_PARAM_ORDER_ID";
    private static final String INTENT_PARAM_ORDER = "INTENT_PARAM_ORDER";

    /**
     * Tags passed with each request; both callbacks compare them case-insensitively to tell a load
     * reply from a cancel reply.
     */
    private static final String freshRequestTag = "freshRequestTag";
    private static final String cancelRequestTag = "cancelRequestTag";

    /**
     * Stays 0 when the intent has no id, and loadOrder then sends nothing.
     */
    private int orderId = 0;
    /**
     * Current copy of the order; while it is null, bindData hides the cancel button, so
     * cancelOrder cannot be reached without one.
     */
    private PFOrderActivity.Bean data = null;

    private PFHeader mHeaderLayout;
    private TextView mCourse;
    private TextView mStatus;
    private TextView mPrice;
    private TextView mTime;
    private TextView mPersonLabel;
    private TextView mPerson;
    private TextView mRemark;
    private Button mCancel;

    /**
     * Opens the order with this id, e.g. right after it was placed.
     */
    public static Intent createActivity(Context context, int orderId) {
        Intent intent = new Intent(context, PFOrderDetailActivity.class);
        intent.putExtra(INTENT_PARAM_ORDER_ID, orderId);
        return intent;
    }

    /**
     * Opens an order of the order list; it is shown at once and then reloaded.
     */
    public static Intent createActivity(Context context, PFOrderActivity.Bean data) {
        Intent intent = new Intent(context, PFOrderDetailActivity.class);
        // data.id is a string; Integer.valueOf turns "57" into 57 but throws NumberFormatException
        // on a null or non-numeric id.
        intent.putExtra(INTENT_PARAM_ORDER_ID, Integer.valueOf(data.id));
        intent.putExtra(INTENT_PARAM_ORDER, data);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pforder_detail);
        Intent intent = getIntent();
        orderId = intent.getIntExtra(INTENT_PARAM_ORDER_ID, 0);
        // Null when opened by id only; the views then keep their layout text until the load reply
        // arrives.
        data = intent.getParcelableExtra(INTENT_PARAM_ORDER);
        initViews();
        initEvents();
        // Binding before loading shows the list's copy immediately instead of empty views while
        // the request is in flight.
        bindData();
        loadOrder();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.activity_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("订单详情", "");
        mCourse = (TextView) findViewById(R.id.order_detail_course);
        mStatus = (TextView) findViewById(R.id.order_detail_status);
        mPrice = (TextView) findViewById(R.id.order_detail_price);
        mTime = (TextView) findViewById(R.id.order_detail_time);
        mPersonLabel = (TextView) findViewById(R.id.order_detail_person_label);
        mPerson = (TextView) findViewById(R.id.order_detail_person);
        mRemark = (TextView) findViewById(R.id.order_detail_remark);
        mCancel = (Button) findViewById(R.id.order_detail_cancel);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog("提示", "确定取消该订单吗？", new OnEnsureListener() {
                    @Override
                    public void ensure(boolean isConfirm) {
                        if (isConfirm) {
                            cancelOrder();
                        }
                    }
                });
            }
        });
    }

    private void loadOrder() {
        // A missing or non-positive id sends no request, so the screen shows only what was passed
        // in.
        if (orderId <= 0) {
            return;
        }
        String url = PFInterface.courseTradeOrderInfo(orderId);
        // The reply comes back to this activity's onRequestSuccess or onRequestFailed, tagged
        // freshRequestTag.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false,
                freshRequestTag, 0, this));
    }

    private void cancelOrder() {
        JSONObject json = new JSONObject();
        try {
            // The server gets the order by id and the acting user by userId; a JSONException
            // returns before the loading dialog is shown, so no dialog is left open.
            json.put("id", orderId);
            json.put("userId", AccountInfoManager.sharedManager().loginUserId());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Both callbacks dismiss this dialog only when the tag is cancelRequestTag.
        showLoadingDialog("请稍后...");
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
                PFInterface.courseTradeCancelUrl(), json.toString(), cancelRequestTag, this));
    }

    /**
     * The logged-in user is the teacher of this order when the ids match; the other party is
     * then the student.
     */
    private boolean isTeacher() {
        // Compared as strings through String.valueOf, so teacher_id "12" matches user 12; a null
        // data or teacher_id counts as the student side.
        return data != null && data.teacher_id != null
                && data.teacher_id.equals(String.valueOf(AccountInfoManager.sharedManager().loginUserId()));
    }

    /**
     * An order still waiting for the teacher runs out at its expire time (seconds, server clock).
     */
    private boolean isExpired(PFOrderStatus status) {
        // Only ORDER status can expire; data is not null here because bindData returns early when
        // it is.
        if (status != PFOrderStatus.ORDER || TextUtils.isEmpty(data.expire)) {
            return false;
        }
        try {
            // For example, an expire of "1000" against a PFSystemTime value of 1001 counts as
            // expired. A non-numeric expire counts as not expired.
            return Long.valueOf(data.expire) < PFSystemTime.sysTimeInterval();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void bindData() {
        if (data == null) {
            mCancel.setVisibility(View.GONE);
            return;
        }
        // Each field is null-checked so a missing value shows as empty text rather than "null".
        mCourse.setText(data.course != null && data.course.title != null ? data.course.title : "");

        // A missing status maps to PFOrderStatus.NULL, and its text, colour and cancelability then
        // come from that constant.
        PFOrderStatus status = data.status != null ? PFOrderStatus.ValueOf(data.status) : PFOrderStatus.NULL;
        boolean expired = isExpired(status);
        // An expired order replaces the status text and colour, and the same flag hides the cancel
        // button further down.
        if (expired) {
            mStatus.setText("已过期");
            mStatus.setTextColor(getResources().getColor(R.color.black_light));
        } else {
            mStatus.setText(status.toString());
            mStatus.setTextColor(getResources().getColor(status.getColorRes()));
        }

        // The price string is shown as given with the yuan suffix appended, so "80" becomes "80元".
        mPrice.setText(data.price != null ? data.price + "元" : "");
        mTime.setText(TextUtils.isEmpty(data.create_time) ? "" : PFDateFormat.getTime(data.create_time));

        // The label and name switch sides: the teacher sees the student's nickname, and anyone
        // else sees the teacher's.
        if (isTeacher()) {
            mPersonLabel.setText("学员");
            mPerson.setText(data.user != null && data.user.nickname != null ? data.user.nickname : "");
        } else {
            mPersonLabel.setText("老师");
            mPerson.setText(data.teacher != null && data.teacher.nickname != null ? data.teacher.nickname : "");
        }

        // Remarks are joined on separate lines with the student's first; with neither present the
        // view shows 无.
        StringBuilder remark = new StringBuilder();
        if (!TextUtils.isEmpty(data.user_remark)) {
            remark.append("学员备注：").append(data.user_remark);
        }
        if (!TextUtils.isEmpty(data.teacher_remark)) {
            if (remark.length() > 0) {
                remark.append("\n");
            }
            remark.append("老师备注：").append(data.teacher_remark);
        }
        mRemark.setText(remark.length() > 0 ? remark.toString() : "无");

        // Recomputed on every rebind, so after each reply the button follows the latest status and
        // expiry.
        mCancel.setVisibility(status.isCancelable() && !expired ? View.VISIBLE : View.GONE);
    }

    /**
     * Tells the order lists that this order changed, carrying the new copy.
     */
    private void broadcastOrderChanged() {
        // Carries both the id and the current data under the same extra names the intents use.
        Intent intent = new Intent("NOTIFICATION_ORDER_CHANGED");
        intent.putExtra(INTENT_PARAM_ORDER_ID, orderId);
        intent.putExtra(INTENT_PARAM_ORDER, data);
        sendBroadcast(intent);
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String result, final String url) {
        // All view updates and dialogs in the reply are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "url = " + url);
                Log.i(TAG, "result = " + result);
                // Any tag other than cancelRequestTag is treated as the load reply.
                boolean cancel = cancelRequestTag.equalsIgnoreCase(request.getTag());
                if (cancel) {
                    // Dismissed before parsing so the dialog closes on every outcome, including
                    // error codes and bad JSON.
                    dismissLoadingDialog();
                }
                try {
                    JSONObject json = new JSONObject(result);
                    int errorCode = json.optInt("errorCode");
                    // A non-zero errorCode leaves data and the views unchanged.
                    if (errorCode != 0) {
                        showCustomToast(cancel ? "取消失败" : "加载失败");
                        return;
                    }
                    // A returned courseTrade replaces data wholesale. If a cancel reply lacks one,
                    // the local copy is marked CANCELED instead, so the screen and broadcast still
                    // show the cancellation.
                    if (!json.isNull("courseTrade")) {
                        data = new Gson().fromJson(json.optJSONObject("courseTrade").toString(),
                                PFOrderActivity.Bean.class);
                    } else if (cancel && data != null) {
                        data.status = PFOrderStatus.CANCELED.getName();
                    }
                    bindData();
                    // Only a successful cancel notifies the lists; a load reply just rebinds.
                    if (cancel) {
                        broadcastOrderChanged();
                        showCustomToast("订单已取消");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showCustomToast(cancel ? "取消失败" : "加载失败");
                }
            }
        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same tag check as the success path: only the cancel request opened a loading
                // dialog.
                boolean cancel = cancelRequestTag.equalsIgnoreCase(request.getTag());
                if (cancel) {
                    dismissLoadingDialog();
                }
                showCustomToast(cancel ? "取消失败" : "加载失败");
            }
        });
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }
}
