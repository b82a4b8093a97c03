/*
 * An emoji-capable text field that keeps the back key away from the soft keyboard and reports each
 * press to an optional listener instead.
 */
package com.renrilin.advantage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.emoji.widget.EmojiEditText;

public class EmojiEditTextBackKeyIntercept extends androidx.emoji.widget.EmojiEditText {

    /*
     * custom EditText handling back key presses
     */

    OnImeBackKeyPressListener imeBackKeyPressListener;

    public EmojiEditTextBackKeyIntercept(Context context) {
        super(context);
    }

    public EmojiEditTextBackKeyIntercept(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiEditTextBackKeyIntercept(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmojiEditTextBackKeyIntercept(Context context, AttributeSet attrs, int defStyleAttr,
                                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Every BACK event, down and up alike, is marked handled, so the input method never sees
        // it and cannot close itself. The listener runs only on ACTION_UP, so one press calls it
        // once. With a null listener the key is simply swallowed.
        boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (imeBackKeyPressListener != null && event.getAction() == KeyEvent.ACTION_UP) {
                imeBackKeyPressListener.onImeBackKeyPress();
            }
            handled = true;
        }
        if (handled) {
            return true;
        } else {
            // Keys other than BACK follow the normal pre-IME path.
            return super.onKeyPreIme(keyCode, event);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks, but BACK is still consumed.
     */
    public void setOnImeBackKeyPressListener(OnImeBackKeyPressListener listener) {
        imeBackKeyPressListener = listener;
    }

    public interface OnImeBackKeyPressListener {
        void onImeBackKeyPress();
    }
}
