package org.telegram.ui.Dictation;

import java.util.Locale;

/** Names of dictation languages and the detected-languages readout. */
public final class DictationController {

    /** The readout before the engine has decided on a language. */
    public static final String[] NO_VERDICT = {"--"};

    private DictationController() {
    }

    private static Locale locale(String code) {
        return Locale.forLanguageTag(code.replace('_', '-'));
    }

    private static String capital(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    /** The language in the user's language, e.g. "German". */
    public static String languageName(String code) {
        return capital(locale(code).getDisplayLanguage());
    }

    /** The short label on the language pill: the language's name in itself, e.g. "Deutsch". */
    public static String shownName(String code) {
        Locale locale = locale(code);
        return capital(locale.getDisplayLanguage(locale));
    }

    /** A variant with its region, e.g. "English (United Kingdom)". */
    public static String variantFullName(String code) {
        return capital(locale(code).getDisplayName());
    }

    /** The variant's region alone, e.g. "United Kingdom". */
    public static String variantName(String code) {
        return code == null ? null : locale(code).getDisplayCountry();
    }

    /** One line per language with its confidence; the active one is marked. */
    public static String[] detectedLines(String[] codes, float[] confidences, int active) {
        if (codes == null || codes.length == 0) {
            return NO_VERDICT;
        }
        String[] lines = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            lines[i] = String.format(Locale.US, "%s %s %.2f", i == active ? "*" : " ", codes[i], confidences != null && i < confidences.length ? confidences[i] : 0f);
        }
        return lines;
    }
}
