package com.renrilin.advantage.aircon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.zone10.R;

/**
 * Draws a temperature with a half-size degree sign after it and a "myzone" caption below, all
 * centred; the text size is fitted to the view in onSizeChanged.
 */
public class ViewTemperatureText extends View {

    private Rect degreeBounds = new Rect();
    private Rect temperatureBounds = new Rect();
    private Rect myZoneBounds = new Rect();

    private float temperatureTextSize;
    private String temperatureText = "22";

    private float myZoneTextSize = 1;
    private String myZoneText = "myzone is";

    private TypedValue dimensionValue = new TypedValue();
    private int textColor = getResources().getColor(R.color.background);
    private int darkGreyColor;
    private Typeface thinTypeface;
    private Typeface lightTypeface;
    private Paint paint;

    public ViewTemperatureText(Context context){
        this(context, null);
    }

    public ViewTemperatureText(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public ViewTemperatureText(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        myZoneTextSize = getResources().getDimensionPixelSize(R.dimen.mode_screen_my_zone_text_size);
        darkGreyColor = getResources().getColor(R.color.darkgrey);
        thinTypeface=Typeface.create(Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Thin.ttf"),Typeface.NORMAL);
        lightTypeface=Typeface.create(Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Light.ttf"),Typeface.NORMAL);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public int getCurrentTextColor(){
        return textColor;
    }

    public String getMyZoneText(){
        return myZoneText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(textColor);

        // Draw thin temperature text
        paint.setTextSize(temperatureTextSize);
        paint.setTypeface(thinTypeface);

        // The number and degree sign are centred together as one block. Example: width 300, number
        // 100 wide, degree 40 wide gives x = 80. Adding the text height to the view height before
        // halving puts the glyph box in the vertical middle.
        canvas.drawText(temperatureText, (getWidth() - temperatureBounds.width() - degreeBounds.width()) / 2, (getHeight() + temperatureBounds.height()) / 2, paint);

        paint.setTextSize(temperatureTextSize * 0.5f);
        paint.setTypeface(lightTypeface);
        paint.setLinearText(true);
        paint.setSubpixelText(true);
        // The degree sign starts where the number ends. Its baseline is at mid-height, so it sits
        // raised against the top of the digits.
        canvas.drawText("°", (getWidth() + temperatureBounds.width() - degreeBounds.width()) / 2, getHeight() / 2, paint);

        paint.setColor(darkGreyColor);
        paint.setTextSize(myZoneTextSize);
        paint.setTypeface(Typeface.SANS_SERIF);
        // Draw myzone is text
        float newPositionY = 0;
        float totalText = getHeight();
        totalText -= temperatureBounds.height();//Height Remaining Below Degrees Text
        newPositionY = temperatureBounds.height()//use height of temperature text
                + myZoneBounds.height();//include height of my zone text
        // Offset by the configured fraction of the height left below both texts
        getResources().getValue(R.dimen.myzone_spacing_divider_y_axis,dimensionValue,true);
        // The fraction from resources places the caption in the space left below the number.
        // Example: height 200, number 100 high, caption 20 high, fraction f gives y = 120 + f *
        // 80.
        newPositionY += dimensionValue.getFloat() * (totalText - myZoneBounds.height());
        float xPosition;
        getResources().getValue(R.dimen.myzone_spacing_divider_x_axis,dimensionValue,true);

        Log.d("ViewTemperatureText","DBGS onDraw myzone text:"+myZoneText);
        // The caption height used above comes from the previous measurement, not this one.
        paint.getTextBounds(myZoneText, 0, myZoneText.length(), myZoneBounds);

        xPosition = (getWidth() - myZoneBounds.width()) / 2;
        if (AppUtils.isAnywair()) {
            xPosition -= degreeBounds.width()/3f; // Shift left by part of the degree sign width.
        } else {
            xPosition -= degreeBounds.width()/2.5f; // Shift left by part of the degree sign width.
        }

        canvas.drawText(myZoneText, xPosition, newPositionY, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        paint.setTypeface(thinTypeface);
        String measuringString = "\u00B0";
        // Views wider than 2:1 may fill a larger part of the view
        float widthHeightMultiplier = .95f;
        // Both branches use .95 when the view is wider than 2:1; narrower views only get .8.
        if(getWidth() > (getHeight() * 2)) {
            widthHeightMultiplier = .95f;
        }
        else
            widthHeightMultiplier = .8f;

        paint.setTextSize(myZoneTextSize);
        // Only the first 11 characters, "MyZone is g", are measured, so the caption height
        // includes one descender.
        paint.getTextBounds("MyZone is ggg", 0, 11, myZoneBounds);
        // Increase the text size till it no longer fits
        temperatureTextSize = 0;
        // Grows the size one pixel at a time from 0 until the sample "24" and the degree sign are
        // too wide, or the stacked heights are too tall. The size then steps back one and the bounds
        // are measured again, so the last size that fitted is kept (600 at most).
        while (temperatureTextSize <= 600) {
            paint.setTextSize(temperatureTextSize);
            paint.getTextBounds(measuringString, 0, measuringString.length(), degreeBounds);

            paint.getTextBounds("24", 0, 2, temperatureBounds);

            if (((degreeBounds.width() + temperatureBounds.width()) > getWidth() * widthHeightMultiplier) ||
                    ((myZoneBounds.height() + degreeBounds.height() + temperatureBounds.height() ) > getHeight() * widthHeightMultiplier)) {
                break;
            }
            temperatureTextSize++;
        }
        if (temperatureTextSize > 0) {
            temperatureTextSize--;
            paint.setTextSize(temperatureTextSize);
            paint.getTextBounds(measuringString, 0, measuringString.length(), degreeBounds);
            paint.getTextBounds("24", 0, 2, temperatureBounds);
        }
    }

    public void setMyZoneText(String text){
        myZoneText = text;
        invalidate();
    }

    public void setText(String text){
        temperatureText = text;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

}
