/*
 * Draws a light's level as a bar: a colour-to-white gradient whose edge sits at a position
 * proportional to the level, clipped to the outline of a shared button drawable. setEnabledValue
 * clamps the requested level and either jumps to it or runs a ValueAnimator that steps
 * currentValue and invalidates. onDraw rebuilds the gradient bitmap only when its edge or on state
 * has changed, then composes it with the mask. It uses bitmaps that onSizeChanged creates for an
 * accepted size.
 */
package com.renrilin.advantage.lights;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.zone10.R;

public class ViewLightInEditSceneBackground extends View {

    private final static String TAG = ViewLightInEditSceneBackground.class.getSimpleName();

    // Animation.
    private final ValueAnimator animator = new ValueAnimator();

    // Saved state
    private boolean enabled = false;

    // Current value of animation. Ranges from 0 to 100.
    private int currentValue = 0;
    /**
     * Target of the last setEnabledValue call. During an animation currentValue is still catching
     * up, so getStoredValue can be ahead of what is drawn.
     */
    private int storedValue = 0;

    /**
     * Edge and on state already painted into gradientBitmap, letting onDraw skip the rebuild.
     * onSizeChanged sets Integer.MIN_VALUE, a position onDraw never computes, to force a rebuild
     * into the new bitmap.
     */
    private int lastPosition = -1;
    private boolean lastOn;
    // Gradient fill.
    private final Paint gradientPaint;

    // Gradient for fill.
    private final int activeColor;
    private final int inactiveColor;

    // Painting.
    private Bitmap maskBitmap;
    private Canvas gradientCanvas;

    // Painting.
    private Bitmap outputBitmap;
    private Canvas outputCanvas;
    private Bitmap gradientBitmap;

    private int maxWidth;
    private int maxHeight;

    // Stroke width.
    private final int buttonStrokeWidth;

    // Button Drawable - shared by all instances
    private static Drawable buttonDrawable;

    public ViewLightInEditSceneBackground(Context context) {
        this(context, null);
    }

    public ViewLightInEditSceneBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public int getStoredValue() {
        return storedValue;
    }

    public ViewLightInEditSceneBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxWidth = AppUtils.getMainViewWidth(context);
        maxHeight = AppUtils.getMainViewHeight(context);
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setStyle(Paint.Style.FILL);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        activeColor = ContextCompat.getColor(context, R.color.mylights_background);
        inactiveColor = ContextCompat.getColor(context, R.color.darkgrey_50_alpha);

        // Loaded once by the first instance and then shared. Each instance sets its bounds just
        // before drawing it into its own mask.
        if (buttonDrawable == null) {
            buttonDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.white_button_shape, null);
        }

        buttonStrokeWidth = Math.round(getResources().getDimension(R.dimen.button_stroke));

    }

    private final Paint maskPaint;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Maps the value to the gradient edge: values 5 to 100 span the full width, and lower
        // values put the edge left of the view. Example with width 380: 0 gives -20, 5 gives 0, 50
        // gives 180 and 100 gives 380.
        int position = getWidth() * (currentValue - 5) / 95;

        // gradientBitmap is only made by onSizeChanged for a size it accepts; until then it is
        // null and nothing is drawn here.
        if (gradientBitmap != null && (lastPosition != position || lastOn != enabled)) {

            lastPosition = position;
            lastOn = enabled;

            int leftColor = enabled ? activeColor : inactiveColor;
            // At 100 both ends share one colour, so the whole bar is filled with no white tail.
            int rightColor = currentValue == 100 ? leftColor : Color.rgb(255, 255, 255);

            // The blend runs from a thirtieth of the width left of the edge to a twentieth right
            // of it, and CLAMP holds the pure end colours beyond that. With width 380 that is
            // position minus 12 to position plus 19.
            LinearGradient gradient = new LinearGradient(
                    position - (getWidth() / 30), 0,
                    position + (getWidth() / 20), 0,
                    leftColor,
                    rightColor,
                    Shader.TileMode.CLAMP);

            // Configure control based on latest value.
            gradientPaint.setShader(gradient);

            gradientBitmap.eraseColor(Color.TRANSPARENT);
            gradientCanvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, gradientPaint);

        }

        if (outputBitmap != null) {
            // Populate the output bitmap.
            outputBitmap.eraseColor(Color.TRANSPARENT);
            outputCanvas.drawBitmap(gradientBitmap, 0, 0, null);
            // DST_IN keeps the gradient only where the mask is opaque, cutting it to the button
            // shape.
            outputCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            // Draw the output bitmap in the canvas.
            canvas.drawBitmap(outputBitmap, 0, 0, gradientPaint);
        }

    }

    /**
     * Clamps newValue to 0..100, so 130 becomes 100. A change of on state, or isQuick, jumps
     * straight to the value and cancels any running animation. Otherwise only a new target starts
     * an animation, and repeating the current target does nothing.
     */
    public void setEnabledValue(boolean newEnabled, int newValue, boolean isQuick) {

        // Correct range of value.
        newValue = Math.max(0, Math.min(100, newValue));

        // Jump straight to the value, or animate towards it.
        if (isQuick || (enabled != newEnabled)) {
            Log.d(TAG, "quick");
            storedValue = newValue;
            currentValue = newValue;
            enabled = newEnabled;
            animator.cancel();
            postInvalidate();
        } else if (storedValue != newValue) {
            Log.d(TAG, "animate " + newValue);
            storedValue = newValue;
            enabled = newEnabled;
            animateToValue(newValue);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (maxWidth == 0) maxWidth = AppUtils.getMainViewWidth(getContext());
        if (maxHeight == 0) maxHeight = AppUtils.getMainViewHeight(getContext());

        if (getWidth() == 0 || getHeight() == 0) {
            Log.d(TAG, "onSizeChanged - getWidth or getHeight is 0");
            return;
        }

        // Bitmaps are made only for sizes under half the main view in each direction, for example
        // under 540 wide when that view is 1080.
        if (getWidth() <= 0 || getWidth() >= maxWidth / 2 || getHeight() <= 0 || getHeight() >= maxHeight / 2) {
            return;
        }

        gradientBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        gradientCanvas = new Canvas(gradientBitmap);
        lastPosition = Integer.MIN_VALUE;
        gradientPaint.setStrokeWidth(getHeight());

        maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(maskBitmap);
        buttonDrawable.setBounds(buttonStrokeWidth, buttonStrokeWidth, getWidth() - buttonStrokeWidth, getHeight() - buttonStrokeWidth);
        buttonDrawable.draw(c);

        outputBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        outputCanvas = new Canvas(outputBitmap);

    }
    /**
     * Animates the fill to a new value.
     *
     * @param to which value to animate.
     */
    private void animateToValue(int to) {
        animator.cancel();
        animator.setStartDelay(0);
        animator.setIntValues(currentValue, to);
        // The duration is 20 ms per unit of change, so 20 to 70 takes 1000 ms, and a null
        // interpolator gives linear steps. Starting from currentValue lets a new target take over
        // mid-animation without a jump.
        animator.setDuration(Math.abs(currentValue - to) * 20);
        animator.setInterpolator(null);
        // Clears the previous listener, so repeated calls do not stack listeners.
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentValue = (Integer)animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }
}
