/*
 * Picks its own text size whenever the view's size changes: the largest size at which a sample
 * string still fits inside the padded content area. onSizeChanged first looks in two optional
 * caches, keyed by content width and content height in pixels. Only when neither cache has an
 * entry does it measure a scratch TextView at rising sizes and store the result. setSizeCaches
 * lets several views share the same caches, so views of equal size skip the measuring loop.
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

public abstract class AutoScaleTextView3 extends EmojiAppCompatTextView {

    /**
     * Sample string measured during sizing. The constructor overwrites it from the first styled
     * attribute, which leaves it null when the attribute is absent.
     */
    private String exampleText = "";

    /**
     * Both maps may be shared with other views and stay null until setSizeCaches is called. While
     * they are null, every size change measures from scratch and nothing is stored.
     */
    private SparseIntArray widthTextSizeCache;
    private SparseIntArray heightTextSizeCache;
    
    @Override
    public void setTextSize(float size) {
        // Sizes are applied only through super.setTextSize inside onSizeChanged, so a caller's
        // size is dropped and only logged.
        Log.e(getLogTag(), "This is auto scaling - calling this does nothing");
    }
    
    public void setSizeCaches(SparseIntArray widthTextSizeCache,
                              SparseIntArray heightTextSizeCache) {

        this.widthTextSizeCache = widthTextSizeCache;
        this.heightTextSizeCache = heightTextSizeCache;

    }

    // Used to test expected maximum size during
    // automatic calculation algorithm
    protected String getExampleString() {
        // Null means the attribute was not set, so the built-in sample is used. An empty string is
        // returned as it is.
        if (exampleText != null) {
            return exampleText;
        }
        return "Lpwing Room Ea)";
    }

    protected String getLogTag() {
        return getClass().getSimpleName();
    }
    
    public AutoScaleTextView3(Context context) {
        this(context, null);
    }

    public AutoScaleTextView3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScaleTextView3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Linear and subpixel text keep glyph metrics proportional at whatever size the sizing
        // loop settles on.
        setPaintFlags(getPaintFlags() | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                                                                 StyleableAttributes.ViewScaledText,
                                                                 0, 0);

        try {
            // Index 0 is the first attribute of the ViewScaledText set. Recycling in finally
            // releases the array even if reading throws.
            exampleText = a.getString(0);
        } finally {
            a.recycle();
        }

    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldwidth, int oldHeight) {
        Log.d(getLogTag(), "onSizeChanged");
        // A zero dimension arrives before real layout. Measuring against it would find no fitting
        // size and could cache a key of zero.
        if (newHeight == 0 || newWidth == 0) {
            return;
        }

        int textWidth;
        int int_textSize = -1;

        // Cache keys and fit limits use the space inside the padding. For example, 320 px wide
        // with 10 px padding on each side gives 300.
        textWidth = newWidth - getPaddingRight() - getPaddingLeft();
        int textHeight = newHeight - getPaddingTop() - getPaddingBottom();

        // Without a width cache the lookup counts as not found
        int widthIndex = widthTextSizeCache != null ? widthTextSizeCache.indexOfKey(textWidth) : -1;
        if (widthIndex >= 0 && widthTextSizeCache != null) {
            int_textSize = widthTextSizeCache.get(textWidth);
        }

        // When both caches hold an entry the smaller size wins, so the text fits both ways. For
        // example, width gives 24 and height gives 18, so 18 is used.
        int heightIndex = heightTextSizeCache != null
                ? heightTextSizeCache.indexOfKey(textHeight) : -1;
        if (heightIndex >= 0) {
            
            int int_textWordSize = heightTextSizeCache != null
                    ? heightTextSizeCache.get(textHeight) : 0;
            if (int_textSize == -1 || int_textWordSize < int_textSize) {
                int_textSize = int_textWordSize;
            }
        }
        
        if (int_textSize != -1) {
            super.setTextSize(int_textSize);
        } else {
            
            Log.d(getLogTag(), "onSizeChanged - calculate new font size for width - " + textWidth + " height " + textHeight);
            
            // Measure a throwaway TextView at increasing sizes until the
            // example text no longer fits.
            int text_view_height;
            int text_view_width;
            // Each step builds a fresh default-styled TextView sized in sp. The first size whose
            // measured width or height reaches the content area is too big, so one less is applied
            // and cached under the dimension that overflowed. Example: content width 300 and size
            // 19 measures 300 wide, so 18 is set and stored as 300→18. If no size up to 200
            // reaches the limits, the text size is left as it was and nothing is cached.
            for (int textSize = 2; textSize <= 200; textSize++) {

                TextView tv = new TextView(getContext());
                tv.setText(getExampleString());
                tv.setTextSize(textSize);

                tv.measure(MeasureSpec.makeMeasureSpec(newWidth,
                                                       MeasureSpec.AT_MOST),
                           MeasureSpec.makeMeasureSpec(newHeight,
                                                       MeasureSpec.AT_MOST));

                text_view_width = tv.getMeasuredWidth();
                text_view_height = tv.getMeasuredHeight();

                if (text_view_width >= textWidth) {
                    
                    textSize--;
                    if (widthTextSizeCache != null) {

                        widthTextSizeCache.put(textWidth, textSize);

                    }
                    super.setTextSize(textSize);
                    return;
                    
                }
                if (text_view_height >= textHeight) {
                    
                    textSize--;
                    if (heightTextSizeCache != null) {

                        heightTextSizeCache.put(textHeight, textSize);

                    }
                    super.setTextSize(textSize);
                    return;
                    
                } 
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A non-clickable view returns false so the touch falls through to its parent instead of
        // being consumed here.
        return isClickable() ? super.onTouchEvent(event) : false;

    }

}
