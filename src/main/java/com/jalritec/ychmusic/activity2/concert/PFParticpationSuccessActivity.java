/*
 * Shows the confirmation screen after a concert sign-up. createIntent packs the concert bean,
 * purchase options and trade id into extras, and onCreate reads them back under the same keys
 * before building the views. The text button opens PFConcertTradeDetailsActivity for that trade id
 * and closes this screen. The three share buttons post the concert's share link through one
 * PFShare instance with different ShareType values, and the back button only finishes.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;

/**
 * 参加音乐会成功后的活动
 */
public class PFParticpationSuccessActivity extends BaseActivity {


    /**
     * Read from the "data" extra in onCreate before initViews runs; initViews reads its title for
     * the message, and each share method reads its share_link.
     */
    private PFConcertDetailActivity.Bean mData = null;
    private PFGoodsBuyActivity.Options mOptions = null;
    private TextView textButton = null;
    private TextView concertDes = null;
    private ImageButton shareWechatButton = null;
    private ImageButton shareTimelineButton = null;
    private ImageButton shareWeiboButton = null;
    private Button backButton = null;
    /**
     * Stays 0 when the intent carries no "trade_id" extra, and is then passed to the trade details
     * screen as is.
     */
    private int concertTradeId = 0;

    /**
     * Built in onCreate with this activity as context, and reused by all three share methods.
     */
    private PFShare mPFShare = null;

    /**
     * The keys "data", "options" and "trade_id" must match the ones onCreate reads, or the fields
     * fall back to null or 0.
     */
    public static Intent createIntent(Context context, PFConcertDetailActivity.Bean data,
                                      PFGoodsBuyActivity.Options option, int concertTradeId) {
        Intent intent = new Intent(context, PFParticpationSuccessActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("options", option);
        intent.putExtra("trade_id", concertTradeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concert_success);
        Intent intent = getIntent();
        mData = (PFConcertDetailActivity.Bean) intent.getParcelableExtra("data");
        mOptions = intent.getParcelableExtra("options");
        concertTradeId = intent.getIntExtra("trade_id", 0);

        // Created before initViews, so it already exists when any share button can be clicked.
        mPFShare = new PFShare(this);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        textButton = (TextView) findViewById(R.id.text_button);
        concertDes = (TextView) findViewById(R.id.concert_des);
        shareWechatButton = (ImageButton) findViewById(R.id.share_friends);
        shareTimelineButton = (ImageButton) findViewById(R.id.share_timeline);
        shareWeiboButton = (ImageButton) findViewById(R.id.share_weibo);
        backButton = (Button) findViewById(R.id.back_button);

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PFConcertTradeDetailsActivity.createActivity(PFParticpationSuccessActivity.this,concertTradeId));
                // Finishing here removes this screen from the back stack, so leaving the trade
                // details does not return to the success page.
                finish();
            }
        });

        // Puts the concert title, taken from the bean passed in, into the fixed sign-up message.
        concertDes.setText("你已成功报名了《"+mData.title+"》，赶快分享给好友，越多人参加价格越优惠哦！");

        shareWechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWechat();
            }
        });

        shareTimelineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToTimeline();
            }
        });

        shareWeiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeibo();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initEvents() {

    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a concert without a share link makes the
     * button do nothing.
     */
    private void shareToWechat(){
        if(!TextUtils.isEmpty(mData.share_link)){
            mPFShare.shareLinkUrl(mData.share_link, PFShare.ShareType.TYPE_WeChat_TALK);
        }
    }

    private void shareToTimeline(){
        if(!TextUtils.isEmpty(mData.share_link)){
            mPFShare.shareLinkUrl(mData.share_link, PFShare.ShareType.Type_WeChat_TIMELINE);
        }
    }

    private void shareToWeibo(){
        if(!TextUtils.isEmpty(mData.share_link)){
            mPFShare.shareLinkUrl(mData.share_link, PFShare.ShareType.Type_WeiBo);
        }
    }
}
