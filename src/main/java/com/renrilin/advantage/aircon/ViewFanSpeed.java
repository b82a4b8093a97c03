/*
 * Draws a horizontal fan-speed selector: text labels along the bottom, a track bitmap with one
 * circular tick per label, a draggable thumb drawable, and a fan icon at the top left that spins
 * while the thumb moves. The constructor reads the track height, labels, font size and two text
 * appearances from styled attributes. onSizeChanged then works out the label spacing, builds the
 * track and fan bitmaps and applies the selected index again. Touches call moveThumbTo, which
 * snaps x to the nearest label index, animates thumbX there while crossfading the old and new
 * label colours, and reports each new index once to the listener.
 */
package com.renrilin.advantage.aircon;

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
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.renrilin.advantage.zone10.R;

/**
 * A fan-speed seek bar with text labels below the track.
 */
public class ViewFanSpeed extends TextView {

    /**
     * setLabels keeps this equal to labels.length; drawing, measuring and index clamping all loop
     * up to it.
     */
    public int labelCount;
    private final Rect textBounds = new Rect();
    private final ValueAnimator positionAnimator = new ValueAnimator();
    private final Path bladePath = new Path();
    private final RectF thumbRect = new RectF();
    private final RectF centerRect = new RectF();
    private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    private final Matrix rotationMatrix = new Matrix();
    /**
     * Left edge of the thumb cell in view pixels, driven by positionAnimator; onDraw clamps it so
     * the cell never runs past the right edge.
     */
    private float thumbX = 0;
    /**
     * segmentWidth is 1.5 times trackHeight and is the width of one thumb or tick cell; for
     * example a trackHeight of 40 gives a segmentWidth of 60.
     */
    private int textHeight, segmentWidth = 0, trackHeight = 0, trackSize;
    private int paddingStart = 0;
    private CharSequence[] labels = {""};
    private int selectedIndex = 0;
    /**
     * Label that is losing the selection, drawn in transitionColor while the animation runs; -1
     * means none.
     */
    private int fadingIndex = -1;
    private int lastIndex = -1;
    /**
     * activeLabelColor and transitionColor are interpolated each animation frame between the
     * selected and unselected colours.
     */
    private int activeLabelColor = 0;
    private int transitionColor = 0;
    private int selectedLabelColor, unselectedLabelColor;
    private float labelSpacing, lastFraction;
    private int textBaseline = 0;
    private int fanRotation = 0;
    /**
     * Last index the listener has been told about, or that setState set; a callback fires only
     * when the touched index differs from it.
     */
    private int notifiedIndex = -1;

    private @NonNull
    final Drawable thumbDrawable = ResourcesCompat.getDrawable(
            getResources(), R.drawable.seekbar_thumb, null);
    /**
     * Both bitmaps are rebuilt by updateLayout whenever the view has a non-zero size.
     */
    private Bitmap trackBitmap, fanBitmap;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint;
    private final Paint fanPaint;

    /**
     * Half the button shadow padding, rounded; it insets the thumb and shifts the labels and track
     * left.
     */
    private int edgePadding;

    private OnSpeedChangeListener changeListener;

    public ViewFanSpeed(Context context) {
        this(context, null);
    }

