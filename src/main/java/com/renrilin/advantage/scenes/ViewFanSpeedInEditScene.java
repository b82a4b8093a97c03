/*
 * Draws and drives a horizontal fan-speed selector: a row of text labels, a track bitmap with one
 * tick per label, a thumb that slides between ticks, and a small fan dial that turns as the thumb
 * moves. Every size derives from one thumb-height attribute. updateLayout turns the current view
 * size into label spacing and rebuilds both bitmaps, and onDraw paints from those cached values.
 * Touches and setState both go through animateThumbTo, which snaps an x position to the nearest
 * label and animates the thumb, label colours and dial, but only touches reach the
 * ValueChangeListener.
 */
package com.renrilin.advantage.scenes;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.renrilin.advantage.StyleableAttributes;
import com.renrilin.advantage.zone10.R;

public class ViewFanSpeedInEditScene extends AppCompatTextView {
    /**
     * Receives the label index a touch moved to; setState never triggers it.
     */
    public interface ValueChangeListener {
        void onValueChanged(int newValue);
    }
    /**
     * Count of labels, kept in step with labels by setLabels; animateThumbTo clamps the index it
     * picks to 0..labelCount-1.
     */
    public int labelCount;
    private int selectedIndex;
    /**
     * pendingIndex is the label the thumb is leaving; onDraw paints it in the fading
     * unselectedColor.
     */
    private int pendingIndex;
    /**
     * lastNotifiedIndex stops repeat listener calls for the same index; -1 means nothing has been
     * reported.
     */
    private int previousIndex, lastNotifiedIndex;
    /**
     * Degrees added per frame rather than an absolute angle, because onDraw keeps rotating the
     * same matrix.
     */
    private int dialRotation;
    /**
     * labelSpacing is the pixel distance between neighbouring label centres; thumbX is the thumb's
     * left edge, moved by the animator.
     */
    private float labelSpacing, thumbX;

    private int labelGap;
    private int thumbHeight;
    private int originX;

    /**
     * Animated colours for the incoming and outgoing labels, recomputed on each animation frame.
     */
    private int selectedColor;
    private int unselectedColor;
    private int thumbSize;
    private int textBaseline;
    private boolean thumbVisible;
    private boolean touchEnabled;
    /**
     * The animated fraction from the previous frame, so each frame's dial step covers only the
     * progress made since then.
     */
    private float lastFraction;

    private Bitmap trackBitmap;
    private Bitmap dialBitmap;
    private Matrix rotationMatrix;

    private CharSequence[] labels;
    private final Rect textBounds = new Rect();
    private final ValueAnimator thumbAnimator = new ValueAnimator();
    private final Drawable thumbDrawable;
    private final Paint fillPaint;
    private final Paint textPaint;
    private final Paint linePaint;
    private final Path dialPath = new Path();
    private final RectF arcRect = new RectF();
    private final RectF circleRect = new RectF();
    private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    private int unselectedLabelColor;
    private int selectedLabelColor;
    /**
     * trackTop is the height of the label text; it sets the gap above the track and the vertical
     * offset of the track, thumb and dial.
     */
    private int trackTop;
    /**
     * Right-hand margin, half of thumbHeight, left free of the track in both measure and layout.
     */
    private int trackOffset;
    private int shadowPadding;
    private ValueChangeListener changeListener;

    public ViewFanSpeedInEditScene(Context context) {
        this(context, null);
    }

