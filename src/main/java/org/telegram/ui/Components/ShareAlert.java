/*
 * Builds a plain Dialog docked to the bottom of its window. The dialog holds a vertical sheet with
 * a Forward title and, only when a link is given, a Copy link row. Tapping that row goes through
 * copyLink, which first lets an optional delegate handle the copy, otherwise puts the link on the
 * clipboard, and then dismisses the dialog. The sheet's content depends on the link, and its
 * colors come from resourcesProvider.
 */
package org.telegram.ui.Components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

import static org.telegram.messenger.AndroidUtilities.dp;

/** The share sheet for messages or a link, at the bottom of the screen; it can copy the link. */
public class ShareAlert extends Dialog {

    /**
     * Because the default returns false, a delegate that does not override didCopy leaves the
     * copying to the alert.
     */
    public interface ShareAlertDelegate {
        /** Called on copying the link; true when the delegate copied it itself. */
        default boolean didCopy() {
            return false;
        }
    }

    /**
     * When this is null no copy row is added, so copyLink has no click that can reach it.
     */
    private final String link;
    /**
     * May stay null; copyLink checks for that before calling it.
     */
    private ShareAlertDelegate delegate;

    public ShareAlert(Context context, ArrayList<MessageObject> messages, String text, boolean channel, String link, boolean fullScreen, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.link = link;
        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(0, dp(8), 0, dp(8));
        // The sheet draws its own 12dp rounded background. The window background is made
        // transparent below so these rounded corners stay visible.
        sheet.setBackground(Theme.createRoundRectDrawable(dp(12), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
        TextView title = new TextView(context);
        title.setTextSize(17);
        title.setTypeface(AndroidUtilities.bold());
        title.setText(LocaleController.getString(R.string.Forward));
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        title.setPadding(dp(20), dp(12), dp(20), dp(12));
        sheet.addView(title);
        if (link != null) {
            TextView copy = new TextView(context);
            copy.setTextSize(16);
            copy.setText(LocaleController.getString(R.string.CopyLink));
            copy.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider));
            copy.setPadding(dp(20), dp(12), dp(20), dp(12));
            copy.setOnClickListener(v -> copyLink());
            sheet.addView(copy);
        }
        setContentView(sheet);
        Window window = getWindow();
        // Dialog.getWindow may return null, so the window setup is skipped in that case.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            // The window is anchored to the bottom, spans the full width and is as tall as the
            // sheet's content.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Sharing the link of a call: copy it, or send the text to chats. */
    public ShareAlert(Context context, BaseFragment parentFragment, ArrayList<MessageObject> messages, String text, String text2, boolean channel, String link, String link2, boolean fullScreen, boolean forCall) {
        // Forwards only context, messages, text, channel, link and fullScreen to the main
        // constructor, and passes null as resourcesProvider.
        this(context, messages, text, channel, link, fullScreen, null);
    }

    /** After sending to the dialogs (with the number of forum topics among them and the topic sent to). */
    protected void onSend(LongSparseArray<TLRPC.Dialog> dids, int topicsCount, TLRPC.TL_forumTopic topic, boolean showToast) {
    }

    public void setDelegate(ShareAlertDelegate delegate) {
        this.delegate = delegate;
    }

    private void copyLink() {
        // With no delegate the short-circuit skips didCopy. The clipboard is used when the
        // delegate is null or returns false.
        if (delegate == null || !delegate.didCopy()) {
            AndroidUtilities.addToClipboard(link);
        }
        // Dismisses in both cases, whoever did the copying.
        dismiss();
    }
}
