package org.telegram.ui.VoiceLive;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.Dictation.DictationAsr;

/** The live voice transcript's settings: whether it runs, and whether it shows in the input field or over the chat. */
public final class VoiceLive {

    private VoiceLive() {
    }

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("voice_live", Context.MODE_PRIVATE);
    }

    /** On, with local recognition to run it. */
    public static boolean isAvailable(long dialogId) {
        return prefs().getBoolean("enabled", true) && DictationAsr.isUsable();
    }

    /** The transcript in the input field rather than over the chat. */
    public static boolean isFieldMode() {
        return prefs().getBoolean("field", false);
    }
}