    public ViewFanSpeedInEditScene(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFanSpeedInEditScene(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selectedIndex = 0;
        pendingIndex = -1;
        previousIndex = -1;
        thumbX = 0;
        selectedColor = 0;
        unselectedColor = 0;
        labelGap = 0;
        thumbHeight = 0;
        originX = 0;
        labels = new CharSequence[] {""};
        lastNotifiedIndex = -1;

        thumbVisible = true;
        touchEnabled = true;
        trackOffset = 0;
        thumbDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.seekbar_thumb, null);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(20f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(Color.rgb(143,143,143));


        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttributes.ViewFanSpeed, 0, 0);
        int selectedStyle;
        int unselectedStyle;
        int textSize;
        try {
            // Example: a thumb height of 40 px gives labelGap 60, originX 40 and trackOffset 20.
            // Without the attribute the thumb height is 10 px.
            this.thumbHeight = a.getDimensionPixelSize(4, 10);
            this.labelGap = thumbHeight * 3 / 2;
            this.originX = thumbHeight;
            this.trackOffset = this.thumbHeight / 2;

            // Falls back to three labels when the attribute holds no text array. setLabels also
            // resets the selection to -1 until setState or a touch picks one.
            CharSequence[] labels = a.getTextArray(0);

            if (labels == null) {
                setLabels(new CharSequence[]{"low", "medium", "high"});
            }
            else{
                setLabels(labels);
            }
            selectedStyle = a.getResourceId(2, -1);
            unselectedStyle = a.getResourceId(3, -1);

            textSize = a.getDimensionPixelSize(1, 20);
        } finally {
            a.recycle();
        }

        textPaint.setTextSize(textSize);

        // Measuring all labels joined as one string makes trackTop cover the tallest glyph extent
        // among them.
        StringBuilder builder = new StringBuilder();
        for (CharSequence label : this.labels) {
            builder.append(label);
        }
        textPaint.getTextBounds(builder.toString(), 0, builder.length(), textBounds);
        this.trackTop = textBounds.height();
        // Only index 0 (textColor) is read from each style. Black and grey apply when a style
        // gives no colour.
        int[] textAttrs = new int[]{android.R.attr.textColor, android.R.attr.textStyle};

        TypedArray appearance = context.getTheme().obtainStyledAttributes(selectedStyle, textAttrs);
        try {
            this.selectedLabelColor = appearance.getColor(0, Color.BLACK);
        } finally {
            appearance.recycle();
        }

        appearance = context.getTheme().obtainStyledAttributes(unselectedStyle, textAttrs);
        try {
            this.unselectedLabelColor = appearance.getColor(0, Color.GRAY);
        } finally {
            appearance.recycle();
        }
        // Shifts the label, track and thumb positions left and insets the thumb drawable on every
        // side.
        shadowPadding = Math.round(getResources().getDimension(R.dimen.button_shadow_padding) / 2);

    }

