/*
 * Debug-only activity, started by intent, that does one of three things: wipe stored widget
 * heights, set a debug widget profile and open a bot's profile, or run one widget test runner on a
 * background thread while streaming its output into a scrolling monospace log. onCreate and
 * onNewIntent dispatch in the same way. The two one-shot actions return true and skip the runner.
 * Otherwise start builds the log view once and picks a job from the intent extras. The worker
 * field keeps a second run from starting while one is alive, the screen stays on during a run, and
 * onDestroy interrupts the worker.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.utils.twidget.WidgetAttackRunner;
import org.telegram.utils.twidget.WidgetBootRunner;
import org.telegram.utils.twidget.WidgetConformanceRunner;
import org.telegram.utils.twidget.WidgetProfileDebug;
import org.telegram.utils.twidget.WidgetSandboxSession;
import org.telegram.utils.twidget.WidgetStressRunner;

public final class WidgetConformanceActivity extends Activity {

    private TextView log;
    private ScrollView scroll;
    private LinearLayout root;
    private Thread worker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialises the application before any of the account singletons used below are touched.
        ApplicationLoader.postInitApplication();
        super.onCreate(savedInstanceState);
        // Outside private debug builds the activity closes at once, so none of the actions or
        // runners can be reached.
        if (!BuildVars.DEBUG_PRIVATE_VERSION) {
            finish();
            return;
        }
        // clearHeights is tried first, and openProfile runs only when clearHeights returned false;
        // either one ends the activity without building any UI.
        if (clearHeights(getIntent()) || openProfile(getIntent())) {
            finish();
            return;
        }
        // log is only created here and is styled and attached in start; onNewIntent treats log !=
        // null as the sign that onCreate got past the early exits.
        log = new TextView(this);
        start(getIntent());
    }

    /** Deletes the measured widget heights of every activated account when requested. */
    private static boolean clearHeights(Intent intent) {
        // Returns false when the extra is absent so the caller goes on to the next action; only
        // accounts whose client is activated are cleared.
        if (!intent.getBooleanExtra("clearHeights", false)) return false;
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            if (UserConfig.getInstance(a).isClientActivated()) {
                MessagesStorage.getInstance(a).clearWidgetHeights();
            }
        }
        Log.i("WidgetConformance", "widget heights cleared");
        // Returns true even when no account is active, so the caller still treats the intent as
        // handled.
        return true;
    }

    /** Sets a debug widget profile for a bot and opens the bot's profile. */
    private boolean openProfile(Intent intent) {
        String profile = intent.getStringExtra("profile");
        // No profile extra means this is not a profile request; false lets the caller continue to
        // the runners.
        if (profile == null) return false;
        long botId = intent.getLongExtra("bot", 0);
        String username = intent.getStringExtra("botUsername");
        // The bot id extra wins; the username is looked up only when the id is 0, and only a User
        // result is taken, so a name that resolves to a chat leaves botId at 0.
        if (botId == 0 && username != null) {
            TLObject object = MessagesController.getInstance(UserConfig.selectedAccount).getUserOrChat(username);
            if (object instanceof TLRPC.User) botId = ((TLRPC.User) object).id;
        }
        // When the profile cannot be set the method still returns true, so the intent counts as
        // handled and no runner starts.
        if (!WidgetProfileDebug.set(this, profile, botId)) return true;
        boolean fromChat = intent.getBooleanExtra("fromChat", false);
        // Copied into a final local because the lambdas below need an effectively final value and
        // botId may have been reassigned above.
        final long finalBotId = botId;
        // Runs on the UI thread after 300 ms on top of LaunchActivity's last fragment; with no
        // fragment, nothing opens and only an error is logged.
        AndroidUtilities.runOnUIThread(() -> {
            BaseFragment parent = LaunchActivity.getSafeLastFragment();
            if (parent == null) {
                Log.e("WidgetConformance", "profile: open the app first");
                return;
            }
            if (fromChat) {
                Bundle args = new Bundle();
                args.putLong("user_id", finalBotId);
                // With fromChat the bot's chat opens first and its avatar container opens the
                // profile 900 ms later; the null check covers a chat that has not built that
                // container yet.
                ChatActivity chat = new ChatActivity(args);
                parent.presentFragment(chat);
                AndroidUtilities.runOnUIThread(() -> {
                    if (chat.getAvatarContainer() != null) chat.getAvatarContainer().openProfile(false);
                }, 900);
                return;
            }
            parent.presentFragment(BotProfileWidgetActivity.profileOf(UserConfig.selectedAccount, finalBotId));
        }, 300);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (clearHeights(intent) || openProfile(intent)) return;
        // A new run starts only when onCreate built the log and no earlier worker is still alive,
        // so an intent arriving mid-run is ignored.
        if (log != null && (worker == null || !worker.isAlive())) start(intent);
    }

    private void start(Intent intent) {
        // The view tree is built only on the first start; later runs reuse it and just reset the
        // log text.
        if (scroll == null) {
            log.setTypeface(Typeface.MONOSPACE);
            log.setTextSize(11);
            int pad = AndroidUtilities.dp(12);
            log.setPadding(pad, pad, pad, pad);
            scroll = new ScrollView(this);
            scroll.addView(log);
            root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(0xFFE6EBEE);
            // Height 0 with weight 1 gives the scroll view all of root's vertical space; root is
            // also handed to the stress runner.
            root.addView(scroll, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            setContentView(root);
        }

        Runnable job;
        // The static session settings are applied before a job is chosen, so every runner sees
        // this intent's flags; processes defaults to -1 when absent.
        WidgetSandboxSession.setInProcessEngine(intent.getBooleanExtra("inProcess", false));
        WidgetSandboxSession.setDebugProcesses(
                intent.getIntExtra("processes", -1),
                intent.getBooleanExtra("zygote", true));
        WidgetSandboxSession.setDebugNoFilter(intent.getBooleanExtra("noFilter", false));
        int width = intent.getIntExtra("width", 390);
        boolean dark = intent.getBooleanExtra("dark", false);
        String filter = intent.getStringExtra("filter");
        boolean attacks = intent.getBooleanExtra("attacks", false);
        boolean stress = intent.getBooleanExtra("stress", false);
        String pass = intent.getStringExtra("pass");
        // With no extras the header reads "conformance · width 390 · light", and " · " plus the
        // filter is appended when one is given.
        log.setText("" + (stress ? "stress \u00b7 " + (pass != null ? pass : "measure") :
                attacks ? "attacks" : "conformance \u00b7 width " + width + " \u00b7 " + (dark ? "dark" : "light"))
                + (filter != null ? " \u00b7 " + filter : "") + "\n");
        // Each line is appended, then a posted scroll to the bottom runs after layout so the
        // newest line stays in view.
        WidgetConformanceRunner.Progress progress = line -> {
            log.append(line + "\n");
            scroll.post(() -> scroll.fullScroll(android.view.View.FOCUS_DOWN));
        };
        // Stress runs benchmark at the panel's top refresh rate.
        if (stress) pinRefreshRate();
        // Job choice is a priority chain: boot first, then hostileClient, pool, stress and
        // attacks, with the plain conformance run as the fallback.
        boolean hostileClient = intent.getBooleanExtra("hostileClient", false)
                && BuildVars.DEBUG_PRIVATE_VERSION;
        if (intent.getBooleanExtra("boot", false)) {
            // Boot defaults are 10 launches, a 1500 ms gap, a burst of 1 and a warm start;
            // expectMs -1 and holdMs 0 are passed to the setters when absent.
            job = new WidgetBootRunner(this, filter,
                    intent.getIntExtra("count", 10),
                    intent.getIntExtra("gapMs", 1500),
                    intent.getIntExtra("burst", 1),
                    intent.getBooleanExtra("cold", false),
                    progress)
                    .setExpect(intent.getIntExtra("expectMs", -1))
                    .setHold(intent.getIntExtra("holdMs", 0))::run;
        } else if (hostileClient) {
            job = WidgetConformanceRunner.hostileClientCheck(this, progress);
        } else if (intent.getBooleanExtra("pool", false) && BuildVars.DEBUG_PRIVATE_VERSION) {
            job = WidgetConformanceRunner.poolCheck(this, progress);
        } else if (stress) {
            job = new WidgetStressRunner(this, root, pass, filter,
                    intent.getIntExtra("measureMs", 0),
                    intent.getStringExtra("deviceClass"), progress)
                    .setDrag(intent.getBooleanExtra("drag", false))::run;
        } else if (attacks) job = new WidgetAttackRunner(this, filter, progress)::run;
        else job = new WidgetConformanceRunner(this, width, dark, filter, progress)::run;
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The job runs off the UI thread; clearing the keep-screen-on flag is posted back with
        // runOnUiThread once the job returns.
        worker = new Thread(() -> {
            job.run();
            runOnUiThread(() -> getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }, "WidgetConformance");
        worker.start();
    }

    /**
     * Pins the window to the highest refresh rate available at the current
     * display resolution, and on SDK 35+ also requests that frame rate for the root view.
     */
    private void pinRefreshRate() {
        android.view.Display display = getWindowManager().getDefaultDisplay();
        // Starting from the current mode, only modes with the same physical resolution can replace
        // it, so the rate rises without a resolution change; e.g. at 1080x2400 with 60, 90 and 120
        // Hz modes the loop ends on 120.
        android.view.Display.Mode best = display.getMode();
        for (android.view.Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() == best.getPhysicalWidth()
                    && mode.getPhysicalHeight() == best.getPhysicalHeight()
                    && mode.getRefreshRate() > best.getRefreshRate()) best = mode;
        }
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Both the mode id and the rate are written to the window attributes, which take effect
        // only through setAttributes.
        attrs.preferredDisplayModeId = best.getModeId();
        attrs.preferredRefreshRate = best.getRefreshRate();
        getWindow().setAttributes(attrs);
        if (Build.VERSION.SDK_INT >= 35 && root != null) {
            root.setRequestedFrameRate(best.getRefreshRate());
        }
    }

    @Override
    protected void onDestroy() {
        // interrupt only sets the worker's interrupt flag; the job stops early only if it reacts
        // to that flag.
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }
}