    /**
     * Label centres (the paint is CENTER-aligned) sit at paddingStart - edgePadding +
     * segmentWidth/2 + labelSpacing*i. These are the tick centres of the track bitmap, because
     * that bitmap is drawn at x = paddingStart - edgePadding with its ticks at segmentWidth/2 +
     * labelSpacing*i.
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        labelPaint.setColor(unselectedLabelColor);
        // First pass - draw just the text for unselected items
        for (int i = 0; i < labelCount; i++) {
            if (i != selectedIndex) {
                canvas.drawText(String.valueOf(labels[i]),
                        paddingStart - edgePadding + segmentWidth / 2 + labelSpacing * i,
                        textBaseline, labelPaint);
            }
        }
        // Second pass = draw just the text for the selected and fading items
        for (int i = 0; i < labelCount; i++) {
            if (i == selectedIndex) {
                labelPaint.setColor(activeLabelColor);
                canvas.drawText(String.valueOf(labels[i]),
                        paddingStart - edgePadding + segmentWidth / 2 + labelSpacing * i,
                        textBaseline, labelPaint);
            } else if (i == fadingIndex) {
                labelPaint.setColor(transitionColor);
                canvas.drawText(String.valueOf(labels[i]),
                        paddingStart - edgePadding + segmentWidth / 2 + labelSpacing * i,
                        textBaseline, labelPaint);
            }
        }

        // draw the background track
        canvas.drawBitmap(trackBitmap, paddingStart - edgePadding, 0, bitmapPaint);
        // draw the thumb
        if (thumbX > getWidth() - segmentWidth) {
            thumbX = getWidth() - segmentWidth;
        }
        // The thumb fills its segmentWidth by trackHeight cell, inset by edgePadding on every
        // side.
        thumbDrawable.setBounds((int) thumbX + edgePadding,
                edgePadding,
                (int) thumbX + segmentWidth - edgePadding,
                trackHeight - edgePadding);
        thumbDrawable.draw(canvas);
        // draw the fan
        rotationMatrix.postRotate(fanRotation, trackHeight / 2, trackHeight / 2);
        canvas.drawBitmap(fanBitmap, rotationMatrix, bitmapPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the given width may be WAAY too big. Let's cap it
        // at the size we need
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Width is only ever capped, never enlarged: paddingStart plus one segment per label and
        // one spare. For example 3 labels, paddingStart 40 and segmentWidth 60 give 40 + 4*60 =
        // 280. Height is the track plus top and bottom edge padding plus the label text height.
        int ideal_width = paddingStart + (labelCount + 1) * segmentWidth;
        if (width > ideal_width) {
            width = ideal_width;
        }
        setMeasuredDimension(width, trackHeight + edgePadding * 2 + textHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
        // updateLayout has just recomputed labelSpacing, so setState must come after it to place
        // the thumb at the new spacing.
        setState(selectedIndex); // may have changed size of the whole seek bar
        invalidate();
    }

    /**
     * Handle received touch events
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        float x = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture, so horizontal drags stay
                // with the thumb until UP or CANCEL releases it.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveThumbTo(x, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumbTo(x, true);
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        // Only actions other than DOWN and MOVE reach this point; DOWN and MOVE are consumed
        // above.
        Log.d(ViewFanSpeed.class.getSimpleName(), "Received " + event.getAction());
        return super.onTouchEvent(event);
    }

    public void setLabels(@NonNull CharSequence[] labels) {
        this.labels = labels;
        labelCount = labels.length;
        // No label is highlighted until setState or a touch picks one; updateLayout only rebuilds
        // the bitmaps once the view has a size.
        selectedIndex = -1;
        lastIndex = -1;
        updateLayout();
        invalidate();
    }

    public void setOnChangeListener(@NonNull OnSpeedChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * @param color colour of the selected label
     */
    public void setSelectedLabelColor(int color) {
        selectedLabelColor = color;
        // Also updates activeLabelColor so the current selection repaints in the new colour at
        // once rather than on the next animation.
        activeLabelColor = color;
        invalidate();
    }

    public void setState(int index) {
        // Before the first layout labelSpacing is 0, so only the index is stored and onSizeChanged
        // places the thumb later. The x passed maps back to the same index in moveThumbTo: after
        // removing paddingStart it is segmentWidth/2 + spacing*index, and (that - segmentWidth/2 +
        // spacing/2)/spacing = index + 0.5 truncates to index. play is false, so there is no sound
        // or callback.
        if (labelSpacing > 0)
            moveThumbTo(paddingStart + segmentWidth / 2 + labelSpacing * index, false);
        selectedIndex = index;
        // Recording the index here keeps a later touch on the same label from reporting it to the
        // listener.
        notifiedIndex = index;
    }

    public interface OnSpeedChangeListener {
        void onSpeedChanged(int state);
    }

