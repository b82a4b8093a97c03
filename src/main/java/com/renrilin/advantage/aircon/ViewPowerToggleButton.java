/*
 * Draws and runs an on/off slider: a pill-shaped track image whose outline and vertical gradient
 * follow a climate mode, a thumb drawable over its left or right half, and optional "OFF"/"ON"
 * labels on either side. A touch-up or setState sends a target x to animateThumbTo. That method
 * snaps it to one half, sets state, recolours the track through animateModeColours and slides or
 * jumps the thumb. Colour changes rebuild the track bitmap in createShadowBitmap before a redraw.
 * onDraw needs that bitmap, which setMode, setModeNoAnimation or onSizeChanged builds first.
 */
package com.renrilin.advantage.aircon;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.renrilin.advantage.StyleableAttributes;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.zone10.R;

public class ViewPowerToggleButton  extends AppCompatTextView {

    private static final String TAG = ViewPowerToggleButton.class.getSimpleName();

    /**
     * Track image, thumbWidth * 2 + shadowMargin * 2 wide; the old bitmap is recycled before each
     * rebuild, so nothing else should keep a reference to it.
     */
    private Bitmap shadowBitmap;

    private ViewPowerToggleButton.OnChangeListener changeListener;

    private final Rect textBounds = new Rect();

        /**
         * Moves thumbX between the two rest positions; it is reused for every slide, so it is
         * cancelled and its update listener replaced before each start.
         */
        private final ValueAnimator slideAnimator = new ValueAnimator();

    /**
     * Runs the 2000 ms track colour fade; like slideAnimator it is reused and cancelled before
     * every restart.
     */
    private final ValueAnimator colourAnimator = new ValueAnimator();

    private final RectF bounds = new RectF();

    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    /**
     * Left edge of the thumb before onDraw adds shadowOffset: labelsWidth + shadowMargin when off,
     * that plus thumbWidth when on.
     */
    private float thumbX = 0;

    /**
     * Derived as thumbHeight * 3 / 2 with integer division, so a 50 px thumb is 75 px wide and a
     * 51 px one is 76 px; the track is two thumbs wide.
     */
    private int thumbWidth = 0;

    private int thumbHeight = 0;

    /**
     * Y of the label baseline, recomputed by updateLayout on each size change.
     */
    private int textBaseline = 0;

    private final Drawable thumb = ResourcesCompat.getDrawable(getResources(), R.drawable.seekbar_thumb, null);

        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Paint textPaint;

    private boolean showLabels;

    private int offLabelWidth;

    private int labelHeight;

    private int onLabelWidth;

    private int labelGap;

    /**
     * Room reserved left of the track: the OFF label width plus labelGap, or 0 when labels are
     * hidden; onMeasure reserves the same amount again on the right for ON.
     */
    private int labelsWidth;

        /**
         * Half and a quarter of the button_shadow_padding dimension, rounded. shadowOffset shifts
         * the whole drawing right and down, and shadowMargin is the outline band around the
         * gradient.
         */
        private int shadowOffset;
    private int shadowMargin;

    /**
     * 0 means off and 1 means on; after construction only animateThumbTo assigns it.
     */
    private int state;

    private int previousState;

    private ClimateMode mode;

    private int outlineColour;

    private int gradientStart;

    private int gradientEnd;

    /**
     * Colours on screen when a fade began, which may be mid-fade values; together with the to*
     * fields they are the endpoints the fade listener interpolates between.
     */
    private int fromOutlineColour;

    private int fromGradientStart;

    private int fromGradientEnd;

    private int toOutlineColour;

    private int toGradientStart;

    private int toGradientEnd;

    // Colour scheme: 0 off, 1 cool/auto, 2 heat, 3 fan, 4 dry, 5 background, 6 setting
    private int modeIndex;

    /**
     * Index before the latest animateModeColours call; compared with modeIndex so a fade toward
     * the same target is not restarted.
     */
    private int previousModeIndex;

    /**
     * Used in place of the mode mapping while overrideBackgroundEnabled is set and state is on;
     * starts at 5.
     */
    private int overrideModeIndex;

