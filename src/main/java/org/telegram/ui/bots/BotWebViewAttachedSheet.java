package org.telegram.ui.bots;

import org.telegram.messenger.SendMessagesHelper;

/** A bot's mini app sheet; here only what the bot profile asks of it. */
public class BotWebViewAttachedSheet {

    /** Asks the bot for its privacy policy with its /privacy command. */
    public static void openPrivacy(int currentAccount, long botId) {
        SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of("/privacy", botId, null, null, null, false, null, null, null, true, 0, 0, null, false));
    }
}