    public ViewFanSpeed(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFanSpeed(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setFlags(Paint.FILTER_BITMAP_FLAG);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(20);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        fanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fanPaint.setStyle(Paint.Style.FILL);
        fanPaint.setStrokeCap(Paint.Cap.ROUND);
        fanPaint.setColor(Color.rgb(143, 143, 143));

        // before initialising the theme, set up default values
        int fontSize = 20;

        int resTextAppearanceOn = -1;
        int resTextAppearanceOff = -1;

        // Attribute indices used below: 0 labels, 1 font size, 2 selected text appearance, 3
        // unselected text appearance, 4 track height (default 10 px).
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, com.renrilin.advantage.StyleableAttributes.ViewFanSpeed, 0, 0);

        try {

            // read in any labels from the custom attributes in layout
            trackHeight = a.getDimensionPixelSize(4, 10);
            // paddingStart is also the fan icon size; for example a trackHeight of 40 gives a 60
            // px segment and a 40 px fan area.
            segmentWidth = trackHeight * 3 / 2;
            paddingStart = trackHeight;

            CharSequence[] labels = a.getTextArray(0);
            if (labels == null) {
                // The view has no width yet, so setLabels here only stores the labels and computes
                // the baseline.
                setLabels(new CharSequence[]{"low", "medium", "high"});
            } else {
                setLabels(labels);
            }

            // Read these in as resource ID's which we'll use a in a moment
            // to extract more attributes.
            resTextAppearanceOn = a.getResourceId(2, -1);
            resTextAppearanceOff = a.getResourceId(3, -1);
            fontSize = a.getDimensionPixelSize(1, 20);
        } finally {
            a.recycle();
        }

        labelPaint.setTextSize(fontSize);
        // Measuring all labels joined together gives one bounds height covering every glyph, which
        // is used for the measured height and the text baseline.
        StringBuilder sampleText = new StringBuilder();
        for (CharSequence label : labels) {
            sampleText.append(label);
        }

        labelPaint.getTextBounds(sampleText.toString(), 0, sampleText.length(), textBounds);
        textHeight = textBounds.height();

        // Now use the resource ID's to extract the attributes from the themes for the text fonts etc.
        final int[] textSizeAttr = new int[]{
                android.R.attr.textColor, android.R.attr.textStyle
        };

        // start with the selected label attributes.
        TypedArray offAttr = context.getTheme().obtainStyledAttributes(resTextAppearanceOn, textSizeAttr);
        try {
            // Falls back to opaque black when the appearance sets no text colour; the unselected
            // label falls back to a grey.
            selectedLabelColor = offAttr.getColor(0, 0xFF000000);
        } finally {
            offAttr.recycle();
        }

        offAttr = context.getTheme().obtainStyledAttributes(resTextAppearanceOff, textSizeAttr);
        try {
            unselectedLabelColor = offAttr.getColor(0, 0xFF888888);
        } finally {
            offAttr.recycle(); // If we re-use the TypedArray we must recycle it after its use.
        }

        edgePadding = Math.round(getResources().getDimension(R.dimen.button_shadow_padding) / 2);
    }

    private void updateLayout() {
        if (getWidth() > 0 && getHeight() > 0) {
            // Distance between adjacent label centres. With width 280, segmentWidth 60,
            // paddingStart 40 and edgePadding 4 the span is 184, so three labels are spaced 92
            // apart. With one label the full span is kept.
            labelSpacing = getWidth() - segmentWidth - paddingStart + edgePadding;   // accounting for thumb size
            // subtract width of first label and padding size
            if (labelCount > 1) {
                labelSpacing /= labelCount - 1;
            }
            // Bitmaps are only built once both dimensions are positive, since they are sized from
            // the view.
            buildTrackBitmap();
            buildFanBitmap();
        }

        // Computed even before sizing, when it is negative; onSizeChanged calls this again with
        // the real height.
        textBaseline = getHeight() - textHeight / 2;
    }

    /**
     * Move to the chosen position and make a sound if the
     * selected segment changed.
     *
     * @param x    position on screen
     * @param play should the sound play
     */

