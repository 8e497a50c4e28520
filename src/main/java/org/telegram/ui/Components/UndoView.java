/*
 * Shows a dark rounded bar with one line of white text for a fixed time after an action.
 * showWithAction maps an action code to a localized message, makes the bar visible and schedules
 * hideRunnable on the UI thread to set it back to GONE. A second call before the time is up
 * cancels the pending hide, so the timer restarts from the latest message. Action codes it does
 * not recognise return early and leave the bar as it was.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

/** A bar at the bottom that tells for a few seconds what was just done. */
public class UndoView extends FrameLayout {

    public static final int ACTION_LINK_COPIED = 33;
    public static final int ACTION_VOIP_RECORDING_SAVED = 40;
    public static final int ACTION_VOIP_INVITE_LINK_SENT = 41;
    public static final int ACTION_VOIP_VIDEO_RECORDING_STARTED = 100;
    public static final int ACTION_VOIP_VIDEO_RECORDING_SAVED = 101;

    /**
     * How long, in milliseconds, the bar stays visible after each showWithAction call that sets
     * text.
     */
    private static final long SHOW_MS = 3000;

    private final TextView textView;
    /**
     * Kept as one instance so cancelRunOnUIThread can find and remove the hide scheduled by an
     * earlier call.
     */
    private final Runnable hideRunnable = () -> setVisibility(GONE);

    public UndoView(Context context) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(AndroidUtilities.dp(10));
        background.setColor(0xf0222222);
        setBackground(background);
        textView = new TextView(context);
        textView.setTextColor(0xffffffff);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 16, 12, 16, 12));
        // Starts hidden; only showWithAction makes it visible.
        setVisibility(GONE);
    }

    public void showWithAction(long did, int action, Object infoObject) {
        // With no second info object, an invite-link message from this overload always takes the
        // single-chat text.
        showWithAction(did, action, infoObject, null, null, null);
    }

    /**
     * For ACTION_VOIP_INVITE_LINK_SENT, did is the one dialog the link went to, or 0 with the
     * number of dialogs in infoObject2.
     */
    public void showWithAction(long did, int action, Object infoObject, Object infoObject2, Object hideAction, Object undoAction) {
        final String text;
        if (action == ACTION_LINK_COPIED) {
            text = LocaleController.getString(R.string.LinkCopied);
        } else if (action == ACTION_VOIP_RECORDING_SAVED) {
            text = LocaleController.getString(R.string.VoipGroupAudioRecordSaved);
        } else if (action == ACTION_VOIP_VIDEO_RECORDING_SAVED) {
            text = LocaleController.getString(R.string.VoipGroupVideoRecordSaved);
        } else if (action == ACTION_VOIP_VIDEO_RECORDING_STARTED) {
            text = LocaleController.getString(R.string.VoipGroupVideoRecordStarted);
        } else if (action == ACTION_VOIP_INVITE_LINK_SENT) {
            // Plural text only when did is 0 and infoObject2 is an Integer; e.g. did 0 with
            // infoObject2 3 formats InvLinkToChats with 3, while any nonzero did, or a missing
            // count, gives InvLinkToChat.
            text = did != 0 || !(infoObject2 instanceof Integer) ? LocaleController.getString(R.string.InvLinkToChat)
                    : LocaleController.formatString(R.string.InvLinkToChats, (Integer) infoObject2);
        } else {
            return;
        }
        textView.setText(text);
        setVisibility(VISIBLE);
        // Cancelling first means repeated calls keep only one pending hide, timed from the last
        // call.
        AndroidUtilities.cancelRunOnUIThread(hideRunnable);
        AndroidUtilities.runOnUIThread(hideRunnable, SHOW_MS);
    }
}
