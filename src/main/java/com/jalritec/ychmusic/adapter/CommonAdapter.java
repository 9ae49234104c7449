package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView/GridView adapter for a list of T where every row uses the same layout. Subclasses
 * only fill a row through setViewInfo.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    private Context mContext;
    protected List<T> mDataList;
    private int mLayoutId;

    public CommonAdapter(Context context, List<T> dataList, int layoutId) {
        mContext = context;
        mDataList = dataList != null ? dataList : new ArrayList<T>();
        mLayoutId = layoutId;
    }

    /** Fills the row of the item at position. */
    protected abstract void setViewInfo(ViewHolder holder, T item, int position);

    public Context getContext() {
        return mContext;
    }

    /** Shows this list (null shows nothing) and redraws the rows. */
    public void notifyDataSetChanged(List<T> dataList) {
        mDataList = dataList != null ? dataList : new ArrayList<T>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public T getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mLayoutId);
        setViewInfo(holder, getItem(position), position);
        return holder.getConvertView();
    }
}
