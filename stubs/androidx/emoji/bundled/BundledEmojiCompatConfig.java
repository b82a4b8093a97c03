/*
 * Stand-in for androidx.emoji.bundled.BundledEmojiCompatConfig (AndroidX emoji compatibility with
 * the emoji font bundled in the app; no registry here serves it): the configuration EmojiCompat.init
 * takes.
 */
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    public BundledEmojiCompatConfig(Context context) {
        super();
    }
}
