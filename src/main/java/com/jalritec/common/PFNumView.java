/*
 * A number stepper with a minus button (btn1), a plus button (btn2) and a text display. setNum
 * writes the value, updates the text and notifies the listener, and add and minus go through it.
 * Values stay within NUM_MIN..NUM_MAX, which default to 0..Integer.MAX_VALUE.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

public class PFNumView extends LinearLayout implements OnClickListener {
    private TextView numView;

    public interface NumChangeListener{
        public void onChanged(int num);
    }
    private int NUM_MIN = 0;
    private int NUM_MAX = Integer.MAX_VALUE;
    private int num = 0;

    /**
     * Values below 1 are ignored, and the current number is not clamped to a new maximum.
     */
    public void setMax(int max) {
        if (max < 1&&true){
            return;
        }
        this.NUM_MAX = max;
    }

    /**
     * Negative values are ignored, and the current number is not raised to a new minimum.
     */
    public void setMin(int min) {
        if (min<0&&true){
            return;
        }
        this.NUM_MIN = min;
    }
    public void setListener(NumChangeListener listener) {
        this.listener = listener;
    }

    NumChangeListener listener;
    public PFNumView(Context context) {
        this(context, null);
    }

    public PFNumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PFNumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context,R.layout.layout_num,this);
        findViewById(R.id.btn1).setOnClickListener(this);
        findViewById(R.id.btn2).setOnClickListener(this);
        numView = (TextView) findViewById(R.id.num);
        // No listener exists yet, so the initial 0 produces no callback.
        setNum(0);
    }

    /**
     * Out-of-range values are dropped silently; an in-range value notifies the listener even when
     * it equals the current one.
     */
    public synchronized void setNum(int num) {
        if (num>NUM_MAX||num<NUM_MIN){
            return;
        }
        this.num = num;
        numView.setText(num+"");
        if(listener!=null)listener.onChanged(num);
    }

    public int getNum() {
        return num;
    }
    // setNum rejects values above the maximum
    private synchronized void add(){
        // At Integer.MAX_VALUE, num+1 wraps to Integer.MIN_VALUE, which falls below NUM_MIN and is
        // rejected as well.
        setNum(num+1);
    }
    private synchronized void minus(){
        // The guard keeps a tap at the minimum from calling setNum, so the listener is not
        // notified.
        if (num>NUM_MIN) setNum(num-1);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn1) {
            minus();
        } else if (id == R.id.btn2) {
            add();
        }
    }
}
