/*
 * Shows a dialog with an auto-scrolling ad pager and a single button. Instances are built only
 * through Builder, since both constructors are private. Builder setters write straight into the
 * dialog it creates up front, and create() builds the views and applies the cancel setting.
 * Releasing the button runs its listener and then dismisses the dialog.
 */
package com.jalritec.ychmusic.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.jalritec.util.PFScreenAds;
import com.jalritec.ychmusic.R;

import me.relex.circleindicator.CircleIndicator;

public class ScreenAdsDialog extends Dialog {
	private CharSequence btnText;
	private CustomDialogInterface btnSingleOnClickListener;
	private PFScreenAds.SamplePagerAdapter adapter;
	/**
	 * When false, the back key is ignored; create() copies Builder's cancelAble into it.
	 */
	private boolean cancelAbe = true;

	private ScreenAdsDialog(Context context) {
		super(context);
	}

	private ScreenAdsDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onBackPressed() {
		if (cancelAbe) {
			super.onBackPressed();
		}
	}

	public static class Builder {
		private Context context;
		private ScreenAdsDialog dialog;
		private boolean cancelAble = true;

		public Builder(Context context) {
			this.context = context;
			dialog = new ScreenAdsDialog(context, R.style.qq_dialog_style);
		}

		public Builder setAdapter(PFScreenAds.SamplePagerAdapter samplePagerAdapter) {
			dialog.adapter = samplePagerAdapter;
			return this;
		}

		public Builder setSingleButton(CharSequence text, CustomDialogInterface onClickListenter) {
			dialog.btnText = text;
			dialog.btnSingleOnClickListener = onClickListenter;
			return this;
		}

		/**
		 * setAdapter must be called first, because initView reads the adapter's count;
		 * setCancelAble only takes effect if called before create().
		 */
		public ScreenAdsDialog create() {
			initView();
			dialog.setCanceledOnTouchOutside(cancelAble);
			dialog.cancelAbe = cancelAble;
			return dialog;
		}

		public Builder setCancelAble(boolean s) {
			cancelAble = s;
			return this;
		}

		private void initView() {
			dialog.setContentView(R.layout.creen_ads_dialog);
			Button btnSingle = (Button) dialog.findViewById(R.id.btnSingle);
			AutoScrollViewPager defaultViewpager = (AutoScrollViewPager) dialog.findViewById(R.id.viewpager_default);
			CircleIndicator defaultIndicator = (CircleIndicator) dialog.findViewById(R.id.indicator_default);
			defaultViewpager.setAdapter(dialog.adapter);
			defaultViewpager.setCycle(true);
			// Pages advance every 5000 ms, and setCycle(true) wraps from the last page back to the
			// first.
			defaultViewpager.setInterval(5000);
			// The indicator is bound and shown only for two or more pages; with one page it keeps
			// its layout visibility.
			if (dialog.adapter.getCount() > 1) {
				defaultIndicator.setViewPager(defaultViewpager);
				defaultIndicator.setVisibility(View.VISIBLE);
			}
			btnSingle.setText(dialog.btnText);
			// Acts on ACTION_UP and returns false so the button still handles the touch normally;
			// dismissal happens even when no listener was set.
			btnSingle.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (v.getId() == R.id.btnSingle && MotionEvent.ACTION_UP == event.getAction()) {
						if (dialog.btnSingleOnClickListener != null) {
							dialog.btnSingleOnClickListener.onClick(v);
						}
						dialog.dismiss();
					}
					return false;
				}
			});
		}
	}
}
