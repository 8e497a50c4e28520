/*
 * Decides whether chat screens and views are really visible to the user and turns what the
 * FeedTelemetry trackers record into server requests. Event reports go through one background
 * queue into a per-owner Outbox, which is created lazily, stores its backlog in shared preferences
 * and calls back into Env to send batches. Read metrics are collected per Reads instance on the UI
 * thread and flushed in grouped requests. Every request goes through sendAs, which drops it if the
 * account no longer belongs to the same owner and records it in inFlight so that disconnects,
 * logouts and deadlines can cancel it. A static listener records when the app returns from a long
 * background stay, which ends any visit begun before it.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_feed;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.BubbleActivity;
import org.telegram.ui.Components.ForegroundDetector;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.MainTabsActivity;
import org.telegram.ui.PhotoViewer;

// Supplies the FeedTelemetry trackers (Visit/ListViews/Reads/Outbox) with the
// state of the running app and sends their reports.
public final class FeedReports {
    /**
     * elapsedRealtime at the moment the app went to the background, or 0 while it is in the
     * foreground.
     */
    private static long backgroundSince;

    static {
        // If there is no ForegroundDetector instance when the class loads, no listener is added
        // and longAwayEnded stays 0.
        if (ForegroundDetector.getInstance() != null) {
            ForegroundDetector.getInstance().addListener(new ForegroundDetector.Listener() {
                @Override
                public void onBecameBackground() {
                    backgroundSince = SystemClock.elapsedRealtime();
                }

                @Override
                public void onBecameForeground() {
                    long time = SystemClock.elapsedRealtime();
                    // Example: background at 1,000,000 ms and foreground at 1,400,001 ms gives
                    // 400,001 > 300,000, so longAwayEnded is set; a 0 start means no background
                    // was recorded and is skipped.
                    if (backgroundSince != 0 && time - backgroundSince > 5 * 60 * 1000L) {
                        longAwayEnded = time;
                    }
                    backgroundSince = 0;
                }
            });
        }
    }

    public static boolean isVisible(BaseFragment fragment) {
        Activity activity = fragment == null ? null : fragment.getParentActivity();
        // Bubble activities have their own pause flag. A null fragment reads the main flag, but
        // isCovered(null) is true, so the result is false.
        boolean resumed = activity instanceof BubbleActivity ? !ApplicationLoader.externalInterfacePaused : !ApplicationLoader.mainInterfacePaused;
        return resumed && !isCovered(fragment);
    }

    /**
     * A fragment shown as the current tab of a MainTabsActivity is judged by that tab host's
     * visibility plus its own dialog. Any other fragment goes through isVisible. The fragment must
     * not be null.
     */
    public static boolean isOnView(BaseFragment fragment) {
        if (fragment.getParentLayout() != null) {
            for (BaseFragment tab : fragment.getParentLayout().getFragmentStack()) {
                if (tab instanceof MainTabsActivity && ((MainTabsActivity) tab).getCurrentVisibleFragment() == fragment) {
                    return isVisible(tab) && !hasDialog(fragment);
                }
            }
        }
        return isVisible(fragment);
    }

    public static boolean isCovered(BaseFragment fragment) {
        INavigationLayout parentLayout = fragment == null ? null : fragment.getParentLayout();
        LaunchActivity activity = fragment != null && fragment.getParentActivity() instanceof LaunchActivity ? (LaunchActivity) fragment.getParentActivity() : null;
        INavigationLayout layersLayout = activity != null ? activity.getLayersActionBarLayout() : null;
        INavigationLayout sheet = activity != null && !activity.sheetFragmentsStack.isEmpty() ? activity.sheetFragmentsStack.get(activity.sheetFragmentsStack.size() - 1) : null;
        // Covered if the fragment is not last in its own stack or has sheets, a dialog, the
        // passcode screen, a non-empty layers layout other than its own, a top sheet stack other
        // than its own, or a visible PhotoViewer.
        return parentLayout == null ||
           parentLayout.getSafeLastFragment() != fragment ||
           BaseFragment.hasSheets(fragment) ||
           hasDialog(fragment) ||
           SharedConfig.isWaitingForPasscodeEnter ||
           layersLayout != null && layersLayout != parentLayout &&
           layersLayout.getLastFragment() != null ||
           sheet != null && sheet != parentLayout ||
           PhotoViewer.hasInstance() && PhotoViewer.getInstance().isVisible();
    }

    // the fragment currently on top: last sheet, then layers, then the fragment's own stack
    public static Object top(BaseFragment fragment) {
        // The result is Object rather than BaseFragment, so callers can compare it only by
        // identity.
        LaunchActivity activity = fragment != null && fragment.getParentActivity() instanceof LaunchActivity ? (LaunchActivity) fragment.getParentActivity() : null;
        if (activity != null && !activity.sheetFragmentsStack.isEmpty()) {
            return activity.sheetFragmentsStack.get(activity.sheetFragmentsStack.size() - 1).getLastFragment();
        }
        INavigationLayout layers = activity != null ? activity.getLayersActionBarLayout() : null;
        // The fragment's own stack is used only when there are no sheets and the layers layout is
        // empty or missing. With neither activity nor parent layout, the result is null.
        return layers != null && layers.getLastFragment() != null ? layers.getLastFragment() : fragment != null && fragment.getParentLayout() != null ? fragment.getParentLayout().getSafeLastFragment() : null;
    }

    public static boolean hasDialog(BaseFragment fragment) {
        return fragment.getVisibleDialog() != null && fragment.getVisibleDialog().isShowing();
    }

    // at least half opaque (alpha over all parents) and at least half of its width inside the root view
    public static boolean isHalfOnScreen(View view) {
        if (view == null || !view.isShown() || view.getWidth() <= 0) {
            return false;
        }
        float alpha = 1;
        // The alpha is multiplied up the parent chain, so a child at 1.0 inside a parent at 0.4
        // counts as 0.4 and fails.
        for (View cur = view; cur != null; cur = cur.getParent() instanceof View ? (View) cur.getParent() : null) {
            alpha *= cur.getAlpha();
        }
        int[] coords = new int[2];
        view.getLocationInWindow(coords);
        // Example: width 200 at x = -80 in a 1080-wide root gives min(120, 1080) - max(-80, 0) =
        // 120, which is at least 100, so it is half on screen. Only the horizontal extent is
        // checked.
        return alpha >= 0.5f &&
                Math.min(coords[0] + view.getWidth(), view.getRootView().getWidth()) -
                Math.max(coords[0], 0) >= view.getWidth() / 2f;
    }

    public static FeedTelemetry.Visit newVisit(FeedTelemetry.Attribution attribution, int[] photos, long autoplaySince) {
        // The visit start is stamped with elapsedRealtime, the same clock as longAwayEnded, so
        // isVisitOn can compare the two.
        return new FeedTelemetry.Visit(attribution, photos, autoplaySince, SystemClock.elapsedRealtime());
    }

    public static void openChat(int account, Object source) {
        screens.open(account, source);
    }

    public static void closeChat(int account, Object source) {
        screens.close(account, source);
    }

    // the source is still the latest open one and the app wasn't away long since the visit began
    public static boolean isVisitOn(int account, Object source, FeedTelemetry.Visit visit) {
        // The visit ends if another source was opened later or if a long background stay ended
        // after the visit began.
        return screens.isLatest(account, source) && longAwayEnded <= visit.since;
    }

    public static FeedTelemetry.ListViews listViews(int account) {
        // One set per account, shared by every ListViews made for it, so keys already marked as
        // sent persist across trackers.
        if (!listViewsSent.containsKey(account)) {
            listViewsSent.put(account, new HashSet<>());
        }
        return new FeedTelemetry.ListViews(SystemClock::uptimeMillis, listViewsSent.get(account), (dialogId, msgId, inList, trackerOutTimeMs) -> {
            TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-dialogId);
            // The event time is moved back to when the item entered the list. Example: server time
            // 5000, uptime 70,000 and inList 10,000 give 5000 - 60 = 4940. A chat that is missing
            // or min gives access hash 0, so peer later looks it up again or routes through via.
            FeedTelemetry.Event event = new FeedTelemetry.Event(dialogId, chat != null && !chat.min ? chat.access_hash : 0, msgId, "list_view", null, "chat_list", null, now(account) - (int) ((SystemClock.uptimeMillis() - inList) / 1000), Utilities.random.nextLong());
            // The duration runs from entering the list until the tracker reports the item out,
            // both in uptimeMillis.
            event.duration = (int) (trackerOutTimeMs - inList);
            event(account, event);
        });
    }

    /**
     * Only touched from listViews, which does no locking.
     */
    private static final HashMap<Integer, HashSet<String>> listViewsSent = new HashMap<>();
    public static final FeedTelemetry.PendingLink pendingLink = new FeedTelemetry.PendingLink();
    /**
     * Requests sent by sendAs, kept until they are answered, dropped on disconnect, taken on
     * logout or due past their deadline.
     */
    private static final FeedTelemetry.InFlight inFlight = new FeedTelemetry.InFlight();

    public static int now(int account) {
        return ConnectionsManager.getInstance(account).getCurrentTime();
    }

    private static final HashMap<String, FeedTelemetry.Outbox> outboxes = new HashMap<>();
    /**
     * Every outbox call is posted here, so outboxes and each Outbox are used only from this
     * thread.
     */
    private static final DispatchQueue queue = new DispatchQueue("feedEvents");

    public static void event(int account, FeedTelemetry.Event event) {
        enqueue(owner(account), event);
    }

    /**
     * Events from an account without an activated client are silently dropped.
     */
    private static void enqueue(String owner, FeedTelemetry.Event event) {
        if (owner != null) {
            queue.postRunnable(() -> outbox(owner).enqueue(event));
        }
    }

    public static String mediaKind(MessageObject message) {
        // Checked in this order, so the first matching test wins. Stickers give null, and anything
        // without a document that matches nothing else counts as a photo.
        if (message.isSticker() || message.isAnimatedSticker()) {
            return null;
        } else if (message.isRoundVideo()) {
            return "round";
        } else if (message.isGif()) {
            return "gif";
        } else if (message.isVideo()) {
            return "video";
        } else if (message.isVoice()) {
            return "voice";
        } else if (message.getDocument() != null) {
            return "document";
        }
        return "photo";
    }

    public static FeedTelemetry.Timed timed(int account) {
        // The owner is captured once, so finished events go to the outbox of the user who was
        // active when this Timed was made, even if the account later changes hands.
        String owner = owner(account);
        return new FeedTelemetry.Timed(SystemClock::uptimeMillis, (event, ms) -> {
            // Once the held link event finishes, it is released so that a late instant view answer
            // can no longer change it.
            if (event == ivEvent) {
                ivEvent = null;
            }
            event.duration = ms;
            enqueue(owner, event);
        });
    }

    // the event of a link waiting for the instant view answer; without instant view it becomes an external link open
    private static FeedTelemetry.Event ivEvent;
    private static String ivUrl;
    public static void hold(int account, FeedTelemetry.Event event, String url) {
        // A null url clears the pending link event, so instantViewAnswered ignores every answer.
        ivEvent = url != null ? event : null;
        ivUrl = url;
        // the outbox keeps its own copy of the event
        String owner = owner(account);
        // The copy goes through encode/decode, so the later changes from instantViewAnswered reach
        // the outbox only when Timed enqueues the finished original.
        FeedTelemetry.Event copy = FeedTelemetry.Event.decode(event.encode());
        if (owner != null) {
            queue.postRunnable(() -> outbox(owner).hold(copy));
        }
    }

    public static void instantViewAnswered(String url, boolean embedded) {
        // Only the first answer for the held url counts, because ivUrl is cleared. Embedded
        // answers leave the event unchanged.
        if (ivEvent != null && url.equals(ivUrl)) {
            ivUrl = null;
            if (!embedded) {
                ivEvent.action = "open_link";
                ivEvent.kind = "external";
            }
        }
    }

    // sends only while the account still belongs to owner; the request is tracked until answered or past deadline
    private static int sendAs(String owner, int account, TLObject request, RequestDelegate delegate, int flags, int deadline) {
        if (owner == null || !owner.equals(owner(account))) {
            return 0;
        }
        // An array lets the callback read the id, which is assigned only after sendRequestSync
        // returns.
        int[] reqId = new int[]{0};
        ConnectionsManager cm = ConnectionsManager.getInstance(account);
        reqId[0] = cm.sendRequestSync(request, (response, error) -> {
            // Posted to the UI thread, so when sendAs itself runs there, answered always comes
            // after the add below.
            AndroidUtilities.runOnUIThread(() -> inFlight.answered(account, reqId[0]));
            delegate.run(response, error);
        }, null, null, flags, ConnectionsManager.DEFAULT_DATACENTER_ID, ConnectionsManager.ConnectionTypeGeneric, true);
        // A deadline of 0 is passed as is for Outbox sends, while Reads passes one an hour ahead.
        inFlight.add(account, reqId[0], deadline);
        return reqId[0];
    }

    private static void cancel(List<int[]> cancels) {
        for (int[] pair : cancels) {
            // Each pair is an account index and a request id, as returned by inFlight.
            ConnectionsManager.getInstance(pair[0]).cancelRequest(pair[1], false);
        }
    }

    private static void cancelSent(int account, int reqId) {
        cancel(inFlight.take(account, reqId));
    }

    public static void connectionChanged(int account, int state) {
        // Any state other than connected or updating cancels what inFlight reports as dropped for
        // the account.
        if (state != ConnectionsManager.ConnectionStateConnected && state != ConnectionsManager.ConnectionStateUpdating) {
            cancel(inFlight.dropped(account));
        }
    }

    public static void loggedOut(int account) {
        cancelSent(account, 0);
    }

    public static void resume(int account) {
        String owner = owner(account);
        if (owner != null) {
            // Resumes the outbox of the account's current owner on the queue thread.
            queue.postRunnable(() -> outbox(owner).resume());
        }
    }

    // keyed by activated user id and backend
    private static String owner(int account) {
        UserConfig userConfig = UserConfig.getInstance(account);
        if (!userConfig.isClientActivated()) {
            return null;
        }
        // The "t" suffix keeps the same user id on the test backend in a separate outbox and
        // preferences key.
        return userConfig.getClientUserId() + (ConnectionsManager.getInstance(account).isTestBackend() ? "t" : "");
    }

    private static TLRPC.InputPeer peer(int account, long dialogId, long known, long via, int viaMsg) {
        // A nonzero known hash skips the lookup. A missing or min chat, or a zero hash, keeps
        // known as it is.
        TLRPC.Chat chat = known != 0 ? null : MessagesController.getInstance(account).getChat(-dialogId);
        known = chat != null && !chat.min && chat.access_hash != 0 ? chat.access_hash : known;
        if (known != 0) {
            TLRPC.TL_inputPeerChannel direct = new TLRPC.TL_inputPeerChannel();
            direct.channel_id = -dialogId;
            direct.access_hash = known;
            return direct;
        }
        // without an access hash, reach the channel through the message it was seen in
        TLRPC.InputPeer via_ = via != 0 ? MessagesController.getInstance(account).getInputPeer(via) : null;
        // A missing or empty via peer leaves no route, and the null result makes callers drop or
        // fail the item.
        if (via_ != null && !(via_ instanceof TLRPC.TL_inputPeerEmpty)) {
            TLRPC.TL_inputPeerChannelFromMessage route = new TLRPC.TL_inputPeerChannelFromMessage();
            route.peer = via_;
            route.msg_id = viaMsg;
            route.channel_id = -dialogId;
            return route;
        }
        return null;
    }

    private static FeedTelemetry.Outbox outbox(String owner) {
        FeedTelemetry.Outbox outbox = outboxes.get(owner);
        if (outbox == null) {
            // Created on first use with its Env and two millisecond timings, then kept for the
            // process lifetime.
            outboxes.put(owner, outbox = new FeedTelemetry.Outbox(new Env(owner), 1000L, 2000L));
        }
        return outbox;
    }

    private static final FeedTelemetry.Screens screens = new FeedTelemetry.Screens();

    // set when the app comes back after more than five minutes in the background
    private static long longAwayEnded;

    private static final class Env implements FeedTelemetry.Outbox.Env {
        private final String owner;

        Env(String owner) {
            this.owner = owner;
        }

        /**
         * One preferences file for all owners, with each backlog under "outbox" plus the owner
         * string.
         */
        private static SharedPreferences prefs() {
            return ApplicationLoader.applicationContext.getSharedPreferences("feed_events", Context.MODE_PRIVATE);
        }

        public void post(Runnable task, long ms) {
            queue.postRunnable(task, ms);
        }

        public void cancel(Runnable task) {
            queue.cancelRunnable(task);
        }

        public int wallSeconds() {
            // Defaults to the selected account. Otherwise the last of indexes 0 to 3 whose owner
            // matches is used.
            int account = UserConfig.selectedAccount;
            for (int a = 0; a < 4; a++) {
                if (owner.equals(FeedReports.owner(a))) {
                    account = a;
                }
            }
            return FeedReports.now(account);
        }

        public String load() {
            return prefs().getString("outbox" + owner, "");
        }

        public void save(String blob) {
            prefs().edit().putString("outbox" + owner, blob).apply();
        }

        /**
         * Builds one request from the batch. A plain event becomes one entry of reportFeedEvents.
         * The first call event instead replaces the request with a single like or dislike and
         * stops the loop.
         */
        public Runnable send(List<FeedTelemetry.Event> batch, FeedTelemetry.Outbox.Done done) {
            int account = -1;
            for (int a = 0; a < 4; a++) {
                if (owner.equals(FeedReports.owner(a))) {
                    account = a;
                }
            }
            if (account < 0) {
                // No account belongs to this owner any more, so done gets -4 on the queue thread
                // rather than inside this call.
                queue.postRunnable(() -> done.done(-4), 0);
                return null;
            }

            TLObject request = new TLRPC.TL_messages_reportFeedEvents();
            for (FeedTelemetry.Event event : batch) {
                TLRPC.InputPeer peer = peer(account, event.dialogId, event.accessHash, event.via, event.viaMsg);
                if (peer == null) {
                    // A single event without a reachable peer fails the whole batch with -3.
                    queue.postRunnable(() -> done.done(-3), 0);
                    return null;
                } else if (event.isCall()) {
                    TL_feed.TL_feed_likePost like = new TL_feed.TL_feed_likePost();
                    request = like;
                    TL_feed.TL_feed_dislikePost dislike = new TL_feed.TL_feed_dislikePost();
                    // The request stays a dislike unless the action is exactly "feed.likePost".
                    request = dislike;
                    dislike.peer = peer;
                    like.peer = peer;
                    like.msg_id = dislike.msg_id = event.msgId;
                    if (event.action.equals("feed.likePost")) {
                        request = like;
                    }
                    break;
                } else {
                    TLRPC.TL_inputFeedEvent e = new TLRPC.TL_inputFeedEvent();
                    ((TLRPC.TL_messages_reportFeedEvents) request).events.add(e);
                    e.peer = peer;
                    e.msg_id = event.msgId;
                    e.action = event.action;
                    e.surface = event.surface;
                    e.flags = 0x00000020 | 0x00000040;
                    if (event.attr != null) {
                        // Bits 0x1 and 0x2 go with a recommendation id and 0x4 with a role. A null
                        // id is sent as 0 with its bits clear.
                        e.flags |= (event.attr.role != null ? 0x00000004 : 0) | (event.attr.id != null ? 0x00000002 | 0x00000001 : 0);
                        e.recommendation_id = event.attr.id != null ? event.attr.id : 0;
                        e.recommendation_rank = event.attr.rank;
                        e.recommendation_role = event.attr.role;
                    }
                    if (event.kind != null) {
                        e.flags |= 0x00000008;
                        e.kind = event.kind;
                    }
                    if (event.duration != null) {
                        e.flags |= 0x00000010;
                        e.duration_ms = event.duration;
                    }
                    e.event_time = event.eventTime;
                    e.random_id = event.randomId;
                }
            }

            int[] reqId = new int[]{0};
            TLObject dispatch = request;
            int account_ = account;
            // Sent from the UI thread, where sendAs and inFlight run. The response status is
            // classified from the error text, the code and whether the answer is boolTrue, then
            // handed back on the queue thread.
            AndroidUtilities.runOnUIThread(() -> {
                reqId[0] = sendAs(owner, account_, dispatch, (response, error) -> {
                    String text = error != null ? error.text : null;
                    int code = error != null ? error.code : 0;
                    int status = FeedTelemetry.Outbox.classify(text, code, response instanceof TLRPC.TL_boolTrue);
                    queue.postRunnable(() -> done.done(status), 0);
                }, ConnectionsManager.RequestFlagFailOnServerErrors, 0);
                // sendAs returns 0 when the owner no longer matches, so the batch ends with -4
                // instead of waiting for a reply.
                if (reqId[0] == 0) {
                    queue.postRunnable(() -> done.done(-4), 0);
                }
            });
            // The returned canceller also runs on the UI thread, so it sees the id set there. It
            // does nothing if no request was sent.
            return () -> AndroidUtilities.runOnUIThread(() -> {
                if (reqId[0] != 0) {
                    cancelSent(account_, reqId[0]);
                }
            });
        }

        public void log(String message) {
        }
    }

    public static final class Reads implements FeedTelemetry.Reads.Sink {
        private final int account;
        private final String owner;
        public final FeedTelemetry.Reads tracker;
        /**
         * Touched only by add and flush, with nothing else guarding it.
         */
        private final ArrayList<FeedTelemetry.Metric> pending = new ArrayList<>();
        private final Runnable flush = this::flush;

        public Reads(int account, String surface) {
            this.account = account;
            owner = FeedReports.owner(account);
            tracker = new FeedTelemetry.Reads(SystemClock::uptimeMillis, surface, this);
        }

        @Override
        public void add(FeedTelemetry.Metric metric) {
            metric.eventTime = now(account);
            if (pending.isEmpty()) {
                // The first metric after an empty list schedules a flush one second later. Later
                // metrics join that same flush.
                AndroidUtilities.runOnUIThread(flush, 1000L);
            }
            pending.add(metric);
        }

        public void finish() {
            // The tracker is deactivated before the final flush, so anything it hands over then is
            // included.
            tracker.setActive(false);
            flush();
        }

        private void flush() {
            // A manual flush removes the scheduled one, so the same metrics are never flushed
            // twice.
            AndroidUtilities.cancelRunOnUIThread(flush);
            int nowSec = (int) (SystemClock.elapsedRealtime() / 1000);
            // Every request whose deadline has passed is cancelled, on the elapsedRealtime seconds
            // clock that the deadlines below use.
            cancel(inFlight.due(nowSec));

            LinkedHashMap<String, ArrayList<FeedTelemetry.Metric>> groups = new LinkedHashMap<>();
            HashMap<String, TLRPC.InputPeer> peers = new HashMap<>();
            for (FeedTelemetry.Metric metric : pending) {
                TLRPC.InputPeer peer = FeedReports.peer(account, metric.dialogId, 0, metric.via, metric.viaMsg);
                if (peer != null) {
                    // Metrics reached through a message are grouped per route. Example: dialog
                    // -100 via 5, message 7 gives "-100/5:7", while a direct peer is keyed by
                    // "-100" alone. Metrics without a peer are dropped.
                    String key = metric.dialogId + (peer instanceof TLRPC.TL_inputPeerChannelFromMessage ? "/" + metric.via + ":" + metric.viaMsg : "");
                    if (!groups.containsKey(key)) {
                        groups.put(key, new ArrayList<>());
                    }
                    groups.get(key).add(metric);
                    peers.put(key, peer);
                }
            }
            pending.clear();

            for (String key : groups.keySet()) {
                // Each group, kept in first-seen order, is split by FeedTelemetry.calls into
                // separate requests sharing its peer.
                for (List<FeedTelemetry.Metric> batch : FeedTelemetry.calls(groups.get(key))) {
                    TLRPC.TL_messages_reportReadMetrics req = new TLRPC.TL_messages_reportReadMetrics();
                    req.peer = peers.get(key);
                    req.metrics = new ArrayList<>();
                    for (FeedTelemetry.Metric metric : batch) {
                        TLRPC.TL_inputMessageReadMetric m = new TLRPC.TL_inputMessageReadMetric();
                        m.msg_id = metric.msgId;
                        m.view_id = metric.viewId;
                        m.time_in_view_ms = metric.inView;
                        m.active_time_in_view_ms = metric.active;
                        m.height_to_viewport_ratio_permille = metric.height;
                        m.seen_range_ratio_permille = metric.seen;
                        m.flags = 0;
                        // Bits 0x8 and 0x10 are always set. The recommendation bits follow the
                        // same rule as feed events.
                        m.flags |= 0x00000008 | 0x00000010;
                        m.surface = metric.surface;
                        m.event_time = metric.eventTime;
                        if (metric.attr != null) {
                            m.flags |= (metric.attr.role != null ? 0x00000004 : 0) | (metric.attr.id != null ? 0x00000002 | 0x00000001 : 0);
                            m.recommendation_id = metric.attr.id != null ? metric.attr.id : 0;
                            m.recommendation_rank = metric.attr.rank;
                            m.recommendation_role = metric.attr.role;
                        }
                        req.metrics.add(m);
                    }
                    // cancelled by a later flush if still unanswered an hour from now
                    sendAs(owner, account, req, (response, error) -> {
                    }, ConnectionsManager.RequestFlagFailOnServerErrors, nowSec + 3600);
                }
            }
        }
    }
}
