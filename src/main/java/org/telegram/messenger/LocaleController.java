package org.telegram.messenger;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

/** Texts of the app from its string resources, and number and date formatting. */
public class LocaleController {

    public static boolean isRTL = false;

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

    /** The plural text of the resource named key for count, e.g. ("Photos", 3) gives "3 photos". */
    public static String formatPluralString(String key, int count) {
        android.content.Context context = ApplicationLoader.applicationContext;
        int res = context.getResources().getIdentifier(key, "plurals", context.getPackageName());
        return res == 0 ? key + " " + count : context.getResources().getQuantityString(res, count, count);
    }

    /** The same with the count's digits grouped by commas, e.g. ("Stars", 1500) gives "1,500 Stars". */
    public static String formatPluralStringComma(String key, int count) {
        return formatPluralString(key, count).replace(Integer.toString(count), formatNumber(count, ','));
    }

    /** 999 stays, 1234 gives "1.2K", 15230 "15K", 2500000 "2.5M"; rounded gives the rounded value back when not null. */
    public static String formatShortNumber(int number, int[] rounded) {
        String[] suffix = {"", "K", "M", "B"};
        int index = 0;
        float value = number;
        while (Math.abs(value) >= 1000 && index < suffix.length - 1) {
            value /= 1000;
            index++;
        }
        if (rounded != null) {
            rounded[0] = (int) (Math.floor(value * 10) / 10 * Math.pow(1000, index));
        }
        if (index == 0) {
            return Integer.toString(number);
        }
        float tenths = (float) Math.floor(value * 10) / 10;
        return (tenths >= 10 || tenths == (int) tenths ? Integer.toString((int) tenths) : String.format(Locale.US, "%.1f", tenths)) + suffix[index];
    }

    /** A short date for a unix time: the time of day for today, else day and month (with the year when not this year). */
    public static String formatShortDate(long date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(date * 1000);
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return DateFormat.getTimeFormat(ApplicationLoader.applicationContext).format(then.getTime());
        }
        String pattern = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) ? "d MMM" : "d MMM yyyy";
        return DateFormat.format(pattern, then).toString();
    }

    /** The date a chat list row shows for a message: the time for today, the weekday within the week before, else as formatShortDate. */
    public static String stringForMessageListDate(long date) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long start = today.getTimeInMillis();
        if (date * 1000 < start && date * 1000 >= start - 6 * 86400000L) {
            return DateFormat.format("EEE", date * 1000).toString();
        }
        return formatShortDate(date);
    }

    private static final LocaleController instance = new LocaleController();

    public static LocaleController getInstance() {
        return instance;
    }

    public Locale getCurrentLocale() {
        return ApplicationLoader.applicationContext.getResources().getConfiguration().getLocales().get(0);
    }

    public static String formatString(int res, Object... args) {
        return ApplicationLoader.applicationContext.getString(res, args);
    }

    /** The resource's text with %1$s, %2$s, ... (or %s in order) replaced by the arguments, keeping their spans. */
    public static android.text.SpannableStringBuilder formatSpannable(int res, CharSequence... args) {
        String format = getString(res);
        android.text.SpannableStringBuilder builder = new android.text.SpannableStringBuilder();
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("%(\\d+\\$)?s").matcher(format);
        int last = 0, next = 0;
        while (matcher.find()) {
            builder.append(format, last, matcher.start());
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1).substring(0, matcher.group(1).length() - 1)) - 1 : next++;
            if (index >= 0 && index < args.length && args[index] != null) {
                builder.append(args[index]);
            }
            last = matcher.end();
        }
        builder.append(format, last, format.length());
        return builder;
    }

    /** The date and time of a unix time, e.g. "Dec 16, 14:05"; with useToday, the time alone for today. */
    public static String formatDateTime(long date, boolean useToday) {
        if (useToday) {
            return formatShortDateTime(date);
        }
        String time = DateFormat.getTimeFormat(ApplicationLoader.applicationContext).format(new java.util.Date(date * 1000));
        String day = formatShortDate(date);
        if (day.equals(time)) {
            day = DateFormat.format("d MMM", date * 1000).toString();
        }
        return day + ", " + time;
    }

    /** The date and time of a unix time, short: the time alone for today. */
    public static String formatShortDateTime(long date) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(date * 1000);
        String time = DateFormat.getTimeFormat(ApplicationLoader.applicationContext).format(then.getTime());
        String day = formatShortDate(date);
        return day.equals(time) ? time : day + ", " + time;
    }
}
