/*
 * A list-row view that inflates common_orderusercell_layout in its constructor and keeps its main
 * child views in public fields. Callers then fill the row through setters for name, age badge,
 * star rating, avatar, distance, price, teacher name and action button. Several setters look their
 * view up again on each call, and some also switch a part of the layout to visible, so a row shows
 * only the sections its caller fills.
 */
package com.jalritec.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.ychmusic.R;

public class OrderUserCell extends RelativeLayout {

	public TextView mDistance;

	public TextView mName;

	public TextView mAge;

	public Button mButton;

	public InstrumentedDraweeView mPhoto;

	public RatingBar mRatingBar;

	public TextView mRatingText;

	public OrderUserCell(Context context) {
		this(context, null);
	}

	public OrderUserCell(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OrderUserCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Every public field is bound here, so each setter depends on the constructor having run
		// with this layout; an id missing from it leaves a field null, and that setter then fails.
		inflate(context, R.layout.common_orderusercell_layout, this);
		mName = (TextView) this.findViewById(R.id.user_name);
		mAge = (TextView) this.findViewById(R.id.user_age);
		mDistance = (TextView) this.findViewById(R.id.distance_text);
		mRatingBar = (RatingBar) this.findViewById(R.id.room_ratingbar);
		mRatingText = (TextView) findViewById(R.id.rating_rext);
		mButton = (Button) findViewById(R.id.left_button);
		mPhoto = (InstrumentedDraweeView) this.findViewById(R.id.photo);
	}

	public void setNickname(String name) {
		mName.setText(name);
	}

	public void setAge(String birthday, boolean girl) {
		// The background is set before the padding because assigning a background drawable can
		// replace the view's padding with the drawable's own.
		mAge.setBackgroundResource(girl ? R.drawable.pic_girl_hd_scale : R.drawable.pic_boy_hd_scale);
		mAge.setText("" + PFDateFormat.getAge(birthday));
		mAge.setPadding((int) getResources().getDimension(R.dimen.dp_20), 0, (int) getResources().getDimension(R.dimen.dp_4), 0);
	}

	public void setRating(float value) {
		if (value <= 0) {
			// Zero or negative means no rating yet: the text shows the unrated label, and the bar
			// is still set to the value, so 0 empties it. A value of 4.5 gives the text 4.5
			// followed by the star character.
			mRatingText.setText("未评星");
		} else {
			mRatingText.setText(String.format("%.1f星", value));
		}
		mRatingBar.setRating(value);
	}

	public void setPortrat(int pid) {
		int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
		String avatarUrl = PFInterface.imageAttachmentUrl(pid, new PFInterface.Size(photoW, photoW));
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build();
		PipelineDraweeControllerBuilder driverBuilder = Fresco.newDraweeControllerBuilder();
		driverBuilder.setImageRequest(request);
		// Passing the old controller lets Fresco reuse it when the cell is rebound, and keeping
		// the view's own listener means each new load still reports to it.
		driverBuilder.setOldController(mPhoto.getController());
		driverBuilder.setControllerListener(mPhoto.getListener());
		driverBuilder.setAutoPlayAnimations(true);
		DraweeController controller = driverBuilder.build();
		mPhoto.setController(controller);
	}

	public void setPortraitVisiable(int visiable) {
		mPhoto.setVisibility(visiable);
	}

	/**
	 * Formats meters in three bands: 850.7 becomes 850 meters (the int cast truncates), 12345
	 * becomes 12.3 kilometers, and anything from 99000 up becomes the fixed over-99-kilometer
	 * text.
	 */
	private String getDistance(double distance) {
		if (distance < 1000) {
			return String.format("距您%d米", (int) distance);
		} else if (distance < 99000) {
			return String.format("距您%.1f千米", (double) distance / (double) 1000);
		} else {
			return "大于99千米";
		}
	}

	public void setDistanceWithPosition(String longi, String lati) {

		String myLongitude = BaiduLBSManager.getInstance().getLongitude();
		String myLatitude = BaiduLBSManager.getInstance().getLatitude();

		// If either position is unknown, the method returns before touching the views, so the
		// distance row keeps whatever visibility it had. Non-empty but non-numeric strings make
		// Double.valueOf throw.
		if (TextUtils.isEmpty(myLatitude) || TextUtils.isEmpty(myLongitude) || TextUtils.isEmpty(longi) || TextUtils.isEmpty(lati)) {
			return;
		}

		// LatLng takes latitude first, so the arguments are swapped from the method's
		// longitude-first parameter order.
		LatLng p1 = new LatLng(Double.valueOf(lati), Double.valueOf(longi));
		LatLng p2 = new LatLng(Double.valueOf(myLatitude), Double.valueOf(myLongitude));

		double distance = DistanceUtil.getDistance(p1, p2);
		mDistance.setText(getDistance(distance));
		findViewById(R.id.distance_layout).setVisibility(View.VISIBLE);
	}

	public void setCoursePrice(String price) {
		TextView priceTitleTextView = (TextView) this.findViewById(R.id.price_content_cell);
		this.findViewById(R.id.course_price_title).setVisibility(View.VISIBLE);
		priceTitleTextView.setText(price);
	}

	public void setButtonVisiable(int visiable) {
		mButton.setVisibility(visiable);
	}

	public void setTeacherName(String name) {
		TextView teacherName = (TextView) this.findViewById(R.id.teacher_name);
		teacherName.setVisibility(View.VISIBLE);
		teacherName.setText(name);
	}

	public void setTeacherNameWidth(int width) {
		TextView teacherName = (TextView) this.findViewById(R.id.teacher_name);
		teacherName.setVisibility(View.VISIBLE);
		teacherName.setMaxWidth(width);
		teacherName.setSingleLine(true);
		teacherName.setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setButton(String string) {
		mButton.setVisibility(View.VISIBLE);
		mButton.setText(string);
	}
}
