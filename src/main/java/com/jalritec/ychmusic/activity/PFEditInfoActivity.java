/*
 * Edits the user's profile and, for a teacher, the photos of their certification, then saves them
 * in a fixed chain. Values come from the launch intent, with the logged-in account as fallback.
 * Sub-screens return new description, tags, ID card sides or certificate list through
 * onActivityResult. Saving uploads any photo that is still a local path to Qiniu and swaps in the
 * returned attachment id. It then posts the profile and, only if photos changed, re-posts the
 * certification with the new ids. Each network answer is told apart by its request tag in
 * onRequestSuccess, which advances the chain to saved(). Photo uploads and the profile and
 * certification requests share the photo, counter and flag fields.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.model.UserBean;
import com.jalritec.qiniu.Conf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑资料: the logged-in user edits their nickname, signature (a teacher's introduction, through
 * TextInputActivity) and skill tags (InputTagsActivity), saved to /user/modifyprofile. A teacher
 * also keeps the ID card (PFUploadIDActivity) and other certificate photos
 * (PFUploadCertificateActivity) of their certification: new photos are uploaded to Qiniu and their
 * attachment ids sent with the certification to /teacher/apply. Saving finishes with RESULT_OK and
 * the saved nickname, description and tags as extras; the stored profile is reloaded.
 */
public class PFEditInfoActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        View.OnClickListener, RoboSpiceInterface {

    private static final String TAG = "PFEditInfoActivity";
    /**
     * Request codes for the four sub-screens; onActivityResult switches on them to know which
     * value came back.
     */
    private static final int REQUEST_DESCRIPTION = 1;
    private static final int REQUEST_TAGS = 2;
    private static final int REQUEST_IDCARD = 3;
    private static final int REQUEST_CERTIFICATES = 4;

    /**
     * Tags identify which request an answer belongs to in onRequestSuccess and onRequestFailed.
     */
    static final String profileRequestTag = "profileRequestTag";
    static final String certificationRequestTag = "certificationRequestTag";
    static final String applyRequestTag = "applyRequestTag";

    private PFHeader mHeaderLayout;
    private EditText mNicknameEdit;
    private TextView mDescriptionTitle;
    private TextView mDescriptionText;
    private TextView mTagsText;
    private View mTeacherLayout;
    private TextView mIdcardText;
    private TextView mCertificatesText;

    /**
     * The user whose profile and certification are posted; it defaults to the logged-in user.
     */
    private int userId;
    private String description;
    private String tags;

    /** the certification the teacher sent before; null for a user who has none */
    private JSONObject certification;
    /**
     * Each ID card side and each certificate entry holds either a digits-only attachment id or a
     * local file path still to upload; empty means none.
     */
    private String idcardFront = "";
    private String idcardBack = "";
    /** attachment ids or local paths, comma separated */
    private String certificates = "";
    /**
     * Set when a photo screen returns a change; only then does saving upload photos and send the
     * certification.
     */
    private boolean documentsChanged;
    /**
     * Uploads still outstanding in the current save; the last one to succeed triggers saveProfile.
     */
    private int pendingUploads;
    /**
     * Set by the first failed upload so later callbacks do nothing and the save stops there.
     */
    private boolean uploadFailed;

