/*
 * Edits one text value, a teacher's profile introduction or another user's signature, and returns
 * it as the "value" result. The starting text comes from the "value" extra. The header's left
 * button and the back key both send the edited text back with RESULT_OK, so leaving the screen
 * always returns the current text.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class TextInputActivity extends BaseActivity implements PFHeader.PFHeaderListener{
	private PFHeader mHeaderLayout;
	private EmojiEditText mEditText;
	private boolean isTeacher;
	private TextView description;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_input);
		// isTeacher must be set before initViews, because the title and description text depend on
		// it.
		isTeacher = AccountInfoManager.sharedManager().isTeacher();
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader)findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle(isTeacher?"个人简介":"个性签名", "");
		mHeaderLayout.setListener(this);
		description = (TextView)findViewById(R.id.description);
		if(isTeacher)
		{
			description.setText(R.string.teacher_despription_outline);
		}
		mEditText = (EmojiEditText)findViewById(R.id.editText);
	}

	@Override
	protected void initEvents() {
		if(getIntent().hasExtra("value"))
		{
			// The "" default keeps a missing or null value from reaching the editor.
			String about = getIntent().getExtras().getString("value","");
			mEditText.setText(about);
		}
		mEditText.requestFocus();
	}

	@Override
	public void onLeftClicked() {
		Intent intent = new Intent();
		intent.putExtra("value",mEditText.getText().toString());
		setResult(RESULT_OK,intent);
		this.finish();
	}

	@Override
	public void onRightClicked() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is routed through onLeftClicked, so it returns the text with RESULT_OK instead of
		// cancelling.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			onLeftClicked();
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
