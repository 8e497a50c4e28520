/*
 * Turns an incoming Uri into an open wallet screen. handle checks two link shapes in turn, builds
 * the matching fragment for the stored account and presents it on the activity. It reports through
 * its result, and through onOpened, whether a screen was opened.
 */
package org.telegram.ui;

import android.net.Uri;

import org.telegram.ui.Wallet.WalletSendEnterAmount;
import org.telegram.ui.Wallet.WalletSendSelectSender;

import java.util.List;

/**
 * Opens the screen a link stands for, over the activity's screens: ton://transfer/ADDRESS opens a
 * send to that address, and t.me/sendgrams the send screen.
 */
public class LinkManager {

    private final LaunchActivity activity;
    private final int currentAccount;
    private final Runnable onOpened;
    /**
     * When true, handle refuses every link, so the caller treats all of them as not the app's.
     */
    private final boolean forceNotInternal;

    public LinkManager(LaunchActivity activity, int currentAccount, Runnable onOpened, boolean forceNotInternal) {
        this.activity = activity;
        this.currentAccount = currentAccount;
        this.onOpened = onOpened;
        this.forceNotInternal = forceNotInternal;
    }

    /** Whether the link was one of the app's: then its screen is open. */
    public boolean handle(Uri uri) {
        if (uri == null || forceNotInternal) {
            return false;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        List<String> segments = uri.getPathSegments();
        if ("ton".equalsIgnoreCase(scheme) && "transfer".equalsIgnoreCase(host) && segments.size() == 1) {
            WalletSendEnterAmount fragment = new WalletSendEnterAmount(segments.get(0));
            fragment.setCurrentAccount(currentAccount);
            return opened(activity.presentFragment(fragment));
        }
        if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && host != null
                && (host.equalsIgnoreCase("t.me") || host.equalsIgnoreCase("telegram.me") || host.equalsIgnoreCase("telegram.dog"))
                && segments.size() == 1 && "sendgrams".equalsIgnoreCase(segments.get(0))) {
            WalletSendSelectSender fragment = new WalletSendSelectSender();
            fragment.setCurrentAccount(currentAccount);
            return opened(activity.presentFragment(fragment));
        }
        return false;
    }

    /**
     * Passes presentFragment's result through and runs onOpened only when that result was true.
     */
    private boolean opened(boolean opened) {
        if (opened && onOpened != null) {
            onOpened.run();
        }
        return opened;
    }
}
