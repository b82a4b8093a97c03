/*
 * Picks a text size for the view from its content area, the space left after padding, by measuring
 * a sample string rather than the view's own text. onSizeChanged first checks caller-supplied
 * caches keyed by content width and by content height. On a miss it grows a throwaway TextView one
 * size at a time until the sample overflows, then applies the last size that fitted. The public
 * setTextSize is a no-op, so sizes are applied through super.setTextSize.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.emoji.widget.EmojiAppCompatTextView;

/**
 * Extension of TextView that automatically scales the text size to one that fits
 */
public abstract class AutoScaleTextView extends EmojiAppCompatTextView {

    /**
     * Keyed by content width: the size chosen when width was the limit. widthHeights holds, under
     * the same key, the height measured at the first size that overflowed, so a later lookup can
     * tell whether that size still fits vertically.
     */
    private SparseIntArray widthSizes;
    private SparseIntArray widthHeights;
    /**
     * Mirror of the width caches: keyed by content height, with heightWidths holding the width
     * measured at the first overflowing size.
     */
    private SparseIntArray heightSizes;
    private SparseIntArray heightWidths;
    /**
     * Set from styled attribute index 0 in the constructor, so it is null when the layout gives no
     * value.
     */
    private String exampleText = "";

    /**
     * Stores the given arrays themselves, not copies, so views handed the same arrays reuse each
     * other's measurements. A null array turns off caching for that side. Caches take effect only
     * on size changes that happen after this call.
     */
    public void setSizeCaches(SparseIntArray widthSizes, SparseIntArray widthHeights, SparseIntArray heightSizes, SparseIntArray heightWidths) {
        this.widthSizes = widthSizes;
        this.widthHeights = widthHeights;
        this.heightSizes = heightSizes;
        this.heightWidths = heightWidths;
    }

    public AutoScaleTextView(Context context) {
        this(context, null);
    }

    protected String getExampleString(){
        // A missing attribute leaves exampleText null, and the fallback literal below is measured
        // instead.
        if (exampleText != null){
            return exampleText;
        }
        return "Lpwing Room Ea)";
    }

    protected String getLogTag(){
        return getClass().getSimpleName();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(getLogTag(),"onSizeChanged");
        // A zero dimension means the view is not laid out yet, and sizing against it would pick a
        // useless size.
        if (h == 0 || w == 0) {
            return;
        }
        int sizeFittingWidth = 0;
        int sizeFittingHeight = 0;
        // cached size, -1 when nothing usable is cached
        int sizeFittingWidthHeight = -1;

        // Only the content area is compared, so a view with 10px padding on each side and w=320 is
        // sized for 300.
        int desiredWidth = w - getPaddingRight() - getPaddingLeft();
        int desiredHeight = h - getPaddingTop() - getPaddingBottom();

        int cachedWidth = widthSizes != null ? widthSizes.indexOfKey(desiredWidth) : 0;
        // A width-cache hit is used only if the current content height is at least the height
        // recorded with it, so the cached size cannot overflow vertically.
        if (cachedWidth >= 0 && widthHeights != null && desiredHeight >= widthHeights.get(desiredWidth) && widthSizes != null) {
            sizeFittingWidthHeight = widthSizes.get(desiredWidth);
        }

        int cachedHeight = heightSizes != null ? heightSizes.indexOfKey(desiredHeight) : -1;
        if (cachedHeight >= 0 && heightWidths != null && desiredWidth >= heightWidths.get(desiredHeight)) {
            int sizeFittingHeightWidth = heightSizes != null ? heightSizes.get(desiredHeight) : 0;
            // When both caches qualify, the smaller size wins, because it fits within both
            // recorded limits.
            if (sizeFittingWidthHeight == -1 || sizeFittingHeightWidth < sizeFittingWidthHeight) {
                sizeFittingWidthHeight = sizeFittingHeightWidth;
            }
        }

        if (sizeFittingWidthHeight != -1) {
            // super is called because this class's own setTextSize discards its argument.
            super.setTextSize(sizeFittingWidthHeight);
            return;
        }
        Log.d(getLogTag(),"onSizeChanged - calculate new font size for width - " + desiredWidth + " height " + desiredHeight);


        // Example: content width 300; if the sample first measures 305 wide at size 18, size 17 is
        // applied, and widthSizes[300]=17 is stored with the height measured at 18. If nothing
        // overflows up to 200, no size is set.
        for (int size = 2; size <= 200; size++) {
            TextView textView = new TextView(getContext());
            textView.setText(getExampleString());
            textView.setTextSize(size);
            textView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            int textViewWidth = textView.getMeasuredWidth();
            int textViewHeight = textView.getMeasuredHeight();
            // Reaching the limit already counts as overflow, so the chosen size is one step below
            // the first size that touches the bound.
            if (textViewWidth >= desiredWidth) {
                sizeFittingWidth = size - 1;
            }
            if (textViewHeight >= desiredHeight) {
                sizeFittingHeight = size - 1;
            }

            // Width is checked first, so if both bounds are hit at the same size only the width
            // caches are filled.
            if (sizeFittingWidth != 0) {
                if (widthSizes != null){
                    widthSizes.put(desiredWidth, sizeFittingWidth);
                }
                if (widthHeights != null){
                    widthHeights.put(desiredWidth, textViewHeight);
                }
                super.setTextSize(sizeFittingWidth);
                return;
            } else if (sizeFittingHeight != 0) {
                if (heightSizes != null){
                    heightSizes.put(desiredHeight, sizeFittingHeight);
                }
                if (heightWidths != null){
                    heightWidths.put(desiredHeight, textViewWidth);
                }
                super.setTextSize(sizeFittingHeight);
                return;
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A view that is not clickable returns false, so touches fall through to its parent.
        return isClickable() && super.onTouchEvent(event);
    }

    /**
     * Differs from the superclass by not actually setting the text size to the parameter passed.
     * The text size is instead chosen in {@link #onSizeChanged(int, int, int, int)}
     * based on the {@link #exampleText} {@link String}.
     *
     * @param size the new size.
     */
    @Override
    public void setTextSize(float size) {
        Log.e(getLogTag(),"This is auto scaling - calling this does nothing");
        // do nothing, we always auto scale
    }

    public AutoScaleTextView(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public AutoScaleTextView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        // Linear and subpixel text make width grow smoothly with size, which keeps the
        // step-by-step search even.
        setPaintFlags(getPaintFlags() | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        TypedArray a;
        a = context.getTheme().obtainStyledAttributes(
                set,
                StyleableAttributes.ViewAdvancedScaledText,
                0,
                0);
        try {
            // Only index 0 of the styleable array is read. The TypedArray is recycled in finally,
            // even if the read throws.
            this.exampleText = a.getString(0);
        } finally {
            a.recycle();
        }
    }
}
