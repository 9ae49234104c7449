/*
 * Draws a fan of straight strings across the view and turns a tap into the index of the nearest
 * string. onMeasure converts the four margin arrays into pixel endpoints, so the setters must run
 * before the first measure pass. onDraw and onTouchEvent read only those derived arrays. Each
 * string runs from a ring at its left end to the view's right edge, and the selected one is drawn
 * in a highlight colour.
 */
package com.example.wl.tiaoyinqi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

public class QinxianView extends ImageView {
    private int xianColor = 0xff977c69;
    private boolean hasQinkou;
    private boolean hasQinzhen;
    private boolean isLyre15;
    private Paint mPaintXian;
    private Paint mPaintQinkou;
    /**
     * Ring radius in pixels. It is 0 when hasQinkou is false, which makes each string start
     * exactly at its ring centre.
     */
    private int qinkouRadius;
    private Drawable qinzhen;
    private Drawable lyre15;
    private int selectedXianNum;
    private int qinxianNum;
    //弦左端点到左侧的距离
    private int[] leftMargin;
    //弦左端点到顶端的距离
    private int[] leftTopMargin;
    //弦右端点到顶端的距离
    private int[] rightTopMargin;
    //琴征左边缘到左侧的距离
    private int[] qinzhenLeftMargin;

    //弦的坐标，由上面四个数组计算出来
    private int[] x0;
    /**
     * x0/y0 is the ring centre and x1/y1 the string's start on the ring's right edge. x2/y2 is its
     * end at the view's right edge, and x3/y3 are the marker's left edge and vertical centre.
     */
    private int[] x1;
    private int[] x2;
    private int[] x3;
    private int[] y0;
    private int[] y1;
    private int[] y2;
    //琴征垂直中点位置
    private int[] y3;
    private onXianClickListener mListener;

