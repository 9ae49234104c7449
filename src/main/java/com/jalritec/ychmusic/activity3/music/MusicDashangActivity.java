/*
 * Shows a bottom-anchored dialog for rewarding a music item with coins. The coin list and music id
 * come in as intent extras built by createIntent and are handed to MusicDashangPresenter, which
 * calls back into freshPrice to fill the gift grid and into freshCoin to update the balance. A
 * reward request reaches presenter.dashang by one of two paths. A typed amount is sent with 0 as
 * the gift id. A tapped gift is sent with its coin cost and id, but only after a login check and a
 * balance check.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.model.GiftBean;
import com.jalritec.model.RewardCoinBean;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.adapter.DashangAdapter;
import com.jalritec.ychmusic.presenter.MusicDashangPresenter;

import java.util.ArrayList;
import java.util.List;

public class MusicDashangActivity extends BaseActivity<MusicDashangPresenter> implements IMusicDashangActivity, AdapterView.OnItemClickListener
{
    private int musicId;
    private GridView mListView;
    private DashangAdapter adapter;
    private EditText moneyInput;
    private Button moneyButton;
    private TextView leftCoin;
    private InputMethodManager manager;
    private ArrayList<RewardCoinBean> coins;

    /**
     * Builds the launch intent; the extra keys "coins" and "musicId" must match the ones read back
     * in onCreate.
     */
    public static Intent createIntent(Context context, ArrayList<RewardCoinBean> coins, int music_id)
    {
        Intent intent = new Intent();
        intent.setClass(context, MusicDashangActivity.class);
        intent.putParcelableArrayListExtra("coins", coins);
        intent.putExtra("musicId", music_id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_dashang);
        Intent intent = getIntent();
        // A missing id reads as 0.
        musicId = intent.getIntExtra("musicId", 0);
        coins = intent.getParcelableArrayListExtra("coins");
        // Views, the adapter and the input manager are all set up before the presenter is created
        // and loadData runs, so callbacks such as freshPrice find the adapter in place.
        initViews();
        initEvents();
        getWindow().setGravity(Gravity.BOTTOM);
        presenter = new MusicDashangPresenter(this, coins, musicId);
        presenter.loadData();
    }

    @Override
    protected void initViews()
    {
        mListView = (GridView) findViewById(R.id.chatlist_listview);
        // The grid starts with no data and is filled when the presenter calls freshPrice.
        adapter = new DashangAdapter(this, null);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        moneyButton = (Button) findViewById(R.id.reward_btn);
        moneyInput = (EditText) findViewById(R.id.reward_num);
        moneyButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                onMoneyButton();
            }
        });
        leftCoin = (TextView) findViewById(R.id.left_coin);
        // The balance is read from the shared account manager here, and read again in onResume and
        // freshCoin.
        leftCoin.setText(String.valueOf(AccountInfoManager.sharedManager().userPropertyCoin()));
    }

    /**
     * Does nothing at all, not even hiding the keyboard, when the field is empty. A parsed amount
     * must be positive: "0" or "-5" shows an alert, while "20" calls dashang(20, 0) and then opens
     * the loading dialog.
     */
    private void onMoneyButton()
    {
        if (!TextUtils.isEmpty(moneyInput.getText().toString()))
        {
            int quantity;
            try {
                quantity = Integer.valueOf(moneyInput.getText().toString());
            } catch (NumberFormatException e) {
                // more digits than an int holds: refused like any other wrong amount
                quantity = 0;
            }
            if (quantity > 0)
            {
                presenter.dashang(quantity, 0);
                showLoadingDialog(getResources().getString(R.string.loading_wait));
            }
            else{
                showAlertDialog("提示", "请输入正确的金额");
            }

            hideKeyboard();
        }
    }

    @Override
    protected void initEvents()
    {
        manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    @Override
    public void freshPrice(List<GiftBean> prices)
    {
        adapter.notifyDataSetChanged(prices);
    }

    @Override
    public void dashangCompete(int code)
    {

    }

    /**
     * Returns true only when this call actually hid the keyboard. It is skipped when the window's
     * soft input mode is SOFT_INPUT_STATE_HIDDEN or no view has focus, because the token comes
     * from the focused view.
     */
    private boolean hideKeyboard()
    {
        int i = getWindow().getAttributes().softInputMode;
        if ((i != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) && (getCurrentFocus() != null))
        {
            return manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    @Override
    public void showShangSuccessToast()
    {
        // Uses a custom layout instead of Toast.makeText, so the text and style come entirely from
        // layout_toast_shang, centred on screen.
        Toast toast = new Toast(MusicDashangActivity.this);
        View view = getLayoutInflater().inflate(R.layout.layout_toast_shang, null);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(view);
        toast.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Logged-out users are sent to the phone login screen and no request is made.
        if(!AccountInfoManager.sharedManager().isUserLogined()){
            Intent intent = new Intent(MusicDashangActivity.this, PFPhoneLoginActivity.class);
            startActivity(intent);
        }
        else{
            int left = AccountInfoManager.sharedManager().userPropertyCoin();
            int num = ((GiftBean)parent.getItemAtPosition(position)).coin;
            int giftId = ((GiftBean)parent.getItemAtPosition(position)).id;
            // The gift's coin cost is compared against the current balance. For example, a balance
            // of 5 and a gift costing 10 shows the low-balance toast and opens the recharge screen
            // without calling the presenter.
            if(left < num){
                Toast.makeText(MusicDashangActivity.this, "约豆余额不足", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(MusicDashangActivity.this, PFInsertCoinActivity.class);
                startActivity(intent);
            }
            else{
                presenter.dashang(num, giftId);
            }
        }
    }

    public void insertCoin(View v){
        startActivity(PFInsertCoinActivity.class);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-reads the balance whenever the screen returns, for example after the recharge screen
        // opened above.
        if(leftCoin != null){
            leftCoin.setText(String.valueOf(AccountInfoManager.sharedManager().userPropertyCoin()));
        }
    }

    @Override
    public void freshCoin()
    {
        if(leftCoin != null){
            leftCoin.setText(String.valueOf(AccountInfoManager.sharedManager().userPropertyCoin()));
        }
    }
}
