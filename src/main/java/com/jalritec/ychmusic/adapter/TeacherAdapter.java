/*
 * Lists teachers in item_user rows using a recycled ViewHolder stored in each row's tag. Each bind
 * shows the avatar through Fresco, name with a gender icon, a VIP badge, a price, a description,
 * the first teaching tag and a star rating. When distance display is enabled it also shows the
 * distance from a current location to the teacher, converted to metres or kilometres. The current
 * location comes from setCurLL, with a fixed fallback coordinate used when none is set.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jalritec.api.PFInterface;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.TeacherBean;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.FrescoUtils;
import com.jalritec.ychmusic.R;

import java.util.List;

/**
 * 老师列表
 */
public class TeacherAdapter extends BaseAdapter {
    /**
     * Held by reference; getCount and getItem read it live, so it must be non-null.
     */
    private List<TeacherBean> teacherBeen;
    private Context context;
    /**
     * Fixed at construction; each ViewHolder reads it once to decide whether the distance view is
     * shown at all.
     */
    private boolean showDistance = false;//是否显示距离
    /**
     * Shared by all rows; bindData may overwrite it with the fallback coordinate, and that value
     * then persists until setCurLL is called again.
     */
    private LatLng curLL;

    public TeacherAdapter(Context context, List<TeacherBean> teachers, boolean show) {
        this.context = context;
        this.teacherBeen = teachers;
        this.showDistance = show;
    }

    public int getCount() {
        return this.teacherBeen.size();
    }

    public Object getItem(int position) {
        return this.teacherBeen.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A null convertView means a fresh row: it is inflated and the ViewHolder constructor tags it;
     * otherwise the holder stored in the tag is reused.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_user, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.bindData(teacherBeen.get(position));

        return convertView;
    }

    private class ViewHolder {
        private ImageView ivTeacher;
        private SimpleDraweeView dvCover;
        private EmojiTextView tvName;
        private EmojiTextView tvDescription;
        private TextView tvPrice;
        private ImageView ivVIP;
        private TextView tvDistance;
        private RelativeLayout rlExtraInfo;
        private LinearLayout llTags;
        private RatingBar rbScore;


        /**
         * Requested avatar dimensions, both sides equal to photo_vactor_size_normal, passed to the
         * URL builder for the portrait.
         */
        private PFInterface.Size avatarSize;

        private void bindData(TeacherBean teacherBean) {
            String uriStr = PFInterface.imageAttachmentUrl(teacherBean.portrait, avatarSize);
            FrescoUtils.display(uriStr, dvCover);

            if (showDistance) {
                // A null location or one at exactly (0, 0) is treated as unknown and replaced by a
                // fixed fallback coordinate.
                if (curLL == null || (curLL.latitude == 0 && curLL.longitude == 0)) {
                    float lat_CD = 30.663795f;
                    float lon_CD = 104.072365f;
                    curLL = new LatLng(lat_CD, lon_CD);
                }
                LatLng teacherLL = new LatLng(teacherBean.latitude, teacherBean.longitude);
                // DistanceUtil returns metres as a double; it is truncated to long before
                // distanceConvert formats it.
                tvDistance.setText(String.format("%s", distanceConvert((long) DistanceUtil.getDistance(curLL, teacherLL))));
            }

            tvName.setText(teacherBean.nickname);
            // A gender of "0" shows pic_girl_hd and any other value shows pic_boy_hd; gender must
            // be non-null since equals is called on it.
            tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, teacherBean.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd, 0);

            // Super VIP takes precedence over VIP; the badge is hidden otherwise, which also
            // clears it on a recycled row.
            if (teacherBean.isSuperVip()) {
                ivVIP.setVisibility(View.VISIBLE);
                ivVIP.setImageResource(R.drawable.icon_geren_svip);
            } else if (teacherBean.isVip()) {
                ivVIP.setVisibility(View.VISIBLE);
                ivVIP.setImageResource(R.drawable.icon_geren_vip);
            } else {
                ivVIP.setVisibility(View.GONE);
            }

