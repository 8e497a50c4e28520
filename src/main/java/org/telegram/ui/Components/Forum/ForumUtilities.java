package org.telegram.ui.Components.Forum;

import android.graphics.drawable.Drawable;

import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarDrawable;

/** Pictures of forum topics. */
public class ForumUtilities {

    /**
     * The icon of a topic with no custom emoji: a circle of a colour its id picks, holding the
     * first letter of its title.
     */
    public static Drawable createTopicDrawable(TLRPC.TL_forumTopic topic, boolean isDialog) {
        AvatarDrawable drawable = new AvatarDrawable();
        drawable.setInfo(0, topic);
        return drawable;
    }
}
