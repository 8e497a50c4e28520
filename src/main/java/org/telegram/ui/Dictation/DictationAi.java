package org.telegram.ui.Dictation;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

/** What the AI does to dictated text; the island's main action is ENHANCE. */
public enum DictationAi {
    ENHANCE(R.string.DictationEnhance);

    private final int titleRes;

    DictationAi(int titleRes) {
        this.titleRes = titleRes;
    }

    public String title() {
        return LocaleController.getString(titleRes);
    }
}
