/*
 * Loads one concert by the id in its intent and shows its title, time, place, price range and
 * whether sign-up is open. initEvents starts the single request; onRequestSuccess stores the
 * concert, its prices and the pay options, and freshData renders them and enables sign-up. The
 * stored mData, mPrices and mOptions are what the sign-up button passes on, while the comments
 * button needs only the concert id. The nested Parcelable beans let these objects travel in
 * intents.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFDateFormat;
import com.jalritec.common.PFHeader;
import com.jalritec.model.PriceBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音乐会详情: one concert (/concert?id=) with its time, place and ticket prices. "立即报名" opens the
 * sign-up screen (PFParticpationActivity) with the prices and pay options the server sent, and
 * "评论" the concert's comments (PFConcertCommentActivity). The nested beans are the concert as
 * every concert screen parses and parcels it.
 */
public class PFConcertDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        RoboSpiceInterface, View.OnClickListener {

    /**
     * Read in onCreate; without it the concert id is 0 and the request is built for id 0.
     */
    private static final String INTENT_PARAM_CONCERT_ID = "CONCERT_ID";

    private PFHeader mHeaderLayout;
    private TextView mTitle;
    private TextView mTime;
    private TextView mPlace;
    private TextView mPrice;
    private TextView mStatus;
    private Button mAttend;
    private Button mComments;

