/*
 * Turns a list of SectionBean sections into flat NearbyBean rows and supplies the adapter, grid
 * layout manager and click listener that show those rows in a RecyclerView. parseData drops
 * sections and items whose links DefaultRequestHandler.isClickAble rejects. It emits one header
 * row per section, followed by that section's item rows, and slide sections get only their first
 * item row. The adapter maps each row to a view type from its section style, using an odd base
 * number for the plain layout and the next even number for the circle-icon variant. The span
 * lookup and the click listener both read the same adapter's data and apply the same one-row shift
 * when the adapter shows its own header, so the adapter must be built first and passed to both.
 */
package com.jalritec.util;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.DraweeView;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.common.ExporeBannerHolderView;
import com.jalritec.common.SideTagView;
import com.jalritec.model.SectionBean;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.BaseRecyclerAdapter;
import com.jalritec.ychmusic.adapter.BaseRecyclerViewHolder;
import com.jalritec.ychmusic.adapter.IMGSlideLandscapeAdapter;
import com.jalritec.ychmusic.adapter.IconSlideLandscapeAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import net.soulwolf.widget.ratiolayout.RatioDatumMode;
import net.soulwolf.widget.ratiolayout.widget.RatioRelativeLayout;

import org.kobjects.htmlview.DefaultRequestHandler;

/**
 * Holds only static factory and parsing helpers; nothing here keeps state between calls.
 */
public class RecommendContentUtils {

    /**
     * Throwing an Error, not just keeping the constructor private, also stops an instance from
     * being made through reflection.
     */
    private RecommendContentUtils() {
        throw new Error("Do not need instantiate!");
    }

    /**
     * The returned listener resolves a clicked adapter position back to its NearbyBean and opens a
     * link through DefaultRequestHandler. It opens the section's "more" link for a header row and
     * the row's own data link for an item row.
     */
    public static OnItemClickListener getOnItemClickListener(final Context context, final BaseRecyclerAdapter<SectionBean.NearbyBean> recommendContentAdapter) {
        return new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // When the adapter shows its own header row, adapter position 1 is data index 0,
                // so one is subtracted. Without the shift every click would open the next row's
                // link.
                SectionBean.NearbyBean nearbyBean = recommendContentAdapter.getData().get(position + (recommendContentAdapter.isShowHeader() ? -1 : 0));
                SectionBean item = nearbyBean.getSectionBean();
                // Header rows carry no data index of their own, so they can only lead to the
                // section's "more" link.
                if (nearbyBean.isHeader()) {
                    if (item.header != null && item.header.more != null) {
                        // parseData sets an unclickable "more" link to null, so in that case this
                        // check makes the header click do nothing.
                        if (!TextUtils.isEmpty(item.header.more.link))
                            DefaultRequestHandler.webViewUrlPressed(item.header.more.link, context);
                    }
                } else {
                    // getDataBeanIndex is the index into the section's datas that parseData stored
                    // when it flattened the section.
                    DefaultRequestHandler.webViewUrlPressed(nearbyBean.getSectionBean().datas.get(nearbyBean.getDataBeanIndex()).link, context);
                }
            }

