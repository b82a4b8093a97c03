/*
 * Acts as a touch target that makes a separate LinearLayout look pressed: on touch down it sets
 * that layout's pressed background, on lift or cancel the normal one, and on lift it also fires
 * callOnClick. The layout is held through a WeakReference, so if it is gone or was never set, only
 * the click fires. setEnabled only toggles touchEnabled, which gates both the background changes
 * and the click.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

public class ViewUserTouchArea extends View {
	private int pressedBackground = R.drawable.round_button_pressed;
	private int normalBackground = R.drawable.round_button_normal;
	private boolean touchEnabled;
	private WeakReference<LinearLayout> buttonLayout;

	public ViewUserTouchArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchEnabled = true;
	}

	public ViewUserTouchArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchEnabled = true;
	}

	public ViewUserTouchArea(Context context) {
		super(context);
		touchEnabled = true;

	}

	/**
	 * Both values are drawable resource ids, used from the next touch; the current background is
	 * not changed here.
	 */
	public void setButtonBackgrounds(int resourceNormal, int resourcePressed) {
		normalBackground = resourceNormal;
		pressedBackground = resourcePressed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LinearLayout buttonView = null;
		if (buttonLayout != null)
			buttonView = buttonLayout.get();
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if ((buttonView != null) && (touchEnabled == true))
				buttonView.setBackgroundResource(pressedBackground);
			return true;
		case MotionEvent.ACTION_UP:
			if ((buttonView != null) && (touchEnabled == true)) {
				buttonView.setBackgroundResource(normalBackground);
			}
			// Any lift fires the click, wherever the finger ended, since moves are consumed
			// without a bounds check.
			if (touchEnabled == true) {
				callOnClick();
			}

			return true;
		case MotionEvent.ACTION_CANCEL:
			if ((buttonView != null) && (touchEnabled == true))
				buttonView.setBackgroundResource(normalBackground);
			return true;

		case MotionEvent.ACTION_MOVE:
			return true;

		default:
			return super.onTouchEvent(event);
		}
	}

	public void setButtonLookLayout(LinearLayout buttonView) {
		buttonLayout = new WeakReference<LinearLayout>(buttonView);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Does not call super, so the View's own enabled state stays as it was; only this class's
		// touch handling is switched off.
		touchEnabled = enabled;
	}

}
