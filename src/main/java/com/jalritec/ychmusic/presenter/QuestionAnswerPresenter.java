/*
 * Drives a question-and-answer screen: it loads a question and its paged comments, uploads a video
 * answer, and posts comments, rejections, orders and payments. Each request goes through
 * RoboSpiceManager with a string tag and this presenter as callback, and onRequestSuccess branches
 * on that tag to pick the view callback. A video answer takes two steps: the file is uploaded to
 * Qiniu first, and the returned attachment id is then posted as the answer. The mPage cursor is
 * shared by freshComments, loadComments and the comment branch, and the order flow stores a trade
 * id before opening the pay dialog.
 */
package com.jalritec.ychmusic.presenter;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFPage;
import com.jalritec.common.PFPayer;
import com.jalritec.model.CommendBean;
import com.jalritec.model.question.CommentBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.qiniu.Conf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity3.question.IQuestionAnswerActivity;
import com.jalritec.ychmusic.activity3.question.QuestionTradeBean;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the network callback for every request it starts and as the listener for payment
 * results, reporting everything to the view held in baseActivity.
 */
public class QuestionAnswerPresenter extends BasePresenter<IQuestionAnswerActivity> implements RoboSpiceInterface, PFPayer.PayerListener {

    /**
     * Paging cursor and accumulated comment list for the answer; it is reset by freshComments and
     * advanced in the "otherRequestTag" branch.
     */
    public PFPage<CommentBean> mPage = new PFPage<CommentBean>();
    private IQuestionAnswerActivity mFragment;

    private UploadManager connection;
    /**
     * Kept between replies, so a question reply whose "options" is null passes on the options from
     * an earlier reply, or null if none was ever received.
     */
    private PFGoodsBuyActivity.Options options;

    /**
     * The page is built again here even though the field already has one, so a new presenter
     * always starts with an unpaged cursor.
     */
    public QuestionAnswerPresenter(IQuestionAnswerActivity fragment) {
        mPage = new PFPage<CommentBean>();
        setBaseActivity(fragment);
    }

    /**
     * Asks for the question as seen by the logged-in user; the reply comes back under
     * "freshRequestTag" and ends in onQuestion.
     */
    public void loadQuestion(int questionId) {
        String url = PFInterface.questionUrl(questionId, AccountInfoManager.sharedManager().loginUserId());
        RoboSpiceInstance manager = RoboSpiceManager.getInstance().startGetRequest(baseActivity.getActivity(), url, false, "freshRequestTag", 0, this);
        putNetworkTask(manager);
    }

    /**
     * Call this rather than loadComments to start over, because the reply is only stored as a new
     * list while mPage.page is 0.
     */
    public void freshComments(int questionId) {
        mPage.fresh();
        loadComments(questionId);
    }

