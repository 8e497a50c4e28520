/*
 * Formats values for the sandboxed widget script in the way the JavaScript Intl API and toLocale*
 * methods do. format parses the JSON request and resolves a locale from a string or from the first
 * element of an array. It then dispatches on "kind" to an android.icu number, date, relative-time,
 * plural, list, collation or case-mapping operation. Date requests go through dateFormat, which
 * uses style and hourField to turn Intl-like options into an ICU skeleton. Relative requests with
 * numeric "auto" first try namedRelative. All methods are static and share no state, and any
 * exception during parsing or formatting yields an empty string.
 */
package org.telegram.utils.twidget;

import android.icu.text.DateFormat;
import android.icu.text.NumberFormat;
import android.icu.text.RelativeDateTimeFormatter;
import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves formatting requests from the sandboxed widget script through
 * android.icu. The script sends a small JSON request and gets the formatted
 * string back; any malformed request yields an empty string.
 */
final class WidgetSandboxIntl {

    private WidgetSandboxIntl() {}

    /**
     * Returns the formatted text, a plural keyword or a comparison sign as a string, and returns
     * "" for an unknown kind or when anything throws.
     */
    static String format(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            // A missing or non-object "opts" is replaced by an empty object, so every later opt
            // call on it returns its default instead of failing on null.
            JSONObject opts = request.optJSONObject("opts");
            if (opts == null) {
                opts = new JSONObject();
            }
            Object localeField = request.opt("locale");
            // The locale may be a tag string or an array of tags, and only the first array element
            // is used; for ["de-DE","en"] the tag is "de-DE". Any other type gives "", which
            // selects the device default locale.
            String tag = localeField instanceof String ? (String) localeField
                : localeField instanceof JSONArray ? ((JSONArray) localeField).optString(0, "") : "";
            Locale locale = tag.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(tag);
            double value = request.optDouble("value", 0);

            switch (request.optString("kind")) {
                case "number": {
                    NumberFormat formatter;
                    switch (opts.optString("style")) {
                        case "percent":
                            formatter = NumberFormat.getPercentInstance(locale);
                            break;
                        case "currency": {
                            formatter = NumberFormat.getCurrencyInstance(locale);
                            String code = opts.optString("currency");
                            if (!code.isEmpty()) {
                                try {
                                    // An unknown currency code makes Currency.getInstance throw;
                                    // the exception is swallowed so the locale's default currency
                                    // stays in place.
                                    formatter.setCurrency(android.icu.util.Currency.getInstance(code));
                                } catch (Exception ignored) {}
                            }
                            break;
                        }
                        default:
                            formatter = NumberFormat.getNumberInstance(locale);
                    }
                    // Each digit and grouping option is applied only when its key is present, so
                    // absent keys keep the locale's own defaults for the chosen style.
                    if (opts.has("minimumFractionDigits")) {
                        formatter.setMinimumFractionDigits(opts.optInt("minimumFractionDigits"));
                    }
                    if (opts.has("maximumFractionDigits")) {
                        formatter.setMaximumFractionDigits(opts.optInt("maximumFractionDigits"));
                    }
                    if (opts.has("useGrouping")) {
                        formatter.setGroupingUsed(opts.optBoolean("useGrouping"));
                    }
                    return formatter.format(value);
                }
                case "date":
                case "dateMethod": {
                    DateFormat formatter = dateFormat(opts, request.optString("method"), locale);
                    // The value is taken as epoch milliseconds; the cast to long drops any
                    // fractional part.
                    return formatter.format(new Date((long) value));
                }
                case "relative": {
                    // Plural unit names lose one trailing "s", so "days" becomes "day". Units
                    // outside the switch, including "second", "seconds" and misspellings, map to
                    // SECONDS.
                    String unit = request.optString("unit", "second");
                    if (unit.endsWith("s")) {
                        unit = unit.substring(0, unit.length() - 1);
                    }
                    RelativeDateTimeFormatter.RelativeUnit singular;
                    switch (unit) {
                        case "minute": singular = RelativeDateTimeFormatter.RelativeUnit.MINUTES; break;
                        case "hour":   singular = RelativeDateTimeFormatter.RelativeUnit.HOURS;   break;
                        case "day":    singular = RelativeDateTimeFormatter.RelativeUnit.DAYS;    break;
                        case "week":   singular = RelativeDateTimeFormatter.RelativeUnit.WEEKS;   break;
                        case "month":  singular = RelativeDateTimeFormatter.RelativeUnit.MONTHS;  break;
                        case "year":   singular = RelativeDateTimeFormatter.RelativeUnit.YEARS;   break;
                        default:       singular = RelativeDateTimeFormatter.RelativeUnit.SECONDS; break;
                    }
                    RelativeDateTimeFormatter formatter = RelativeDateTimeFormatter.getInstance(locale);
                    if (opts.optString("numeric").equals("auto")) {
                        // numeric "auto" phrases 1 day ago as "yesterday".
                        String named = namedRelative(formatter, value, unit);
                        if (named != null) {
                            return named;
                        }
                    }
                    // The sign picks the direction and the magnitude is formatted separately, so
                    // -3 with unit "day" is formatted as 3 DAYS in the LAST direction. A value of
                    // 0 counts as NEXT.
                    RelativeDateTimeFormatter.Direction direction =
                        value < 0 ? RelativeDateTimeFormatter.Direction.LAST
                            : RelativeDateTimeFormatter.Direction.NEXT;
                    return formatter.format(Math.abs(value), direction, singular);
                }
                case "plural": {
                    // Returns the locale's plural category keyword for the number, such as "one"
                    // or "other", not a formatted number.
                    return android.icu.text.PluralRules.forLocale(locale).select(value);
                }
                case "list": {
                    JSONArray arguments = request.optJSONArray("value");
                    ArrayList<String> parts = new ArrayList<>();
                    if (arguments != null) {
                        for (int i = 0; i < arguments.length(); i++) {
                            // Each element is turned into a string with String.valueOf, so numbers
                            // appear as their text and a JSON null appears as "null".
                            parts.add(String.valueOf(arguments.opt(i)));
                        }
                    }
                    return android.icu.text.ListFormatter.getInstance(locale).format(parts);
                }
                case "compare": {
                    int order = android.icu.text.Collator.getInstance(locale).compare(
                        request.optString("a"), request.optString("b"));
                    // Only the sign of the collator result is returned, giving "-1", "0" or "1".
                    return Integer.toString(Integer.signum(order));
                }
                case "upper":
                    // Case mapping uses the request locale, so locale-specific rules such as the
                    // Turkish dotted and dotless i apply.
                    return request.optString("value").toUpperCase(locale);
                case "lower":
                    return request.optString("value").toLowerCase(locale);
                default:
                    return "";
            }
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Returns a named phrase only for 0 seconds ("now") and for -1, 0 or 1 of day, week, month or
     * year. For example, -1 day becomes LAST DAY. Any other value or unit, such as 2 days or -1
     * hour, returns null, and the caller then formats the number instead.
     */
    private static String namedRelative(RelativeDateTimeFormatter formatter, double value, String unit) {
        if (value == 0 && unit.equals("second")) {
            return formatter.format(RelativeDateTimeFormatter.Direction.PLAIN,
                RelativeDateTimeFormatter.AbsoluteUnit.NOW);
        }
        RelativeDateTimeFormatter.AbsoluteUnit bigger;
        switch (unit) {
            case "day":   bigger = RelativeDateTimeFormatter.AbsoluteUnit.DAY; break;
            case "week":  bigger = RelativeDateTimeFormatter.AbsoluteUnit.WEEK; break;
            case "month": bigger = RelativeDateTimeFormatter.AbsoluteUnit.MONTH; break;
            case "year":  bigger = RelativeDateTimeFormatter.AbsoluteUnit.YEAR; break;
            default:      return null;
        }
        RelativeDateTimeFormatter.Direction direction;
        if (value == -1) {
            direction = RelativeDateTimeFormatter.Direction.LAST;
        } else if (value == 1) {
            direction = RelativeDateTimeFormatter.Direction.NEXT;
        } else if (value == 0) {
            direction = RelativeDateTimeFormatter.Direction.THIS;
        } else {
            return null;
        }
        return formatter.format(direction, bigger);
    }

    /**
     * dateStyle and timeStyle take precedence: if either one maps to a style, all field options
     * are ignored and only timeZone is still applied.
     */
    private static DateFormat dateFormat(JSONObject opts, String method, Locale locale) {
        DateFormat result = null;
        int date = style(opts.optString("dateStyle"));
        int time = style(opts.optString("timeStyle"));
        if (date >= 0 && time >= 0) {
            result = DateFormat.getDateTimeInstance(date, time, locale);
        } else if (date >= 0) {
            result = DateFormat.getDateInstance(date, locale);
        } else if (time >= 0) {
            result = DateFormat.getTimeInstance(time, locale);
        }
        if (result == null) {
            // Letters are appended in a fixed order, but getInstanceForSkeleton arranges fields in
            // the locale's own order, so the append order does not decide the output order.
            StringBuilder pattern = new StringBuilder();
            String era = opts.optString("era");
            if (!era.isEmpty()) {
                // Any era value other than "long" or "narrow" gets the short form "G"; the month
                // and weekday branches likewise fall back to "M" and "EEE".
                pattern.append(era.equals("long") ? "GGGG" : era.equals("narrow") ? "GGGGG" : "G");
            }
            String year = opts.optString("year");
            if (!year.isEmpty()) {
                pattern.append(year.equals("2-digit") ? "yy" : "y");
            }
            String month = opts.optString("month");
            if (!month.isEmpty()) {
                pattern.append(month.equals("long") ? "MMMM" : month.equals("short") ? "MMM"
                    : month.equals("narrow") ? "MMMMM" : month.equals("2-digit") ? "MM" : "M");
            }
            String weekday = opts.optString("weekday");
            if (!weekday.isEmpty()) {
                pattern.append(weekday.equals("long") ? "EEEE" : weekday.equals("narrow") ? "EEEEE" : "EEE");
            }
            String day = opts.optString("day");
            if (!day.isEmpty()) {
                pattern.append(day.equals("2-digit") ? "dd" : "d");
            }
            String hour = opts.optString("hour");
            if (!hour.isEmpty()) {
                pattern.append(hourField(opts, hour.equals("2-digit")));
            }
            // Only the presence of minute and second is checked; their values are ignored and both
            // fields are always requested as two digits.
            if (opts.has("minute")) {
                pattern.append("mm");
            }
            if (opts.has("second")) {
                pattern.append("ss");
            }
            if (pattern.length() == 0) {
                // No fields requested: fall back to the defaults of the calling method.
                boolean wantsDate = !method.equals("toLocaleTimeString");
                // With no fields, toLocaleTimeString gives time only, toLocaleString gives date
                // and time, and any other method, including an empty one, gives date only.
                boolean wantsTime = method.equals("toLocaleTimeString") || method.equals("toLocaleString");
                if (wantsDate) {
                    pattern.append("yMd");
                }
                if (wantsTime) {
                    // date+time defaults print seconds too
                    pattern.append(hourField(opts, false)).append("mmss");
                }
            }
            // timeZoneName is appended after the defaults, so a request with only a zone name
            // still gets the method's default fields plus the zone.
            String zone = opts.optString("timeZoneName");
            if (!zone.isEmpty()) {
                pattern.append(zone.equals("long") ? "zzzz" : "z");
            }
            result = DateFormat.getInstanceForSkeleton(pattern.toString(), locale);
            // The skeleton's K and k only choose 12 or 24 hours and come back as the locale's own
            // hour letter, so the requested cycle's letter is put back outside quoted text.
            char cycle = pattern.indexOf("K") >= 0 ? 'K' : pattern.indexOf("k") >= 0 ? 'k' : 0;
            if (cycle != 0 && result instanceof SimpleDateFormat) {
                // Splitting on apostrophes with limit -1 keeps empty pieces, so even indices are
                // always text outside quotes and literal text is left untouched.
                String[] parts = ((SimpleDateFormat) result).toPattern().split("'", -1);
                for (int i = 0; i < parts.length; i += 2) {
                    parts[i] = parts[i].replaceAll("[hHkK]", String.valueOf(cycle));
                }
                ((SimpleDateFormat) result).applyPattern(String.join("'", parts));
            }
        }
        // timeZone applies to style-based and skeleton-based formatters alike; without it the
        // formatter keeps its default zone.
        String zone = opts.optString("timeZone");
        if (!zone.isEmpty()) {
            result.setTimeZone(TimeZone.getTimeZone(zone));
        }
        return result;
    }

    private static String hourField(JSONObject opts, boolean padded) {
        String renderer = "H";
        // An explicit hour12 overrides hourCycle: true gives "h" (1–12) and false gives "H"
        // (0–23).
        if (opts.has("hour12")) {
            renderer = opts.optBoolean("hour12") ? "h" : "H";
        } else {
            String cycle = opts.optString("hourCycle");
            if (cycle.equals("h12")) {
                renderer = "h";
            } else if (cycle.equals("h11")) {
                renderer = "K";
            } else if (cycle.equals("h23")) {
                renderer = "H";
            } else if (cycle.equals("h24")) {
                renderer = "k";
            } else {
                // hour12 and hourCycle both unset: each locale falls back to
                // its own convention, not always h23
                renderer = "j";
            }
        }
        // A "2-digit" hour doubles the letter, for example "hh" or "jj".
        return padded ? renderer + renderer : renderer;
    }

    /**
     * Maps Intl style names to DateFormat constants. Anything else, including the empty string of
     * an absent option, returns -1, which dateFormat reads as "not requested".
     */
    private static int style(String value) {
        switch (value) {
            case "full":   return DateFormat.FULL;
            case "long":   return DateFormat.LONG;
            case "medium": return DateFormat.MEDIUM;
            case "short":  return DateFormat.SHORT;
            default:       return -1;
        }
    }
}