            // Long clicks are accepted and ignored.
            @Override
            public void onItemLongClick(View view, int position) {

            }
        };
    }

    /**
     * Builds a 120-span grid whose span lookup lets grid-style items share a row according to
     * their section's options.col. Every other row takes the whole width.
     */
    public static GridLayoutManager getGridLayoutManager(final Context context, final BaseRecyclerAdapter<SectionBean.NearbyBean> recommendContentAdapter) {
        // 120 divides evenly by 1, 2, 3, 4, 5, 6, 8, 10 and 12, so those column counts fill a row
        // exactly. A col of 7 gives 17 spans per item, which fills 119 of the 120.
        final GridLayoutManager glManager = new GridLayoutManager(context, 120);
        glManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With no adapter every position reports type 0 and falls to the full-width
                // default.
                int itemViewType = recommendContentAdapter == null ? 0 : recommendContentAdapter.getItemViewType(position);
                int spanSize;
                switch (itemViewType) {
                    // it_ud, it_lr and img_arrange items share the row by column count
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // This is the same header shift as in the click listener: with the
                        // adapter's own header shown, position 3 reads data index 2.
                        SectionBean.NearbyBean nearbyBean = recommendContentAdapter.getData().get(position + (recommendContentAdapter.isShowHeader() ? -1 : 0));
                        // Example: a section with col 3 gives each item 40 of the 120 spans.
                        // Without options or with a col below 1 the item spans the full row, as
                        // bindData treats it as a single column.
                        spanSize = nearbyBean.getSectionBean().options != null && (int) nearbyBean.getSectionBean().options.col > 0 ? (int) (120.0f / nearbyBean.getSectionBean().options.col) : glManager.getSpanCount();
                        break;
                    default:
                        // Section headers, standard rows, banners and both landscape sliders fill
                        // a whole row.
                        spanSize = glManager.getSpanCount();
                        break;
                }
                return spanSize;
            }
        });
        return glManager;
    }

    /**
     * Returns the adapter for the flattened rows. It starts with no data, so the caller fills it
     * with parseData's output. The view type chosen in bindViewType selects both the inflated
     * layout and the branch of bindData that fills it.
     */
    public static BaseRecyclerAdapter<SectionBean.NearbyBean> getAdapter(final Context context) {

        return new BaseRecyclerAdapter<SectionBean.NearbyBean>(context, null) {
            // Base types are odd numbers spaced two apart, so each base plus one is free for its
            // circle-icon variant.
            final int TYPE_STANDARD = 1;
            final int TYPE_IT_UD = 3;
            final int TYPE_IT_LR = 5;
            final int TYPE_IMG_ARRANGE = 7;
            final int TYPE_IMG_SLIDE = 9;
            final int TYPE_HEADER = 11;
            final int TYPE_IMG_SLIDE_LANDSCAPE = 13;
            final int TYPE_ICON_SLIDE_LANDSCAPE = 15;

            // Resolves a view type to a layout. Only standard, it_ud and it_lr have separate
            // circle layouts; the other styles inflate the same layout for both variants.
            @Override
            public int getItemLayoutId(int viewType) {
                int layoutId;
                switch (viewType) {
                    case TYPE_STANDARD:
                        layoutId = R.layout.list_explore_section;
                        break;
                    case TYPE_STANDARD + 1:
                        layoutId = R.layout.list_explore_section_circle;
                        break;
                    case TYPE_IT_UD:
                        layoutId = R.layout.list_iconitem_nearby_v;
                        break;
                    case TYPE_IT_UD + 1:
                        layoutId = R.layout.list_iconitem_nearby_v_circle;
                        break;
                    case TYPE_IT_LR:
                        layoutId = R.layout.list_iconitem_nearby_h;
                        break;
                    case TYPE_IT_LR + 1:
                        layoutId = R.layout.list_iconitem_nearby_h_circle;
                        break;
                    case TYPE_IMG_ARRANGE:
                        layoutId = R.layout.list_explore_music_layout;
                        break;
                    case TYPE_IMG_ARRANGE + 1:
                        layoutId = R.layout.list_explore_music_layout;
                        break;
                    case TYPE_IMG_SLIDE:
                        layoutId = R.layout.banner_layout;
                        break;
                    case TYPE_IMG_SLIDE + 1:
                        layoutId = R.layout.banner_layout;
                        break;
                    case TYPE_HEADER:
                        layoutId = R.layout.list_explore_section_header;
                        break;
                    case TYPE_HEADER + 1:
                        layoutId = R.layout.list_explore_section_header;
                        break;
                    // Both landscape styles inflate a layout holding a nested horizontal
                    // RecyclerView (rv_content) that bindData fills.
                    case TYPE_IMG_SLIDE_LANDSCAPE:
                        layoutId = R.layout.layout_recycler;
                        break;
                    case TYPE_IMG_SLIDE_LANDSCAPE + 1:
                        layoutId = R.layout.layout_recycler;
                        break;
                    case TYPE_ICON_SLIDE_LANDSCAPE:
                        layoutId = R.layout.layout_recycler;
                        break;
                    case TYPE_ICON_SLIDE_LANDSCAPE + 1:
                        layoutId = R.layout.layout_recycler;
                        break;
                    // This covers any type returned by the superclass for a style not matched in
                    // bindViewType.
                    default:
                        layoutId = R.layout.list_item_teacher;
                        break;
                }
                return layoutId;
            }

            // Picks the type from the row's section. Header rows are checked before style, so a
            // header row gets the header type whatever its section's style.
            @Override
            protected int bindViewType(int position) {
                int viewType;
                // When the adapter header is shown, position 0 would map to index -1, so the index
                // is clamped at 0 and reads the first row instead.
                int temp = position + (mShowHeader ? -1 : 0) > 0 ? position + (mShowHeader ? -1 : 0) : 0;
                SectionBean.NearbyBean nearbyBean = mData.get(temp);
                SectionBean item = nearbyBean.getSectionBean();
                String style = item.style;
                // Without options the plain, non-circle variant is used.
                boolean icon_circle = item.options != null && item.options.icon_circle;

                // odd types are the plain layouts, the following even types their circle variants
                if (nearbyBean.isHeader()) {
                    viewType = TYPE_HEADER + (icon_circle ? 1 : 0);
                } else if (style.equalsIgnoreCase("standard")) {
                    viewType = TYPE_STANDARD + (icon_circle ? 1 : 0);
                } else if (style.equalsIgnoreCase("it_ud")) {
                    viewType = TYPE_IT_UD + (icon_circle ? 1 : 0);
                } else if (style.equalsIgnoreCase("it_lr")) {
                    viewType = TYPE_IT_LR + (icon_circle ? 1 : 0);
                } else if (style.equalsIgnoreCase("img_arrange")) {
                    viewType = TYPE_IMG_ARRANGE + (icon_circle ? 1 : 0);
                } else if (style.equalsIgnoreCase("img_slide")) {
                    viewType = TYPE_IMG_SLIDE + (icon_circle ? 1 : 0);
                } else if (style.equalsIgnoreCase("img_slide_landscape")) {
                    viewType = TYPE_IMG_SLIDE_LANDSCAPE + (icon_circle ? 1 : 0);
                } else if (style.equalsIgnoreCase("icon_slide_landscape")) {
                    viewType = TYPE_ICON_SLIDE_LANDSCAPE + (icon_circle ? 1 : 0);
                } else {
                    // The superclass decides the type for any unknown style, and getItemLayoutId
                    // sends it to its default layout.
                    viewType = super.bindViewType(position);
                }


                return viewType;
            }

            /**
             * 绑定数据
             *
             * @param holder holder
             * @param item   数据BEAN
             */
            @Override
            public void bindData(final BaseRecyclerViewHolder holder, int position, final SectionBean.NearbyBean item) {

                // bindData recomputes the type and folds each even circle variant onto its odd
                // base (4 becomes 3). One switch branch therefore serves both variants, and the
                // circle look comes from the inflated layout or the icon_circle flag.
                int odd_viewType = bindViewType(position);
                int viewType = odd_viewType % 2 == 0 ? odd_viewType - 1 : odd_viewType;

                // These defaults apply when the section has no options: no ratio, one column,
                // detail below the title, and square icons.
                float w_h = 0;
                double col = 1;
                boolean td_lr = false;
                boolean icon_circle = false;

                if (item.getSectionBean().options != null) {
                    w_h = item.getSectionBean().options.getW_H();
                    // Only the integer part of col is checked against zero, so a col of 0.5 is
                    // treated as one column. A col of 2.5 passes and stays 2.5 for the tag scaling
                    // below.
                    col = (int) item.getSectionBean().options.col > 0 ? item.getSectionBean().options.col : 1;
                    td_lr = item.getSectionBean().options.td_lr;
                    icon_circle = item.getSectionBean().options.icon_circle;
                }
                // The banner branch shows every item of the section, so only the other styles read
                // the single data bean at this row's index.
                if (viewType != TYPE_IMG_SLIDE) {
                    SectionBean.DataBean data = item.getSectionBean().datas.get(item.getDataBeanIndex());
                    switch (viewType) {
                        // Standard rows are laid out as icon, title, one of two subtitle views,
                        // and an optional arrow. Each part is hidden when empty, because a
                        // recycled holder may still show the last row's values.
                        case TYPE_STANDARD:
                            InstrumentedDraweeView icon = holder.findViewById(R.id.photo);
                            if (!TextUtils.isEmpty(data.icon)) {
                                FrescoUtils.display(data.icon, icon);
                                icon.setVisibility(View.VISIBLE);
                            } else {
                                icon.setVisibility(View.GONE);
                            }
                            TextView title = holder.findViewById(R.id.title);
                            if (!TextUtils.isEmpty(data.title)) {
                                title.setText(data.title);
                                title.setVisibility(View.VISIBLE);
                            } else {
                                title.setVisibility(View.GONE);
                            }
                            TextView subTitle = holder.findViewById(R.id.subtitle);
                            // td_lr chooses which subtitle view gets the detail text. The checks
                            // here and below are exact opposites, so at most one of the two is
                            // visible.
                            if (!TextUtils.isEmpty(data.detail) && td_lr) {
                                subTitle.setText(data.detail);
                                subTitle.setVisibility(View.VISIBLE);
                            } else {
                                subTitle.setVisibility(View.GONE);
                            }
                            TextView subTitle_v = holder.findViewById(R.id.subtitle_v);
                            if (!TextUtils.isEmpty(data.detail) && !td_lr) {
                                subTitle_v.setText(data.detail);
                                subTitle_v.setVisibility(View.VISIBLE);
                            } else {
                                subTitle_v.setVisibility(View.GONE);
                            }
                            View arrow = holder.findViewById(R.id.arrow);
                            // The arrow follows the data's indicator flag rather than whether a
                            // link exists.
                            arrow.setVisibility(data.indicator ? View.VISIBLE : View.GONE);
                            break;

                        case TYPE_IT_UD:
                            InstrumentedDraweeView icon2 = holder.findViewById(R.id.photo);
                            // Unlike the other styles, it_ud always loads the icon and never hides
                            // the photo view.
                            FrescoUtils.display(data.icon, icon2);
                            TextView title2 = holder.findViewById(R.id.title);
                            if (!TextUtils.isEmpty(data.title)) {
                                title2.setText(data.title);
                                title2.setVisibility(View.VISIBLE);
                            } else {
                                title2.setVisibility(View.GONE);
                            }
                            break;
                        case TYPE_IT_LR:
                            TextView title3 = holder.findViewById(R.id.title);
                            if (!TextUtils.isEmpty(data.title)) {
                                title3.setText(data.title);
                                title3.setVisibility(View.VISIBLE);
                            } else {
                                title3.setVisibility(View.GONE);
                            }
                            InstrumentedDraweeView icon3 = holder.findViewById(R.id.photo);
                            if (!TextUtils.isEmpty(data.icon)) {
                                FrescoUtils.display(data.icon, icon3);
                                icon3.setVisibility(View.VISIBLE);
                                // With an icon, the title sits left-aligned beside it; without
                                // one, the title is centered in the cell.
                                title3.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            } else {
                                icon3.setVisibility(View.GONE);
                                title3.setGravity(Gravity.CENTER);
                            }
                            break;
                        case TYPE_IMG_ARRANGE:
                            RatioRelativeLayout ratioRelativeLayout = holder.findViewById(R.id.ratioLayout);
                            // A w_h of 0 means no ratio was given, and the layout's current ratio
                            // is left as it is.
                            if (w_h != 0) {
                                ratioRelativeLayout.setRatio(RatioDatumMode.DATUM_WIDTH, w_h, 1);
                            }
                            InstrumentedDraweeView cover = holder.findViewById(R.id.photo);
                            FrescoUtils.display(data.img, cover);
                            InstrumentedDraweeView icon4 = holder.findViewById(R.id.music_photo);
                            if (!TextUtils.isEmpty(data.icon)) {
                                FrescoUtils.display(data.icon, icon4);
                                icon4.setVisibility(View.VISIBLE);
                            } else {
                                icon4.setVisibility(View.GONE);
                            }
                            TextView title4 = holder.findViewById(R.id.music_name);
                            if (!TextUtils.isEmpty(data.title)) {
                                title4.setText(data.title);
                                title4.setVisibility(View.VISIBLE);
                            } else {
                                title4.setVisibility(View.GONE);
                            }
                            TextView subTitle4 = holder.findViewById(R.id.music_tag);
                            if (!TextUtils.isEmpty(data.detail)) {
                                subTitle4.setText(data.detail);
                                subTitle4.setVisibility(View.VISIBLE);
                            } else {
                                subTitle4.setVisibility(View.GONE);
                            }
                            // All four corner tags are cleared before the loop, because a recycled
                            // holder may still show the tags of the item bound to it last.
                            final SideTagView tl = holder.findViewById(R.id.tag_l_t);
                            tl.setIcon(null);
                            tl.setTitle(null);
                            final SideTagView tr = holder.findViewById(R.id.tag_r_t);
                            final SideTagView bl = holder.findViewById(R.id.tag_l_b);
                            final SideTagView br = holder.findViewById(R.id.tag_r_b);
                            tr.setIcon(null);
                            tr.setTitle(null);
                            bl.setIcon(null);
                            bl.setTitle(null);
                            br.setIcon(null);
                            br.setTitle(null);
                            // Each tag goes to every corner whose two letters appear in its
                            // position string. "tl" and "lt" both reach the top-left corner, and a
                            // later tag for the same corner replaces an earlier one.
                            if (data.tags != null && data.tags.size() > 0) {
                                for (int i = 0; i < data.tags.size(); i++) {
                                    SectionBean.TagBean t = data.tags.get(i);
                                    if (t.position.contains("t") && t.position.contains("l")) {
                                        tl.setTag(t);
                                    }
                                    if (t.position.contains("t") && t.position.contains("r")) {
                                        tr.setTag(t);
                                    }
                                    if (t.position.contains("b") && t.position.contains("l")) {
                                        bl.setTag(t);
                                    }
                                    if (t.position.contains("b") && t.position.contains("r")) {
                                        br.setTag(t);
                                    }
                                }
                            }
                            // Corner tags shrink with the column count. One column keeps scale 1,
                            // two columns give about 0.707, and four give 0.5.
                            final float scale = (float) (1 / Math.sqrt(col));
                            // The top-left pivot is the view's origin, so it can be set at once
                            // without knowing the view's size.
                            tl.setPivotX(0);
                            tl.setPivotY(0);
                            tl.setScaleX(scale);
                            tl.setScaleY(scale);
                            // The right-hand pivot needs the measured width, which is only known
                            // after layout, so it is set in a posted runnable. This tag's scale is
                            // set in the same runnable.
                            tr.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("tr", "tr:" + tr.getMeasuredWidth());
                                    tr.setPivotX(tr.getMeasuredWidth());
                                    tr.setPivotY(0);
                                    tr.setScaleX(scale);
                                    tr.setScaleY(scale);
                                }
                            });
                            // Bottom pivots need the measured height and are posted for the same
                            // reason. The scale itself is applied straight away, and the pivot
                            // catches up after layout.
                            bl.post(new Runnable() {
                                @Override
                                public void run() {
                                    bl.setPivotX(0);
                                    bl.setPivotY(bl.getMeasuredHeight());
                                }
                            });
                            bl.setScaleX(scale);
                            bl.setScaleY(scale);
                            br.post(new Runnable() {
                                @Override
                                public void run() {
                                    br.setPivotX(br.getMeasuredWidth());
                                    br.setPivotY(br.getMeasuredHeight());
                                }
                            });
                            br.setScaleX(scale);
                            br.setScaleY(scale);

                            break;
                        // Section header rows: a 10 dp divider and an extra margin view depend on
                        // margin_top, and the title, icon and "more" parts depend on header.
                        case TYPE_HEADER:
                            View section = holder.findViewById(R.id.header_content);
                            holder.findViewById(R.id.header_layout);
                            View vDivideDP10 = holder.getView(R.id.v_divide_dp_10);
                            View vMargin = holder.getView(R.id.v_margin);
                            TextView head_title = holder.findViewById(R.id.title);
                            TextView head_sub_title = holder.findViewById(R.id.subtitle);
                            InstrumentedDraweeView head_icon = holder.findViewById(R.id.photo);
                            View arrow_head = holder.findViewById(R.id.arrow);
                            // vMargin is shown only when margin_top is set and the section has no
                            // header content. A section with a header shows just the divider.
                            if (item.getSectionBean().margin_top) {
                                vDivideDP10.setVisibility(View.VISIBLE);
                                if (item.getSectionBean().header == null) {
                                    vMargin.setVisibility(View.VISIBLE);
                                } else {
                                    vMargin.setVisibility(View.GONE);
                                }
                            } else {
                                vDivideDP10.setVisibility(View.GONE);
                                vMargin.setVisibility(View.GONE);
                            }
                            // A section with no header still gets a header row from parseData, so
                            // this row shrinks to the optional spacing views.
                            if (item.getSectionBean().header == null) {
                                section.setVisibility(View.GONE);
                            } else {
                                section.setVisibility(View.VISIBLE);

                                if (!TextUtils.isEmpty(item.getSectionBean().header.icon)) {
                                    head_icon.setVisibility(View.VISIBLE);
                                    RoundingParams roundingParams;
                                    // A circle-icon section rounds the header icon fully;
                                    // otherwise the corners get a 2 dp radius.
                                    if (icon_circle) {
                                        roundingParams = RoundingParams.asCircle();
                                        roundingParams = RoundingParams.asCircle();
                                    } else {
                                        roundingParams = RoundingParams.fromCornersRadius(DensityUtil.dip2px(context, 2.0f));
                                    }
                                    head_icon.getHierarchy().setRoundingParams(roundingParams);
                                    FrescoUtils.display(item.getSectionBean().header.icon, head_icon);
                                } else {
                                    head_icon.setVisibility(View.GONE);
                                }
                                if (!TextUtils.isEmpty(item.getSectionBean().header.title)) {
                                    head_title.setVisibility(View.VISIBLE);
                                    head_title.setText(item.getSectionBean().header.title);
                                } else {
                                    head_title.setVisibility(View.GONE);
                                }

                                // The subtitle, arrow and click handler appear only while the
                                // "more" link is non-empty. parseData clears links that fail
                                // isClickAble, so those headers show none of the three.
                                if (item.getSectionBean().header.more != null && !TextUtils.isEmpty(item.getSectionBean().header.more.link)) {
                                    arrow_head.setVisibility(item.getSectionBean().header.more.indicator ? View.VISIBLE : View.GONE);
                                    if (!TextUtils.isEmpty(item.getSectionBean().header.more.title)) {
                                        head_sub_title.setVisibility(View.VISIBLE);
                                        head_sub_title.setText(item.getSectionBean().header.more.title);
                                    } else {
                                        head_sub_title.setVisibility(View.GONE);
                                    }
                                    // This handler is set on the row view as well as through the
                                    // list-level listener from getOnItemClickListener, and both
                                    // open the same link.
                                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            DefaultRequestHandler.webViewUrlPressed(item.getSectionBean().header.more.link, context);
                                        }
                                    });
                                } else {
                                    // The listener is cleared so that a recycled row does not keep
                                    // opening the previous section's link.
                                    holder.itemView.setOnClickListener(null);
                                    head_sub_title.setVisibility(View.GONE);
                                    arrow_head.setVisibility(View.GONE);
                                }
                            }
                            break;
                        // The whole section is drawn inside this one row as a horizontal list,
                        // which is why parseData gives slide styles only one item row.
                        case TYPE_IMG_SLIDE_LANDSCAPE:
                            final RecyclerView rvIMGSlideLandscape = (RecyclerView) holder.getView(R.id.rv_content);
                            final List<SectionBean.DataBean> imgSlideLandscapeDatas = item.getSectionBean().datas;
                            // If the section has no items, the nested list is hidden, and no
                            // adapter or listener is set up.
                            if (imgSlideLandscapeDatas != null && imgSlideLandscapeDatas.size() > 0) {
                                rvIMGSlideLandscape.setVisibility(View.VISIBLE);
                                // A new layout manager and adapter are made on every bind, so the
                                // nested list always shows the data of the row now bound.
                                final LinearLayoutManager llManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                                rvIMGSlideLandscape.setLayoutManager(llManager);
                                rvIMGSlideLandscape.setHasFixedSize(true);
                                // w_h and icon_circle from the section's options are handed to the
                                // nested adapter for its items.
                                final IMGSlideLandscapeAdapter imgSlideLandscapeAdapter = new IMGSlideLandscapeAdapter(mContext, imgSlideLandscapeDatas, w_h, icon_circle);
                                imgSlideLandscapeAdapter.setOnItemClickListener(new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        List<SectionBean.DataBean> dataBeen = imgSlideLandscapeAdapter.getData();
                                        // The size check keeps a click that arrives after the data
                                        // has shrunk from reading past the end of the list.
                                        if (dataBeen != null && dataBeen.size() > position) {
                                            SectionBean.DataBean data = dataBeen.get(position);
                                            if (!TextUtils.isEmpty(data.link) && DefaultRequestHandler.isClickAble(data.link, mContext)) {
                                                DefaultRequestHandler.webViewUrlPressed(data.link, mContext);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onItemLongClick(View view, int position) {

                                    }
                                });
                                rvIMGSlideLandscape.setAdapter(imgSlideLandscapeAdapter);
                                // The row's bean stores the nested list's scroll spot, so
                                // scrolling back to this row brings back where the user left it.
                                rvIMGSlideLandscape.scrollToPosition(item.getFirstCompletelyVisibleItemPosition());
                                // Old listeners are removed first. Otherwise a recycled view would
                                // keep a listener that writes scroll positions into a different
                                // row's bean.
                                rvIMGSlideLandscape.clearOnScrollListeners();
                                rvIMGSlideLandscape.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                            // The position is saved only when the list is idle,
                                            // and only when a fully visible item exists; a result
                                            // of -1 means none does.
                                            if (llManager.findFirstCompletelyVisibleItemPosition() >= 0) {
                                                item.setFirstCompletelyVisibleItemPosition(llManager.findFirstCompletelyVisibleItemPosition());
                                            }
                                        }
                                    }
                                });
                            } else {
                                rvIMGSlideLandscape.setVisibility(View.GONE);
                            }
                            break;
                        // This branch works like the image slider, but it can also add a "view
                        // more" footer built from options.more.
                        case TYPE_ICON_SLIDE_LANDSCAPE:
                            final RecyclerView rvIconSlideLandscape = (RecyclerView) holder.getView(R.id.rv_content);
                            final List<SectionBean.DataBean> iconSlideLandscapeDatas = item.getSectionBean().datas;
                            if (iconSlideLandscapeDatas != null && iconSlideLandscapeDatas.size() > 0) {
                                rvIconSlideLandscape.setVisibility(View.VISIBLE);
                                final LinearLayoutManager llManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                                rvIconSlideLandscape.setLayoutManager(llManager);
                                rvIconSlideLandscape.setHasFixedSize(true);
                                final IconSlideLandscapeAdapter iconSlideLandscapeAdapter = new IconSlideLandscapeAdapter(mContext, iconSlideLandscapeDatas);
                                if (item.getSectionBean().options != null && item.getSectionBean().options.more != null) {
                                    // The footer is inflated without a parent, so it starts with
                                    // no layout params, and the check below gives it a fixed
                                    // width.
                                    View footerIconSlideLandscape = LayoutInflater.from(mContext).inflate(R.layout.footer_icon_slide_landscape, null);
                                    RelativeLayout rlViewMore = footerIconSlideLandscape.findViewById(R.id.rl_icon_slide_landscape);
                                    DraweeView dvMore = footerIconSlideLandscape.findViewById(R.id.dv_more);
                                    TextView tvTitle = footerIconSlideLandscape.findViewById(R.id.tv_title);
                                    // The footer gets a quarter of the screen less 30 dp. For
                                    // example, on a 1080 px screen where 30 dp is 90 px, it is
                                    // (1080 - 90) / 4 = 247 px wide.
                                    int itemWidth = (DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 30.0f)) / 4;
                                    if (footerIconSlideLandscape.getLayoutParams() == null) {
                                        footerIconSlideLandscape.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    } else if (footerIconSlideLandscape.getLayoutParams().width != itemWidth) {
                                        footerIconSlideLandscape.getLayoutParams().width = itemWidth;
                                    }
                                    iconSlideLandscapeAdapter.showFooter(footerIconSlideLandscape);
                                    if (TextUtils.isEmpty(item.getSectionBean().options.more.title)) {
                                        tvTitle.setVisibility(View.GONE);
                                    } else {
                                        tvTitle.setVisibility(View.VISIBLE);
                                        tvTitle.setText(item.getSectionBean().options.more.title);
                                    }
                                    // The icon URL gets a size parameter appended, and decoding is
                                    // capped at 200 × 200 px.
                                    FrescoUtils.display(String.format("%s%s", item.getSectionBean().options.more.icon, "&size=200x"), dvMore, new ResizeOptions(200, 200));
                                    rlViewMore.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The "more" link is checked again when clicked, so an
                                            // empty or unclickable link does nothing.
                                            if (!TextUtils.isEmpty(item.getSectionBean().options.more.link) && DefaultRequestHandler.isClickAble(item.getSectionBean().options.more.link, mContext)) {
                                                DefaultRequestHandler.webViewUrlPressed(item.getSectionBean().options.more.link, mContext);
                                            }
                                        }
                                    });
                                } else {
                                    // Hiding the footer keeps a recycled row from showing a footer
                                    // that belongs to another section.
                                    iconSlideLandscapeAdapter.hideFooter();
                                }
                                iconSlideLandscapeAdapter.setOnItemClickListener(new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        List<SectionBean.DataBean> dataBeen = iconSlideLandscapeAdapter.getData();
                                        if (dataBeen != null && dataBeen.size() > position) {
                                            SectionBean.DataBean data = dataBeen.get(position);
                                            if (!TextUtils.isEmpty(data.link) && DefaultRequestHandler.isClickAble(data.link, mContext)) {
                                                DefaultRequestHandler.webViewUrlPressed(data.link, mContext);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onItemLongClick(View view, int position) {

                                    }
                                });
                                rvIconSlideLandscape.setAdapter(iconSlideLandscapeAdapter);
                                // Scroll restore and listener replacement follow the same
                                // reasoning as in the image slider branch above.
                                rvIconSlideLandscape.scrollToPosition(item.getFirstCompletelyVisibleItemPosition());
                                rvIconSlideLandscape.clearOnScrollListeners();
                                rvIconSlideLandscape.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                            if (llManager.findFirstCompletelyVisibleItemPosition() >= 0) {
                                                item.setFirstCompletelyVisibleItemPosition(llManager.findFirstCompletelyVisibleItemPosition());
                                            }
                                        }
                                    }
                                });
                            } else {
                                rvIconSlideLandscape.setVisibility(View.GONE);
                            }
                            break;
                    }
                    // The row's RecyclerView layout params are changed in place and then set
                    // again, so that the new margins take effect.
                    final RecyclerView.LayoutParams pl = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                    if (viewType == TYPE_STANDARD) {
                        // Standard rows get a 0.5 dp bottom padding and no margins.
                        int padding_5_5 = DensityUtil.dip2px(context, 0.5f);
                        holder.itemView.setPadding(0, 0, 0, padding_5_5);
                    } else if (viewType == TYPE_IT_LR || viewType == TYPE_IT_UD || viewType == TYPE_IMG_ARRANGE) {
                        int padding_multi = DensityUtil.dip2px(context, 4);
                        pl.setMargins(padding_multi, padding_multi, padding_multi, padding_multi);
                    }
                    holder.itemView.setLayoutParams(pl);
                } else {
                    // Banner rows fill the carousel with every item of the section and size the
                    // row to the screen width.
                    final ConvenientBanner banner = holder.findViewById(R.id.convenientBanner);
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                    // The banner height follows the configured width-to-height ratio, e.g. a 1080
                    // px wide screen with w_h 2 gives a 540 px tall banner.
                    // A ratio of 0 means none was given, and the height is left as it is.
                    if (w_h != 0) {
                        params.height = (int) (DensityUtil.getScreenWidth(context) / w_h);
                    }
                    holder.itemView.setLayoutParams(params);
                    // The indicator is centered, uses the two indicator drawables, and the pages
                    // loop.
                    banner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
                    banner.setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused});
                    banner.setCanLoop(true);
                    // Auto turning is started only when the view pager has no adapter yet. The
                    // pages and click listener are set on every bind for this section's data.
                        CBViewHolderCreator<ExporeBannerHolderView> pages = new CBViewHolderCreator<ExporeBannerHolderView>() {
                            @Override
                            public ExporeBannerHolderView createHolder() {
                                // The holder needs a BaseActivity, so the context passed to
                                // getAdapter must be one, or this cast throws ClassCastException.
                                return new ExporeBannerHolderView((BaseActivity) context);
                            }
                        };
                        if (banner.getViewPager().getAdapter() == null) {
                            banner.startTurning(3000);
                            banner.setcurrentitem(0);
                        }
                        banner.setOnItemClickListener(new com.bigkoo.convenientbanner.listener.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                // The carousel reports the page index, which is an index into the
                                // section's datas.
                                SectionBean.DataBean data = item.getSectionBean().datas.get(position);
                                if (!TextUtils.isEmpty(data.link) && DefaultRequestHandler.isClickAble(data.link, context)) {
                                    DefaultRequestHandler.webViewUrlPressed(data.link, context);
                                }
                            }
                        });
                        // Pages are set on every bind from the section bound now, so a recycled
                        // banner shows the right items.
                        banner.setPages(pages, item.getSectionBean().datas);
                    // The layout is requested again so that the height computed above is applied
                    // to the row.
                    holder.itemView.requestLayout();
                    holder.itemView.setVisibility(View.VISIBLE);
                    banner.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Filters sections and items in place, then flattens them into rows. The caller's list and its
     * sections' datas are changed. Each result is either a header row or an item row holding a
     * data index into its section.
     */
    public static ArrayList<SectionBean.NearbyBean> parseData(Context context, ArrayList<SectionBean> sectionBeen) {
        ArrayList<SectionBean.NearbyBean> datas = new ArrayList<>();
        // A null or empty input gives an empty list.
        if (sectionBeen != null && sectionBeen.size() > 0) {
            // Rejected sections are collected and removed after the loop, so the list is not
            // changed while it is being walked.
            List<SectionBean> sectionBeenShouldRemove = new ArrayList<>();
            // The loop runs from the end, but because removal is deferred the direction does not
            // change the result.
            for (int i = sectionBeen.size() - 1; i >= 0; i--) {
                SectionBean sectionBean = sectionBeen.get(i);
                // A section whose style is not in SectionBean.getSupportedStyle() is dropped
                // completely.
                if (SectionBean.getSupportedStyle().contains(sectionBean.style)) {
                    boolean sectionClickCheckPass = true;
                    // Every link in check_links must pass isClickAble; if any one fails, the whole
                    // section is dropped.
                    if (sectionBean.check_links != null) {
                        for (int k = 0; k < sectionBean.check_links.size(); k++) {
                            if (!DefaultRequestHandler.isClickAble(sectionBean.check_links.get(k), context)) {
                                sectionClickCheckPass = false;
                                break;
                            }
                        }
                    }
                    if (sectionClickCheckPass) {
                        boolean dataClickCheckPass = true;
                        List<SectionBean.DataBean> dataBeenShouldRemove = new ArrayList<>();
                        if (sectionBean.datas != null) {
                            for (int j = sectionBean.datas.size() - 1; j >= 0; j--) {
                                SectionBean.DataBean item = sectionBean.datas.get(j);
                                // Items with an empty or unclickable link are marked for removal.
                                if (TextUtils.isEmpty(item.link) || !DefaultRequestHandler.isClickAble(item.link, context))
                                    dataBeenShouldRemove.add(item);
                            }
                            // A section is kept only if at least one item survives. With 3 items
                            // of which 3 fail, 3 <= 3 drops it, and an empty datas list drops it
                            // too because 0 <= 0.
                            if (sectionBean.datas.size() <= dataBeenShouldRemove.size())
                                dataClickCheckPass = false;
                        } else
                            dataClickCheckPass = false;
                        if (dataClickCheckPass) {
                            // Items are removed only from sections that are kept. A dropped
                            // section keeps its datas, but it no longer appears in the list.
                            sectionBean.datas.removeAll(dataBeenShouldRemove);
                            if (sectionBean.header != null && sectionBean.header.more != null && !TextUtils.isEmpty(sectionBean.header.more.link)) {
                                if (!DefaultRequestHandler.isClickAble(sectionBean.header.more.link, context)) {
                                    // A failing "more" link is set to null rather than dropping
                                    // the section. The adapter and click listener then treat the
                                    // header as having no link.
                                    sectionBean.header.more.link = null;
                                }
                            }
                        } else {
                            sectionBeenShouldRemove.add(sectionBean);
                        }
                    } else {
                        sectionBeenShouldRemove.add(sectionBean);
                    }
                } else {
                    sectionBeenShouldRemove.add(sectionBean);
                }
            }
            // From here on, every section left has a supported style and at least one item with a
            // clickable link.
            sectionBeen.removeAll(sectionBeenShouldRemove);
            for (int i = 0; i < sectionBeen.size(); i++) {
                SectionBean section = sectionBeen.get(i);
                // Each section first gets a header row, even when it has no header object. That
                // row carries the section's margin and header views.
                SectionBean.NearbyBean header = new SectionBean.NearbyBean();
                header.setSectionBean(section);
                header.setIsHeader(true);
                datas.add(header);
                // For example, a standard section with 3 surviving items gives 4 rows: one header
                // and three items at data indexes 0, 1 and 2.
                for (int j = 0; j < section.datas.size(); j++) {
                    SectionBean.NearbyBean data = new SectionBean.NearbyBean();
                    data.setSectionBean(section);
                    data.setDataBeanIndex(j);
                    datas.add(data);
                    // Slide styles stop after their first item row, because that one row shows the
                    // whole section as a carousel or horizontal list.
                    if ("img_slide".equalsIgnoreCase(section.style)
                            || "img_slide_landscape".equalsIgnoreCase(section.style)
                            || "icon_slide_landscape".equalsIgnoreCase(section.style)) {
                        break;
                    }
                }
            }
        }
        // Only the first header row loses margin_top, so the feed has no top divider above its
        // first section.
        for (SectionBean.NearbyBean temp : datas) {
            if (temp.isHeader()) {
                temp.getSectionBean().margin_top = false;
                break;
            }
        }

        // The rows are in section order, each header followed by its items, ready to be given to
        // the adapter from getAdapter.
        return datas;
    }
}