    /**
     * Colour of whichever label matches the current state. It is dark grey at rest and fades in
     * from light grey during a slide, while onTextColour does the reverse for the other label.
     */
    private int offTextColour;

    private int onTextColour;

    private int darkGrey;

    private int lightGrey;

    private boolean overrideBackgroundEnabled;

    /**
     * Stored by setEnabled, which does not call the superclass; false makes onTouchEvent swallow
     * every event.
     */
    private boolean enabled;

    public int getState(){
        return this.state;
    }

    /**
     * Paints the labels first, then the track bitmap at (labelsWidth + shadowOffset,
     * shadowOffset), then the thumb, so the thumb always lies over the track.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The label matching state takes offTextColour (dark grey at rest) and the other label
        // takes onTextColour (light grey); during a slide both fade.
        if (showLabels) {
            if (state == 0) {
                textPaint.setColor(offTextColour);
            } else {
                textPaint.setColor(onTextColour);
            }
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // OFF is right-aligned at offLabelWidth + shadowOffset, so it ends one labelGap before
            // the track's left edge.
            canvas.drawText(
                    "OFF",
                    (float) labelsWidth - labelGap + (float) shadowOffset,
                    (float) textBaseline, textPaint);

            if (state == 1) {
                textPaint.setColor(offTextColour);
            } else {
                textPaint.setColor(onTextColour);
            }
            textPaint.setTextAlign(Paint.Align.LEFT);
            // ON starts one labelGap past the track's right edge: labelsWidth + shadowOffset, plus
            // the track width thumbWidth * 2 + shadowMargin * 2, plus labelGap.
            canvas.drawText(
                    "ON",
                    (float) thumbWidth * 2 + (float) shadowMargin * 2 + (float) labelsWidth + (float) labelGap + 0 + (float) shadowOffset,
                    (float) textBaseline, textPaint);



        }

        canvas.drawBitmap(shadowBitmap, (float) labelsWidth + (float) shadowOffset, (float) shadowOffset, fillPaint);

        // Keeps the thumb inside the view when the measured width is smaller than the full desired
        // width; the clamp is written back into thumbX.
        if (thumbX > (this.getWidth() - thumbWidth)) {
            thumbX = (this.getWidth() - thumbWidth);
        }
        // Shifted by shadowOffset like the track and inset vertically by shadowMargin, so at rest
        // it exactly covers the left or right half of the gradient area.
        thumb.setBounds((int) thumbX + shadowOffset, shadowMargin + shadowOffset, (int) thumbX + thumbWidth + shadowOffset, thumbHeight+ shadowMargin + shadowOffset);
        thumb.draw(canvas);

    }

    /**
     * Asks for the track plus labelsWidth and shadowOffset on each side, capped at the spec size
     * whatever the spec mode; the height ignores its spec. For example, thumbHeight 50,
     * shadowMargin 2, shadowOffset 4 and labelsWidth 40 give 150 + 4 + 80 + 8 = 242 wide and 50 +
     * 4 + 8 = 62 tall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int reqWidth = widthSize;
        int newWidth = thumbWidth * 2 + shadowMargin * 2 + labelsWidth * 2 + shadowOffset * 2 ;

        int widthResult = reqWidth > newWidth ? newWidth : reqWidth;
        setMeasuredDimension(widthResult, thumbHeight + shadowMargin * 2 + shadowOffset * 2);

    }

    /**
     * Rebuilds the track bitmap and the label baseline for the new size. It then re-snaps the
     * thumb through setState without animation, because animateThumbTo leaves thumbX alone while
     * the width is still 0.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateLayout();
        setState(state);

        invalidate();

    }

    /**
     * Returning true on ACTION_DOWN keeps the gesture here so ACTION_UP arrives, and blocking
     * interception stops a scrolling parent from taking it. Each ACTION_UP toggles wherever the
     * finger lifts; other actions go to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled every event is consumed and ignored, so it neither toggles nor reaches
        // the superclass.
        if (!enabled) {
            return true;
        }

        float x = event.getX();

                switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(true);

                toggleState();
                return true;
        }

        Log.d(TAG, "Received " + event.getAction());
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stores the mode and fades the track over 2000 ms; while off, the target stays the off
     * colours, so the mode only shows once state is 1.
     */
    public void setMode(ClimateMode mode) {
        this.mode = mode;
        animateModeColours(mode, true);
    }

