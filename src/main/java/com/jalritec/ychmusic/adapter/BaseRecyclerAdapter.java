package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for a list of T with an optional header view before the items and an
 * optional footer view after them (by default a "loading" row). Subclasses give the row layout
 * per view type and bind one item to a row. Adapter positions count the header: with a header
 * shown, item i is at position i + 1. Item rows report taps and long presses, with their adapter
 * position, to the OnItemClickListener.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerViewHolder> {

    /** Header and footer view types are taken from here upwards, a new one per view shown. */
    private static int sNextFixedViewType = 0x40000000;

    protected Context mContext;
    protected List<T> mData = new ArrayList<T>();
    protected boolean mShowHeader;
    private boolean mShowFooter;
    /** When true, item rows fade in the first time they are bound. */
    private boolean mUseAnimation;

    private View mHeaderView;
    private View mFooterView;
    private View mLoadingFooterView;
    private int mHeaderViewType;
    private int mFooterViewType;
    private int mLastAnimatedPosition = -1;
    private OnItemClickListener mOnItemClickListener;

    public BaseRecyclerAdapter(Context context, List<T> data) {
        this(context, data, true);
    }

    public BaseRecyclerAdapter(Context context, List<T> data, boolean useAnimation) {
        this(context, data, useAnimation, null);
    }

    /**
     * A GridLayoutManager given here, if it still has the default span lookup, gets one that lets
     * the header and footer take the whole row; a lookup the caller set is kept.
     */
    public BaseRecyclerAdapter(Context context, List<T> data, boolean useAnimation, RecyclerView.LayoutManager layoutManager) {
        mContext = context;
        if (data != null) {
            mData.addAll(data);
        }
        mUseAnimation = useAnimation;
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layoutManager;
            if (grid.getSpanSizeLookup() instanceof GridLayoutManager.DefaultSpanSizeLookup) {
                grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return isFixedView(position) ? grid.getSpanCount() : 1;
                    }
                });
            }
        }
    }

    /** The row layout for a view type returned by bindViewType. */
    public abstract int getItemLayoutId(int viewType);

    /** Fills a row; position is the adapter position, item the data shown there. */
    public abstract void bindData(BaseRecyclerViewHolder holder, int position, T item);

    /** The view type of the item row at this adapter position; 0 unless overridden. */
    protected int bindViewType(int position) {
        return 0;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public List<T> getData() {
        return mData;
    }

    /** Shows a copy of the given list (null shows nothing). */
    public void setData(List<T> data) {
        if (data != mData) {
            mData = new ArrayList<T>();
            if (data != null) {
                mData.addAll(data);
            }
        }
        mLastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    /** Appends items after the ones shown. */
    public void addMoreData(List<T> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        int start = headerCount() + mData.size();
        mData.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    public void showHeader(View header) {
        if (mShowHeader && header == mHeaderView) {
            return;
        }
        mHeaderView = header;
        mHeaderViewType = sNextFixedViewType++;
        if (mShowHeader) {
            notifyItemChanged(0);
        } else {
            mShowHeader = true;
            notifyItemInserted(0);
        }
    }

    public boolean isShowHeader() {
        return mShowHeader;
    }

    /** Shows the "loading" row after the items. */
    public void showFooter() {
        if (mLoadingFooterView == null) {
            mLoadingFooterView = createLoadingView();
        }
        showFooter(mLoadingFooterView);
    }

    public void showFooter(View footer) {
        if (mShowFooter && footer == mFooterView) {
            return;
        }
        mFooterView = footer;
        mFooterViewType = sNextFixedViewType++;
        if (mShowFooter) {
            notifyItemChanged(getItemCount() - 1);
        } else {
            mShowFooter = true;
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void hideFooter() {
        if (!mShowFooter) {
            return;
        }
        int position = getItemCount() - 1;
        mShowFooter = false;
        notifyItemRemoved(position);
    }

    public boolean isShowFooter() {
        return mShowFooter;
    }

    @Override
    public int getItemCount() {
        return headerCount() + mData.size() + (mShowFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (mShowHeader && position == 0) {
            return mHeaderViewType;
        }
        if (mShowFooter && position == getItemCount() - 1) {
            return mFooterViewType;
        }
        return bindViewType(position);
    }

    @Override
    public BaseRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mShowHeader && viewType == mHeaderViewType) {
            return new BaseRecyclerViewHolder(prepareFixedView(mHeaderView));
        }
        if (mShowFooter && viewType == mFooterViewType) {
            return new BaseRecyclerViewHolder(prepareFixedView(mFooterView));
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(viewType), parent, false);
        final BaseRecyclerViewHolder holder = new BaseRecyclerViewHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(v, position);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemLongClick(v, position);
                    return true;
                }
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseRecyclerViewHolder holder, int position) {
        if (isFixedView(position)) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
            return;
        }
        bindData(holder, position, mData.get(position - headerCount()));
        if (mUseAnimation && position > mLastAnimatedPosition) {
            mLastAnimatedPosition = position;
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(300);
            holder.itemView.startAnimation(fadeIn);
        }
    }

    @Override
    public void onViewAttachedToWindow(BaseRecyclerViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int type = holder.getItemViewType();
        if ((mShowHeader && type == mHeaderViewType) || (mShowFooter && type == mFooterViewType)) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
        }
    }

    private int headerCount() {
        return mShowHeader ? 1 : 0;
    }

    private boolean isFixedView(int position) {
        return (mShowHeader && position == 0) || (mShowFooter && position == getItemCount() - 1);
    }

    /** Detaches a header or footer from a former parent and gives it full-width params. */
    private View prepareFixedView(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;
    }

    private View createLoadingView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);
        ProgressBar progress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
        layout.addView(progress);
        TextView text = new TextView(mContext);
        text.setText("正在加载...");
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        return layout;
    }
}
