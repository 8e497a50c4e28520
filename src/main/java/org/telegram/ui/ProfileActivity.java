/*
 * Shows a user's profile as a gray frame with a simple action bar titled with the user's name. The
 * user id comes from the user_id argument, which of builds.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.LayoutHelper;

/** A user's or chat's profile: here a user's (argument user_id), with the name as its title. */
public class ProfileActivity extends BaseFragment {

    private final long userId;

    public ProfileActivity(Bundle args) {
        super(args);
        // 0 when the argument is missing, and createView then looks up user 0.
        userId = args.getLong("user_id", 0);
    }

    public static ProfileActivity of(long userId) {
        Bundle args = new Bundle();
        args.putLong("user_id", userId);
        return new ProfileActivity(args);
    }

    @Override
    protected boolean useSimpleActionBar() {
        return true;
    }

    @Override
    public View createView(Context context) {
        // The title is read once, here, from the user the MessagesController holds at that moment.
        simpleActionBar.setTitle(UserObject.getUserName(getMessagesController().getUser(userId)));
        simpleActionBar.setBackButtonImage(R.drawable.ic_ab_back);
        simpleActionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only id -1 finishes the screen; any other menu id is ignored.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        FrameLayout frame = new FrameLayout(context);
        ThemeBind.backgroundColor(frame, Theme.key_windowBackgroundGray, getResourceProvider());
        frame.addView(simpleActionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        return fragmentView = frame;
    }

    /** A clickable frame that holds a button and its (glass) background. */
    public static class Button2 extends FrameLayout {
        public Button2(Context context) {
            super(context);
            // Clickable, so the frame takes taps even without a click listener.
            setClickable(true);
        }
    }
}