    /**
     * Same as setMode, but it jumps to the new colours and cancels any fade in progress.
     */
    public void setModeNoAnimation(ClimateMode mode) {
        this.mode = mode;
        animateModeColours(mode, false);
    }

    /**
     * Turns a state into a target x for the threshold in animateThumbTo. 0 gives labelsWidth + 2 *
     * shadowOffset + shadowMargin, which is below the threshold while shadowOffset < thumbWidth,
     * and 1 adds thumbWidth to land at or above it. Any value of 1 or more ends as 1. Calls made
     * here play no sound and do not reach the listener.
     */
    public void setState(int state) {
        animateThumbTo(labelsWidth + shadowOffset + shadowMargin + (thumbWidth * state) + shadowOffset, false);
    }

    /**
     * Animate the thumb to the opposite of the current state.
     */
    private void toggleState() {
        // From off it aims shadowOffset past the on position; from on it aims at 0, which
        // animateThumbTo snaps to off. The call is animated, so it clicks and notifies the
        // listener.
        float animateTo = 0;

        if (state == 0) {
            animateTo = labelsWidth + shadowOffset + shadowMargin + thumbWidth + shadowOffset;
        }

        animateThumbTo(animateTo, true);
    }

    public void setOnChangeListener(ViewPowerToggleButton.OnChangeListener listener) {
        this.changeListener = listener;
    }


    public ViewPowerToggleButton(Context context) {
        this(context, null);
    }

    public ViewPowerToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPowerToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(20);