    /**
     * Shows a blocking dialog that the "answerCommentTag" branch, or onRequestFailed, later
     * dismisses.
     */
    public void commentAnswer(int qid, int userId, String content, float star) {
        baseActivity.showLoadingDialog("请稍后...");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("questionId", qid);
            jsonObject.put("userId", userId);
            jsonObject.put("content", content);
            jsonObject.put("star", star);
        } catch (JSONException e) {
            // JSONObject.put throws for a NaN or infinite star; the key is then left out and the
            // request is still sent.
            e.printStackTrace();
        }
        Log.i("QuestionAnswerPresenter", "jsonObject = " + jsonObject.toString());
        String url = PFInterface.questionCommentUrl();
        RoboSpiceInstance manager = RoboSpiceManager.getInstance().startPostRequest(baseActivity.getActivity(), url, jsonObject.toString(), "answerCommentTag", this);
        putNetworkTask(manager);
    }

    /**
     * Requests page mPage.page + 1 with the page size and the time cursor from the last reply;
     * loadComments alone continues paging, and the reply is handled under "otherRequestTag".
     */
    public void loadComments(int questionId) {
        String url = PFInterface.questionCommentsUrl(questionId, mPage.page + 1, mPage.size, mPage.time);
        RoboSpiceInstance manager = RoboSpiceManager.getInstance().startGetRequest(null, url, 72, "otherRequestTag", 0, this);
        putNetworkTask(manager);
    }


    public class AnswerCommentBean {
        public String id;
        public String question_id;
        public String user_id;
        public String content;
        public String star;
        public String create_time;
        public String modify_time;
    }

    /**
     * Uploads the video at path, reports upload progress to the view as it goes, and when the
     * upload succeeds posts the answer through the two-argument overload.
     */
    public void answerQuestion(final int questionId, String path) {
        connection = new UploadManager();
        // Sets the MIME type to video/mpeg and turns on CRC checking; the only other thing passed
        // is the progress handler, which forwards each percent value to onAnswerProgress.
        UploadOptions opts = new UploadOptions(null, "video/mpeg", true, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                baseActivity.onAnswerProgress(percent);
            }
        }, null);
        String contentType = "video/mpeg";
        String token = null;
        // The content type is fixed to video/mpeg, so the token always comes from
        // Conf.getVideoToken.
        if (contentType.equalsIgnoreCase("video/mpeg")) {
            token = Conf.getVideoToken();
        }
        connection.put(new File(path), null, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        // On success the upload response must carry a numeric "id", which is used
                        // as the attachment id of the answer; on failure only a load-failed toast
                        // is shown and nothing is posted.
                        if (info.isOK()) {
                            Log.i("qiniu", response.toString());
                            String idStr = response.optString("id");
                            int uploadedId = Integer.parseInt(idStr);
                            answerQuestion(questionId, uploadedId);
                        } else {
                            baseActivity.showCustomToast(R.string.load_failed);
                        }
                    }
                }
                , opts);
    }

    /**
     * The reply comes back under "fourthRequestTag" and ends in onRejected.
     */
    public void rejectQuestion(int questionId, String reason, String feedback) {
        String url = PFInterface.questionRejectUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("questionId", questionId);
            jsonObject.put("reason", reason);
            jsonObject.put("feedback", feedback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RoboSpiceInstance manager = RoboSpiceManager.getInstance().startPostRequest(baseActivity.getActivity(), url, jsonObject.toString(), "fourthRequestTag", this);
        putNetworkTask(manager);
    }

    /**
     * Sends the uploaded video's attachment id as "video"; the reply comes back under
     * "loadRequestTag" and ends in onAnswered.
     */
    public void answerQuestion(int questionId, int attachmentId) {
        String url = PFInterface.questionAnswerUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("questionId", questionId);
            jsonObject.put("video", attachmentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RoboSpiceInstance manager = RoboSpiceManager.getInstance().startPostRequest(baseActivity.getActivity(), url, jsonObject.toString(), "loadRequestTag", this);
        putNetworkTask(manager);
    }

    /**
     * Every request started here returns through this method, which chooses a branch by the tag
     * given when the request was started; an unknown tag is ignored.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance callbackObj, String response, String url) {
        try {
            JSONObject jsonRoot = new JSONObject(response);
            // optInt returns 0 when "errorCode" is missing, so a reply without it counts as a
            // success.
            int errorCode = jsonRoot.optInt("errorCode");
            if (errorCode != 0) {
                // Error code 5 only closes the loading dialog without a toast, while any other
                // non-zero code goes through onRequestFailed.
                if (errorCode == 5) {
                    baseActivity.dismissLoadingDialog();
                } else {
                    onRequestFailed(callbackObj, url);
                }
            } else {
                if (callbackObj.getTag().equalsIgnoreCase("loadRequestTag")) {
                    baseActivity.onAnswered();
                } else if (callbackObj.getTag().equalsIgnoreCase("fourthRequestTag")){
                    baseActivity.onRejected();
                } else if (callbackObj.getTag().equalsIgnoreCase("freshRequestTag")) {
                    baseActivity.dismissLoadingDialog();
                    Gson gson = new Gson();
                    // The "question" object is converted back to a string and parsed with Gson
                    // into a QuestionBean.
                    QuestionBean questionBean = gson.fromJson(jsonRoot.optJSONObject("question").toString(), QuestionBean.class);
                    if (!jsonRoot.isNull("options")){
                        options = gson.fromJson(jsonRoot.optJSONObject("options").toString(), new TypeToken<PFGoodsBuyActivity.Options>(){}.getType());
                    }
                    // Commend parsing has its own try block, so a malformed commend is only logged
                    // and the question is still delivered; freshCommend runs before onQuestion.
                    if (jsonRoot.has("commend")) {
                        try {
                            CommendBean commendBean = gson.fromJson(jsonRoot.optString("commend"), CommendBean.class);
                            baseActivity.freshCommend(commendBean);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    baseActivity.onQuestion(questionBean, options);
                } else if (callbackObj.getTag().equalsIgnoreCase("otherRequestTag")) {
                    baseActivity.dismissLoadingDialog();
                    Gson gson = new Gson();
                    // A null user or visitor comment is still passed on, so the view can clear
                    // anything shown for it earlier.
                    if (!jsonRoot.isNull("userComment")){
                        CommentBean commentBean = gson.fromJson(jsonRoot.getJSONObject("userComment").toString(), CommentBean.class);
                        baseActivity.onUserComment(commentBean);
                    } else {
                        baseActivity.onUserComment(null);
                    }
                    if (!jsonRoot.isNull("visitorComment")){
                        CommentBean commentBean = gson.fromJson(jsonRoot.getJSONObject("visitorComment").toString(), CommentBean.class);
                        baseActivity.onVisitorComment(commentBean);
                    } else {
                        baseActivity.onVisitorComment(null);
                    }
                    // While mPage.page is 0 the reply replaces the list, and on later pages it is
                    // appended; step is called only for a non-empty page, so an empty reply leaves
                    // the cursor where it was.
                    if (!jsonRoot.isNull("comments")) {
                        ArrayList<CommentBean> comments = gson.fromJson(jsonRoot.getJSONArray("comments").toString(), new TypeToken<ArrayList<CommentBean>>(){}.getType());
                        if (mPage.page == 0) {
                            mPage.dataArray = comments;
                        } else {
                            mPage.dataArray.addAll(comments);
                        }
                        if (comments.size() > 0) {
                            mPage.step(jsonRoot.optLong("time"));
                        }
                        baseActivity.onComments(mPage.dataArray);
                        // A page shorter than a full page ends paging: with a size of 10, 7
                        // comments gives 7 % 10 = 7 and calls noMore, while exactly 10 leaves
                        // paging open.
                        if (comments.size() % mPage.size != 0 || comments.size() == 0) {
                            baseActivity.noMore();
                        }
                    } else {
                        baseActivity.noMore();
                    }
                } else if (callbackObj.getTag().equalsIgnoreCase("answerCommentTag")) {
                    baseActivity.dismissLoadingDialog();
                    Gson gson = new Gson();
                    // The posted comment comes back under "comment" and is handed to both
                    // onAnswerComment and onVisitorComment.
                    CommentBean answerCommentBean = gson.fromJson(jsonRoot.optJSONObject("comment").toString(), CommentBean.class);
                    baseActivity.onAnswerComment(answerCommentBean);
                    baseActivity.onVisitorComment(answerCommentBean);
                } else if (callbackObj.getTag().equalsIgnoreCase("questionTradeTag")) {
                    Gson gson = new Gson();
                    // The trade id is stored before the pay dialog opens; a missing
                    // "questionTrade" shows an alert instead.
                    if (!jsonRoot.isNull("questionTrade")) {
                        QuestionTradeBean tradeBean = gson.fromJson(jsonRoot.optJSONObject("questionTrade").toString(), new TypeToken<QuestionTradeBean>(){}.getType());
                        mItemTradeId = tradeBean.id;
                        baseActivity.dismissLoadingDialog();
                        baseActivity.showPayDialog(mItemTradeId);
                    } else {
                        baseActivity.dismissLoadingDialog();
                        baseActivity.showAlertDialog("错误", "支付方式获取失败");
                    }
                } else if (callbackObj.getTag().equalsIgnoreCase("questionPayTag")) {
                    baseActivity.dismissLoadingDialog();
                    baseActivity.onPurchased();
                }
            }
        } catch (JSONException e) {
            // A response that isn't valid JSON, or a missing required array or object, ends like a
            // failed request.
            e.printStackTrace();
            onRequestFailed(callbackObj, url);
        }
    }

    /**
     * Closes any loading dialog and shows the load-failed toast; onRequestSuccess calls it too for
     * non-zero error codes and JSON errors.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance callbackObj, String url) {
        baseActivity.dismissLoadingDialog();
        baseActivity.showCustomToast(R.string.load_failed);
    }

    /**
     * Holds the id from the last "questionTradeTag" reply; it stays empty until an order succeeds.
     */
    private String mItemTradeId = "";

    /**
     * Creates an order for the logged-in user; the reply under "questionTradeTag" stores the trade
     * id and opens the pay dialog.
     */
    public void questionOrder(int questionId) {
        baseActivity.showLoadingDialog("请稍后...");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("questionId", questionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("questionOrder", "jsonObject = " + jsonObject.toString());
        String url = PFInterface.questionOrderUrl();
        RoboSpiceInstance manager = RoboSpiceManager.getInstance().startPostRequest(baseActivity.getActivity(), url, jsonObject.toString(), "questionTradeTag", this);
        putNetworkTask(manager);
    }

    /**
     * Posts the trade id to the pay URL, and the "questionPayTag" reply ends in onPurchased.
     */
    public void payWithCash(String id) {
        baseActivity.showLoadingDialog("请稍后...");
        try {
            String url = PFInterface.questionPayUrl();
            JSONObject object = new JSONObject();
            object.put("id", id);
            RoboSpiceInstance manager = RoboSpiceManager.getInstance().startPostRequest(baseActivity.getActivity(), url, object.toString(), "questionPayTag", this);
            putNetworkTask(manager);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the error's message, or a fixed failure text when the error is null.
     */
    @Override
    public void onPayFailed(PFPayer payer, Error error) {
        baseActivity.showAlertDialog("支付结果", error != null ? error.getMessage() : "失败！");
    }

    /**
     * Besides telling the view, this reloads the account properties, since a purchase may change
     * them.
     */
    @Override
    public void onPaySeccuss(PFPayer payer) {
        baseActivity.onPurchased();
        AccountInfoManager.sharedManager().reloadUserProperty();
    }
}
