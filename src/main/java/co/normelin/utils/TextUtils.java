package co.normelin.utils;

/**
 * Text rendering helpers.
 */
public class TextUtils {

    private TextUtils() {
    }

    /**
     * Color scheme of the page that shows the rendered text.
     */
    public enum Theme {
        LIGHT,
        DARK;

        /**
         * Whether this is a dark color scheme.
         *
         * @return {@code true} for {@link #DARK}
         */
        public boolean isDark() {
            return this == DARK;
        }
    }
}
