/*
 * Lets the logged-in user fill in and send a teacher certification. On creation it reads the mode
 * extra, wires the header and submit button, then fetches the earlier certification, whose reply
 * fills the four fields. Submitting checks the required fields and posts them as JSON. Both
 * requests report to this activity's callbacks, which tell them apart by request tag. In
 * registration mode, leaving by back and a successful submit both hand resultCodeModify to the
 * caller.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教师信息: shows the teacher certification the user sent before (/teacher/certification) and sends
 * school, teaching tags, phone and introduction to /teacher/apply. Opened from registration with
 * REGIST_MODE, and from the dating and official-apply screens.
 */
public class PFTeacherModifyActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        View.OnClickListener, RoboSpiceInterface {

    private static final String TAG = "PFTeacherModifyActivity";
    public static final String EXTRA_MODE = "mode";
    public static final String REGIST_MODE = "REGIST_MODE";
    /** the result code PFPhoneRegisterActivity waits for, as PFCompleteInfoActivity sends it */
    public static final int resultCodeModify = 200;

    /**
     * The tags are matched case-insensitively in the callbacks, so the two values must stay
     * distinct even ignoring case.
     */
    static final String certificationRequestTag = "certificationRequestTag";
    static final String applyRequestTag = "applyRequestTag";

    private PFHeader mHeaderLayout;
    private EditText mSchoolEdit;
    private EditText mTagsEdit;
    private EditText mPhoneEdit;
    private EditText mDescriptionEdit;
    private Button mSubmitBtn;
    /**
     * Null when the caller passed no mode; only the exact REGIST_MODE value switches on the
     * registration behaviour.
     */
    private String mode;

    public static Intent createActivity(Context context, String mode) {
        Intent intent = new Intent(context, PFTeacherModifyActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_modify);
        mode = getIntent().getStringExtra(EXTRA_MODE);
        initViews();
        initEvents();
        // Runs after initViews so the reply has fields to fill. No loading dialog is shown for
        // this fetch, and a failed fetch leaves the fields empty without any message.
        loadCertification();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.teacher_modify_header);
        mHeaderLayout.setDefaultTitle("教师信息", "");
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mSchoolEdit = (EditText) findViewById(R.id.et_teacher_school);
        mTagsEdit = (EditText) findViewById(R.id.et_teacher_tags);
        mPhoneEdit = (EditText) findViewById(R.id.et_teacher_phone);
        mDescriptionEdit = (EditText) findViewById(R.id.et_teacher_description);
        mSubmitBtn = (Button) findViewById(R.id.btn_teacher_submit);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mSubmitBtn.setOnClickListener(this);
    }

    private boolean isRegistMode() {
        return REGIST_MODE.equals(mode);
    }

    /**
     * What the user sent before fills the fields.
     */
    private void loadCertification() {
        // The lookup is keyed by the logged-in user's id, and its reply is handled under
        // certificationRequestTag in onRequestSuccess.
        String url = PFInterface.teacherCertificationUrl(AccountInfoManager.sharedManager().loginUserId());
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false,
                certificationRequestTag, 0, this));
    }

    private void submit() {
        String school = mSchoolEdit.getText().toString().trim();
        String tags = mTagsEdit.getText().toString().trim();
        String phone = mPhoneEdit.getText().toString().trim();
        String description = mDescriptionEdit.getText().toString().trim();
        // Text is trimmed first, so spaces alone count as empty. Only the tags and the phone are
        // required; school and introduction may be sent empty.
        if (TextUtils.isEmpty(tags)) {
            showAlertDialog("提示", "请填写擅长乐器");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            showAlertDialog("提示", "请填写联系电话");
            return;
        }
        // Opened only after validation passes. Either callback closes it, and so does the catch
        // below.
        showLoadingDialog("正在提交,请稍后...");
        try {
            int userId = AccountInfoManager.sharedManager().loginUserId();
            JSONObject data = new JSONObject();
            data.put("userId", userId);
            data.put("school", school);
            data.put("teach_tags", tags);
            data.put("phone", phone);
            data.put("description", description);
            Log.i(TAG, "data = " + data.toString());
            // The body is the JSON text, e.g. {"userId":12,"school":"",...}, and the same user id
            // also goes into the URL.
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
                    PFInterface.teacherApplyUrl(userId), data.toString(), applyRequestTag, this));
        } catch (JSONException e) {
            // If building the body fails, nothing is sent, so the dialog opened above is closed
            // here without a message.
            dismissLoadingDialog();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_teacher_submit) {
            submit();
        }
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onBackPressed() {
        // the account is already made when registration opens this page, so leaving it ends the
        // registration too
        if (isRegistMode()) {
            // The caller gets the same code here as after a successful submit.
            setResult(resultCodeModify);
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                try {
                    JSONObject json = new JSONObject(msg);
                    // A missing errorCode reads as 0, which is treated as success below.
                    int errorCode = json.optInt("errorCode");
                    if (request.getTag().equalsIgnoreCase(certificationRequestTag)) {
                        JSONObject cert = json.optJSONObject("certification");
                        // Any other errorCode, or a missing certification object, leaves the
                        // fields as they are.
                        if (errorCode == 0 && cert != null) {
                            mSchoolEdit.setText(cert.optString("school"));
                            mTagsEdit.setText(cert.optString("teach_tags"));
                            mPhoneEdit.setText(cert.optString("phone"));
                            mDescriptionEdit.setText(cert.optString("description"));
                        }
                    } else if (request.getTag().equalsIgnoreCase(applyRequestTag)) {
                        if (errorCode == 0) {
                            showCustomToast("提交成功，请等待审核");
                            // Success refreshes the cached teacher summary, returns
                            // resultCodeModify and closes the screen in every mode, not just
                            // registration.
                            AccountInfoManager.sharedManager().reloadTeacherSummary();
                            setResult(resultCodeModify);
                            finish();
                        } else if (!TextUtils.isEmpty(json.optString("errorDetail"))) {
                            showCustomToast(json.optString("errorDetail"));
                        } else {
                            showCustomToast("提交失败，请稍后重试");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparsable reply is handled like a network failure, so a failed submit
                    // still gets a message.
                    onRequestFailed(request, url);
                }
            }
        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                // Only a failed submit is reported to the user; a failed certification fetch stays
                // silent.
                if (request.getTag().equalsIgnoreCase(applyRequestTag)) {
                    showCustomToast("网络请求失败，请稍后重试");
                }
            }
        });
    }
}