    /**
     * Needs the track and dial bitmaps from updateLayout, which builds them only once the view has
     * a non-zero width and height.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw the un-selected labels
        textPaint.setColor(unselectedLabelColor);
        // This first pass also paints the outgoing pendingIndex label, which the second pass then
        // overpaints in its fading colour.
        for(int i = 0; i < labelCount; i++){
            if(i != selectedIndex) {
                // Labels are centred (align CENTER) at the same x the thumb's centre, thumbX +
                // labelGap/2, reaches at index i.
                canvas.drawText(String.valueOf(labels[i]), originX - shadowPadding + labelGap / 2 + (labelSpacing * i), textBaseline, textPaint);
            }
        }
        for(int i = 0; i < labelCount; i++){
            //draw the selected and previous labels in their animated colours
            if(i == selectedIndex) {
                textPaint.setColor(selectedColor);
                canvas.drawText(String.valueOf(labels[i]), originX - shadowPadding + labelGap / 2 + (labelSpacing * i), textBaseline, textPaint);
            }
            else if(i == pendingIndex) { //the label that we are moving away from
                textPaint.setColor(unselectedColor);
                canvas.drawText(String.valueOf(labels[i]), originX  - shadowPadding+ labelGap / 2 + (labelSpacing * i), textBaseline, textPaint);
            }
        }
        // draw the static components
        canvas.drawBitmap(trackBitmap, originX - shadowPadding, trackTop, fillPaint);

        // Keeps the thumb's right edge, thumbX + labelGap, inside the view by clamping thumbX in
        // place.
        if(thumbX > getWidth() - labelGap){
            thumbX = getWidth() - labelGap;
        }
        if(thumbVisible) {
            // The drawable fills a labelGap by thumbHeight box from thumbX, inset by shadowPadding
            // on every side.
            thumbDrawable.setBounds((int) thumbX + shadowPadding, trackTop + shadowPadding, (int) thumbX + labelGap - shadowPadding, trackTop + thumbHeight - shadowPadding);
            thumbDrawable.draw(canvas);
        }

        // draw the dial
        if(rotationMatrix == null) {
            // The matrix is built once and never reset, so each draw adds dialRotation degrees
            // about the dial centre; thumbHeight/2 is half the dial bitmap's side, originX.
            rotationMatrix = new Matrix();
            rotationMatrix.setTranslate(0, trackTop);
        }
        rotationMatrix.preRotate(dialRotation, thumbHeight / 2, thumbHeight / 2);

        canvas.drawBitmap(dialBitmap, rotationMatrix, fillPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //calculate an appropriate width, allowing space for the gaps and trailing gap
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: thumbHeight 40 with three labels asks for 40 + 60*3 + 60 + 20 = 300 px.
        int desired = originX + labelGap * labelCount + labelGap + trackOffset;
        // Width drops to the desired value only when the offered width exceeds it; otherwise the
        // full offered width is kept.
        if (width > desired) width = desired;
        // Height ignores heightMeasureSpec. It is the track height plus text height above and
        // below plus twice the shadow padding: 40 + 2*20 + 2*4 = 88 px.
        setMeasuredDimension(width, thumbHeight + (trackTop * 2) + (shadowPadding * 2));
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Spacing and bitmaps depend on the size, so they are rebuilt before setState places the
        // thumb at the current index, with no sound and no listener call.
        updateLayout();
        // position the thumb
        setState(selectedIndex);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled the slider still consumes every event, so none reach the parent's touch
        // handling.
        if (!touchEnabled) {
            return true;
        }

        float mouseX = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps ancestors from intercepting the rest of this gesture until UP or CANCEL
                // releases them.
                getParent().requestDisallowInterceptTouchEvent(true);
                animateThumbTo(mouseX, true);
                return true;


            case MotionEvent.ACTION_MOVE:
                // Each move snaps to the nearest label. animateThumbTo ignores moves that stay on
                // one label while an animation runs.
                animateThumbTo(mouseX, true);
                return true;

            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;

            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;

        }
        Log.d(ViewFanSpeedInEditScene.class.getSimpleName(), "Received " + event.getAction());
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only gates onTouchEvent; super.setEnabled is not called, so the view's own enabled and
        // drawable state stay as they were.
        touchEnabled = enabled;
    }

    /**
     * An empty array makes labelCount 0: animateThumbTo then returns at once, and
     * createTrackBitmap draws no ticks.
     */
    public void setLabels(CharSequence[] labels) {
        this.labels = labels;
        this.labelCount = labels.length;
        selectedIndex = -1;
        (previousIndex) = -1;
        updateLayout();
        invalidate();
    }

    public void setOnChangeListener(ValueChangeListener listener) {
        changeListener = listener;
    }


    /**
     * Also sets the current animated colour, so the selected label shows the new colour on the
     * next draw.
     */
    public void setSelectedLabelColor(int color) {
        this.selectedLabelColor = color;
        this.selectedColor = color;
        invalidate();
    }

    public void setState(int index) {
        //Put the thumb at the given index
        if (this.labelSpacing > 0) {
            // This x maps back to exactly index: (x - originX - labelGap/2 + labelSpacing/2) /
            // labelSpacing = index + 0.5, truncated. Before the first layout labelSpacing is 0, so
            // only the index is stored and onSizeChanged places the thumb later.
            animateThumbTo(originX + labelGap / 2  + (this.labelSpacing * (index)), false);
        }
        this.selectedIndex = index;
        // Marking the index as notified means a later touch on the same label does not call the
        // listener.
        this.lastNotifiedIndex = index;
    }

