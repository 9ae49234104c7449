/*
 * Shows a list of users, one inflated item_user row per entry, and reuses recycled rows through a
 * ViewHolder stored as the row's tag. getView creates the holder only for a new row and then calls
 * bindData for every row, fresh or recycled. Because of that reuse, bindData sets the visibility
 * and content of each per-user view on every pass, so no value carries over from an earlier user.
 * Teacher users also get a price, at most one tag chip and a star rating. Whether the distance
 * view shows is fixed when the adapter is built.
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

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalritec.api.PFInterface;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.UserBean;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.FrescoUtils;
import com.jalritec.ychmusic.R;

import java.util.List;

public class UserAdapter extends BaseAdapter {
    private Context context;
    /**
     * Kept as passed in, with no copy; getCount, getItem and getView all read it directly, so an
     * empty list gives zero rows.
     */
    private List<UserBean> userBeen;
    /**
     * Applied only when a holder is built, not on each bind, so it holds for every row this
     * adapter creates.
     */
    private boolean showDistance;

    public UserAdapter(Context context, List<UserBean> userBeen, boolean showDistance) {
        this.context = context;
        this.userBeen = userBeen;
        this.showDistance = showDistance;
    }

    @Override
    public int getCount() {
        return userBeen.size();
    }

    @Override
    public Object getItem(int position) {
        return userBeen.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row's position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflating with the parent and false gives the row the parent's layout params without
        // attaching it; the holder constructor sets the tag that the else branch reads back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Runs on every call, so a recycled row always shows the data for its new position.
        holder.bindData(userBeen.get(position));
        return convertView;
    }

    /**
     * Caches the row's child views once per inflated row so that binding needs no repeated
     * findViewById lookups.
     */
    private class ViewHolder {
        private SimpleDraweeView dvAvatar;
        private ImageView ivTeacher;
        private TextView tvPrice;
        private EmojiTextView tvName;
        private ImageView ivVIP;
        private EmojiTextView tvDescription;
        private RelativeLayout rlExtraInfo;
        private LinearLayout llTags;
        private RatingBar rbScore;
        private TextView tvDistance;
        private PFInterface.Size avatarSize;

        private ViewHolder(View convertView) {
            dvAvatar = (SimpleDraweeView) convertView.findViewById(R.id.dv_avatar);
            ivTeacher = (ImageView) convertView.findViewById(R.id.iv_teacher);
            tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            tvName = (EmojiTextView) convertView.findViewById(R.id.tv_name);
            ivVIP = (ImageView) convertView.findViewById(R.id.iv_vip);
            tvDescription = (EmojiTextView) convertView.findViewById(R.id.tv_description);
            rlExtraInfo = (RelativeLayout) convertView.findViewById(R.id.rl_extra_info);
            llTags = (LinearLayout) convertView.findViewById(R.id.ll_tags);
            rbScore = (RatingBar) convertView.findViewById(R.id.rb_score);
            tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
            // Every row asks for the avatar at the same square size, taken from a dimension
            // resource and cut to whole pixels.
            int photoW = (int) context.getResources().getDimension(R.dimen.photo_vactor_size_normal);
            avatarSize = new PFInterface.Size(photoW, photoW);
            // bindData never touches tvDistance, so the visibility set here stays for the life of
            // the row.
            if (showDistance) {
                tvDistance.setVisibility(View.VISIBLE);
            } else {
                tvDistance.setVisibility(View.GONE);
            }
            // getView depends on this tag to recover the holder from a recycled row.
            convertView.setTag(this);
        }

        private void bindData(UserBean userBean) {
            // The portrait URL is built for the cached avatar size, then Fresco loads it into the
            // drawee.
            String uriStr = PFInterface.imageAttachmentUrl(userBean.portrait, avatarSize);
            FrescoUtils.display(uriStr,dvAvatar);
            tvName.setText(userBean.nickname);
            // Gender "0" puts one icon at the end of the name and any other value puts the other
            // one there.
            tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, userBean.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd, 0);
            // Super VIP is checked first, so a user who passes both checks shows only the super
            // VIP icon; the final branch hides the icon left over from a recycled row.
            if (userBean.isSuperVip()) {
                ivVIP.setVisibility(View.VISIBLE);
                ivVIP.setImageResource(R.drawable.icon_geren_svip);
            } else if (userBean.isVip()) {
                ivVIP.setVisibility(View.VISIBLE);
                ivVIP.setImageResource(R.drawable.icon_geren_vip);
            } else {
                ivVIP.setVisibility(View.GONE);
            }
            String description;
            // A null or empty description falls back to a fixed placeholder text.
            if (TextUtils.isEmpty(userBean.description)) {
                description = "暂无签名";
            } else {
                description = userBean.description;
            }
            tvDescription.setText(description);
            UserBean.Teacher teacher = userBean.teacher;
            // Whether a teacher object is present decides the whole price, tag and rating block
            // below.
            boolean isTeacher = teacher != null;
            if (isTeacher) {
                ivTeacher.setVisibility(View.VISIBLE);
                // The price shows only when price_min rounds above zero: "99.5" gives 100 and
                // "¥100", while "0.4" gives 0 and hides the price. The name's max width is the
                // screen width minus 240dp when the price shows and minus 140dp when it doesn't,
                // which leaves room for the price.
                if (!TextUtils.isEmpty(teacher.price_min) && Math.round(Float.valueOf(teacher.price_min)) > 0) {
                    tvName.setMaxWidth(DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 240));
                    tvPrice.setVisibility(View.VISIBLE);
                    fixPrice(String.format("¥%s", Math.round(Float.valueOf(teacher.price_min))));
                } else {
                    tvName.setMaxWidth(DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 140));
                    tvPrice.setVisibility(View.GONE);
                }
                rlExtraInfo.setVisibility(View.VISIBLE);
                // Clears any chips left by the previous user of this recycled row before new ones
                // are added.
                llTags.removeAllViews();
                if (!TextUtils.isEmpty(teacher.teach_tags)) {
                    // Tags are split on single spaces, but the index < 1 test makes a chip only
                    // for the first one, so "piano violin" shows just "piano".
                    String[] teachTags = teacher.teach_tags.split(" ");
                    for (int index = 0; index < teachTags.length; index++) {
                        String teachTag = teachTags[index];
                        if (index < 1) {
                            TextView tvTag = new TextView(context);
                            tvTag.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            // Each chip gets 10dp of padding on both sides and, through the params
                            // below, a 5dp gap on its right.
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
                // The rating stays 0 when star is null or not a number, because parseFloat throws
                // and the catch keeps the default.
                float rating = 0f;
                try {
                    rating = Float.parseFloat(teacher.star);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                rbScore.setRating(rating);
            } else {
                // Resets every teacher-only view to its non-teacher state, since a recycled row
                // may have shown them for a teacher.
                tvName.setMaxWidth(DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 140));
                tvPrice.setVisibility(View.GONE);
                ivTeacher.setVisibility(View.GONE);
                rlExtraInfo.setVisibility(View.GONE);
            }
        }

        /**
         * Builds the price text from one span-styled segment (orange, bold, 1.2x size) and then
         * appends the fixed per-unit suffix after it.
         */
        private void fixPrice(String price) {
            // Without this reset the appends would add to the text left over from the previous
            // bind.
            tvPrice.setText("");
            SpannableString priceSpan = new SpannableString(price);
            priceSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_price)), 0, price.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            priceSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, price.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            priceSpan.setSpan(new RelativeSizeSpan(1.2f), 0, price.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            tvPrice.append(priceSpan);
            tvPrice.append("/课时");
        }
    }
}
