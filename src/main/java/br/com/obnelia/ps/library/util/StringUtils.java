package br.com.obnelia.ps.library.util;

import android.util.Patterns;

/**
 * String checks and padding used by the checkout.
 */
public final class StringUtils {

    private StringUtils() {}

    /**
     * @return true when the value is null, empty or only whitespace.
     */
    public static boolean isBlank(String value) {
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                if (!Character.isWhitespace(value.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return true when the value holds at least one character that is not whitespace.
     */
    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /**
     * @return true when the text is a whole e-mail address (android.util.Patterns.EMAIL_ADDRESS).
     */
    public static boolean isEmailValid(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Pads a value on the left up to the length of the pad, taking the missing characters from the
     * start of the pad. For example lpad("00", "3") gives "03" and lpad("00", "12") gives "12". A
     * value as long as the pad or longer is returned unchanged.
     */
    public static String lpad(String pad, String value) {
        if (value.length() >= pad.length()) {
            return value;
        }
        return pad.substring(0, pad.length() - value.length()) + value;
    }
}
