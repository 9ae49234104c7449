/* Stand-in for the niceapp TagView library (com.niceapp.lib.tagview.widget): not served at the
   version this app needs. Only the members the app calls; written from the app's calls.
   Lays its tags out left to right, wrapping to a new row when a row is full. Each tag is inflated
   from the layout set by setTagViewLayoutRes (a TagView or a layout holding one), else built in
   code, and takes the background and text colour set on the list. */
package com.niceapp.lib.tagview.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

public class TagListView extends ViewGroup {

    public interface OnTagClickListener {
        void onTagClick(TagView tagView, Tag tag);
    }

    public interface OnTagCheckedChangedListener {
        void onTagCheckedChanged(TagView tagView, Tag tag);
    }

    private int tagLayoutRes;
    private int tagBackgroundRes;
    private int tagTextColorRes;
    private OnTagClickListener clickListener;
    private OnTagCheckedChangedListener checkedListener;
    private final int spacing;

    public TagListView(Context context) {
        this(context, null);
    }

    public TagListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = (int) (6 * getResources().getDisplayMetrics().density);
    }

    public void setTagViewLayoutRes(int layoutRes) {
        tagLayoutRes = layoutRes;
    }

    public void setTagViewBackgroundRes(int backgroundRes) {
        tagBackgroundRes = backgroundRes;
    }

    public void setTagViewTextColorRes(int colorRes) {
        tagTextColorRes = colorRes;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        clickListener = listener;
    }

    public void setOnTagCheckedChangedListener(OnTagCheckedChangedListener listener) {
        checkedListener = listener;
    }

    /** Splits text on the separator; empty pieces are skipped. */
    public void setString(String text, String separator) {
        if (text == null || text.trim().length() == 0) {
            setString(new String[0]);
            return;
        }
        setString(text.split(java.util.regex.Pattern.quote(separator)));
    }

    public void setString(String[] titles) {
        setString(titles, false);
    }

    /** checkable: a click toggles the tag's checked state and reports it. */
    public void setString(String[] titles, boolean checkable) {
        removeAllViews();
        if (titles == null) {
            return;
        }
        for (int i = 0; i < titles.length; i++) {
            if (titles[i] == null || titles[i].length() == 0) {
                continue;
            }
            addTag(new Tag(i, titles[i]), checkable);
        }
    }

    private void addTag(final Tag tag, boolean checkable) {
        final TagView tagView = createTagView();
        tagView.checkable = checkable;
        tagView.setText(tag.getTitle());
        if (tagBackgroundRes != 0) {
            tagView.setBackgroundResource(tagBackgroundRes);
        }
        if (tagTextColorRes != 0) {
            ColorStateList colors = ContextCompat.getColorStateList(getContext(), tagTextColorRes);
            if (colors != null) {
                tagView.setTextColor(colors);
            }
        }
        tagView.setEnabled(isEnabled());
        tagView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onTagClick(tagView, tag);
                }
            }
        });
        tagView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkedListener != null) {
                    checkedListener.onTagCheckedChanged(tagView, tag);
                }
            }
        });
        View root = tagView;
        while (root.getParent() instanceof View) {
            root = (View) root.getParent();
        }
        addView(root);
    }

    private TagView createTagView() {
        if (tagLayoutRes != 0) {
            View inflated = LayoutInflater.from(getContext()).inflate(tagLayoutRes, this, false);
            TagView found = findTagView(inflated);
            if (found != null) {
                return found;
            }
        }
        TagView tagView = new TagView(getContext());
        int pad = spacing;
        tagView.setPadding(pad * 2, pad, pad * 2, pad);
        return tagView;
    }

    private static TagView findTagView(View view) {
        if (view instanceof TagView) {
            return (TagView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TagView found = findTagView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            x += w + spacing;
            widest = Math.max(widest, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight;
        int width = widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