    private void moveThumbTo(float x, boolean play) {
        int halfSegment = segmentWidth / 2;
        if (labelCount == 0) return;                              // can't do anything with this yet

        x -= paddingStart;
        // Touches left of paddingStart, over the fan icon, are ignored.
        if (x < 0) return;  // in case i'ts so far left that we re out of the circle

        lastIndex = selectedIndex;

        // work out which segment the current x position falls in between
        float widthPerPosition = labelSpacing;
        // Rounds to the nearest label. With paddingStart 40, segmentWidth 60 and spacing 92, a
        // touch at x = 200 becomes 160, and (160 - 30 + 46)/92 = 1.91 truncates to index 1. The
        // result is then clamped to the range 0 to labelCount-1.
        selectedIndex = (int) ((x - halfSegment + widthPerPosition / 2) / widthPerPosition);
        if (selectedIndex > labelCount - 1) {
            selectedIndex = labelCount - 1;
        } else if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        // use this index to calculate the final thumb x position
        float newThumbX = paddingStart - edgePadding + labelSpacing * selectedIndex;

        // During a drag, repeated MOVE events inside the same segment leave the running slide
        // alone instead of restarting it.
        if (lastIndex == selectedIndex && positionAnimator.isRunning()) {
            // We haven't changed segment, so don't interrupt
            // our current cursor move animation
            return;
        }

        if ((lastIndex != selectedIndex) && play)
            playSoundEffect(SoundEffectConstants.CLICK);

        // The label that was selected before this move fades out while the new one fades in.
        fadingIndex = lastIndex;

        // If the view has no width, the animation is skipped and thumbX is left as it was.
        if (getWidth() > 0) {
            positionAnimator.cancel();
            positionAnimator.setFloatValues(thumbX, newThumbX);
            // The slide takes 2 ms per pixel, so a 92 px move runs for 184 ms.
            positionAnimator.setDuration(distanceBetween(thumbX, newThumbX) * 2);
            // Clearing listeners first keeps exactly one update listener attached across repeated
            // moves.
            positionAnimator.removeAllUpdateListeners();
            positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator valueAnimator) {
                    thumbX = (Float) valueAnimator.getAnimatedValue();

                    // While we're moving, rotate the fan
                    if (valueAnimator.getAnimatedFraction() != 1) {
                        // Degrees added this frame: the fraction gained since the last frame times
                        // 180, times the number of segments crossed. For example a step of 0.05
                        // across 2 segments gives 9 * 2 = 18 degrees. The final frame sets it to
                        // 0.
                        fanRotation = Math.abs(Math.round((lastFraction - valueAnimator.getAnimatedFraction()) * 180) * (fadingIndex - selectedIndex));
                        lastFraction = valueAnimator.getAnimatedFraction();
                    } else fanRotation = 0;

                    // The incoming label goes from the unselected to the selected colour and the
                    // outgoing one the other way, so both reach their end colours at fraction 1.
                    activeLabelColor = (int) colorEvaluator.evaluate(
                            valueAnimator.getAnimatedFraction(), unselectedLabelColor, selectedLabelColor);
                    transitionColor = (int) colorEvaluator.evaluate(
                            valueAnimator.getAnimatedFraction(), selectedLabelColor, unselectedLabelColor);
                    invalidate();

                }
            });
            // The first frame's rotation step is measured from 0.
            lastFraction = 0;
            positionAnimator.start();
        }

        // setState records its index in notifiedIndex without triggering a notification.
        // Each change from the last known index is reported once.
        if (play && changeListener != null && notifiedIndex != selectedIndex) {
            notifiedIndex = selectedIndex;
            changeListener.onSpeedChanged(selectedIndex);
        }
    }

    private void buildTrackBitmap() {
        if (trackBitmap != null) {
            trackBitmap.recycle();
        }

        trackBitmap = Bitmap.createBitmap(getWidth() - paddingStart, trackHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(trackBitmap);

        // A tick takes three quarters of the track height unless the bitmap is narrower than a
        // quarter of the track height, in which case it takes a quarter of the bitmap width.
        if (trackHeight < trackBitmap.getWidth() * 4) {
            trackSize = trackHeight * 3 / 4;
        } else {
            trackSize = trackBitmap.getWidth() / 4;
        }
        int thumbSize = Math.round(trackSize * 0.5f);
        int shadowSize = thumbSize / 5;

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setColor(Color.WHITE);

        int thumbRadius = thumbSize - shadowSize * 4;

        int margin = trackSize / 5;
        int topPadding = (trackHeight - trackSize) / 2;
        // draw the ticks
        LinearGradient ticksGradient = new LinearGradient(shadowSize * 2, shadowSize * 2, shadowSize * 2,
                trackSize - shadowSize * 2, Color.rgb(255, 255, 255), Color.rgb(255, 255, 255), Shader.TileMode.CLAMP);
        for (int i = 0; i < labelCount; i++) {
            drawTick(canvas, circlePaint, Math.round(segmentWidth / 2 + labelSpacing * i),
                    topPadding, shadowSize * 2, ticksGradient);
        }

        // drawTick left the white gradient shader on circlePaint, so the line joining the first
        // and last tick centres is painted white too.
        circlePaint.setStrokeWidth(thumbRadius);
        canvas.drawLine(segmentWidth / 2, trackSize / 2 + topPadding,
                trackBitmap.getWidth() - segmentWidth / 2,
                trackSize / 2 + topPadding, circlePaint);
        // draw the inner tick
        int innerMargin = (trackSize - margin) / 2;
        LinearGradient innerGradient = new LinearGradient(innerMargin, innerMargin,
                innerMargin,
                trackSize - innerMargin, Color.rgb(143, 143, 143), Color.rgb(143, 143, 143), Shader.TileMode.CLAMP);
        for (int i = 0; i < labelCount; i++) {
            drawTick(canvas, circlePaint, Math.round(segmentWidth / 2 + labelSpacing * i),
                    topPadding, innerMargin, innerGradient);
        }
    }

    private void drawTick(@NonNull Canvas canvas, Paint paint, int left, int top, int margin, LinearGradient gradient) {
        // left comes in as the tick centre; shifting it by half of trackSize gives the left of the
        // trackSize square, which margin then insets on every side.
        left -= trackSize / 2;
        paint.setShader(gradient);
        thumbRect.set(left + margin, top + margin, left + trackSize - margin, top + trackSize - margin);
        canvas.drawArc(thumbRect, 0f, 360f, false, paint);
    }

    // Draw the four-bladed fan icon
    private void buildFanBitmap() {
        if (fanBitmap != null) {
            fanBitmap.recycle();
        }
        fanBitmap = Bitmap.createBitmap(paddingStart, paddingStart, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fanBitmap);

        int d = paddingStart / 5;

        // Draw 4 blades of fan
        bladePath.moveTo(paddingStart / 2, paddingStart / 2);
        bladePath.quadTo(Math.round((paddingStart - d) * 0.95f), Math.round((paddingStart - d) * 0.1f), (paddingStart - d), paddingStart / 2);
        bladePath.quadTo(Math.round((paddingStart - d) * 0.975f), Math.round((paddingStart - d) * 0.85f), (paddingStart - d) * 3 / 4, (paddingStart - d) * 5 / 8);
        bladePath.quadTo(Math.round((paddingStart - d) * 0.65f), Math.round((paddingStart - d) * 0.5f), paddingStart / 2, paddingStart / 2);
        canvas.drawPath(bladePath, fanPaint);

        canvas.rotate(90, paddingStart / 2, paddingStart / 2);
        bladePath.moveTo(paddingStart / 2, paddingStart / 2);
        bladePath.quadTo(Math.round((paddingStart - d) * 0.95f), Math.round((paddingStart - d) * 0.1f), (paddingStart - d), paddingStart / 2);
        bladePath.quadTo(Math.round((paddingStart - d) * 0.975f), Math.round((paddingStart - d) * 0.85f), (paddingStart - d) * 3 / 4, (paddingStart - d) * 5 / 8);
        bladePath.quadTo(Math.round((paddingStart - d) * 0.65f), Math.round((paddingStart - d) * 0.5f), paddingStart / 2, paddingStart / 2);
        canvas.drawPath(bladePath, fanPaint);

        canvas.rotate(90, paddingStart / 2, paddingStart / 2);
        bladePath.moveTo(paddingStart / 2, paddingStart / 2);
        bladePath.quadTo(Math.round((paddingStart - d) * 0.95f), Math.round((paddingStart - d) * 0.1f), (paddingStart - d), paddingStart / 2);
        bladePath.quadTo(Math.round((paddingStart - d) * 0.975f), Math.round((paddingStart - d) * 0.85f), (paddingStart - d) * 3 / 4, (paddingStart - d) * 5 / 8);
        bladePath.quadTo(Math.round((paddingStart - d) * 0.65f), Math.round((paddingStart - d) * 0.5f), paddingStart / 2, paddingStart / 2);
        canvas.drawPath(bladePath, fanPaint);

        canvas.rotate(90, paddingStart / 2, paddingStart / 2);
        bladePath.moveTo(paddingStart / 2, paddingStart / 2);
        bladePath.quadTo(Math.round((paddingStart - d) * 0.95f), Math.round((paddingStart - d) * 0.1f), (paddingStart - d), paddingStart / 2);
        bladePath.quadTo(Math.round((paddingStart - d) * 0.975f), Math.round((paddingStart - d) * 0.85f), (paddingStart - d) * 3 / 4, (paddingStart - d) * 5 / 8);
        bladePath.quadTo(Math.round((paddingStart - d) * 0.65f), Math.round((paddingStart - d) * 0.5f), paddingStart / 2, paddingStart / 2);
        canvas.drawPath(bladePath, fanPaint);

        // Draw small circle
        int size = paddingStart / 14;
        centerRect.set(paddingStart / 2 - size, paddingStart / 2 - size, paddingStart / 2 + size, paddingStart / 2 + size);
        canvas.drawArc(centerRect, 0f, 360f, true, fanPaint);
    }

    /**
     * Absolute distance between two values, truncated to an int.
     */
    private int distanceBetween(float a, float b) {
        // Sets the animation duration in moveThumbTo; truncation drops any fraction of a pixel.
        if (a > b) return (int) (a - b);
        return (int) (b - a);
    }
}
