package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's alert dialog: a title, a message and up to three buttons, built through Builder.
 * It shows through the platform's alert dialog.
 */
public class AlertDialog extends android.app.AlertDialog {

    public AlertDialog(Context context, int progressStyle) {
        super(context);
    }

    public static class Builder {

        private final AlertDialog alertDialog;

        public Builder(Context context) {
            alertDialog = new AlertDialog(context, 0);
        }

        public Builder(Context context, Theme.ResourcesProvider resourcesProvider) {
            this(context);
        }

        /** A Lottie animation above the title; the Lottie renderer is a stand-in here, so the dialog shows without it. */
        public Builder setTopAnimation(int rawRes, int sizeDp, boolean autoRepeat, int backgroundColor) {
            return this;
        }

        /** The colour of the band behind the top animation, which this build shows without. */
        public Builder setTopBackgroundColorKey(int colorKey, Theme.ResourcesProvider resourcesProvider) {
            return this;
        }

        public Builder setTitle(CharSequence title) {
            alertDialog.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            alertDialog.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public AlertDialog create() {
            return alertDialog;
        }

        public AlertDialog show() {
            alertDialog.show();
            return alertDialog;
        }
    }
}
