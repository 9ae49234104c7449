/*
 * Lets the user edit up to five tags in a token field and hands them back to the calling screen.
 * Any incoming "value" extra is split on spaces into the starting tokens. The header's left button
 * and the hardware back key both run onLeftClicked. That method joins the tokens with single
 * spaces into the "value" result extra and finishes, unless more than five tokens are present.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class InputTagsActivity extends BaseActivity implements PFHeader.PFHeaderListener{



	private PFHeader mHeaderLayout;
	
	
	private ContactsCompletionView mEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_input_tags);
		
		initViews();
		initEvents();
	}
	
	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("擅长标签", "");
		mHeaderLayout.setListener(this);

		mEditText = (ContactsCompletionView)findViewById(R.id.editText);
		
	}

	@Override
	protected void initEvents() {
		// Stays true when no "value" extra arrives, so the five-token limit is applied by default.
		boolean res =true;
		if (getIntent().hasExtra("value")) {
			String val= getIntent().getExtras().getString("value","");
			mEditText.setString(val, " ");
			// Example: "a b c d e f" splits into six parts, so res becomes false. The limit is
			// then not set and a toast warns instead.
			if(val.split(" ").length<=5)
				res = true;
			else
				res = false;
		}
		mEditText.requestFocus();
		
		if(res)
			mEditText.setTokenLimit(5);
		else
			showCustomToast("最多可添加5个标签!");
	}
	  
	
	@Override
	public void onLeftClicked() {
		
		
		// Blocks leaving while more than five tokens exist, which can happen when the starting
		// value already had more than five and no limit was set.
		if(mEditText.getObjects().size()>5){
			showCustomToast("最多可添加5个标签!");
		}else{
			Intent i = new Intent();
			
			StringBuilder sb=new StringBuilder("");
			for(int x=0;x<mEditText.getObjects().size();x++){
				Object s=mEditText.getObjects().get(x);
				sb.append(s.toString());
				// Adds a space only between tokens, so ["rock","jazz"] becomes "rock jazz" with no
				// trailing space, and zero tokens give an empty string.
				if(x<mEditText.getObjects().size()-1){
					sb.append(" ");
				}
			}
			
			String res = sb.toString();
			Log.i("InputTags",sb.toString());
			
			i.putExtra("value", res);
			Log.i("InputTags",res);
			setResult(RESULT_OK, i);
			finish();
		}
		
	}

	@Override
	public void onRightClicked() {
		
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through onLeftClicked so the tags are returned the same way. Returning true
		// consumes the key even when the toast stops the screen from finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onLeftClicked();
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	
	
	
}
