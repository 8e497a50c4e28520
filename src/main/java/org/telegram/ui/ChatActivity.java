/*
 * Shows a chat screen, named by arguments as either a user or a group or channel, with a simple
 * action bar over a scrolling column of message bubbles. The constructor fixes the peer ids from
 * the Bundle. onFragmentCreate reports the chat as open to the feed reports, sends the feed's
 * open-post event if one is set, and asks for the user's info; onFragmentDestroy reports the chat
 * closed. createView builds the header and adds one bubble, but only when the feed handed over a
 * message whose id matches message_id. So setNewsPreviewMessage and the feed fields take effect
 * only if they are set before the fragment and its view are created.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.FeedReports;
import org.telegram.messenger.FeedTelemetry;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.SimpleActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.ChatAvatarContainer;
import org.telegram.ui.Components.LayoutHelper;

import static org.telegram.messenger.AndroidUtilities.dp;

/**
 * A chat with a user or in a group or channel (arguments user_id or chat_id). Opened from the news
 * feed (from_news) at a post (message_id), it shows that post, which the feed hands over with
 * setNewsPreviewMessage, and reports the feed's open_post event.
 */
public class ChatActivity extends BaseFragment {

    /** The feed visit this chat continues, when opened from a recommended post. */
    public FeedTelemetry.Visit feedVisit;
    /** The feed's open_post event, sent when the chat opens. */
    public FeedTelemetry.Event feedOpenPost;

    private final long chatId;
    private final long userId;
    private final int messageId;
    private MessageObject newsPreviewMessage;
    private ChatAvatarContainer avatarContainer;
    private SimpleActionBarMenuItem searchItem;

    public ChatActivity(Bundle args) {
        super(args);
        // Missing keys read as 0, which the rest of the class takes to mean that kind of peer is
        // absent.
        chatId = args.getLong("chat_id", 0);
        userId = args.getLong("user_id", 0);
        messageId = args.getInt("message_id", 0);
    }

    /** The chat with a user (positive id) or a group or channel (negative id). */
    public static ChatActivity of(long dialogId) {
        android.os.Bundle args = new android.os.Bundle();
        // Dialog ids are signed: 42 becomes user_id 42, while -100 becomes chat_id 100, which
        // getDialogId turns back into -100. A zero id falls into the user branch.
        if (dialogId >= 0) {
            args.putLong("user_id", dialogId);
        } else {
            args.putLong("chat_id", -dialogId);
        }
        return new ChatActivity(args);
    }

    public long getDialogId() {
        // A nonzero chat id wins and is negated back to the signed dialog id; otherwise the user
        // id is returned, which is 0 when neither was given.
        return chatId != 0 ? -chatId : userId;
    }

    /** Opens the header's search field with the text in it. */
    public void openSearchWithText(String text) {
        // Before the simple action bar exists there is no header to search in, so the call does
        // nothing.
        if (simpleActionBar == null) {
            return;
        }
        // The search item is made once and reused by later calls, so repeated calls don't add more
        // menu items.
        if (searchItem == null) {
            searchItem = simpleActionBar.createMenu().addItem(0, R.drawable.msg_search);
            searchItem.setIsSearchField(true);
        }
        searchItem.openSearch(true);
        searchItem.setSearchFieldText(text, false);
    }

    /** The header's peer part; null until the chat's view is built. */
    public ChatAvatarContainer getAvatarContainer() {
        return avatarContainer;
    }

    /** The post the chat opens at, as the feed showed it. */
    public void setNewsPreviewMessage(MessageObject message) {
        newsPreviewMessage = message;
    }

    @Override
    protected boolean useSimpleActionBar() {
        return true;
    }

    @Override
    public boolean onFragmentCreate() {
        // Paired with closeChat in onFragmentDestroy, and both are given this same fragment.
        FeedReports.openChat(currentAccount, this);
        getMessagesController().loadUserInfo(getMessagesController().getUser(userId), true, classGuid);
        // The event is sent once per fragment creation, and only if the feed set it before the
        // fragment was created.
        if (feedOpenPost != null) {
            FeedReports.event(currentAccount, feedOpenPost);
        }
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        FeedReports.closeChat(currentAccount, this);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        TLRPC.Chat chat = chatId != 0 ? getMessagesController().getChat(chatId) : null;
        TLRPC.User user = userId != 0 ? getMessagesController().getUser(userId) : null;
        // A group or channel shows its title; otherwise the header shows the user's name.
        simpleActionBar.setTitle(chat != null ? chat.title : UserObject.getUserName(user));
        simpleActionBar.setBackButtonImage(R.drawable.ic_ab_back);
        // The container is created here, which is why getAvatarContainer returns null before the
        // view is built.
        avatarContainer = new ChatAvatarContainer(this);
        simpleActionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button's id here, and it closes the chat.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        FrameLayout frame = new FrameLayout(context);
        ThemeBind.backgroundColor(frame, Theme.key_windowBackgroundGray, getResourceProvider());
        ScrollView scroll = new ScrollView(context);
        LinearLayout messages = new LinearLayout(context);
        messages.setOrientation(LinearLayout.VERTICAL);
        // The top padding is the action bar height plus 8dp because the bar is drawn over the
        // scroll view; this keeps the first bubble below the bar.
        messages.setPadding(dp(8), ActionBar.getCurrentActionBarHeight() + dp(8), dp(8), dp(8));
        // The preview is shown only for the post the chat was opened at; no message, or one with
        // another id, leaves the column empty.
        if (newsPreviewMessage != null && newsPreviewMessage.getId() == messageId) {
            messages.addView(bubble(context, newsPreviewMessage), LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT, 0, 0, 48, 8));
        }
        scroll.addView(messages);
        frame.addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // The action bar is added after the scroll view so that it draws on top of it.
        frame.addView(simpleActionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        return fragmentView = frame;
    }

    private View bubble(Context context, MessageObject message) {
        LinearLayout bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(dp(12), dp(8), dp(12), dp(6));
        bubble.setBackground(Theme.createRoundRectDrawable(dp(16), Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider())));
        TextView text = new TextView(context);
        text.setTextSize(16);
        text.setText(message.messageText);
        ThemeBind.textColor(text, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        bubble.addView(text);
        TextView info = new TextView(context);
        info.setTextSize(12);
        info.setGravity(Gravity.RIGHT);
        int views = message.messageOwner.views;
        // The views count and a dot separator appear only when the count is above 0; with 0 views
        // the line is just the short date.
        info.setText((views > 0 ? LocaleController.formatShortNumber(views, null) + " · " : "") + LocaleController.formatShortDate(message.messageOwner.date));
        ThemeBind.textColor(info, Theme.key_windowBackgroundWhiteGrayText, getResourceProvider());
        bubble.addView(info, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return bubble;
    }
}
