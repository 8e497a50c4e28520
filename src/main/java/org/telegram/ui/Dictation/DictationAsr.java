package org.telegram.ui.Dictation;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;

import java.util.ArrayList;

/**
 * The local speech recognition's settings and models: auto-detect or one chosen language, the
 * variant per language, and the model of each language the engine offers. Listeners hear of
 * changes on the UI thread.
 */
public final class DictationAsr {

    /** A language's model; variants are the regional forms it tells apart. */
    public static final class Model {
        public final String code;
        private final String[] variants;

        Model(String code, String... variants) {
            this.code = code;
            this.variants = variants;
        }

        public String[] variants(String code) {
            return variants;
        }
    }

    private static final ArrayList<Runnable> listeners = new ArrayList<>();

    private DictationAsr() {
    }

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("dictation_asr", Context.MODE_PRIVATE);
    }

    public static boolean isLocalTranscriptionAvailable(int account) {
        return isUsable();
    }

    public static boolean isUsable() {
        return languages().length > 0;
    }

    /** The languages the engine has models for. */
    public static String[] languages() {
        return SpeechEngine.LANGUAGES.clone();
    }

    public static boolean isAutoDetect() {
        return prefs().getBoolean("auto", true);
    }

    public static void setAutoDetect(boolean auto) {
        prefs().edit().putBoolean("auto", auto).apply();
        changed();
    }

    public static boolean isLanguageEnabled(String code) {
        return !isAutoDetect() && DictationLanguages.sameLanguage(code, prefs().getString("language", null));
    }

    /** Recognises this language only. */
    public static void selectLanguage(String code) {
        prefs().edit().putString("language", code).putBoolean("auto", false).apply();
        changed();
    }

    /** The only enabled language, or null under auto-detect. */
    public static String singleLanguage() {
        return isAutoDetect() ? null : prefs().getString("language", null);
    }

    public static Model modelOf(String code) {
        for (String language : SpeechEngine.LANGUAGES) {
            if (DictationLanguages.sameLanguage(language, code)) {
                switch (language) {
                    case "en": return new Model(language, "en-US", "en-GB");
                    case "es": return new Model(language, "es-ES", "es-MX");
                    case "pt": return new Model(language, "pt-BR", "pt-PT");
                    default: return new Model(language);
                }
            }
        }
        return null;
    }

    /** The engine's models are installed with it. */
    public static boolean isDownloaded(Model model) {
        return model != null;
    }

    public static void download(Model model) {
    }

    /** Writes the bytes downloaded and total of missing models into out; false when none is missing. */
    public static boolean missingProgress(long[] out) {
        out[0] = out[1] = 0;
        return false;
    }

    /** The variant recognised for code: the one set, else the model's first. */
    public static String variant(Model model, String code) {
        String[] variants = model.variants(code);
        return prefs().getString("variant_" + model.code, variants.length > 0 ? variants[0] : code);
    }

    public static void setVariant(String code, String variant) {
        Model model = modelOf(code);
        if (model != null) {
            prefs().edit().putString("variant_" + model.code, variant).apply();
            changed();
        }
    }

    /** The debug readout of detected languages. */
    public static boolean isShowDetected() {
        return prefs().getBoolean("show_detected", false);
    }

    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private static void changed() {
        AndroidUtilities.runOnUIThread(() -> {
            for (Runnable listener : new ArrayList<>(listeners)) {
                listener.run();
            }
        });
    }
}