    public void setThumbVisible(boolean visible){
        thumbVisible = visible;
        updateLayout();
        invalidate();
    }

    private void updateLayout() {
        // Skipped while the view has no size, which keeps the earlier spacing and bitmaps, if any.
        // textBaseline below is recomputed either way.
        if(getWidth() > 0 && getHeight() > 0) {
            // Calculate the spacing between the labels
            labelSpacing = (getWidth() - labelGap - originX - trackOffset + shadowPadding);
            // Example: width 300, labelGap 60, originX 40, trackOffset 20 and shadowPadding 4 give
            // a 184 px span, so three labels get labelSpacing 92. A single label keeps the whole
            // span, which is only ever multiplied by index 0.
            if (labelCount > 1) {
                labelSpacing/= (labelCount - 1);
            }
            createTrackBitmap();
            createDialBitmap();
        }
        // Label baseline
        textBaseline = getHeight() - (trackTop / 2);
    }
    /**
     * Draws the track onto a bitmap that onDraw places at originX - shadowPadding: a white circle
     * per label, a white line from labelGap/2 to labelGap/2 before the right edge, and a grey dot
     * inside each circle. The previous bitmap is recycled first.
     */
    private void createTrackBitmap() {

        if (trackBitmap != null) {
            trackBitmap.recycle();
        }
        // make the track-bitmap width between the origin and the last label position
        trackBitmap = Bitmap.createBitmap(getWidth() - originX - trackOffset, thumbHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(trackBitmap);
        // Tick circles are three quarters of the track height unless the bitmap is no wider than a
        // quarter of thumbHeight. Example: thumbHeight 40 on a 240 px bitmap gives thumbSize 30,
        // thumbRadius 15, offset 3 and top 5.
        if(thumbHeight < trackBitmap.getWidth() * 4)
            thumbSize = thumbHeight * 3 / 4;
        else
            thumbSize = trackBitmap.getWidth() / 4;
        int thumbRadius = Math.round(thumbSize * (1/2f));
        int offset = thumbRadius / 5;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(Color.WHITE);
        LinearGradient grad;
        int top = (thumbHeight - thumbSize) / 2;
        int cx;
        // outer white ticks
        grad = new LinearGradient(offset * 2, offset * 2, offset * 2, thumbSize - (offset * 2),
                Color.rgb(255,255,255), Color.rgb(255,255,255), Shader.TileMode.CLAMP);

        for(int i = 0; i < labelCount; i++) {
            cx = Math.round(labelGap / 2 +(labelSpacing * i));
            // Outer ticks are inset by offset*2 on each side, so with thumbSize 30 each white
            // circle is 18 px across and centred at labelGap/2 + labelSpacing*i.
            drawTick(canvas, p, cx, top, offset * 2, grad);
        }

        // p still carries the white shader from the ticks, so the line is white too. Its stroke is
        // 15 - 12 = 3 px, drawn along the circles' vertical centre.
        p.setStrokeWidth(thumbRadius - (4 * offset));
        canvas.drawLine(labelGap / 2, (thumbSize / 2) + top,  trackBitmap.getWidth() - (labelGap / 2), (thumbSize / 2) + top, p );

        // inner grey dots
        int innerInset = (thumbSize - thumbSize / 5) / 2;
        // innerInset (30 - 6) / 2 = 12 leaves a 6 px grey dot inside each white tick.
        grad = new LinearGradient(innerInset, innerInset, innerInset, thumbSize - innerInset,
                Color.rgb(143,143,143), Color.rgb(143,143,143), Shader.TileMode.CLAMP);

        for(int i = 0; i < labelCount; i++) {
            cx = Math.round(labelGap / 2 +(labelSpacing * i));
            drawTick(canvas, p, cx, top, innerInset, grad);
        }

    }
    /**
     * Paints a four-bladed fan on a bitmap originX pixels square. One blade outline of three
     * quadratic curves from the centre is filled with grey linePaint and repeated after each
     * quarter turn of the canvas, and a centre circle is added.
     */
    private void createDialBitmap() {
        if (dialBitmap != null) {
            dialBitmap.recycle();
        }
        dialBitmap = Bitmap.createBitmap(originX, originX, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dialBitmap);

        // one blade, drawn four times a quarter turn apart
        float p0x = originX / 2, p0y = originX / 2;
        // With originX 40 the blade leaves the centre (20,20) for (32,20) and returns through
        // (24,20).
        float p1x = originX - originX / 5, p1y = originX / 2;
        float p2x = (originX - originX / 5) * 3 / 4, p2y = (originX - originX / 5) * 5 / 8;
        float c0x = Math.round((originX - (float) (originX / 5)) * 0.95f), c0y = Math.round((originX - (float) (originX / 5)) * 0.1f);
        float c1x = Math.round((originX - (float) (originX / 5)) * 0.975f), c1y = Math.round((originX - (float) (originX / 5)) * 0.85f);
        float c2x = Math.round((originX - (float) (originX / 5)) * 0.65f), c2y = Math.round((originX - (float) (originX / 5)) * 0.5f);

        dialPath.moveTo(p0x,p0y);
        dialPath.quadTo(c0x,c0y,p1x,p1y);
        dialPath.quadTo(c1x,c1y,p2x,p2y);
        dialPath.quadTo(c2x,c2y,p0x,p0y);

        canvas.drawPath(dialPath, linePaint);
        canvas.rotate(90, originX/2,originX/2);
        dialPath.moveTo(p0x,p0y);
        dialPath.quadTo(c0x,c0y,p1x,p1y);
        dialPath.quadTo(c1x,c1y,p2x,p2y);
        dialPath.quadTo(c2x,c2y,p0x,p0y);
        canvas.drawPath(dialPath, linePaint);  // Draw the Path to the Canvas
        canvas.rotate(90, originX/2,originX/2);
        dialPath.moveTo(p0x,p0y);
        dialPath.quadTo(c0x,c0y,p1x,p1y);
        dialPath.quadTo(c1x,c1y,p2x,p2y);
        dialPath.quadTo(c2x,c2y,p0x,p0y);
        canvas.drawPath(dialPath, linePaint);  // Draw the Path to the Canvas
        canvas.rotate(90, originX/2,originX/2);
        dialPath.moveTo(p0x,p0y);
        dialPath.quadTo(c0x,c0y,p1x,p1y);
        dialPath.quadTo(c1x,c1y,p2x,p2y);
        dialPath.quadTo(c2x,c2y,p0x,p0y);
        canvas.drawPath(dialPath, linePaint);  // Draw the Path to the Canvas

        // The circle's radius is originX/14 in integer division, which is 2 px when originX is 40.
        circleRect.set(originX/2-originX/14, originX/2-originX/14,
                originX/2+originX/14, originX/2+originX/14);// centre circle
        canvas.drawArc(circleRect, 0, 360, true, linePaint);

    }

    /**
     * Fills a circle of diameter thumbSize - 2*strokeWidth centred on cx, within the thumbSize
     * band starting at top; strokeWidth acts as an inset, not a line width. The shader stays set
     * on the shared paint afterwards.
     */
    private void drawTick(Canvas canvas, Paint p, int cx, int top, int strokeWidth, LinearGradient grad){
        int left = cx - thumbSize / 2;
        p.setShader(grad);
        arcRect.set(left + strokeWidth, top + strokeWidth,
                left + thumbSize - strokeWidth, top + thumbSize - strokeWidth);

        canvas.drawArc(arcRect, 0, 360, false, p);
    }

    /**
     * Converts x to the nearest label index, animates thumbX to that label and, when playSound is
     * true, calls the listener.
     */
    private void animateThumbTo(float newX, boolean playSound) {
        int inital  = labelGap / 2;

        if(labelCount == 0)
            return;

        // Positions left of originX are ignored rather than clamped to the first label.
        if(newX - originX < 0)
            return;

        this.previousIndex = this.selectedIndex;
        // Adding half a spacing before truncating rounds to the nearest label. Example: originX
        // 40, labelGap 60, spacing 92 and x 150 give (150 - 40 - 30 + 46) / 92 = 1.37, so index 1.
        this.selectedIndex = (int)((newX - originX - (inital) + (labelSpacing /2)) / labelSpacing);

        if(selectedIndex > labelCount - 1)
            selectedIndex = labelCount - 1;
        if(selectedIndex < 0)
            selectedIndex = 0;

        // This is the target left edge of the thumb, placing its centre on the label centre used
        // in onDraw.
        float to = originX - shadowPadding + (this.labelSpacing * (selectedIndex));

        // Stops MOVE events within one label from restarting a running animation; with no
        // animation running, the same target is animated again.
        if (previousIndex == selectedIndex && thumbAnimator.isRunning()) {
            return;
        }

        //play the touch buzz
        if ( (previousIndex != selectedIndex) && playSound) {
            this.playSoundEffect(SoundEffectConstants.CLICK);
        }

        // The index being left becomes pendingIndex, which onDraw fades out and the dial step
        // multiplies by.
        pendingIndex = previousIndex;

        // Slide to the new position on an animator
        if (getWidth() > 0) {
            // With no width yet nothing animates and thumbX stays put; onSizeChanged later calls
            // setState to place the thumb.
            thumbAnimator.cancel();
            thumbAnimator.setFloatValues(thumbX, to);
            // Duration is 2 ms per pixel travelled, so one 92 px step takes 184 ms; absDiff
            // truncates, so sub-pixel moves get 0 ms.
            thumbAnimator.setDuration(absDiff(thumbX, to) * 2);
            thumbAnimator.removeAllUpdateListeners();
            thumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    thumbX = (float)valueAnimator.getAnimatedValue();
                    if(valueAnimator.getAnimatedFraction() != 1)
                    {
                        // Each frame turns the dial by 180 degrees times that frame's share of
                        // progress times the number of labels crossed, so a full animation spins
                        // about 180 degrees per label; rounding per frame can lose a little.
                        dialRotation = Math.abs( Math.round(180 * (lastFraction - valueAnimator.getAnimatedFraction())) * (pendingIndex - selectedIndex));
                        lastFraction = valueAnimator.getAnimatedFraction();
                    }
                    else{
                        // The final frame adds no turn, so later redraws leave the dial where it
                        // stopped.
                        dialRotation = 0;
                    }

                    // The incoming label fades from the unselected to the selected colour while
                    // the outgoing one fades the other way.
                    selectedColor = (int) colorEvaluator.evaluate(valueAnimator.getAnimatedFraction(), unselectedLabelColor, selectedLabelColor);
                    unselectedColor = (int) colorEvaluator.evaluate(valueAnimator.getAnimatedFraction(), selectedLabelColor, unselectedLabelColor);
                    invalidate();
                }
            });
            // Reset so the first frame's step is measured from 0.
            lastFraction = 0;
            thumbAnimator.start();
        }
        // Reports an index only once in a row; setState records its index as already reported.
        if (playSound && (changeListener != null) && (lastNotifiedIndex != selectedIndex)) {
            lastNotifiedIndex = selectedIndex;
            //only inform the listeners on user changes
            changeListener.onValueChanged(selectedIndex);
        }
    }



    private  int absDiff(float a, float b) {
        // Truncates after taking the absolute difference, so 91.7 px gives 91.
        return a > b ? (int) (a - b) : (int) (b - a);
    }
}
