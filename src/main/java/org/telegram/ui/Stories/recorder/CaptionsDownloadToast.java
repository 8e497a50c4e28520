/*
 * Shows a dark bar along the bottom of a given container while a speech model downloads, reading
 * the language and the megabytes done of the total, with a Cancel action. The bar is built once in
 * the constructor but is attached only by update and detached by hide or Cancel, so repeated
 * updates reuse the same views.
 */
package org.telegram.ui.Stories.recorder;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** The bar at the bottom of the story editor while a speech model downloads for captions: the language, the progress and Cancel. */
public class CaptionsDownloadToast {

    private final FrameLayout container;
    private final LinearLayout layout;
    private final TextView text;
    private final String languageName;

    public CaptionsDownloadToast(Context context, FrameLayout container, Theme.ResourcesProvider resourcesProvider, String languageName, Runnable onCancel) {
        this.container = container;
        this.languageName = languageName;
        layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(14), dp(10), dp(8), dp(10));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE0262628);
        background.setCornerRadius(dp(10));
        layout.setBackground(background);
        text = new TextView(context);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(14);
        layout.addView(text, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        TextView cancel = new TextView(context);
        cancel.setText(LocaleController.getString(R.string.Cancel));
        cancel.setTextColor(0xFF71BCFF);
        cancel.setTextSize(14);
        cancel.setPadding(dp(8), dp(4), dp(8), dp(4));
        // The bar is hidden first, so it is already gone before onCancel runs, whatever onCancel
        // does next.
        cancel.setOnClickListener(v -> {
            hide();
            onCancel.run();
        });
        layout.addView(cancel, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
    }

    /** Shows or hides the bar with the bytes downloaded of total. */
    public void update(boolean visible, long downloaded, long total) {
        if (!visible) {
            hide();
            return;
        }
        // Bytes become whole megabytes by rounding, and the total never reads below 1: 5,500,000
        // of 40,000,000 bytes reads 5 of 38, and a total of 300,000 bytes reads 1 instead of 0.
        text.setText(languageName + ": " + LocaleController.formatString(R.string.SpeechToTextDownloadingModels, Math.round(downloaded / (1024.0 * 1024.0)), Math.max(1, Math.round(total / (1024.0 * 1024.0)))));
        // The bar is added only when it has no parent, so update can run on every progress tick
        // without attaching it twice.
        if (layout.getParent() == null) {
            container.addView(layout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 8, 0, 8, 8));
        }
        layout.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (layout.getParent() != null) {
            container.removeView(layout);
        }
    }
}
