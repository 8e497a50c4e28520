package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

/**
 * The app's alert dialog: a title, a message and up to three buttons, built through Builder.
 * It shows through the platform's alert dialog.
 */
public class AlertDialog extends android.app.AlertDialog {

    /** A dialog that is only a spinner, shown while a request runs. */
    public static final int ALERT_TYPE_SPINNER = 3;

    private final Runnable showRunnable = this::show;

    private int buttonColorKey = -1;
    private Theme.ResourcesProvider resourcesProvider;

    public AlertDialog(Context context, int progressStyle) {
        super(context);
        if (progressStyle == ALERT_TYPE_SPINNER) {
            setView(new ProgressBar(context));
            setCancelable(false);
        }
    }

    /** Shows the dialog after the delay, unless it is dismissed before. */
    public void showDelayed(long delay) {
        AndroidUtilities.cancelRunOnUIThread(showRunnable);
        AndroidUtilities.runOnUIThread(showRunnable, delay);
    }

    /** The button shows it is busy (disabled) between the progress' init and end. */
    public org.telegram.messenger.browser.Browser.Progress makeButtonLoading(int which) {
        return new org.telegram.messenger.browser.Browser.Progress(() -> {
            if (getButton(which) != null) getButton(which).setEnabled(false);
        }, () -> {
            if (getButton(which) != null) getButton(which).setEnabled(true);
        });
    }

    @Override
    public void dismiss() {
        AndroidUtilities.cancelRunOnUIThread(showRunnable);
        super.dismiss();
    }

    public void setBackgroundColor(int color) {
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /** The colour of the title and the message; call it once shown. */
    public void setTextColor(int color) {
        for (int id : new int[] {android.R.id.message, getContext().getResources().getIdentifier("alertTitle", "id", "android")}) {
            View view = findViewById(id);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(color);
            }
        }
    }

    @Override
    public void show() {
        super.show();
        if (buttonColorKey >= 0) {
            for (int which : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
                if (getButton(which) != null) {
                    getButton(which).setTextColor(Theme.getColor(buttonColorKey, resourcesProvider));
                }
            }
        }
    }

    /** A button's listener, given this dialog. */
    public interface OnButtonClickListener {
        void onClick(AlertDialog dialog, int which);
    }

    public static class Builder {

        private final AlertDialog alertDialog;

        public Builder(Context context) {
            alertDialog = new AlertDialog(context, 0);
        }

        public Builder(Context context, Theme.ResourcesProvider resourcesProvider) {
            this(context);
            alertDialog.resourcesProvider = resourcesProvider;
        }

        /** A Lottie animation above the title; the Lottie renderer is a stand-in here, so the dialog shows without it. */
        public Builder setTopAnimation(int rawRes, int sizeDp, boolean autoRepeat, int backgroundColor) {
            return this;
        }

        /** The colour of the band behind the top animation, which this build shows without. */
        public Builder setTopBackgroundColorKey(int colorKey, Theme.ResourcesProvider resourcesProvider) {
            return this;
        }

        /** The theme key of the buttons' text colour. */
        public Builder setDialogButtonColorKey(int key) {
            alertDialog.buttonColorKey = key;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            alertDialog.setOnDismissListener(listener);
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

        public Builder setView(View view) {
            alertDialog.setView(view);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnButtonClickListener listener) {
            alertDialog.setButton(BUTTON_POSITIVE, text, listener == null ? null : (d, w) -> listener.onClick(alertDialog, w));
            return this;
        }

        public Builder setNegativeButton(CharSequence text, OnButtonClickListener listener) {
            alertDialog.setButton(BUTTON_NEGATIVE, text, listener == null ? null : (d, w) -> listener.onClick(alertDialog, w));
            return this;
        }

        /** The button's text in the theme's red, for a destructive action. */
        public Builder makeRed(int which) {
            alertDialog.setOnShowListener(d -> {
                if (alertDialog.getButton(which) != null) {
                    alertDialog.getButton(which).setTextColor(Theme.getColor(Theme.key_text_RedBold));
                }
            });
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
