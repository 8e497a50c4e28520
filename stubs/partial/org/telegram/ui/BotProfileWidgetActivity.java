/*
 * Stands in for the first commit's ui/BotProfileWidgetActivity.java until the bot-profile issue
 * brings that file into the build (it needs the widget page, the glass chrome and the profile
 * screens); that issue deletes this file. It holds only what WidgetConformanceActivity calls,
 * profileOf() and the of() it rests on, as that file has them: the screen itself shows nothing
 * here. It lies under stubs/partial/ so that the compiler's exclude of the real file's path leaves
 * it in the build.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.utils.twidget.WidgetProfileDebug;
import org.telegram.utils.twidget.WidgetSandboxSession;

public class BotProfileWidgetActivity extends BaseFragment {

    /**
     * Reads only cached controller data and never starts a load, so a bot whose full user is not
     * cached yet gets null here and profileOf opens ProfileActivity instead. Null is also returned
     * for non-bots, unknown users or when the sandbox is disabled by config.
     */
    public static BotProfileWidgetActivity of(int currentAccount, long user_id) {
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(user_id);
        if (user == null || !user.bot || WidgetSandboxSession.disabledByConfig())
            return null;
        TLRPC.UserFull user_full = MessagesController.getInstance(currentAccount).getUserFull(user_id);
        // A debug override is enough on its own, even when no full user is cached.
        if (WidgetProfileDebug.override(user_id) == null && (user_full == null || user_full.bot_profile_widget == null))
            return null;
        Bundle args = new Bundle();
        args.putLong("user_id", user_id);
        return new BotProfileWidgetActivity(args);
    }

    /**
     * Lets callers ask for "the bot's profile" without checking for a widget themselves.
     */
    public static BaseFragment profileOf(int currentAccount, long user_id) {
        BotProfileWidgetActivity activity = of(currentAccount, user_id);
        if (activity != null) return activity;
        return ProfileActivity.of(user_id);
    }

    private final long userId;

    public BotProfileWidgetActivity(Bundle args) {
        super(args);
        userId = args.getLong("user_id");
    }

    /** An empty page in place of the widget page and its chrome. */
    @Override
    public View createView(Context context) {
        return fragmentView = new FrameLayout(context);
    }
}
