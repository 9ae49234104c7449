/*
 * Binds SectionBean.DataBean items to narrow horizontal cells holding an avatar, a name and at
 * most one tag text. The cell width is chosen so that four cells fill the screen width less 30 dp.
 * The tag shown is the first one in the list whose text is non-empty.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.model.SectionBean;
import com.jalritec.util.DensityUtil;
import com.jalritec.util.FrescoUtils;
import com.jalritec.ychmusic.R;

import java.util.List;

public class IconSlideLandscapeAdapter extends BaseRecyclerAdapter<SectionBean.DataBean> {

    private Context context;

    public IconSlideLandscapeAdapter(Context context, List<SectionBean.DataBean> data) {
        super(context, data, false);
        this.context = context;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_icon_slide_landscape;
    }

    @Override
    public void bindData(BaseRecyclerViewHolder holder, int position, SectionBean.DataBean data) {
        RelativeLayout rlRecommendUser = (RelativeLayout) holder.getView(R.id.rl_icon_slide_landscape);
        SimpleDraweeView dvAvatar = (SimpleDraweeView) holder.getView(R.id.dv_avatar);
        TextView tvName = holder.getTextView(R.id.tv_name);
        TextView tvTag = holder.getTextView(R.id.tv_tag);

        // For example, a 1080 px screen at density 3 gives (1080 - 90) / 4 = 247 px, with the
        // fraction dropped by integer division.
        int itemWidth = (DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 30)) / 4;

        if (rlRecommendUser.getLayoutParams().width != itemWidth) {
            rlRecommendUser.getLayoutParams().width = itemWidth;
        }

        // A size hint is appended to the icon url, and decoding is capped at 200x200.
        FrescoUtils.display(String.format("%s%s", data.icon, "&size=200x"), dvAvatar,
                new ResizeOptions(200, 200));

        // An empty title hides the name view instead of leaving a blank line.
        if (TextUtils.isEmpty(data.title)) {
            tvName.setVisibility(View.GONE);
        } else {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(data.title);
        }

        // The tag view is hidden first because holders are reused. It is shown again only when a
        // tag with text is found, and the loop stops at the first such tag.
        tvTag.setVisibility(View.GONE);
        if (data.tags != null && data.tags.size() > 0) {
            SectionBean.TagBean tag = null;
            for (SectionBean.TagBean temp : data.tags) {
                if (!TextUtils.isEmpty(temp.tag)) {
                    tag = temp;
                    break;
                }
            }
            if (tag != null) {
                tvTag.setVisibility(View.VISIBLE);
                tvTag.setText(tag.tag);
            }
        }
    }

}
