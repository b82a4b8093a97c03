/*
 * Draws a thing's button background as a horizontal fill whose edge moves with a 0 to 100 value,
 * clipped to a shared button shape. setTarget clamps the value, then either animates currentValue
 * toward it through animateTo or jumps there directly. onSizeChanged allocates the gradient, mask
 * and output bitmaps. onDraw rebuilds the gradient only when the fill edge or the enabled colour
 * changes, then masks it with the shape and draws the result. Each animation frame updates
 * currentValue and invalidates the view, which drives onDraw.
 */
package com.renrilin.advantage.things;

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

/**
 * View for things items which uses a bitmap to show where the lights power should be.
 */
public class ViewThingBackground extends View {
    private static final String TAG = ViewThingBackground.class.getSimpleName();
    /**
     * One animator reused for the view's lifetime; animateTo cancels and reconfigures it on every
     * call.
     */
    private final ValueAnimator animator=new ValueAnimator() ;
    private final int activeColor;
    private final int inactiveColor;
    private final int strokeWidth;
    private final Paint maskPaint;
    private final Paint gradientPaint;
    private boolean enabled=false;
    /**
     * Value currently shown, stepped by the animator, while targetValue holds the last requested
     * value.
     */
    private int currentValue=0;
    private int targetValue=0;
    /**
     * -1 matches no computed position, so the next draw rebuilds the gradient.
     */
    private int lastPosition=-1;
    private Bitmap gradientBitmap;
    private Bitmap borderBitmap;
    private Bitmap outputBitmap;
    private Canvas gradientCanvas;
    private Canvas outputCanvas;
    private int maxWidth;
    private int maxHeight;
    private boolean lastActive;
    /**
     * Static and loaded once for all instances; each instance sets its bounds immediately before
     * drawing it.
     */
    private static Drawable buttonDrawable;

    public ViewThingBackground(Context context) {
        this(context, null);
    }

    public int getStoredValue() {
        return targetValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Maps the value to the fill edge in pixels, with integer division. For a width of 190: a
        // value of 100 gives 190, 50 gives 90, 5 gives 0, and 0 gives -10, which puts the edge
        // just left of the view.
        int pos=getWidth()*(currentValue-5)/95;
        //if there has been enough change to redraw the main bitmap do so
        if((lastPosition!=pos)||  (lastActive!=enabled)) {

            lastPosition=pos;
            lastActive=enabled;
            int col1=enabled?activeColor:inactiveColor;
            // At 100 both gradient colours are the same, so no white band shows at the right edge.
            int col2=currentValue==100?col1: Color.rgb(255,255,255);

            // The colour ramps from pos minus a thirtieth of the width to pos plus a twentieth;
            // for a width of 300 that is pos-10 to pos+15. CLAMP keeps col1 to the left of the
            // ramp and col2 to the right.
            Shader shader=new LinearGradient(pos-getWidth()/30,0,pos+getWidth()/20,0,col1,col2,Shader.TileMode.CLAMP);
            gradientPaint.setShader(shader);

            gradientBitmap.eraseColor(Color.TRANSPARENT);
            // A mid-height line; onSizeChanged sets its stroke width to the view height so it
            // covers the bitmap.
            gradientCanvas.drawLine(0,getHeight()/2,getWidth(),getHeight()/2,gradientPaint);
        }

        //draw the images together into the output bitmap and draw that
        if(outputBitmap!=null) {
            outputBitmap.eraseColor(Color.TRANSPARENT);
            outputCanvas.drawBitmap(gradientBitmap, 0, 0, null);
            // DST_IN keeps the gradient pixels only where the button shape has alpha, clipping the
            // fill to the button.
            outputCanvas.drawBitmap(borderBitmap, 0, 0, maskPaint);
            canvas.drawBitmap(outputBitmap, 0, 0, gradientPaint);
        }
    }
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);

        // New bitmaps are about to replace the old ones, so forcing a gradient rebuild on the next
        // draw avoids showing an empty bitmap.
        lastPosition=-1;

        // Fetches the main view size again if it was zero when the constructor ran.
        if (maxWidth==0){
            maxWidth=AppUtils.getMainViewWidth(getContext());
        }
        if (maxHeight==0){
            maxHeight= AppUtils.getMainViewHeight(getContext());
        }
        // Returns before allocating, so the previous bitmaps, if any, stay in use.
        if (getWidth()==0 || getHeight()==0){
            Log.d(TAG,"onSizeChanged - getWidth or getHeight is 0");
            return;
        }

        //make a new bitmap when needed to draw gradient into
        gradientBitmap=Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        gradientCanvas=new Canvas(gradientBitmap);

        //now make the mask story make a new bitmap and use it.
        if (getWidth()>0 && getWidth()<maxWidth/2 ) {
            if (getHeight() > 0 && getHeight() < maxHeight/2) {
                // Stroke width equals the height so the gradient line fills the bitmap from top to
                // bottom.
                gradientPaint.setStrokeWidth(getHeight());

                borderBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
                Canvas c = new Canvas(borderBitmap);
                // Insets the shape by the button stroke width on every side.
                buttonDrawable.setBounds(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
                buttonDrawable.draw(c);

                outputBitmap=Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
                outputCanvas=new Canvas(outputBitmap);
            }
        }

    }
    public ViewThingBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * Clamps state to 0..100, so 150 becomes 100. If force is false and the active flag is
     * unchanged, a new value animates and a repeated value does nothing. Any change of active
     * flag, or force, jumps straight to the value and cancels a running animation. postInvalidate
     * lets this branch be called from a thread other than the UI thread.
     */
    public void setTarget(boolean active, int state, boolean force) {
        state=Math.max(0, Math.min(100, state));
        if((!force)&&(this.enabled==active)) {
            if (this.targetValue!=state){
                Log.d(TAG,"animate "+state);
                this.targetValue=state;
                this.enabled=active;
                animateTo(state);
            }
        } else {
            Log.d(TAG,"quick");
            this.targetValue=state;
            this.currentValue=state;
            this.enabled=active;
            animator.cancel();
            postInvalidate();
        }
    }

    public ViewThingBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        maxWidth=AppUtils.getMainViewWidth(context);
        maxHeight=AppUtils.getMainViewHeight(context);
        gradientPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setStyle(Paint.Style.FILL);
        maskPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the destination only where this paint's source has alpha; onDraw uses it to
        // apply the button mask.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        activeColor=ContextCompat.getColor(context, R.color.dimmable_thing_button_background);

        inactiveColor=ContextCompat.getColor(context, R.color.darkgrey_50_alpha);

        if (buttonDrawable==null) {
            buttonDrawable =ResourcesCompat.getDrawable(getResources(), R.drawable.white_button_shape,null);
        }

        // Converts the stroke dimension to whole pixels for the shape inset.
        strokeWidth= Math.round(getResources().getDimension(R.dimen.button_stroke));
    }
    /**
     * Starts from currentValue, so an interrupted animation continues from the value on screen.
     * The duration is 20 ms per unit of change: 30 to 80 takes 1000 ms. A null interpolator makes
     * ValueAnimator run linearly. Clearing the old listeners first keeps them from stacking up
     * across calls.
     */
    private void animateTo(int value){
        animator.cancel();
        animator.removeAllUpdateListeners();
        animator.setStartDelay(0);
        animator.setIntValues(currentValue, value);
        animator.setDuration(20 * Math.abs(currentValue - value));
        animator.setInterpolator(null);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                currentValue=(int) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }
}
