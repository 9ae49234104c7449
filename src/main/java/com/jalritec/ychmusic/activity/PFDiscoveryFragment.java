/*
 * Hosts two music lists, hot and newest, in one container and switches between them with the
 * header's segmented control. onCreate builds both fragments, swaps in the copies the
 * FragmentManager restored after recreation (found by their tags), and adds only the hot one. The
 * newest one is added the first time its segment is chosen. onCheckedChanged hides the other
 * fragment and shows the chosen one. The header's tools button opens a publish dialog and clears a
 * hint flag kept in the work_hint preferences.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.MusicFragment;
import com.jalritec.ychmusic.activity3.music.MusicHotFragment;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

public class PFDiscoveryFragment extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener, PFHeader.PFHeaderListener {
	private static final String TAG = "PFDiscoveryFragment";
	/**
	 * Index into fragments of the list on screen; written by onCheckedChanged.
	 */
	private int currentIndex = 0;

	private PFHeader mHeaderLayout;

	private Fragment[] fragments;
	private MusicFragment newestFragment;
	private MusicHotFragment hotestFragment;
	/**
	 * Tags line up with the fragments array: index 0 is hot and 1 is newest, so a lookup by index
	 * finds the matching fragment.
	 */
	private static final String[] FRAGMENT_TAGS = { "hot", "newest" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pfdiscover);
		initViews();
		initEvents();
		hotestFragment = new MusicHotFragment(1);
		newestFragment = new MusicFragment();
		// After recreation the FragmentManager has already re-added its fragments, so the restored
		// instances replace the new ones; otherwise a second copy would be added under the same
		// tag.
		if (savedInstanceState != null) {
			Fragment restored = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAGS[0]);
			if (restored instanceof MusicHotFragment) {
				hotestFragment = (MusicHotFragment) restored;
			}
			restored = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAGS[1]);
			if (restored instanceof MusicFragment) {
				newestFragment = (MusicFragment) restored;
			}
		}
		fragments = new Fragment[] { hotestFragment, newestFragment};

		// A restored hot fragment is already added, so this check keeps it from being added twice.
		if (!hotestFragment.isAdded()) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment_container, hotestFragment, FRAGMENT_TAGS[0])
					.show(hotestFragment).commit();
		}

	}

	@Override
	protected void initViews() {
		mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		mHeaderLayout.setDefaultTitle("作品", "");
		mHeaderLayout.findViewById(R.id.segment_text).setVisibility(View.VISIBLE);
		mHeaderLayout.findViewById(R.id.header_stv_title).setVisibility(View.GONE);
		mHeaderLayout.findViewById(R.id.head_button_tools).setVisibility(View.GONE);
		mHeaderLayout.findViewById(R.id.head_button_tools).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onHintClick();
				// Offers two choices at the top; position 0 opens PFRecordStaveActivity and
				// position 1 only closes the dialog.
				showDialog(new int[]{R.drawable.selector_zuopin_luyin, R.drawable.selector_zuopin_piano}, new String[]{"真实乐器","虚拟钢琴"}, 2, DialogPlus.Gravity.TOP, R.layout.header_publish, 0, new OnItemClickListener() {
					@Override
					public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
						switch (position){
							case 0:
								startActivity(new Intent(PFDiscoveryFragment.this,PFRecordStaveActivity.class));
								break;
							case 1:
								break;
						}
						dialog.dismiss();
					}
				});
			}
		});


		getSharedPreferences("work_hint", MODE_PRIVATE);
		final boolean needShowHint = false;
		if(needShowHint){
			final TextView tv = (TextView) findViewById(R.id.work_hint_text);
			float textsize = getResources().getDimensionPixelSize(R.dimen.text_size_15sp);
			SpannableString ss = new SpannableString("点+发布作品吧！");
			Drawable d = getResources().getDrawable(R.drawable.btn_jia_normal);
			// The plus icon is sized to 1.3 times the text size, for example 39 px square for 30
			// px text; the span from index 1 to 2 covers the '+' in the text.
			d.setBounds(0, 0, (int) (textsize*1.3f), (int) (textsize*1.3f));
			ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
			ss.setSpan(span, 1, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			tv.setText(ss);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onHintClick();
				}
			});
			tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the hint and stores show_hint as false; commit writes it synchronously.
	 */
	private void onHintClick() {
		((TextView) findViewById(R.id.work_hint_text)).setVisibility(View.GONE);
		SharedPreferences pref = getSharedPreferences("work_hint", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("show_hint",false);
		editor.commit();
	}

	@Override
	protected void initEvents() {
		mHeaderLayout.segmentText.setOnCheckedChangeListener(this);
		mHeaderLayout.setListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int id) {

		int index;
		FragmentTransaction trx = getSupportFragmentManager()
				.beginTransaction();
		// button_one picks 0 (hot) and any other id picks 1 (newest); the other fragment is (index
		// + 1) % 2, so 0 hides 1 and 1 hides 0.
		index = id == R.id.button_one ? 0 : 1;

		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
		trx.hide(fragments[(index + 1)%fragments.length]);
		// Newest is added here the first time it is selected, with its tag, so a later restore can
		// find it.
		if (!fragments[index].isAdded()) {
			trx.add(R.id.fragment_container, fragments[index], FRAGMENT_TAGS[index]);
		}
		trx.show(fragments[index]).commit();
		currentIndex = index;
	}

	@Override
	public void onLeftClicked() {
		onBackPressed();
	}

	@Override
	public void onRightClicked() {
	}
}