            // price_min must parse as a float; it is rounded, so "12.6" shows as ¥13 and "0.4"
            // rounds to 0 and hides the price.
            if (!TextUtils.isEmpty(teacherBean.price_min) && Math.round(Float.valueOf(teacherBean.price_min)) > 0) {
                // The name gets 240dp less than the screen width when a price is shown and 140dp
                // less otherwise, leaving room for the price text.
                tvName.setMaxWidth(DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 240));
                tvPrice.setVisibility(View.VISIBLE);
                fixPrice(String.format("¥%s", Math.round(Float.valueOf(teacherBean.price_min))));
            } else {
                tvName.setMaxWidth(DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 140));
                tvPrice.setVisibility(View.GONE);
            }

            String description;
            if (TextUtils.isEmpty(teacherBean.description)) {
                description = "暂无签名";
            } else {
                description = teacherBean.description;
            }
            tvDescription.setText(description);

            // Tag views are rebuilt on every bind so a recycled row does not keep the previous
            // teacher's tags.
            llTags.removeAllViews();
            if (!TextUtils.isEmpty(teacherBean.teach_tags)) {
                String[] teachTags = teacherBean.teach_tags.split(" ");
                for (int i = 0; i < teachTags.length; i++) {
                    String teachTag = teachTags[i];
                    // Tags are split on single spaces, but only index 0 gets a view, so at most
                    // one tag is shown.
                    if (i < 1) {
                        TextView tvTag = new TextView(context);
                        tvTag.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        tvTag.setPadding(DensityUtil.dip2px(context, 10), 0, DensityUtil.dip2px(context, 10), 0);
                        tvTag.setBackgroundResource(R.drawable.box_240_white);
                        tvTag.setTextSize(14);
                        tvTag.setTextColor(context.getResources().getColor(R.color.black_light));
                        tvTag.setText(teachTag);
                        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        llParams.setMargins(0, 0, DensityUtil.dip2px(context, 5), 0);
                        llTags.addView(tvTag, llParams);
                    }
                }
            }

            // A missing or non-numeric star value leaves the rating at 0, because Float.parseFloat
            // throws and the exception is caught.
            float rating = 0;
            try {
                rating = Float.parseFloat(teacherBean.star);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rbScore.setRating(rating);
        }

        /**
         * The price text is styled orange, bold and 1.2 times larger, and the unit suffix is
         * appended unstyled after it.
         */
        private void fixPrice(String price) {
            tvPrice.setText("");
            SpannableString priceSpan = new SpannableString(price);
            priceSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_price)), 0, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceSpan.setSpan(new RelativeSizeSpan(1.2f), 0, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPrice.append(priceSpan);
            tvPrice.append("/课时");
        }

        /**
         * Over 99000 m shows "99+km"; 1000 to 99000 shows one decimal in km, for example 1500
         * becomes "1.5km"; 999 and below show metres, such as "999m".
         */
        private String distanceConvert(long distance) {
            String result;
            if (distance > 99000) {
                result = "99+km";
            } else if (distance > 999 && distance <= 99000) {
                result = String.format("%.1fkm", distance / 1000.0);
            } else {
                result = distance + "m";
            }

            return result;
        }

        /**
         * Runs once per inflated row, so the settings made here persist across later binds of that
         * row.
         */
        private ViewHolder(View convertView) {
            dvCover = (SimpleDraweeView) convertView.findViewById(R.id.dv_avatar);
            ivTeacher = (ImageView) convertView.findViewById(R.id.iv_teacher);
            tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            tvName = (EmojiTextView) convertView.findViewById(R.id.tv_name);
            ivVIP = (ImageView) convertView.findViewById(R.id.iv_vip);
            tvDescription = (EmojiTextView) convertView.findViewById(R.id.tv_description);
            rlExtraInfo = (RelativeLayout) convertView.findViewById(R.id.rl_extra_info);
            llTags = (LinearLayout) convertView.findViewById(R.id.ll_tags);
            rbScore = (RatingBar) convertView.findViewById(R.id.rb_score);
            tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);

            int photoW = (int) context.getResources().getDimension(R.dimen.photo_vactor_size_normal);
            avatarSize = new PFInterface.Size(photoW, photoW);

            // Distance visibility follows showDistance, which never changes after construction, so
            // setting it once per row is enough.
            if (showDistance) {
                tvDistance.setVisibility(View.VISIBLE);
            } else {
                tvDistance.setVisibility(View.GONE);
            }

            ivTeacher.setVisibility(View.VISIBLE);
            rlExtraInfo.setVisibility(View.VISIBLE);
            convertView.setBackgroundResource(R.color.white);

            // getView reads this tag back to reuse the holder for recycled rows.
            convertView.setTag(this);
        }
    }

    /**
     * Takes effect on the next bind; a null value or (0, 0) makes bindData fall back to the fixed
     * coordinate.
     */
    public void setCurLL(LatLng curLL) {
        this.curLL = curLL;
    }
}
