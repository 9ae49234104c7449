package com.jalritec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Tag field: each tag is drawn as a chip made from a layout (R.layout.contact_token unless
 * setTagViewLayoutRes names another) and the user types new tags after them. A space, comma,
 * semicolon or Enter ends a tag; deleting into a chip removes the whole tag. With a token limit,
 * tags beyond it are not added. Rows of the user lists show tags the same way, disabled.
 */
public class ContactsCompletionView extends EditText {

    /** Characters that end a typed tag. */
    private static final String SEPARATORS = " ,，;；\n";

    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("[ ,，;；\\n]+");

    private int mTagViewLayoutRes = R.layout.contact_token;

    /** Most tags allowed; negative for no limit. */
    private int mTokenLimit = -1;

    /** True while this class changes the text itself, so the watcher leaves it alone. */
    private boolean mEditing;

    /** Chips touched by a deletion, removed whole once the change is done. */
    private final List<TokenSpan> mTouchedSpans = new ArrayList<TokenSpan>();

    /** A chip standing for one tag; it covers the tag's text and the space after it. */
    private static class TokenSpan extends ImageSpan {
        final Object token;

        TokenSpan(Drawable drawable, Object token) {
            super(drawable);
            this.token = token;
        }
    }

    public ContactsCompletionView(Context context) {
        super(context);
        init();
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mEditing || count == 0 || !(s instanceof Spanned)) {
                    return;
                }
                Spanned text = (Spanned) s;
                int end = start + count;
                for (TokenSpan span : text.getSpans(start, end, TokenSpan.class)) {
                    if (text.getSpanStart(span) < end && text.getSpanEnd(span) > start) {
                        mTouchedSpans.add(span);
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mEditing) {
                    return;
                }
                mEditing = true;
                try {
                    for (TokenSpan span : mTouchedSpans) {
                        int spanStart = s.getSpanStart(span);
                        int spanEnd = s.getSpanEnd(span);
                        s.removeSpan(span);
                        if (spanStart >= 0 && spanEnd > spanStart) {
                            s.delete(spanStart, spanEnd);
                        }
                    }
                    mTouchedSpans.clear();
                    commitTyped(s, false);
                } finally {
                    mEditing = false;
                }
            }
        });
    }

    /** Layout for the chips; its TextView (the root or the first one inside) shows the tag. */
    public void setTagViewLayoutRes(int layoutRes) {
        if (mTagViewLayoutRes == layoutRes) {
            return;
        }
        mTagViewLayoutRes = layoutRes;
        // Chips already shown are drawn again with the new layout.
        List<Object> tokens = getTokens(getText());
        if (!tokens.isEmpty()) {
            setString(TextUtils.join(" ", tokens), " ");
        }
    }

    /** Most tags the field takes; tags typed beyond it are dropped. */
    public void setTokenLimit(int limit) {
        mTokenLimit = limit;
    }

    /**
     * Replaces the content by the tags in value, split at separator, e.g. ("钢琴 古筝", " ") gives
     * two tags. Empty pieces are skipped; null or empty value clears the field.
     */
    public void setString(String value, String separator) {
        mEditing = true;
        try {
            Editable text = getText();
            for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
                text.removeSpan(span);
            }
            text.clear();
            if (!TextUtils.isEmpty(value)) {
                String[] pieces = TextUtils.isEmpty(separator)
                        ? new String[]{value} : value.split(Pattern.quote(separator));
                for (String piece : pieces) {
                    appendToken(text, piece.trim());
                }
            }
            setSelection(text.length());
        } finally {
            mEditing = false;
        }
    }

    /**
     * The tags in order, then the text typed after the last chip if it is not empty, so a tag
     * the user has not ended with a space still counts. Each object is the tag's String.
     */
    public List<Object> getObjects() {
        Editable text = getText();
        List<Object> objects = getTokens(text);
        String typed = text.subSequence(tokensEnd(text), text.length()).toString().trim();
        if (typed.length() > 0) {
            objects.add(typed);
        }
        return objects;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            commitAll();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            commitAll();
        }
    }

    private void commitAll() {
        mEditing = true;
        try {
            commitTyped(getText(), true);
        } finally {
            mEditing = false;
        }
    }

    private TokenSpan[] sortedSpans(final Spanned text) {
        TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
        Arrays.sort(spans, new Comparator<TokenSpan>() {
            @Override
            public int compare(TokenSpan a, TokenSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return spans;
    }

    private List<Object> getTokens(Spanned text) {
        List<Object> tokens = new ArrayList<Object>();
        for (TokenSpan span : sortedSpans(text)) {
            tokens.add(span.token);
        }
        return tokens;
    }

    /** Where the typed text after the chips begins. */
    private int tokensEnd(Spanned text) {
        int end = 0;
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            end = Math.max(end, text.getSpanEnd(span));
        }
        return end;
    }

    /**
     * Turns the typed text after the chips into tags: the part up to its last separator, or all of
     * it when all is true. The rest stays as typed text.
     */
    private void commitTyped(Editable text, boolean all) {
        int start = tokensEnd(text);
        String typed = text.subSequence(start, text.length()).toString();
        int cut = -1;
        for (int i = typed.length() - 1; i >= 0; i--) {
            if (SEPARATORS.indexOf(typed.charAt(i)) >= 0) {
                cut = i + 1;
                break;
            }
        }
        if (all) {
            cut = typed.length();
        }
        if (cut <= 0) {
            return;
        }
        String complete = typed.substring(0, cut);
        String rest = typed.substring(cut);
        text.delete(start, text.length());
        for (String piece : SEPARATOR_PATTERN.split(complete)) {
            appendToken(text, piece.trim());
        }
        text.append(rest);
        setSelection(text.length());
    }

    /** Adds a chip at the end unless the tag is empty, already there or over the limit. */
    private void appendToken(Editable text, String tag) {
        if (tag.length() == 0) {
            return;
        }
        List<Object> tokens = getTokens(text);
        if (tokens.contains(tag) || (mTokenLimit >= 0 && tokens.size() >= mTokenLimit)) {
            return;
        }
        int start = tokensEnd(text);
        String chipText = tag + " ";
        text.insert(start, chipText);
        text.setSpan(new TokenSpan(makeChip(tag), tag), start, start + chipText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Draws the chip layout with the tag into a drawable. */
    private Drawable makeChip(String tag) {
        View chip = LayoutInflater.from(getContext()).inflate(mTagViewLayoutRes, null, false);
        TextView label = findLabel(chip);
        if (label != null) {
            label.setText(tag);
        }
        int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (maxWidth <= 0) {
            maxWidth = getResources().getDisplayMetrics().widthPixels;
        }
        chip.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = Math.max(1, chip.getMeasuredWidth());
        int height = Math.max(1, chip.getMeasuredHeight());
        chip.layout(0, 0, width, height);
        // A clear strip at the right keeps neighbouring chips apart.
        int gap = Math.round(4 * getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(width + gap, height, Bitmap.Config.ARGB_8888);
        chip.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(0, 0, width + gap, height);
        return drawable;
    }

    private static TextView findLabel(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findLabel(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
