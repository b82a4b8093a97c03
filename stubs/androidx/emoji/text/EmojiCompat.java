/*
 * Stand-in for androidx.emoji.text.EmojiCompat (AndroidX emoji compatibility; no registry here
 * serves it). The platform draws emoji itself here, so init only keeps the configuration as the
 * process's instance.
 */
package androidx.emoji.text;

public class EmojiCompat {

    private static volatile EmojiCompat instance;
    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        if (instance == null) {
            synchronized (EmojiCompat.class) {
                if (instance == null) {
                    instance = new EmojiCompat(config);
                }
            }
        }
        return instance;
    }

    public abstract static class Config {
        protected Config() {
        }
    }
}
