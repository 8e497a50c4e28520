/*
 * Runs an account request that may need a two-step password proof, retrying it until it either
 * yields a result or the flow is given up. The caller supplies a builder that turns an
 * InputCheckPasswordSRP into a request; it gets null on the first try and a real SRP once the user
 * has entered the password. init sends the built request and routes the outcome. Success, and any
 * error it doesn't handle, go to whenDone. Password errors open a TwoStepVerificationActivity, or
 * an alert if the password info can't be fetched. A stale SRP is recomputed and retried without
 * asking the user. One RequestScope per open call is shared by every retry, so onDone and onCancel
 * each run at most once.
 */
package org.telegram.ui.Wallet;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.TwoStepVerificationActivity;
import org.telegram.ui.TwoStepVerificationSetupActivity;

public class PasswordRequest {

    /**
     * Shorthand for the returning-builder form: the password screen is pushed as a full fragment
     * rather than a sheet, and the spinner is requested.
     */
    public static <Result extends TLObject> void open(
        int currentAccount,
        Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> callback,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> whenDone
    ) {
        open(currentAccount, callback, whenDone, false, true);
    }

    /**
     * The builder returns the request at once for the SRP it is given; a null return ends the flow
     * without calling whenDone.
     */
    public static <Result extends TLObject> void open(
        int currentAccount,
        Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> callback,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> whenDone,
        boolean asSheet,
        boolean progress
    ) {
        init(currentAccount, callback, null, null, null, whenDone, asSheet, progress, new RequestScope(null));
    }

    /**
     * The builder gets the SRP and a continuation, so it can build the request asynchronously; it
     * must call the continuation, and passing null there ends the flow without calling whenDone.
     */
    public static <Result extends TLObject> void open(
        int currentAccount,
        Utilities.Callback2<TLRPC.InputCheckPasswordSRP, Utilities.Callback<TLMethod<Result>>> callback,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> whenDone,
        boolean asSheet,
        boolean progress
    ) {
        init(currentAccount, null, callback, null, null, whenDone, asSheet, progress, new RequestScope(null));
    }

    /**
     * onDone becomes the scope's cleanup and runs once on every path that ends the flow, including
     * success.
     */
    public static <Result extends TLObject> void open(
        int currentAccount,
        Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> callback,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> whenDone,
        boolean asSheet,
        boolean progress,
        Runnable onDone
    ) {
        init(currentAccount, callback, null, null, null, whenDone, asSheet, progress, new RequestScope(onDone));
    }

    public static <Result extends TLObject> void open(
        int currentAccount,
        Utilities.Callback2<TLRPC.InputCheckPasswordSRP, Utilities.Callback<TLMethod<Result>>> callback,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> whenDone,
        boolean asSheet,
        boolean progress,
        Runnable onDone
    ) {
        init(currentAccount, null, callback, null, null, whenDone, asSheet, progress, new RequestScope(onDone));
    }

    /**
     * onCancel runs once when the flow ends without reaching whenDone, for example when no
     * fragment is available, a password fetch fails or the user leaves the password screen.
     */
    public static <Result extends TLObject> void open(
        int currentAccount,
        Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> callback,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> whenDone,
        boolean asSheet,
        boolean progress,
        Runnable onDone,
        Runnable onCancel
    ) {
        init(currentAccount, callback, null, null, null, whenDone, asSheet, progress, new RequestScope(onDone, onCancel));
    }

