/*
 * Binds each QupuLocal record to one row of the local_qupu_layout list and lets the record's
 * download state choose which controls appear. A downloaded item shows an open button, a
 * downloading item shows a progress bar, and a failed item shows a retry button. Title, origin,
 * composer, lyricist and singer lines are filled from the record. Taps on the open and retry
 * buttons go to an optional QupuListAdapterListener as the row's position.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.jalritec.model.QupuLocal;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ViewHolder;

import java.util.List;

public class QupuListAdapter extends CommonAdapter<QupuLocal> {

    /**
     * Callbacks receive the row position passed to setViewInfo; onItemOpen fires only from the
     * downloaded-state button and onItemRetry only from the failed-state button.
     */
    public interface QupuListAdapterListener {
        public void onItemOpen(int position);

        public void onItemRetry(int position);
    }

    /**
     * May stay null; the click handlers read it at tap time, so a listener set after rows are
     * bound still receives taps.
     */
    QupuListAdapterListener listener;

    public QupuListAdapter(Context mContext, List<QupuLocal> mDataList) {
        super(mContext, mDataList, R.layout.local_qupu_layout);
    }

    /**
     * Runs for every row bind; it must put every view into a known state, because the same views
     * can show a different record on the next call.
     */
    @Override
    protected void setViewInfo(ViewHolder holder, QupuLocal qupuLocal, final int position) {
        ImageView btn2display = (ImageView) holder.findViewById(R.id.btn2display);
        TextView retry = (TextView) holder.findViewById(R.id.btn2retry);
        TextView downloading = (TextView) holder.findViewById(R.id.btn2downloading);
        TextView title = (TextView) holder.findViewById(R.id.text_name);
        TextView origin = (TextView) holder.findViewById(R.id.text_origin);
        TextView singer = (TextView) holder.findViewById(R.id.text_singer);
        TextView como = (TextView) holder.findViewById(R.id.text_como);
        TextView lyr = (TextView) holder.findViewById(R.id.text_ly);
        View downloading_layout = holder.findViewById(R.id.progress_downloading_layout);
        RoundCornerProgressBar progress_downloading = (RoundCornerProgressBar) holder.findViewById(R.id.progress_downloading);

        // All four state views are hidden first so only the branch for the current state turns its
        // views on; a state matching none of the three leaves every state control hidden.
        btn2display.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        downloading.setVisibility(View.GONE);
        downloading_layout.setVisibility(View.GONE);
        int state = qupuLocal.getDownloadState();
        if (state == QupuLocal.DOWNLOADSTATE_DOWNLOADED) {
            btn2display.setVisibility(View.VISIBLE);
        } else if (state == QupuLocal.DOWNLOADSTATE_DOWNLOADING) {
            downloading.setVisibility(View.VISIBLE);
            downloading_layout.setVisibility(View.VISIBLE);
            progress_downloading.setProgress(qupuLocal.getProgress());
        } else if (state == QupuLocal.DOWNLOADSTATE_FAILED) {
            retry.setVisibility(View.VISIBLE);
        }
        title.setText(qupuLocal.getName());
        // Origin and singer lines disappear when empty, whereas the composer and lyricist lines
        // below always stay visible and fall back to the qupu_unknown string.
        if (TextUtils.isEmpty(qupuLocal.getOrigin())) {
            origin.setVisibility(View.GONE);
        } else {
            origin.setText("来自：" + qupuLocal.getOrigin());
            origin.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(qupuLocal.getComposition())) {
            como.setVisibility(View.VISIBLE);
            como.setText("曲：" + getContext().getString(R.string.qupu_unknown));
        } else {
            como.setVisibility(View.VISIBLE);
            como.setText("曲：" + qupuLocal.getComposition());
        }

        if (TextUtils.isEmpty(qupuLocal.getLyrics())) {
            lyr.setVisibility(View.VISIBLE);
            lyr.setText("词：" + getContext().getString(R.string.qupu_unknown));
        } else {
            lyr.setVisibility(View.VISIBLE);
            lyr.setText("词：" + qupuLocal.getLyrics());
        }
        if (TextUtils.isEmpty(qupuLocal.getSinger())) {
            singer.setVisibility(View.GONE);
        } else {
            singer.setVisibility(View.VISIBLE);
            singer.setText("演唱：" + qupuLocal.getSinger());
        }

        // New click handlers replace the old ones on each bind, so each handler reports the
        // position from the latest bind rather than an earlier one.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemRetry(position);
                }
            }
        });
        btn2display.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemOpen(position);
                }

            }
        });
    }

    /**
     * Pass null to stop callbacks; both handlers null-check the field.
     */
    public void setListener(QupuListAdapterListener listener) {
        this.listener = listener;
    }


}
