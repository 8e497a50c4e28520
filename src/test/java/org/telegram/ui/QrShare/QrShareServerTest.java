/*
 * Runs the QR share server against a recording Screen to check free-link modes, their persistence
 * and the saving of a picked theme. Each test resolves a Link for the current user, builds a
 * server over a Screen, calls start, drives it through onFeeMode or onThemeChanged, waits on the
 * main looper with until, and calls release at the end. Screen keeps only the values the
 * assertions read and ignores the other setters; getPickedEmoji hands out its live list, so picks
 * added by the test are what the server reads on its next theme change.
 */
package org.telegram.ui.QrShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QrShareServerTest {

    /** The QR screen as the requests see it: keeps what they show, offers the picks set here. */
    static class Screen implements QrShareView {
        /**
         * Starts at -1 so waiting for 10 is not satisfied by the unset value.
         */
        long feeStars = -1;
        String freeLink, links, error;
        boolean restored;
        TLRPC.ShareTheme shown;
        /**
         * The same list object is returned on every getPickedEmoji call, so adding to it changes
         * the server's next read.
         */
        final ArrayList<TLRPC.Reaction> emoji = new ArrayList<>();

        public void setTimerOnly(boolean timerOnly) {}
        public void setTemporaryLink(boolean temporary) {}
        public void setInstantTheme(boolean instant) {}
        public void setThemeEditable(boolean editable) {}
        public void setGiftsOwner(long dialogId) {}
        public void setFeeStars(long stars) { feeStars = stars; }
        public void setLinkExpires(int expires) {}
        public void restoreFreeMode(boolean animated) { restored = true; }
        public void setFreeLink(String url) { freeLink = url; }
        public void setLinks(String url, String caption, boolean animated) { links = url; }
        /**
         * Both cancelFree and showError land in error.
         */
        public void cancelFree(String error) { this.error = error; }
        public void showError(String error) { this.error = error; }
        public void applyThemeGift(TL_stars.TL_starGiftUnique gift) {}
        public void applyThemeEmojiBackdrop(boolean hasBackdrop, long backdropId, ArrayList<TLRPC.Reaction> emojis) {}
        public void applyThemeDefault() {}
        public TL_stars.TL_starGiftUnique getThemeGift() { return null; }
        public ArrayList<TLRPC.Reaction> getPickedEmoji() { return emoji; }
        public int getThemeBackdropIndex() { return -1; }
        public boolean isDefaultBackdrop(int index) { return false; }
        public long getThemeGiftSavedId() { return 0; }
    }

    /**
     * Checks first, idles the main looper every 10 ms, and fails as timed out after ten seconds of
     * wall-clock time.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Account 0's user, the same account index passed to resolveLink and to the server.
     */
    private static long self() {
        return UserConfig.getInstance(0).getClientUserId();
    }

    @Test
    public void freeLinksComeAsTemporaryCodesOrAKeptPermanentLink() throws Exception {
        Screen screen = new Screen();
        // With a username the link is the plain public profile URL; start is awaited until the
        // screen has a fee of 10 stars, before any mode change.
        QrShareServer.Link link = QrShareServer.resolveLink(0, self(), 0);
        assertEquals("https://t.me/anna_s", link.url);
        QrShareServer server = new QrShareServer(0, screen, link);
        server.start();
        until(() -> screen.feeStars == 10);

        // Mode 1 gives a temporary code, the public URL with a free query; advancing the looper 31
        // s passes its 30 s lifetime so a different code must replace it.
        server.onFeeMode(1);
        until(() -> screen.freeLink != null);
        String code = screen.freeLink;
        assertTrue(code, code.startsWith("https://t.me/anna_s?free="));
        // A temporary code is replaced after 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        until(() -> !code.equals(screen.freeLink));

        // Mode 2 yields yet another link and stores a token under qrNoPaidToken, so both are
        // awaited before release.
        server.onFeeMode(2);
        until(() -> screen.freeLink != null && !screen.freeLink.equals(code) && MessagesController.getMainSettings(0).getString("qrNoPaidToken", null) != null);
        String permanent = screen.freeLink;
        server.release();

        // The next time the screen opens, permanent mode and its link come back from the settings.
        Screen again = new Screen();
        // A new server on a new screen reads the stored token on start, calls restoreFreeMode and
        // shows the same permanent link without any mode call.
        QrShareServer reopened = new QrShareServer(0, again, link);
        reopened.start();
        until(() -> again.restored);
        assertEquals(permanent, again.freeLink);
        reopened.release();
    }

    @Test
    public void contactLinkIsExportedWhenThereIsNoUsernameAndAPickedThemeIsSaved() throws Exception {
        // The seed's privacy hides the phone number, so without a username the link is a contact token.
        ContactsController contacts = ContactsController.getInstance(0);
        // Waits until both privacy rule lists are loaded, so resolveLink sees the account's
        // privacy.
        until(() -> contacts.getPrivacyRules(6) != null && contacts.getPrivacyRules(7) != null);
        TLRPC.User user = MessagesController.getInstance(0).getUser(self());
        // The username is blanked only around resolveLink and restored at once, leaving the shared
        // user object as it was found.
        String username = user.username;
        user.username = null;
        QrShareServer.Link link = QrShareServer.resolveLink(0, self(), 0);
        user.username = username;
        assertTrue(link.contactToken);
        Screen screen = new Screen();
        QrShareServer server = new QrShareServer(0, screen, link);
        server.start();
        until(() -> screen.links != null);
        assertTrue(screen.links, screen.links.startsWith("https://t.me/contact/"));

        // Picking one custom emoji and calling onThemeChanged, then advancing the looper 700 ms so
        // work scheduled after the change can run.
        TLRPC.TL_reactionCustomEmoji emoji = new TLRPC.TL_reactionCustomEmoji();
        emoji.document_id = 5;
        screen.emoji.add(emoji);
        server.onThemeChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        TLRPC.TL_users_getFullUser req = new TLRPC.TL_users_getFullUser();
        req.id = new TLRPC.TL_inputUserSelf();
        Object[] theme = new Object[1];
        boolean[] asking = new boolean[1];
        // Keeps at most one getFullUser request in flight through the asking flag and resends
        // after each reply until share_theme is an emoji backdrop; the reply is posted to the UI
        // thread, which until's idling delivers. One-element arrays carry state out of the
        // lambdas.
        until(() -> {
            if (!asking[0]) {
                asking[0] = true;
                ConnectionsManager.getInstance(0).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
                    theme[0] = res.full_user.share_theme;
                    asking[0] = false;
                });
            }
            return theme[0] instanceof TLRPC.TL_shareThemeEmojiBackdrop;
        });
        TLRPC.TL_shareThemeEmojiBackdrop saved = (TLRPC.TL_shareThemeEmojiBackdrop) theme[0];
        assertEquals(2, saved.flags);
        assertEquals(5, ((TLRPC.TL_reactionCustomEmoji) saved.emojis.get(0)).document_id);
        server.release();
    }
}