    @SuppressWarnings("unused")
    public QinxianView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unused")
    public QinxianView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QinxianView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.QinxianView, defStyleAttr, 0);
        // Only attributes actually set in the layout are visited, so an unset boolean keeps its
        // field default of false rather than the getBoolean default.
        for (int i = 0; i < typedArray.getIndexCount(); i++) {
            int index = typedArray.getIndex(i);
            if (index == R.styleable.QinxianView_xianColor) {
                xianColor = typedArray.getColor(index, 0xff977c69);
            } else if (index == R.styleable.QinxianView_hasQinkou) {
                hasQinkou = typedArray.getBoolean(index, true);
            } else if (index == R.styleable.QinxianView_hasQinzhen) {
                hasQinzhen = typedArray.getBoolean(index, false);
            } else if (index == R.styleable.QinxianView_isLyre15) {
                isLyre15 = typedArray.getBoolean(index, false);
            }
        }
        typedArray.recycle();

        qinkouRadius = hasQinkou ? dip2px(9) : 0;

        //获得琴征
        qinzhen = ContextCompat.getDrawable(context, R.drawable.pic_qinzhen);
        lyre15 = ContextCompat.getDrawable(context, R.drawable.pic_lyre15_2);

        selectedXianNum = 0;

        mPaintXian = new Paint();
        mPaintXian.setAntiAlias(true);
        mPaintXian.setStrokeWidth(dip2px(3));
        mPaintXian.setColor(xianColor);

        mPaintQinkou = new Paint();
        mPaintQinkou.setAntiAlias(true);
        mPaintQinkou.setStrokeWidth(dip2px(2));
        mPaintQinkou.setStyle(Paint.Style.STROKE);
        mPaintQinkou.setColor(Color.WHITE);

        //设置初始值
        leftMargin = new int[]{410, 309, 225, 160, 112, 77, 49, 29, 18, 17, 27, 46, 78, 126, 187};
        leftTopMargin = new int[]{1663, 1567, 1472, 1377, 1283, 1188, 1092, 998, 902, 806, 713, 617, 522, 427, 333};
        rightTopMargin = new int[]{1627, 1520, 1413, 1325, 1231, 1147, 1070, 1004, 928, 853, 787, 717, 628, 549, 455};
        qinzhenLeftMargin = new int[leftTopMargin.length];


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The string count comes from leftTopMargin, so every other margin array must be at least
        // this long.
        qinxianNum = leftTopMargin.length;

        x0 = new int[qinxianNum];
        x1 = new int[qinxianNum];
        x2 = new int[qinxianNum];
        x3 = new int[qinxianNum];
        y0 = new int[qinxianNum];
        y1 = new int[qinxianNum];
        y2 = new int[qinxianNum];
        y3 = new int[qinxianNum];

        for (int i = 0; i < qinxianNum; i++) {
            // Layout units are halved after dp conversion. At density 2, leftMargin 410 gives
            // 820/2 = 410 px, and adding a 9 dp ring (18 px) makes x0 428.
            x0[i] = dip2px(leftMargin[i]) / 2 + qinkouRadius;
            x1[i] = x0[i] + qinkouRadius;
            x2[i] = width;
            x3[i] = dip2px(qinzhenLeftMargin[i]) / 2;
            // 299 is subtracted before conversion and the ring radius is added, so at density 2 a
            // leftTopMargin of 1663 gives (1364*2)/2 + 18 = 1382.
            y0[i] = dip2px(leftTopMargin[i] - 299) / 2 + qinkouRadius;
            y1[i] = y0[i];
            y2[i] = dip2px(rightTopMargin[i] - 299) / 2;
            y3[i] = y2[i];
        }

        // The height is the lower end of string 0 plus 30 dp, so string 0 has to be the lowest
        // string and the arrays must not be empty.
        setMeasuredDimension(width, y1[0] > y2[0] ? y1[0] + dip2px(30) : y2[0] + dip2px(30));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isLyre15) {
            lyre15.setBounds(x2[0] - lyre15.getIntrinsicWidth(), dip2px(123), x2[0], dip2px(123) + lyre15.getIntrinsicHeight());
            lyre15.draw(canvas);
        }
        for (int i = 0; i < qinxianNum; i++) {
            //选中的弦用选中颜色绘制
            if (i == selectedXianNum) {
                // The colour is swapped for this one line and restored at once, since the same
                // Paint draws every string.
                mPaintXian.setColor(ContextCompat.getColor(getContext(), R.color.colorXianSelected));
                canvas.drawLine(x1[i], y1[i], x2[i], y2[i], mPaintXian);
                mPaintXian.setColor(xianColor);
            } else {
                canvas.drawLine(x1[i], y1[i], x2[i], y2[i], mPaintXian);
            }
            if (hasQinzhen) {
                qinzhen.setBounds(x3[i], y3[i] - qinzhen.getIntrinsicHeight() / 2, x3[i] + qinzhen.getIntrinsicWidth(), y3[i] + qinzhen.getIntrinsicHeight() / 2);
                qinzhen.draw(canvas);
            }
            canvas.drawCircle(x0[i], y0[i], qinkouRadius, mPaintQinkou);

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release selects a string. Returning true for every event keeps the down event
        // consumed, so the up event is delivered.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            //点击位置的坐标
            float xPosition = event.getX();
            float yPosition = event.getY();
            //首先判断点击是否在第一条弦和最后一条弦外部
            //上
            if (yPosition < (getLimitY(xPosition, qinxianNum - 1) + getLimitY(xPosition, qinxianNum - 2)) / 2) {
                selectedXianNum = qinxianNum - 1;
                //下
            } else {
                // In the same way, a tap below the midpoint of strings 0 and 1 selects string 0.
                // Both checks need at least two strings.
                if (yPosition > (getLimitY(xPosition, 0) + getLimitY(xPosition, 1)) / 2) {
                    selectedXianNum = 0;
                    //中间的弦
                } else {
                    // A middle string owns the band between its two neighbouring midpoints. A tap
                    // exactly on a boundary matches no band and keeps the previous selection.
                    for (int i = 1; i < qinxianNum - 1; i++) {
                        float middleY = getLimitY(xPosition, i);
                        float lowerY = getLimitY(xPosition, i + 1);
                        float upperY = getLimitY(xPosition, i - 1);
                        if (yPosition > (middleY + lowerY) / 2 && yPosition < (middleY + upperY) / 2) {
                            selectedXianNum = i;
                            break;
                        }
                    }
                }
            }
            mListener.xianClick(selectedXianNum);
            invalidate();

        }
        return true;
    }

    /**
     * The setters keep the caller's array itself and do not request a layout, so a change only
     * takes effect at the next onMeasure.
     */
    public void setLeftMargin(int[] leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setLeftTopMargin(int[] leftTopMargin) {
        this.leftTopMargin = leftTopMargin;
    }

    public void setRightTopMargin(int[] rightTopMargin) {
        this.rightTopMargin = rightTopMargin;
    }

    public void setQinzhenLeftMargin(int[] qinzhenLeftMargin) {
        this.qinzhenLeftMargin = qinzhenLeftMargin;
    }

    private int dip2px(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }

    private float getLimitY(float x, int index) {
        // Linear interpolation of the string's height at x. For example, with x1=100, y1=200,
        // x2=500, y2=100 and x=300: 200*(-100)/400+200 = 150.
        return (x - x1[index]) * (y2[index] - y1[index]) / (x2[index] - x1[index]) + y1[index];
    }

    public void setOnXianClickListener(onXianClickListener listener) {
        this.mListener = listener;
    }

    public interface onXianClickListener {
        void xianClick(int number);
    }

}