        // Attribute indices: 0 is the text size (default 36 px), 1 is showLabels (default true)
        // and 2 is the thumb height (default 50 px).
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttributes.ViewPowerToggleButton, 0, 0);
        try {
            thumbHeight = a.getDimensionPixelSize(2, 50);
            thumbWidth = thumbHeight * 3 / 2;

            int textSize = a.getDimensionPixelSize(0, 36);


            showLabels = a.getBoolean(1, true);
            textPaint.setTextSize(textSize);

        } finally {
            a.recycle();
        }

        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));

        // Label sizes are measured after the text size and typeface are set above, because
        // getTextBounds uses the paint's current settings.
        if (showLabels) {
            textPaint.getTextBounds("OFF", 0, 3, textBounds);
            offLabelWidth = textBounds.width();
            labelHeight = textBounds.height();

            textPaint.getTextBounds("ON", 0, 2, textBounds);
            onLabelWidth = textBounds.width();
            // The gap is a quarter of the ON width; for example, ON at 28 px gives a 7 px gap, and
            // OFF at 40 px then gives labelsWidth 47.
            labelGap = onLabelWidth/4;
            labelsWidth = offLabelWidth + labelGap;
        } else {
            offLabelWidth = 0;
            labelHeight = 0;
            onLabelWidth = 0;
            labelGap = 0;
            labelsWidth = 0;
        }

        state = 0;
        previousState = 0;

        shadowOffset = Math.round(getResources().getDimension(R.dimen.button_shadow_padding) / 2);
        shadowMargin = Math.round(getResources().getDimension(R.dimen.button_shadow_padding) / 4);

        // Starts at the off rest position; with state 0, mode cool still uses the off colours
        // loaded directly below, with no fade.
        thumbX = labelsWidth + shadowMargin;
        mode = ClimateMode.cool;

        outlineColour = ResourcesCompat.getColor(getResources(), R.color.mode_off_outline, null);
        gradientStart = ResourcesCompat.getColor(getResources(), R.color.mode_off_gradient_start,null);
        gradientEnd = ResourcesCompat.getColor(getResources(), R.color.mode_off_gradient_end,null);
        modeIndex = 0;
        previousModeIndex = 0;
        overrideModeIndex = 5;
        darkGrey = ResourcesCompat.getColor(getResources(),R.color.darkgrey,null);
        lightGrey = ResourcesCompat.getColor(getResources(), R.color.lightgrey,null);
        offTextColour = darkGrey;
        onTextColour = lightGrey;
        overrideBackgroundEnabled=false;
        enabled = true;

    }

    /**
     * Fills the whole bitmap with an outline-coloured rounded rectangle, then a
     * gradientStart-to-gradientEnd vertical gradient inset by shadowMargin. Corner radii are half
     * of each height, so both ends are semicircles, and thumbHeight / 2 is divided as integers
     * first. Every colour-fade frame calls this, allocating a new bitmap each time.
     */
    private void createShadowBitmap() {
        if (shadowBitmap != null) {
            shadowBitmap.recycle();
        }
        shadowBitmap = Bitmap.createBitmap(thumbWidth * 2 + shadowMargin * 2, thumbHeight + shadowMargin * 2, Bitmap.Config.ARGB_8888);
        Canvas temp = new Canvas(shadowBitmap);

        final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setStrokeCap(Paint.Cap.ROUND);

        bitmapPaint.setColor(outlineColour);

        bounds.set(0, 0, (thumbWidth * 2) + (shadowMargin * 2), thumbHeight + (shadowMargin * 2));
        temp.drawRoundRect(bounds, (float) Math.round((float) (thumbHeight/2) + (float) shadowMargin), (float) Math.round((float) (thumbHeight/2) + (float) shadowMargin), bitmapPaint);

        bounds.set(shadowMargin, shadowMargin, (thumbWidth * 2) + shadowMargin, thumbHeight + shadowMargin);

        LinearGradient grad = new LinearGradient(0, shadowMargin, 0, thumbHeight + shadowMargin, gradientStart, gradientEnd, Shader.TileMode.CLAMP);
        Paint gradPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradPaint.setShader(grad);

        temp.drawRoundRect(bounds, Math.round((float) (thumbHeight/2)), Math.round((float) (thumbHeight/2)), gradPaint);

    }

        /**
         * The bitmap depends only on thumb sizes, yet it is rebuilt here only once the view has a
         * size. The baseline is half the height plus half the OFF glyph height, for example 62 and
         * 26 give 31 + 13 = 44.
         */
        private void updateLayout() {
        if (getWidth() > 0 && getHeight() > 0) {
            createShadowBitmap();
        }
        textBaseline = (int) ((getHeight() / 2) + ((float) labelHeight / 2));
    }

        /**
         * Snaps any non-negative target to one of two rest positions, updates state and the track
         * colours, then moves the thumb; a negative target returns with nothing changed.
         */
        private void animateThumbTo(float position, boolean animate) {
        if (position < 0) {
            return;
        }
        previousState = state;
        // The cut-off is the on position plus shadowOffset; for example, labelsWidth 47,
        // shadowMargin 2, thumbWidth 75 and shadowOffset 4 put off at 49, on at 124 and the cut at
        // 128.
        if(position < labelsWidth + shadowOffset + shadowMargin  + thumbWidth ) {
           position = labelsWidth + shadowMargin;
           state = 0;
        }else{
            position = labelsWidth + shadowMargin + thumbWidth;
            state = 1;
        }
        // Colours jump without a fade and cancel any fade started by setMode, so the track matches
        // the new state at once.
        animateModeColours(mode, false);
        // A repeat of the current state while a slide runs leaves that slide and the label colours
        // as they are and notifies no one.
        if (state == previousState && slideAnimator.isRunning()) {
            return;
        }

        if (state != previousState && animate) {
            playSoundEffect(android.view.SoundEffectConstants.CLICK);
        }


        // Before the first layout the thumb stays where it is; onSizeChanged later calls setState
        // to place it.
        if (getWidth() > 0) {
            slideAnimator.cancel();

            if (animate) {
                slideAnimator.setFloatValues(thumbX, position);
                // Takes 3 ms per pixel of travel, so 75 px takes 225 ms; the listener is replaced
                // each time so no earlier one keeps writing thumbX.
                slideAnimator.setDuration(distance(thumbX, position) * 3);
                slideAnimator.removeAllUpdateListeners();
                slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        thumbX = (float) animation.getAnimatedValue();

                        // The label matching the new state fades from light to dark grey and the
                        // other from dark to light, following the animated fraction.
                        offTextColour
                                = (int) argbEvaluator.evaluate(animation.getAnimatedFraction(),
                                lightGrey, darkGrey);
                        onTextColour
                                = (int) argbEvaluator.evaluate(animation.getAnimatedFraction(),
                                darkGrey, lightGrey);
                        invalidate();
                    }
                });
                slideAnimator.start();
            } else {
                // Jumps straight to the rest colours, which also ends any half-finished label
                // fade.
                thumbX = position;
                                offTextColour = darkGrey;
                onTextColour = lightGrey;

                invalidate();
            }
        }

        // Only animated calls notify, and only after state is updated, so setState never reaches
        // the listener.
        if (animate) {
            if (changeListener != null) {
                changeListener.onToggled(ViewPowerToggleButton.this);
            }
        }
    }

        /**
         * Picks a colour-scheme index from state, the override flag and the mode, captures the
         * current colours as the start point, loads the target colours, then fades or jumps. Off
         * always maps to 0 even with the override on, auto and cool share 1, and a mode outside
         * the listed cases keeps the previous index.
         */
        private void animateModeColours(ClimateMode mode, boolean animate) {

        previousModeIndex = modeIndex;
        if (state == 0) {
            modeIndex = 0;
        } else {
            if(overrideBackgroundEnabled){
                modeIndex = overrideModeIndex;
            } else {
                switch (mode) {
                    case auto:
                        modeIndex = 1;
                        break;
                    case cool:
                        modeIndex = 1;
                        break;
                    case heat:
                        modeIndex = 2;
                        break;
                    case vent:
                        modeIndex = 3;
                        break;
                    case dry:
                        modeIndex = 4;
                        break;
                }
            }
        }

        // Re-requesting the same target while it is still fading keeps the running fade and the
        // colours it started from.
        if (animate && modeIndex == previousModeIndex && colourAnimator.isRunning()) {
            return;
        }

        // Starting from the colours on screen, possibly mid-fade, lets a retarget continue
        // smoothly instead of snapping back to an old endpoint.
        fromOutlineColour = outlineColour;
        fromGradientStart = gradientStart;
        fromGradientEnd = gradientEnd;

        // Index 5 uses one background colour for the outline and both gradient ends, giving a flat
        // track.
        switch (modeIndex) {
            case 0:
                toOutlineColour = ResourcesCompat.getColor(getResources(), R.color.mode_off_outline,null);
                toGradientStart = ResourcesCompat.getColor(getResources(), R.color.mode_off_gradient_start,null);
                toGradientEnd = ResourcesCompat.getColor(getResources(), R.color.mode_off_gradient_end,null);
                break;

            case 1:
                toOutlineColour = ResourcesCompat.getColor(getResources(), R.color.mode_cool_outline,null);
                toGradientStart = ResourcesCompat.getColor(getResources(), R.color.mode_cool_gradient_start,null);
                toGradientEnd = ResourcesCompat.getColor(getResources(), R.color.mode_cool_gradient_end,null);
                break;

            case 2:
                toOutlineColour = ResourcesCompat.getColor(getResources(), R.color.mode_heat_outline,null);
                toGradientStart = ResourcesCompat.getColor(getResources(), R.color.mode_heat_gradient_start,null);
                toGradientEnd = ResourcesCompat.getColor(getResources(), R.color.mode_heat_gradient_end,null);
                break;

            case 3:
                toOutlineColour = ResourcesCompat.getColor(getResources(), R.color.mode_fan_outline,null);
                toGradientStart = ResourcesCompat.getColor(getResources(), R.color.mode_fan_gradient_start,null);
                toGradientEnd = ResourcesCompat.getColor(getResources(), R.color.mode_fan_gradient_end,null);
                break;

            case 4:
                toOutlineColour = ResourcesCompat.getColor(getResources(), R.color.mode_dry_outline,null);
                toGradientStart = ResourcesCompat.getColor(getResources(), R.color.mode_dry_gradient_start,null);
                toGradientEnd = ResourcesCompat.getColor(getResources(), R.color.mode_dry_gradient_end,null);
                break;

            case 5:
                toOutlineColour = ResourcesCompat.getColor(getResources(), R.color.myair_background,null);
                toGradientStart = ResourcesCompat.getColor(getResources(), R.color.myair_background,null);
                toGradientEnd = ResourcesCompat.getColor(getResources(), R.color.myair_background,null);
                break;

            case 6:
                toOutlineColour = ResourcesCompat.getColor(getResources(), R.color.setting_outline,null);
                toGradientStart = ResourcesCompat.getColor(getResources(), R.color.setting,null);
                toGradientEnd = ResourcesCompat.getColor(getResources(), R.color.setting_end_gradient,null);
                break;
        }

        if (animate) {
            colourAnimator.cancel();
            // Only the outline pair feeds the animator; the listener derives all three colours
            // from the animated fraction, so they move together along the accelerate-decelerate
            // curve.
            colourAnimator.setIntValues(fromOutlineColour, toOutlineColour);
            colourAnimator.setDuration(2000);
            colourAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            colourAnimator.removeAllUpdateListeners();
            colourAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    outlineColour
                            = (int) argbEvaluator.evaluate(animation.getAnimatedFraction(),
                            fromOutlineColour, toOutlineColour);
                    gradientStart
                            = (int) argbEvaluator.evaluate(animation.getAnimatedFraction(),
                            fromGradientStart, toGradientStart);
                    gradientEnd
                            = (int) argbEvaluator.evaluate(animation.getAnimatedFraction(),
                            fromGradientEnd, toGradientEnd);
                    // The track is a cached bitmap, so each frame must rebuild it before
                    // invalidate can show the new colours.
                    createShadowBitmap();
                    invalidate();
                }
            });
            colourAnimator.start();
        } else {
            // Cancelling first stops a running fade from overwriting the colours set here on its
            // next frame.
            colourAnimator.cancel();
            outlineColour = toOutlineColour;
            gradientStart = toGradientStart;
            gradientEnd = toGradientEnd;
            createShadowBitmap();
            invalidate();
        }
    }


        /**
         * Absolute difference truncated to int, used as the base of the slide duration; for
         * example, 124.0 and 49.0 give 75.
         */
        private int distance(float x1, float x2) {
        if (x1 > x2) {
            return (int) (x1 - x2);
        } else {
            return (int) (x2 - x1);
        }
    }

    /**
     * Called after an animated toggle, when state and the track colours are already updated and
     * the slide has just started, so getState returns the new state.
     */
    public interface OnChangeListener {

        void onToggled(ViewPowerToggleButton ToggleButton);

    }


    /**
     * setOverrideBackgroundModeColourScheme uses only which constant is passed; this class never
     * reads the int values.
     */
    public enum BackgroundScheme{
        multiAircon(0),  freshAir(1),  setting(2);

        private int value;

        BackgroundScheme(int i) {
            this.value = i;
        }
        public int getValue() {
            return this.value;
        }
    }

    /**
     * Takes effect on the next recolour from setMode, setState or a toggle; a null Boolean throws
     * when unboxed.
     */
    public void setOverrideBackgroundModeColourEnabled(Boolean state){
        overrideBackgroundEnabled = state;
    }

    /**
     * multiAircon selects the flat background scheme 5, freshAir the off scheme 0 and setting
     * scheme 6; like the flag, the choice shows only after the next recolour.
     */
    public void setOverrideBackgroundModeColourScheme(BackgroundScheme scheme){
        switch (scheme) {
            case multiAircon:
                overrideModeIndex = 5;
                break;
            case freshAir:
                overrideModeIndex = 0;
                break;
            case setting:
                overrideModeIndex = 6;
                break;
        }
    }

}
