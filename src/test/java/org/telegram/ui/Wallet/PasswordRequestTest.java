/*
 * Provides the wait, view-search, setup and password-entry helpers that the wallet tests share,
 * plus a test of PasswordRequest with account.getTmpPassword. The test needs start() first, so a
 * LaunchActivity exists to present the password screen. PasswordRequest is opened twice: a wrong
 * password must reach the callback as PASSWORD_HASH_INVALID with no result, and after that screen
 * closes the right password must return a 32-byte temporary password and leave the password
 * screen.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.TwoStepVerificationActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A request that needs the two-step password: the password screen asks for it, and a wrong one's error reaches the caller. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRequestTest {

    /** Runs the main looper, its clock going on as it waits, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // A 20 s wall-clock budget; idleFor advances the looper's clock by 20 ms per round, so
        // delayed posts run too.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The first view of the type (whose text starts with the given one, unless that is null). */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // Pre-order search: the root matches when it is of the type and, if text is given, is a
        // TextView whose text starts with it.
        if (type.isInstance(root) && (text == null || root instanceof TextView && ((TextView) root).getText().toString().startsWith(text))) {
            return type.cast(root);
        }
        // The instanceof check in the loop condition skips children for views that are not groups.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The wallet outlives a test, and the main looper drops what is left on it: a test ends with no wallet answer on its way. */
    public static void settleWallet() {
        GramWallet wallet = GramWallet.getInstance(0);
        waitUntil(() -> {
            try {
                // loadingState is private, so it is read by reflection on every poll; all four
                // conditions must hold at once.
                Field loadingState = GramWallet.class.getDeclaredField("loadingState");
                loadingState.setAccessible(true);
                return !loadingState.getBoolean(wallet) && !wallet.tonConnect.isLoadingSessions() && !wallet.getTransactions().isLoading() && wallet.currencies.getCurrencies() != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Starts the app with a plain screen shown, for the flows to present from. */
    public static BaseFragment start() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        BaseFragment screen = new BaseFragment() {
            @Override
            public View createView(Context context) {
                // Setting fragmentView is what lets getFragmentView return this layout.
                return fragmentView = new FrameLayout(context);
            }
        };
        activity.presentFragment(screen);
        return screen;
    }

    /** Types the password into the open password screen and taps Next. */
    public static TwoStepVerificationActivity enterPassword(String password) {
        // The password screen is pushed asynchronously, so the helper waits until it is the last
        // fragment.
        waitUntil(() -> LaunchActivity.getLastFragment() instanceof TwoStepVerificationActivity);
        TwoStepVerificationActivity screen = (TwoStepVerificationActivity) LaunchActivity.getLastFragment();
        String next = LocaleController.getString(R.string.TwoStepPasswordNext);
        // Waits until the Next button exists before typing into the first EditText.
        waitUntil(() -> find(screen.getFragmentView(), TextView.class, next) != null);
        find(screen.getFragmentView(), EditText.class, null).setText(password);
        find(screen.getFragmentView(), TextView.class, next).performClick();
        return screen;
    }

    @Test
    public void wrongPasswordsErrorReachesTheCallerAndARightOneBuysATemporaryPassword() {
        start();
        Object[] done = new Object[2];
        PasswordRequest.<TL_account.tmpPassword>open(0, srp -> {
            TL_account.getTmpPassword req = new TL_account.getTmpPassword();
            // A null srp means no password check is supplied, so an empty one is sent instead; the
            // period is 60.
            req.password = srp != null ? srp : new TLRPC.TL_inputCheckPasswordEmpty();
            req.period = 60;
            return req;
        }, (result, error, srp) -> {
            done[0] = result;
            done[1] = error;
        });
        TwoStepVerificationActivity screen = enterPassword("wrong horse");
        waitUntil(() -> done[1] != null);
        // The server rejects the wrong password with this text, and no result comes back.
        assertEquals("PASSWORD_HASH_INVALID", ((TLRPC.TL_error) done[1]).text);
        assertNull(done[0]);
        // The failed screen must close before the second request opens a new one.
        waitUntil(() -> LaunchActivity.getLastFragment() != screen);

        // done[0] is still null from the failed attempt, so only done[1] needs resetting.
        done[1] = null;
        PasswordRequest.<TL_account.tmpPassword>open(0, srp -> {
            TL_account.getTmpPassword req = new TL_account.getTmpPassword();
            req.password = srp != null ? srp : new TLRPC.TL_inputCheckPasswordEmpty();
            req.period = 60;
            return req;
        }, (result, error, srp) -> {
            done[0] = result;
            done[1] = error;
        });
        // A successful entry happens on a new password screen instance.
        assertNotSame(screen, enterPassword("correct horse"));
        waitUntil(() -> done[0] != null);
        assertNull(done[1]);
        assertEquals(32, ((TL_account.tmpPassword) done[0]).tmp_password.length);
        // The password screen has been closed once the result arrived.
        assertTrue(!(LaunchActivity.getLastFragment() instanceof TwoStepVerificationActivity));
    }
}