    private int mConcertId;
    /**
     * Null until a reply carries a concert; freshData and the sign-up button both check it.
     */
    private Bean mData;
    /**
     * Starts empty so freshData's checks hold before a reply; replaced whole by the parsed prices.
     */
    private ArrayList<PriceBean> mPrices = new ArrayList<PriceBean>();
    /**
     * Stays null when the reply has no options and is passed on to sign-up as it is.
     */
    private PFGoodsBuyActivity.Options mOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concert_detail);
        mConcertId = getIntent().getIntExtra(INTENT_PARAM_CONCERT_ID, 0);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.concert_detail_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("音乐会详情", "");
        mTitle = (TextView) findViewById(R.id.concert_title);
        mTime = (TextView) findViewById(R.id.concert_time);
        mPlace = (TextView) findViewById(R.id.concert_place);
        mPrice = (TextView) findViewById(R.id.concert_price);
        mStatus = (TextView) findViewById(R.id.concert_status);
        mAttend = (Button) findViewById(R.id.btn_attend);
        mComments = (Button) findViewById(R.id.btn_comments);
        // Sign-up stays disabled until freshData finds an open concert with prices.
        mAttend.setEnabled(false);
    }

    @Override
    protected void initEvents() {
        mHeaderLayout.setListener(this);
        mAttend.setOnClickListener(this);
        mComments.setOnClickListener(this);
        // The concert is loaded once, after the listeners are attached.
        loadConcert();
    }

    private void loadConcert() {
        showLoadingDialog("加载中");
        // This screen sends only this request, so the reply handlers never check its tag.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
                PFInterface.concertUrl(mConcertId), 74, "concert", 0, this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
        dismissLoadingDialog();
        try {
            JSONObject json = new JSONObject(msg);
            // A nonzero errorCode leaves the screen as it was, with no message.
            if (json.optInt("errorCode") != 0) {
                return;
            }
            Gson gson = new Gson();
            // Each part is optional; a missing one keeps its previous value, so a reply without
            // prices leaves the list empty.
            if (!json.isNull("concert")) {
                mData = gson.fromJson(json.optJSONObject("concert").toString(), Bean.class);
            }
            if (!json.isNull("prices")) {
                mPrices = gson.fromJson(json.optJSONArray("prices").toString(),
                        new TypeToken<List<PriceBean>>() {
                        }.getType());
            }
            if (!json.isNull("options")) {
                mOptions = gson.fromJson(json.optJSONObject("options").toString(),
                        PFGoodsBuyActivity.Options.class);
            }
            freshData();
        } catch (JSONException e) {
            e.printStackTrace();
            // Only a reply that is not valid JSON reaches this toast.
            showCustomToast("数据加载失败，请稍后重试");
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        dismissLoadingDialog();
        showCustomToast("网络请求失败，请稍后重试");
    }

    private void freshData() {
        // Nothing is drawn before a concert has been parsed.
        if (mData == null) {
            return;
        }
        mTitle.setText(mData.title);
        mTime.setText("演出时间: " + PFDateFormat.getMineTime(mData.show_time));
        mPlace.setText("演出地点: " + (mData.location == null ? "" : mData.location));
        mPrice.setText(priceText());
        // Only FINISHED and FAILED, in any letter case, close sign-up; every other status, null
        // included, shows 报名中.
        boolean closed = "FINISHED".equalsIgnoreCase(mData.status) || "FAILED".equalsIgnoreCase(mData.status);
        mStatus.setText(closed ? "已结束" : "报名中");
        // Example: status SUCCESSFUL with two prices enables the button; the same status with no
        // prices leaves it disabled.
        mAttend.setEnabled(!closed && mPrices != null && !mPrices.isEmpty());
    }

    /** The cheapest to the dearest ticket, "免费" for 0. */
    private String priceText() {
        // Without prices the concert's own price string is shown as is, so "50" becomes "￥50" with
        // no decimals added.
        if (mPrices == null || mPrices.isEmpty()) {
            return TextUtils.isEmpty(mData.price) ? "" : "￥" + mData.price;
        }
        // min starts at the largest float and max at 0, so one pass finds the range: prices "0"
        // and "80" give "免费~￥80.00", and "50" and "50" give "￥50.00".
        float min = Float.MAX_VALUE;
        float max = 0;
        for (PriceBean p : mPrices) {
            float v = Float.valueOf(p.price);
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        String low = min <= 0 ? "免费" : String.format("￥%.2f", min);
        return min == max ? low : low + String.format("~￥%.2f", max);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_attend:
                // Guests go to phone login; a logged-in user gets the sign-up screen only once the
                // concert has loaded.
                if (!AccountInfoManager.sharedManager().isUserLogined()) {
                    startActivity(new Intent(this, PFPhoneLoginActivity.class));
                } else if (mData != null) {
                    startActivity(PFParticpationActivity.createIntent(this, mData, mOptions, mPrices));
                }
                break;
            case R.id.btn_comments:
                // Needs only the id from the intent, so comments open even before the concert
                // loads.
                startActivity(PFConcertCommentActivity.createIntent(this, mConcertId));
                break;
            default:
                break;
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * A concert. Times are "yyyy-MM-dd HH:mm:ss"; is_financing "1" marks a crowd-funded one whose
     * status runs FINANCING, SUCCESSFUL, FINISHED or FAILED; icon is an attachment id; price the
     * cheapest ticket; lon/lat where it is played. writeToParcel and Bean(Parcel) keep one order.
     */
    public static class Bean implements Parcelable {
        /**
         * Gson fills these from the concert JSON by name; every field is a string, the numeric
         * ones included.
         */
        public String id;
        public String title;
        public String icon;
        public String location;
        public String lon;
        public String lat;
        public String price;
        public String begin_time;
        public String end_time;
        public String show_time;
        public String is_financing;
        public String status;
        public String support_num;
        public String share_link;

        public Bean() {
        }

        protected Bean(Parcel in) {
            this.id = in.readString();
            this.title = in.readString();
            this.icon = in.readString();
            this.location = in.readString();
            this.lon = in.readString();
            this.lat = in.readString();
            this.price = in.readString();
            this.begin_time = in.readString();
            this.end_time = in.readString();
            this.show_time = in.readString();
            this.is_financing = in.readString();
            this.status = in.readString();
            this.support_num = in.readString();
            this.share_link = in.readString();
        }

        @Override
        public int describeContents() {
            // 0 because the parcel holds only strings and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.title);
            dest.writeString(this.icon);
            dest.writeString(this.location);
            dest.writeString(this.lon);
            dest.writeString(this.lat);
            dest.writeString(this.price);
            dest.writeString(this.begin_time);
            dest.writeString(this.end_time);
            dest.writeString(this.show_time);
            dest.writeString(this.is_financing);
            dest.writeString(this.status);
            dest.writeString(this.support_num);
            dest.writeString(this.share_link);
        }

        /**
         * Android looks up this static CREATOR by name to rebuild a Bean from an intent, so
         * getParcelableExtra needs it.
         */
        public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
            @Override
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            @Override
            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
    }

    /** The user of a concert order (who holds or sent the tickets). */
    public static class UserBean implements Parcelable {
        /**
         * The only field, so the parcel is a single string.
         */
        public String nickname;

        public UserBean() {
        }

        protected UserBean(Parcel in) {
            this.nickname = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.nickname);
        }

        /**
         * Needed by name, as for Bean, to read a UserBean back from a parcel.
         */
        public static final Parcelable.Creator<UserBean> CREATOR = new Parcelable.Creator<UserBean>() {
            @Override
            public UserBean createFromParcel(Parcel source) {
                return new UserBean(source);
            }

            @Override
            public UserBean[] newArray(int size) {
                return new UserBean[size];
            }
        };
    }

    /** The server's options for a sign-up: the link to share it with. */
    public static class OptionsBean implements Parcelable {
        /**
         * Unlike Bean.share_link this is camel case, so Gson reads it from a shareLink key.
         */
        public String shareLink;

        public OptionsBean() {
        }

        protected OptionsBean(Parcel in) {
            this.shareLink = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.shareLink);
        }

        /**
         * Needed by name to read an OptionsBean back from a parcel.
         */
        public static final Parcelable.Creator<OptionsBean> CREATOR = new Parcelable.Creator<OptionsBean>() {
            @Override
            public OptionsBean createFromParcel(Parcel source) {
                return new OptionsBean(source);
            }

            @Override
            public OptionsBean[] newArray(int size) {
                return new OptionsBean[size];
            }
        };
    }
}
