/*
 * Full-screen filter popup for nearby results. initViews binds a gender radio group and two check
 * boxes, and init selects the all-genders option. Callers read the choices through getGender,
 * onlyTeacher and isArround. A tap on the background or on the submit button dismisses the popup;
 * submit then calls mOnSubmitClickListener if one is set.
 */
package com.jalritec.popupwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.jalritec.ychmusic.BasePopupWindow;
import com.jalritec.ychmusic.R;

public class NearByPopupWindow extends BasePopupWindow {

	private LinearLayout mLayoutRoot;
	private RadioGroup mRgGender;
	private CheckBox mArround;
	private CheckBox mOnlyTeacher;
	private Button mBtnSubmit;

	/**
	 * Controls whether the teacher-only box is visible; it starts true, and freshLocation sets it
	 * true again.
	 */
	boolean showTeacher = true;

	public NearByPopupWindow(Context context) {
		super(LayoutInflater.from(context).inflate(
				R.layout.include_dialog_nearby_filter, null),
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		 setAnimationStyle(R.style.popwin_anim_style);
	}

	@Override
	public void initViews() {
		mLayoutRoot = (LinearLayout) findViewById(R.id.dialog_nearby_layout_root);
		mRgGender = (RadioGroup) findViewById(R.id.dialog_nearby_rg_gender);
		mArround = (CheckBox) findViewById(R.id.dialog_nearby_arround);
		mOnlyTeacher = (CheckBox) findViewById(R.id.dialog_nearby_teacher);
		mOnlyTeacher.setVisibility(showTeacher?View.VISIBLE:View.GONE);
		mBtnSubmit = (Button) findViewById(R.id.dialog_nearby_btn_submit);
	}

	@Override
	public void initEvents() {
		// Taps on the root area that no child handles close the popup without submitting.
		mLayoutRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismiss runs before the callback, so the listener reads the choices after the
				// popup has closed; the views keep their checked state.
				dismiss();
				if (mOnSubmitClickListener != null) {
					mOnSubmitClickListener.onClick();
				}
			}
		});

		mRgGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			}
		});
	}

	@Override
	public void init() {
		mRgGender.check(R.id.dialog_nearby_rb_gender_all);
	}




	/**
	 * Maps the checked button to a code: female gives 0 and male gives 1. Anything else gives 2,
	 * including the all option and no selection (id -1).
	 */
	public int getGender() {
		int id = mRgGender.getCheckedRadioButtonId();
		int gender = 2;
		if (id == R.id.dialog_nearby_rb_gender_female) {
			gender = 0;
		} else if (id == R.id.dialog_nearby_rb_gender_male) {
			gender = 1;
		}

		return gender;
	}


	public boolean onlyTeacher() {
		return mOnlyTeacher.isChecked();
	}

	public boolean isArround() {
		return mArround.isChecked();
	}




	/**
	 * 显示“只看老师”选项
	 */
	public void freshLocation() {
		showTeacher = true;
		mOnlyTeacher.setVisibility(showTeacher?View.VISIBLE:View.GONE);
	}

}