    /**
     * data may be null; onCreate then takes the nickname from userName and the rest from the
     * logged-in account.
     */
    public static Intent createActivity(Context context, int userId, String userName, UserBean data) {
        Intent intent = new Intent(context, PFEditInfoActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userName", userName);
        intent.putExtra("data", data);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);
        AccountInfoManager account = AccountInfoManager.sharedManager();
        Intent intent = getIntent();
        // Without a userId extra the logged-in user's id is used.
        userId = intent.getIntExtra("userId", account.loginUserId());
        UserBean data = intent.getParcelableExtra("data");
        // Nickname order: the bean's non-empty nickname, then the userName extra, then the
        // account's stored nickname.
        String nickname = data != null && !TextUtils.isEmpty(data.nickname) ? data.nickname
                : intent.getStringExtra("userName");
        if (TextUtils.isEmpty(nickname)) {
            nickname = account.loginUserNickname();
        }
        // Only a null field falls back to the account, so an empty description passed in stays
        // empty.
        description = data != null && data.description != null ? data.description : account.loginUserDescription();
        tags = data != null && data.tags != null ? data.tags : account.loginUserTag();

        initViews();
        initEvents();
        mNicknameEdit.setText(nickname);
        showValues();
        // Only teachers load the certification; until it answers, certification stays null and
        // saving skips the photos.
        if (account.isTeacher()) {
            loadCertification();
        }
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.edit_info_header);
        mHeaderLayout.setDefaultTitle("编辑资料", "");
        mHeaderLayout.getmRightBtn().setVisibility(View.VISIBLE);
        mHeaderLayout.getmRightBtn().setText("保存");
        mNicknameEdit = (EditText) findViewById(R.id.et_edit_info_nickname);
        mDescriptionTitle = (TextView) findViewById(R.id.tv_edit_info_description_title);
        mDescriptionText = (TextView) findViewById(R.id.tv_edit_info_description);
        mTagsText = (TextView) findViewById(R.id.tv_edit_info_tags);
        mTeacherLayout = findViewById(R.id.ll_edit_info_teacher);
        mIdcardText = (TextView) findViewById(R.id.tv_edit_info_idcard);
        mCertificatesText = (TextView) findViewById(R.id.tv_edit_info_certificates);
        // TextInputActivity titles itself the same way
        mDescriptionTitle.setText(AccountInfoManager.sharedManager().isTeacher() ? "个人简介" : "个性签名");
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        findViewById(R.id.ll_edit_info_description).setOnClickListener(this);
        findViewById(R.id.ll_edit_info_tags).setOnClickListener(this);
        findViewById(R.id.ll_edit_info_idcard).setOnClickListener(this);
        findViewById(R.id.ll_edit_info_certificates).setOnClickListener(this);
    }

    private void showValues() {
        mDescriptionText.setText(description);
        mTagsText.setText(tags);
        // Counts the filled ID card sides: two show 已上传, one shows 已上传1张, none shows 未上传.
        int idcards = (TextUtils.isEmpty(idcardFront) ? 0 : 1) + (TextUtils.isEmpty(idcardBack) ? 0 : 1);
        mIdcardText.setText(idcards == 2 ? "已上传" : idcards == 1 ? "已上传1张" : "未上传");
        // For example, certificates "12, ,34" counts 2 photos and shows 2张.
        int photos = certificateList().size();
        mCertificatesText.setText(photos > 0 ? photos + "张" : "未上传");
    }

    /**
     * Splits certificates on commas, trimming each piece and dropping empty ones. "12,
     * ,/sdcard/a.jpg" gives ["12", "/sdcard/a.jpg"], and an empty string gives an empty list.
     */
    private List<String> certificateList() {
        List<String> list = new ArrayList<String>();
        for (String s : certificates.split(",")) {
            if (!TextUtils.isEmpty(s.trim())) {
                list.add(s.trim());
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_edit_info_description) {
            Intent intent = new Intent(this, TextInputActivity.class);
            intent.putExtra("value", description);
            startActivityForResult(intent, REQUEST_DESCRIPTION);
        } else if (id == R.id.ll_edit_info_tags) {
            Intent intent = new Intent(this, InputTagsActivity.class);
            intent.putExtra("value", tags);
            startActivityForResult(intent, REQUEST_TAGS);
        } else if (id == R.id.ll_edit_info_idcard) {
            // The photo screens receive the current ids or paths so they can show what is already
            // there.
            startActivityForResult(PFUploadIDActivity.createIntent(this, idcardFront, idcardBack), REQUEST_IDCARD);
        } else if (id == R.id.ll_edit_info_certificates) {
            List<String> list = certificateList();
            startActivityForResult(PFUploadCertificateActivity.createIntent(this,
                    list.toArray(new String[list.size()])), REQUEST_CERTIFICATES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result leaves every value as it was.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_DESCRIPTION:
                description = data.getStringExtra("value");
                break;
            case REQUEST_TAGS:
                tags = data.getStringExtra("value");
                break;
            case REQUEST_IDCARD:
                // Each side is replaced only when its extra is present, so a new back keeps the
                // old front.
                if (data.hasExtra("path_f")) {
                    idcardFront = data.getStringExtra("path_f");
                    documentsChanged = true;
                }
                if (data.hasExtra("path_b")) {
                    idcardBack = data.getStringExtra("path_b");
                    documentsChanged = true;
                }
                break;
            case REQUEST_CERTIFICATES:
                // The certificate list is replaced only when the screen reports a change.
                if (data.getBooleanExtra("photoChanged", false)) {
                    certificates = data.getStringExtra("morePhotos");
                    documentsChanged = true;
                }
                break;
            default:
                break;
        }
        // A returned extra may be missing. Nulls become empty strings so showValues, the split in
        // certificateList and the JSON bodies never see null.
        if (description == null) {
            description = "";
        }
        if (tags == null) {
            tags = "";
        }
        if (certificates == null) {
            certificates = "";
        }
        showValues();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    /** 保存 */
    @Override
    public void onRightClicked() {
        // An empty or blank nickname stops the save before any request or upload starts.
        if (TextUtils.isEmpty(mNicknameEdit.getText().toString().trim())) {
            showCustomToast("请输入用户昵称");
            mNicknameEdit.requestFocus();
            return;
        }
        showLoadingDialog("正在保存,请稍后...");
        // Photos go first only when they changed and a certification was loaded; otherwise just
        // the profile is posted.
        if (documentsChanged && certification != null) {
            uploadDocuments();
        } else {
            saveProfile();
        }
    }

    // ---- the teacher's certification photos ----

    private void loadCertification() {
        // The certification is fetched for the logged-in user's id, not for userId.
        String url = PFInterface.teacherCertificationUrl(AccountInfoManager.sharedManager().loginUserId());
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, false,
                certificationRequestTag, 0, this));
    }

    /**
     * Attachment ids are all digits; anything else, such as a file path, still needs uploading.
     * "1043" is an id, and "/sdcard/a.jpg" is not.
     */
    private static boolean isAttachmentId(String s) {
        return s.matches("\\d+");
    }

    /**
     * Uploads every photo that is still a local file; once the last upload answers, the profile is
     * saved with the returned attachment ids in place of the paths.
     */
    private void uploadDocuments() {
        // certs is captured by the callbacks, which write each returned id into its slot.
        final List<String> certs = certificateList();
        // Counter and failure flag start fresh on each save, so a retry after a failure can
        // proceed.
        pendingUploads = 0;
        uploadFailed = false;
        UploadManager uploadManager = new UploadManager();
        // Files are sent with the image/jpeg type and CRC checking on.
        UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);
        // Index 0 is the ID card front, 1 the back, and 2 onward are the certificates in list
        // order; the callbacks rely on this layout. For paths ["/a.jpg", "88", "/b.jpg"], indexes
        // 0 and 2 upload, and the id for index 2 replaces certs[0].
        List<String> paths = new ArrayList<String>();
        paths.add(idcardFront);
        paths.add(idcardBack);
        paths.addAll(certs);
        for (int i = 0; i < paths.size(); i++) {
            final int index = i;
            String path = paths.get(i);
            // Empty slots and entries that are already ids are not uploaded.
            if (TextUtils.isEmpty(path) || isAttachmentId(path)) {
                continue;
            }
            pendingUploads++;
            // A null key leaves the stored file's name to the storage service; Conf.getImgToken()
            // authorises the upload.
            uploadManager.put(path, null, Conf.getImgToken(), new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    // After one failure, later answers of the same save are ignored so the error
                    // shows once and nothing is saved.
                    if (uploadFailed) {
                        return;
                    }
                    // An upload fails on a non-OK response, a missing body or a missing id. Paths
                    // not yet replaced stay local, so a later save uploads them again while ids
                    // already received are kept.
                    if (!info.isOK() || response == null || TextUtils.isEmpty(response.optString("id"))) {
                        uploadFailed = true;
                        dismissLoadingDialog();
                        showAlertDialog("提示", "图片上传失败");
                        return;
                    }
                    String id = response.optString("id");
                    if (index == 0) {
                        idcardFront = id;
                    } else if (index == 1) {
                        idcardBack = id;
                    } else {
                        certs.set(index - 2, id);
                        // certificates is rebuilt after each id, so it holds only ids once every
                        // certificate upload has answered.
                        certificates = TextUtils.join(",", certs);
                    }
                    pendingUploads--;
                    // The last successful upload moves the chain on to the profile.
                    if (pendingUploads == 0) {
                        saveProfile();
                    }
                }
            }, options);
        }
        // Nothing needed uploading, because every entry was empty or already an id, so the profile
        // is saved at once.
        if (pendingUploads == 0) {
            saveProfile();
        }
    }

    /**
     * Posts nickname, description and tags for userId; the answer, tagged profileRequestTag,
     * continues the save in onRequestSuccess.
     */
    private void saveProfile() {
        try {
            JSONObject data = new JSONObject();
            data.put("userId", userId);
            data.put("nickname", mNicknameEdit.getText().toString().trim());
            data.put("description", description);
            data.put("tags", tags);
            Log.i(TAG, "profile: " + data.toString());
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
                    PFInterface.userModifyProfileUrl(), data.toString(), profileRequestTag, this));
        } catch (JSONException e) {
            dismissLoadingDialog();
        }
    }

    /** Sends the certification again as it was, with the photos' attachment ids. */
    private void saveCertification() {
        // Runs only with a certification loaded. School, tags, phone and description are copied
        // from it, and an absent field goes out as an empty string.
        try {
            JSONObject data = new JSONObject();
            data.put("userId", userId);
            data.put("school", certification.optString("school"));
            data.put("teach_tags", certification.optString("teach_tags"));
            data.put("phone", certification.optString("phone"));
            data.put("description", certification.optString("description"));
            data.put("idcard_front", idcardFront);
            data.put("idcard_back", idcardBack);
            data.put("certificates", certificates);
            Log.i(TAG, "certification: " + data.toString());
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this,
                    PFInterface.teacherApplyUrl(userId), data.toString(), applyRequestTag, this));
        } catch (JSONException e) {
            dismissLoadingDialog();
        }
    }

    /**
     * Last step of a successful save: it reloads the stored profile and returns the trimmed
     * nickname, description and tags to the caller.
     */
    private void saved() {
        dismissLoadingDialog();
        showCustomToast("保存成功");
        AccountInfoManager.sharedManager().reloadUserProfile();
        Intent result = new Intent();
        result.putExtra("nickname", mNicknameEdit.getText().toString().trim());
        result.putExtra("description", description);
        result.putExtra("tags", tags);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
        // The answer is handled on the UI thread because it touches views and dialogs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(msg);
                    int errorCode = json.optInt("errorCode");
                    String tag = request.getTag();
                    // A certification answer never ends a save. If it carries an error or no
                    // certification, the teacher section stays hidden and certification stays
                    // null.
                    if (tag.equalsIgnoreCase(certificationRequestTag)) {
                        JSONObject cert = json.optJSONObject("certification");
                        if (errorCode == 0 && cert != null) {
                            certification = cert;
                            idcardFront = cert.optString("idcard_front");
                            idcardBack = cert.optString("idcard_back");
                            certificates = cert.optString("certificates");
                            mTeacherLayout.setVisibility(View.VISIBLE);
                            showValues();
                        }
                        return;
                    }
                    // A save request answered with an error code stops the chain and shows the
                    // server's detail, or a generic message when there is none.
                    if (errorCode != 0) {
                        dismissLoadingDialog();
                        String detail = json.optString("errorDetail");
                        showCustomToast(TextUtils.isEmpty(detail) ? "保存失败，请稍后重试" : detail);
                        return;
                    }
                    // The save runs in order: profile, then the certification when photos changed,
                    // then saved().
                    if (tag.equalsIgnoreCase(profileRequestTag)) {
                        AccountInfoManager.sharedManager().saveAccountInfoWithLoadedUserInfo(json);
                        if (documentsChanged && certification != null) {
                            saveCertification();
                        } else {
                            saved();
                        }
                    } else if (tag.equalsIgnoreCase(applyRequestTag)) {
                        // Cleared once the certification is accepted, so its photos count as sent.
                        documentsChanged = false;
                        saved();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not valid JSON is treated as a failed request.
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
                // A failed certification load stays silent; only a failed save request closes the
                // dialog and shows a toast.
                if (!request.getTag().equalsIgnoreCase(certificationRequestTag)) {
                    dismissLoadingDialog();
                    showCustomToast("网络请求失败，请稍后重试");
                }
            }
        });
    }
}
