/*
 * Header view for a chat: a 42dp avatar with title and subtitle text views placed to its right.
 * The constructor fills the texts only for a positive dialog id that resolves to a loaded user,
 * using the user's name and, if present, their @username. Tapping anywhere on the container calls
 * openProfile, which for a positive dialog id pushes the fragment returned by
 * BotProfileWidgetActivity.profileOf.
 */
package org.telegram.ui.Components;

import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.SimpleTextView;
import org.telegram.ui.BotProfileWidgetActivity;
import org.telegram.ui.ChatActivity;

/** The chat's header part that stands for the peer: its avatar, title and subtitle; it opens the peer's profile. */
public class ChatAvatarContainer extends FrameLayout {

    /**
     * Public so callers can set the avatar image directly; the constructor sets none.
     */
    public final BackupImageView avatarImageView;
    private final SimpleTextView titleTextView;
    private final SimpleTextView subtitleTextView;
    private final ChatActivity parentFragment;

    public ChatAvatarContainer(ChatActivity parentFragment) {
        super(parentFragment.getContext());
        this.parentFragment = parentFragment;
        avatarImageView = new BackupImageView(getContext());
        addView(avatarImageView, LayoutHelper.createFrame(42, 42));
        titleTextView = new SimpleTextView(getContext());
        titleTextView.setTextSize(18);
        // The 54dp left margin clears the 42dp avatar plus a 12dp gap. The subtitle below uses the
        // same margin with a 24dp top offset.
        addView(titleTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 54, 0, 0, 0));
        subtitleTextView = new SimpleTextView(getContext());
        subtitleTextView.setTextSize(14);
        addView(subtitleTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 54, 24, 0, 0));
        long dialogId = parentFragment.getDialogId();
        // Only positive dialog ids are looked up as users. Any other id, or a user not yet loaded,
        // leaves both texts unset here.
        TLRPC.User user = dialogId > 0 ? parentFragment.getMessagesController().getUser(dialogId) : null;
        if (user != null) {
            titleTextView.setText(UserObject.getUserName(user));
            String username = UserObject.getPublicUsername(user);
            // A user without a public username gets a blank subtitle.
            subtitleTextView.setText(username != null ? "@" + username : "");
        }
        setOnClickListener(v -> openProfile(false));
        setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
    }

    /**
     * The getters expose the text views so the fragment can restyle or rewrite them after
     * construction.
     */
    public SimpleTextView getTitleTextView() {
        return titleTextView;
    }

    public SimpleTextView getSubtitleTextView() {
        return subtitleTextView;
    }

    /** Opens the user's profile, which for a bot with a profile widget is its widget page. */
    public void openProfile(boolean byAvatar) {
        long dialogId = parentFragment.getDialogId();
        // Non-positive ids, which the constructor also skips, open nothing.
        if (dialogId > 0) {
            parentFragment.presentFragment(BotProfileWidgetActivity.profileOf(parentFragment.getCurrentAccount(), dialogId));
        }
    }
}