    /**
     * Entry point for the first attempt and for every retry. srp and passwordFragment are null on
     * the first call; on a retry they hold the SRP just produced and the password screen that
     * produced it. Every retry receives the same scope.
     */
    private static <Result extends TLObject> void init(
        int currentAccount,
        Utilities.CallbackReturn<TLRPC.InputCheckPasswordSRP, TLMethod<Result>> callback,
        Utilities.Callback2<TLRPC.InputCheckPasswordSRP, Utilities.Callback<TLMethod<Result>>> callbackWithDone,
        TLRPC.InputCheckPasswordSRP srp,
        TwoStepVerificationActivity passwordFragment,
        Utilities.Callback3<Result, TLRPC.TL_error, TLRPC.InputCheckPasswordSRP> whenDone,
        boolean asSheet,
        boolean progress,
        RequestScope scope
    ) {
        // A retry that arrives after the scope has closed, for example from a password screen
        // being torn down, does nothing.
        if (scope.finished) {
            return;
        }

        // A live fragment with a context is needed to host dialogs and screens; without one the
        // flow ends at once, running onDone and then onCancel.
        BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
        if (lastFragment == null || lastFragment.getContext() == null) {
            scope.close();
            return;
        }

        Activity activity = lastFragment.getParentActivity();
        // A logged-in user for this account is also required; the user object itself is not used
        // further.
        TLRPC.User botUser = UserConfig.getInstance(currentAccount).getCurrentUser();
        if (activity == null || botUser == null) {
            scope.close();
            return;
        }

        // Created even when progress is false, because every path in the response handler calls
        // dismiss on it.
        AlertDialog progressDialog = new AlertDialog(lastFragment.getContext(), AlertDialog.ALERT_TYPE_SPINNER);
        if (progress) {
            progressDialog.showDelayed(250);
        }

        // Sends a built request and handles its response. It is the continuation passed to
        // callbackWithDone, or it is fed directly with the result of callback.
        Utilities.Callback<TLMethod<Result>> performRequest = (request) -> {
            if (scope.finished || request == null) {
                progressDialog.dismiss();
                scope.close();
                return;
            }

            // Responses are dispatched through AndroidUtilities::runOnUIThread, so the fragment,
            // dialog and scope work below runs on the main thread.
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(
                request, AndroidUtilities::runOnUIThread,
                (response, error) -> {
                    progressDialog.dismiss();
                    // A response that arrives after the scope has closed, for example because the
                    // user left the password screen, is dropped.
                    if (scope.finished) {
                        return;
                    }
                    if (error == null) {
                        // delivering is set before the password screen is finished. If the
                        // screen's onFragmentDestroy runs in the meantime it therefore skips
                        // closing the scope, and close in the finally block won't run onCancel.
                        scope.delivering = true;
                        try {
                            // A password screen from an earlier attempt is hidden and closed
                            // before the caller sees the result.
                            if (passwordFragment != null) {
                                passwordFragment.needHideProgress();
                                passwordFragment.finishFragment();
                            }
                            whenDone.run(response, error, srp);
                        } finally {
                            // The finally block makes sure the scope closes even if whenDone
                            // throws.
                            scope.close();
                        }
                        return;
                    }
                    // These codes mean the request needs a password that is missing or too recent,
                    // or a session that is too recent. The prefix checks match any code that
                    // carries text after the listed prefix.
                    if ("PASSWORD_MISSING".equals(error.text) || error.text != null && (error.text.startsWith("PASSWORD_TOO_FRESH_") || error.text.startsWith("SESSION_TOO_FRESH_"))) {
                        if (passwordFragment != null) {
                            passwordFragment.needHideProgress();
                        }
                        // The current password settings are fetched to decide between showing the
                        // password screen and showing the explanatory alert.
                        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (response2, error2) -> {
                            if (scope.finished) {
                                return;
                            }
                            if (error2 == null) {
                                // The scope-bound screen shows the password entry. When the user
                                // confirms, the delegate calls init again with the new SRP and
                                // this screen, so the original request is rebuilt and re-sent with
                                // the password proof.
                                TwoStepVerificationActivity passwordFragment2 = scope.passwordFragment();
                                passwordFragment2.setCurrentAccount(currentAccount);
                                passwordFragment2.setDelegate(1, newSrp -> {
                                    init(currentAccount, callback, callbackWithDone, newSrp, passwordFragment2, whenDone, asSheet, progress, scope);
                                });
                                passwordFragment2.setPassword(response2);
                                // The top fragment is read again, because navigation may have
                                // changed while the password info was loading.
                                BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                                if (fragment == null || fragment.getContext() == null) {
                                    scope.close();
                                    return;
                                }
                                // As a sheet, the screen slides in from the left with nested
                                // scrolling turned off; otherwise it is pushed onto the fragment
                                // stack.
                                if (asSheet) {
                                    BaseFragment.BottomSheetParams params = new BaseFragment.BottomSheetParams();
                                    params.transitionFromLeft = true;
                                    params.allowNestedScroll = false;
                                    fragment.showAsSheet(passwordFragment2, params);
                                } else {
                                    fragment.presentFragment(passwordFragment2);
                                }
                                return;
                            }
                            // When the fetch fails, the flow is closed first, running onDone and
                            // onCancel, and only then is the explanatory alert built.
                            scope.close();

                            // The alert has a title, a body paragraph and two bullet rows, each
                            // made of a circle image and a text.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(LocaleController.getString(R.string.EditAdminTransferAlertTitle));

                            LinearLayout linearLayout = new LinearLayout(activity);
                            linearLayout.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(2), AndroidUtilities.dp(24), 0);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            builder.setView(linearLayout);

                            TextView textView = new TextView(activity);
                            ThemeBind.textColor(textView, Theme.key_dialogTextBlack);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            textView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
                            textView.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.WithdrawChannelAlertText)));
                            linearLayout.addView(textView, LayoutHelper.createLinear(-1, -2));

                            LinearLayout linearLayout1 = new LinearLayout(activity);
                            linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
                            linearLayout.addView(linearLayout1, LayoutHelper.createLinear(-1, -2, 0, 11, 0, 0));

                            ImageView imageView = new ImageView(activity);
                            imageView.setImageResource(R.drawable.list_circle);
                            // The 11dp gap sits on the side of the bullet that faces the text,
                            // which is the left side under RTL. The 9dp top padding aligns the
                            // bullet with the first text line.
                            imageView.setPadding(LocaleController.isRTL ? AndroidUtilities.dp(11) : 0, AndroidUtilities.dp(9), LocaleController.isRTL ? 0 : AndroidUtilities.dp(11), 0);
                            ThemeBind.colorFilter(imageView, Theme.key_dialogTextBlack, PorterDuff.Mode.MULTIPLY);

                            TextView textView1 = new TextView(activity);
                            ThemeBind.textColor(textView1, Theme.key_dialogTextBlack);
                            textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            textView1.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
                            textView1.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.EditAdminTransferAlertText1)));

                            // Under RTL the text is added before the bullet and the bullet is
                            // aligned right, so the bullet appears at the right edge of the row.
                            if (LocaleController.isRTL) {
                                linearLayout1.addView(textView1, LayoutHelper.createLinear(-1, -2));
                                linearLayout1.addView(imageView, LayoutHelper.createLinear(-2, -2, Gravity.RIGHT));
                            } else {
                                linearLayout1.addView(imageView, LayoutHelper.createLinear(-2, -2));
                                linearLayout1.addView(textView1, LayoutHelper.createLinear(-1, -2));
                            }

                            LinearLayout linearLayout2 = new LinearLayout(activity);
                            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                            linearLayout.addView(linearLayout2, LayoutHelper.createLinear(-1, -2, 0, 11, 0, 0));

                            ImageView imageView2 = new ImageView(activity);
                            imageView2.setImageResource(R.drawable.list_circle);
                            imageView2.setPadding(LocaleController.isRTL ? AndroidUtilities.dp(11) : 0, AndroidUtilities.dp(9), LocaleController.isRTL ? 0 : AndroidUtilities.dp(11), 0);
                            ThemeBind.colorFilter(imageView2, Theme.key_dialogTextBlack, PorterDuff.Mode.MULTIPLY);

                            TextView textView2 = new TextView(activity);
                            ThemeBind.textColor(textView2, Theme.key_dialogTextBlack);
                            textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            textView2.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
                            textView2.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.EditAdminTransferAlertText2)));

                            if (LocaleController.isRTL) {
                                linearLayout2.addView(textView2, LayoutHelper.createLinear(-1, -2));
                                linearLayout2.addView(imageView2, LayoutHelper.createLinear(-2, -2, Gravity.RIGHT));
                            } else {
                                linearLayout2.addView(imageView2, LayoutHelper.createLinear(-2, -2));
                                linearLayout2.addView(textView2, LayoutHelper.createLinear(-1, -2));
                            }

                            // A missing password gets a button that opens the setup screen, plus
                            // Cancel. The too-fresh cases get a third paragraph and only OK.
                            if ("PASSWORD_MISSING".equals(error.text)) {
                                builder.setPositiveButton(LocaleController.getString(R.string.EditAdminTransferSetPassword), (dialogInterface, which) -> lastFragment.presentFragment(new TwoStepVerificationSetupActivity(6, null)));
                                builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
                            } else {
                                TextView textView3 = new TextView(activity);
                                ThemeBind.textColor(textView3, Theme.key_dialogTextBlack);
                                textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                textView3.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
                                textView3.setText(LocaleController.getString(R.string.EditAdminTransferAlertText3));
                                linearLayout.addView(textView3, LayoutHelper.createLinear(-1, -2, 0, 11, 0, 0));

                                builder.setNegativeButton(LocaleController.getString(R.string.OK), null);
                            }

                            // The alert is shown over the password screen from an earlier attempt
                            // if there is one, otherwise over the fragment captured when this
                            // attempt began.
                            if (passwordFragment != null) {
                                passwordFragment.showDialog(builder.create());
                            } else {
                                lastFragment.showDialog(builder.create());
                            }
                        }, 8);
                        return;
                    }

                    // The SRP parameters went stale: fetch the password info again and retry with a fresh SRP
                    if ("SRP_ID_INVALID".equals(error.text)) {
                        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (response3, error3) -> {
                            if (scope.finished) {
                                return;
                            }
                            // After a successful refetch, the SRP is rebuilt from the fresh
                            // password info and the request is retried at once, without asking the
                            // user.
                            if (error3 == null) {
                                final TwoStepVerificationActivity fragment;
                                // With no password screen yet, a scope-bound one is created. It is
                                // shown only after its preload completes, and its delegate still
                                // handles later password entries.
                                if (passwordFragment == null) {
                                    TwoStepVerificationActivity newFragment = scope.passwordFragment();
                                    newFragment.setCurrentAccount(currentAccount);
                                    newFragment.setDelegate(1, newSrp -> {
                                        init(currentAccount, callback, callbackWithDone, newSrp, newFragment, whenDone, asSheet, progress, scope);
                                    });
                                    newFragment.preload(() -> {
                                        BaseFragment currentFragment = LaunchActivity.getSafeLastFragment();
                                        // The scope is checked again because it may have closed
                                        // while the preload was running.
                                        if (scope.finished) {
                                            return;
                                        }
                                        if (currentFragment == null) {
                                            scope.close();
                                            return;
                                        }
                                        if (asSheet) {
                                            BaseFragment.BottomSheetParams params = new BaseFragment.BottomSheetParams();
                                            params.transitionFromLeft = true;
                                            params.allowNestedScroll = false;
                                            currentFragment.showAsSheet(newFragment, params);
                                        } else {
                                            currentFragment.presentFragment(newFragment);
                                        }
                                    });
                                    fragment = newFragment;
                                } else {
                                    fragment = passwordFragment;
                                }
                                // The fresh password info is loaded into the screen so that
                                // getNewSrpPassword returns an SRP built from it.
                                fragment.setCurrentPasswordInfo(null, response3);
                                TwoStepVerificationActivity.initPasswordNewAlgo(response3);
                                // The retry reuses the same scope, so onDone and onCancel still
                                // run only once across all attempts.
                                init(currentAccount, callback, callbackWithDone, fragment.getNewSrpPassword(), fragment, whenDone, asSheet, progress, scope);
                                return;
                            }
                            // If the refetch fails, the flow ends without calling whenDone, so
                            // onCancel runs if one was given.
                            scope.close();
                        }, 8);
                        return;
                    }

                    // Any other error is passed to whenDone together with the SRP that was used,
                    // the same way as a success, and counts as delivered.
                    scope.delivering = true;
                    try {
                        if (passwordFragment != null) {
                            passwordFragment.needHideProgress();
                            passwordFragment.finishFragment();
                        }
                        whenDone.run(response, error, srp);
                    } finally {
                        scope.close();
                    }
                }
            );
        };

        // On the first attempt srp is null here, so the builder creates the request without a
        // password proof.
        if (callback != null) {
            performRequest.run(callback.run(srp));
        } else if (callbackWithDone != null) {
            callbackWithDone.run(srp, performRequest);
        }
    }

    /**
     * Per-flow state shared by every retry. finished stops all further work once it is set.
     * delivering marks that whenDone is being reached, which suppresses cancelled. cleanup is
     * onDone and cancelled is onCancel.
     */
    private static final class RequestScope {
        boolean finished;
        boolean delivering;
        final Runnable cleanup;
        final Runnable cancelled;

        RequestScope(Runnable cleanup) {
            this(cleanup, null);
        }

        RequestScope(Runnable cleanup, Runnable cancelled) {
            this.cleanup = cleanup;
            this.cancelled = cancelled;
        }

        /**
         * Idempotent: the first call marks the scope finished, runs cleanup and then, only if
         * nothing was delivered, runs cancelled. For example, when the user backs out of the
         * password screen, onDone runs and then onCancel.
         */
        void close() {
            if (finished) {
                return;
            }
            finished = true;
            if (cleanup != null) {
                cleanup.run();
            }
            if (cancelled != null && !delivering) {
                cancelled.run();
            }
        }

        /**
         * Creates a password screen whose destruction ends the flow, unless a result is being
         * delivered. The close happens only when the scope has a cleanup or cancel callback to
         * run.
         */
        TwoStepVerificationActivity passwordFragment() {
            return new TwoStepVerificationActivity() {
                @Override
                public void onFragmentDestroy() {
                    if ((RequestScope.this.cleanup != null || RequestScope.this.cancelled != null) && !RequestScope.this.delivering) {
                        RequestScope.this.close();
                    }
                    super.onFragmentDestroy();
                }
            };
        }
    }

}
