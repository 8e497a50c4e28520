package org.telegram.messenger;

/** Texts of the app from its string resources, and number formatting. */
public class LocaleController {

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    /** The number with its digits grouped by three, e.g. 1234567 with ' ' gives "1 234 567". */
    public static String formatNumber(long number, char separator) {
        String digits = Long.toString(Math.abs(number));
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                result.append(separator);
            }
            result.append(digits.charAt(i));
        }
        return number < 0 ? "-" + result : result.toString();
    }
}
