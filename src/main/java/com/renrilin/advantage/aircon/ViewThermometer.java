/*
 * Draws a vertical thermometer whose coloured fill shows a temperature from 16 to 32 and lets the
 * user step it by one degree by tapping the upper or lower part. The white track, bulb and
 * optional plus and minus icons are painted into a cached bitmap whenever the size changes. Each
 * onDraw paints that bitmap, then the same track shape in progressColour from indicatorY down.
 * Size changes also recompute pixelsPerDegree and animate indicatorY to the current temperature.
 * setTemperature, setLocked and taps use the same animation, and taps are reported to a
 * TemperatureChangeListener, which must be set before the view is unlocked.
 */
package com.renrilin.advantage.aircon;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.renrilin.advantage.zone10.R;

public class ViewThermometer extends View {
    private final ValueAnimator animator = new ValueAnimator();
    private final RectF bulbBounds = new RectF();
    private final Paint bitmapPaint;
    private final Paint fillPaint;
    private final Drawable plusDrawable;
    private final Drawable minusDrawable;
    private Bitmap bitmap;
    private int bulbSize;
    /**
     * Top of the coloured fill in pixels from the view top: 0 is full (32) and height - bulbSize
     * is empty (16).
     */
    private float indicatorY = 0.0f;
    private float pixelsPerDegree;
    private int strokeWidth;
    private TemperatureChangeListener temperatureChangeListener;
    private int temperature = 0;
    private int trackWidth;
    private int trackX;
    /**
     * Starts locked, so taps are ignored until setLocked(false, ...) is called.
     */
    private boolean locked = true;
    private boolean plusMinusButtonsVisible = true;
    private int progressColour = ResourcesCompat.getColor(getResources(), R.color.background, null);

    public ViewThermometer(Context context) {
        this(context, null);
    }

    public ViewThermometer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewThermometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setColor(Color.BLACK);
        bitmapPaint.setStyle(Paint.Style.FILL);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeCap(Paint.Cap.BUTT);

        plusDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.plus_thermometer, null);
        minusDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.minus_thermometer, null);
    }

    private void animateToTemperature() {
        // For example, with pixelsPerDegree 20 and temperature 22 the fill top is (32 - 22) * 20 =
        // 200 px; the result is then clamped to 0..height - bulbSize.
        float newIndicatorY = (32 - temperature) * pixelsPerDegree;

        if (newIndicatorY > getHeight() - bulbSize) { // Max limit
            newIndicatorY = getHeight() - bulbSize;
        }
        if (newIndicatorY < 0) { // Min limit
            newIndicatorY = 0;
        }

        // Pulls the current position back inside the range when the view has shrunk, so the
        // animation starts from a visible point.
        if (getHeight() > 0 && indicatorY > getHeight() - bulbSize) {
            indicatorY = getHeight() - bulbSize;
        }

        if (indicatorY == newIndicatorY) {
            return;
        }

        animator.cancel();
        animator.setFloatValues(indicatorY, newIndicatorY);
        // Duration is 50 ms per degree above 16, for example 300 ms for 22; at 16 it is 0, so the
        // fill jumps there.
        animator.setDuration(Math.abs(temperature - 16) * 50);
        // A null interpolator makes ValueAnimator move linearly.
        animator.setInterpolator(null);
        // Only one update listener runs, so an earlier animation's listener can't keep moving
        // indicatorY.
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                indicatorY = (Float) animation.getAnimatedValue();

                invalidate();
            }
        });
        animator.start();
    }

    private void updateScale() {
        float temperatureRange = 17.0f; // 1 more than 16-32 degrees.
        // Integer halving, then converted to float; for example, trackWidth 56 gives 28, and with
        // bulbSize 93 the other inset is 65, so a 400 px view gets (400 - 28 - 65) / 17 ≈ 18.1 px
        // per degree.
        float scaledBulbSize = trackWidth / 2;
        float scaledTrackWidth = bulbSize - trackWidth / 2;

        pixelsPerDegree = (getHeight() - scaledBulbSize - scaledTrackWidth) / temperatureRange;

        // A value of exactly 0 is taken as not yet placed and moved to the empty position, so the
        // first animation rises from the bottom.
        if (indicatorY == 0.0f) {
            indicatorY = getHeight() - bulbSize;
        }
    }

    public boolean getThermometerPlusMinusButtonsVisibility() {
        return plusMinusButtonsVisible;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getWidth() > 0 && getHeight() > 0) {
            // The bitmap only exists after onSizeChanged has run with a non-zero size, which this
            // guard follows.
            canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint);
        }

        fillPaint.setColor(progressColour);

        // The fill is the same track drawn with the thinner stroke and starting at indicatorY, so
        // it sits inside the white outline.
        drawTrack(canvas, fillPaint, strokeWidth, (int) indicatorY, null, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Width is always 35% of the given height, whatever the width spec; for example, 400 px
        // high gives 140 px wide.
        setMeasuredDimension(Math.round(0.35f * height), height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w > 0 && h > 0) {
            redrawBitmap();
            updateScale();
            // Order matters: redrawBitmap sets bulbSize and trackWidth, which updateScale needs,
            // and animateToTemperature needs pixelsPerDegree.
            animateToTemperature();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        // Down, move and cancel are consumed without action; only the position where the finger
        // lifts changes the temperature.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                handleTouch(y);
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                Log.d(ViewThermometer.class.getSimpleName(), "Received " + event.getAction());
                return super.onTouchEvent(event);
        }
    }

    private void handleTouch(float y) {
        // Ignore touches while locked or while the listener blocks them
        if (locked) {
            return;
        }

        if (temperatureChangeListener.isDragBlocked()) {
            return;
        }
        if (temperatureChangeListener.isPressBlocked()) {
            return;
        }

        // Integer thresholds: on a 600 px view, above 280 steps up and below 320 steps down, and
        // the band between is ignored. The click sounds even when the limit stops the change.
        if (y < getHeight() * 7 / 15) {
            playSoundEffect(SoundEffectConstants.CLICK);
            if (temperature < 32) {
                temperature++;
                // The listener is told before the animation starts, with the new value already
                // stored.
                temperatureChangeListener.onTemperatureChanged(this, temperature);
                animateToTemperature();
            }
        } else if (y > getHeight() * 8 / 15) {
            playSoundEffect(SoundEffectConstants.CLICK);
            if (temperature > 16) {
                temperature--;
                temperatureChangeListener.onTemperatureChanged(this, temperature);
                animateToTemperature();
            }
        }
    }

    private void redrawBitmap() {
        // A new bitmap of the full view size is made on every call.
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // For example, width 140 and height 400 is narrower than 2:1, so bulbSize is 93; trackX
        // becomes 47 and trackWidth round(55.8) = 56.
        if (getWidth() < (getHeight() * 2)) {
            bulbSize = getWidth() * 2 / 3;
        } else {
            bulbSize = getHeight() / 3;
        }


        trackX = Math.round(getWidth() - bulbSize);
        trackWidth = Math.round(bulbSize * 0.6f);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);

        int bulbHeight = bulbSize * 3/4;
        int trackHeight = Math.round(bulbHeight * 0.6f);
        // With bulbSize 93: bulbHeight 69, trackHeight 41 and strokeWidth round(46 * 0.6) = 28,
        // using integer halves.
        strokeWidth = Math.round((bulbSize / 2) * 0.6f);
        // Drawn from offsetY 0 with a round cap, this gives the full-height white outline that the
        // fill later covers.
        drawTrack(canvas, paint, strokeWidth, 0, null, null);

        if (plusMinusButtonsVisible) {
            // For the example sizes this is (56 - 41) / 2 = 7; both icons are squares about trackX
            // wide, the plus placed from bulbSize / 2 down and the minus centred just above the
            // bulb.
            int buttonSeperator = (trackWidth-trackHeight)/2;

            // Draw the plus button
            plusDrawable.setBounds(
                    buttonSeperator/2,
                    bulbSize/2,
                    buttonSeperator/2 + trackX,
                    bulbSize/2 + trackX);
            plusDrawable.draw(canvas);

            // Draw the minus button
            minusDrawable.setBounds(
                    buttonSeperator/2,
                    getHeight() - bulbSize - trackX/2 - buttonSeperator,
                    buttonSeperator/2 + trackX,
                    getHeight() - bulbSize + trackX/2 - buttonSeperator);
            minusDrawable.draw(canvas);
        }
    }

    private void drawTrack(Canvas canvas, Paint paint, int offsetX, int offsetY, Integer startColor, Integer endColor) {
        int height = getHeight();
        // The offsetX argument is the stroke width; both insets centre the thinner fill inside the
        // wider outline, for example (56 - 28) / 2 = 14.
        int bulbInset = (trackWidth - offsetX) / 2;
        int trackInset = (trackWidth - offsetX) / 2;

        paint.setStrokeWidth(offsetX);
        // A gradient is set only when both colours are given; the calls in this class pass null,
        // so any earlier shader is cleared.
        if (startColor == null || endColor == null) {
            paint.setShader(null);
        } else {
            paint.setShader(new LinearGradient(
                    (getWidth() - offsetX) / 2, 0f, (getWidth() + offsetX) / 2, 0f,
                    startColor, endColor,
                    Shader.TileMode.CLAMP));
        }

        // The line runs down the centre between trackX and the right edge, from offsetY plus half
        // the track width to trackWidth above the bottom, where the bulb covers it.
        canvas.drawLine((trackX + getWidth()) / 2, offsetY + trackWidth / 2, (trackX + getWidth()) / 2, height - trackWidth, paint);

        paint.setStyle(Paint.Style.FILL);
        // The bulb is a circle in the bottom-right bulbSize square, shrunk on each side by the
        // inset.
        bulbBounds.set(trackX + trackInset, getHeight() - bulbSize + bulbInset, getWidth() - bulbInset, getHeight() - bulbInset);
        canvas.drawArc(bulbBounds, 0.0f, 360.0f, false, paint);
    }

    public void setOnTemperatureChangeListener(TemperatureChangeListener temperatureChangeListener) {
        this.temperatureChangeListener = temperatureChangeListener;
    }

    public void setProgressColour(int progressColour) {
        this.progressColour = progressColour;
        invalidate();
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
        animateToTemperature();
    }

    public void setThermometerPlusMinusButtonsVisibility(boolean plusMinusButtonsVisible) {
        this.plusMinusButtonsVisible = plusMinusButtonsVisible;
        // Before layout there is no size to draw into; onSizeChanged will paint the bitmap with
        // the new setting later.
        if (getWidth() > 0 && getHeight() > 0) {
            redrawBitmap();
            invalidate();
        }
    }

    public void setLocked(final boolean locked, int newCurrentTemperature) {
        this.locked = locked;
        if (locked) {
            // Locking always shows the empty scale at 16 and ignores newCurrentTemperature.
            setTemperature(16);
        } else {
            setTemperature(newCurrentTemperature);
        }
    }

    public interface TemperatureChangeListener {
        /**
         * Called from handleTouch with the stepped whole-degree value.
         */
        void onTemperatureChanged(ViewThermometer thermometer, float temperature);

        Boolean isDragBlocked();

        Boolean isPressBlocked();
    }

}
