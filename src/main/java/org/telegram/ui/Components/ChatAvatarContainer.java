package org.telegram.ui.Components;

import org.telegram.ui.BotProfileWidgetActivity;
import org.telegram.ui.ChatActivity;

/** The chat's header part that stands for the peer: it opens the peer's profile. */
public class ChatAvatarContainer {

    private final ChatActivity parentFragment;

    public ChatAvatarContainer(ChatActivity parentFragment) {
        this.parentFragment = parentFragment;
    }

    /** Opens the user's profile, which for a bot with a profile widget is its widget page. */
    public void openProfile(boolean byAvatar) {
        long dialogId = parentFragment.getDialogId();
        if (dialogId > 0) {
            parentFragment.presentFragment(BotProfileWidgetActivity.profileOf(parentFragment.getCurrentAccount(), dialogId));
        }
    }
}
