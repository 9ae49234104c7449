/*
 * Shows the signed-in user's phone number in masked form under a header whose left button closes
 * the screen; getHidePhoneNum, which does the masking, is also used by the settings list.
 */
package com.jalritec.ychmusic.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFUnbindPhoneActivity extends BaseActivity implements PFHeader.PFHeaderListener {

	private PFHeader mHeaderLayout;
	private TextView mPhone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfunbind_phone);
		
		initViews();
		initEvents();
		
	}
	
	
	
	
	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
        mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        mHeaderLayout.setDefaultTitle("手机绑定", "");
        mHeaderLayout.setListener(this);
        
        mPhone = (TextView)findViewById(R.id.text_phonenumber);
        mPhone.setText(getHidePhoneNum(AccountInfoManager.sharedManager().loginUserPhoneNum()));

		
	}

	@Override
	protected void initEvents() {
		
	}

	/**
	 * Keeps the first start characters and the last two, with seven stars between them; e.g.
	 * 13812345678 (length 11) gives end 9 and start 2, so the result is 13*******78. For nine
	 * characters or fewer, start comes out at 0 or below and is reset to 2. Null or empty input
	 * returns an empty string.
	 */
	public static String  getHidePhoneNum(String phone)
	{
		String s = "";
		if(TextUtils.isEmpty(phone))
		{
			
		}else
		{
			int fadelen  = 7;
			int end = phone.length() - 2;
			int start = phone.length() - 2 - fadelen;
			if(start <= 0)
				start = 2;
			s = String.format("%s*******%s", 
					phone.substring(0, start),
					phone.substring(end,phone.length()));
		}
		return s;
	}



	@Override
	public void onLeftClicked() {
		finish();
		
	}

	@Override
	public void onRightClicked() {
		
	}

	
	
}
