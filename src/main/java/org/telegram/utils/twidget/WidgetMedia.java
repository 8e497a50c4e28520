/*
 * Keeps one registry of widget entries for the whole process, keyed by a tg-widget: url built from
 * a chat message, an inline bot result or a bot profile, and creates a sandbox engine for an entry
 * the first time a block asks for it. Blocks attach, detach and report show and hide, and from
 * that the code picks an owner, starts, pauses, trims and measures engines. Engine events come
 * back through one shared Events object: frame heights go into a per-width cache persisted through
 * MessagesStorage, storage commits are merged into per-message JSON and written after a one second
 * delay, and requests, wallet calls, links and haptics go on to the network or the UI. Public data
 * of shown widgets is polled per account and widget id, or per account and bot for profiles, and
 * every edit is pushed into all matching entries. entries and heights are concurrent maps because
 * rendering and the storage queue both reach them; the queues, storages, waiters and polls are
 * plain collections.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.RichWidgetBlock;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Wallet.GramWalletWidget;

/** Glue between chat messages, the TG widget sandbox engine and the UI blocks. */
public final class WidgetMedia {
    /**
     * isWidgetUrl checks this prefix before every lookup by url, so an embed url of some other
     * kind never reaches the entries map.
     */
    public static final String URL_PREFIX = "tg-widget:";

    /**
     * Bounds in CSS units: clamp keeps every stored or rendered height between MIN_HEIGHT and
     * MAX_HEIGHT, and an author width is widened to at least MIN_WIDTH.
     */
    public static final int MIN_WIDTH = 200;
    public static final int MIN_HEIGHT = 50;
    public static final int MAX_HEIGHT = 600;

    private WidgetMedia() {}

    public static boolean isWidget(TLRPC.MessageMedia media) {
        return media instanceof TLRPC.TL_messageMediaWidget;
    }

    public static boolean isWidgetUrl(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    /**
     * Key of the per-message state in heights, storages and pendingWrites, e.g. account 1, dialog
     * -100, message 5 gives "1/-100/5"; the account comes first so onStateCleared and
     * onHeightsCleared can drop one account by its "1/" prefix.
     */
    private static String storageKey(int account, long dialogId, int msgId) {
        return account + "/" + dialogId + "/" + msgId;
    }

    //---- rendering ----

    /**
     * Builds the embed block which asks for the widget sandbox in a message. All addressing travels in
     * the block url itself.
     */
    public static TL_iv.RichMessage richMessage(MessageObject msgObject, TLRPC.TL_messageMediaWidget media) {
        // The payload hash is part of the url, so an edit that changes the payload gets a new
        // entry and a new engine, while an edit of the data alone keeps the url and reaches
        // entry() with a different media object.
        String url = URL_PREFIX + msgObject.currentAccount + "/" + msgObject.getDialogId() +
            "/" + msgObject.messageOwner.id + "/" + Arrays.hashCode(media.payload);
        // The entry is registered before the block exists, so find() and the height methods can
        // resolve the url as soon as the block is laid out.
        entry(msgObject, url, media);
        return layout(msgObject, url);
    }

    /** Moves every per-message engine state from the local id to the server id of a message. */
    public static void onMessageSent(int account, long dialogId, int oldId, int newId) {
        // Nothing to move when the id stays the same.
        if (oldId == newId) return;
        // Pending local storage is written under the old id first, so it is already in the
        // database when the rows are moved.
        flushStorage();
        String oldKey = storageKey(account, dialogId, oldId);
        String newKey = storageKey(account, dialogId, newId);
        // putIfAbsent keeps heights already recorded under the new id rather than overwriting them
        // with the older list; storages below follows the same rule.
        Heights h = heights.remove(oldKey);
        if (h != null) heights.putIfAbsent(newKey, h);
        JSONObject storage = storages.remove(oldKey);
        if (storage != null && !storages.containsKey(newKey)) storages.put(newKey, storage);
        // Moves the persisted storage and height rows as well, so a later loadState under the new
        // id finds them.
        MessagesStorage.getInstance(account).moveWidgetState(dialogId, oldId, newId);
        // a running engine reported its frame height against the old id; store it against the new one
        for (Entry entry : entries.values()) {
            // Only engines of this exact message without an author height; such an entry keeps its
            // old messageId and url, so its heights are written to the new key by hand.
            if (entry.account != account || entry.dialogId != dialogId || entry.messageId != oldId
                || entry.message == null || entry.height != 0) continue;
            // Frame size in pixels becomes CSS units, e.g. at density 2 a 640 by 301 px frame
            // gives width 320 and height clamp(151) = 151.
            int widthCss = css(entry.message.frameWidthPx());
            int heightCss = clamp(css(entry.message.heightPx()));
            boolean anchorBottom = entry.message.anchorBottom();
            // heightPx must be positive because clamp would turn 0 into MIN_HEIGHT; put returns
            // false for unchanged values, which skips the database write.
            if (widthCss > 0 && entry.message.heightPx() > 0 &&
                heightsOf(newKey).put(widthCss, heightCss, anchorBottom)) {
                MessagesStorage.getInstance(account).putWidgetHeight(dialogId, newId, widthCss, heightCss, anchorBottom ? 1 : 0, Heights.MAX);
            }
        }
    }

    /**
     * The bot a message belongs to: the via bot, else for a forward the original sender only when
     * it is a user peer (0 for a forward from a chat), else the sender id when it is positive,
     * otherwise 0.
     */
    private static long botOf(MessageObject msgObject) {
        TLRPC.Message m = msgObject.messageOwner;
        if (m.via_bot_id != 0) return m.via_bot_id;
        if (m.fwd_from != null) {
            return m.fwd_from.from_id instanceof TLRPC.TL_peerUser ? m.fwd_from.from_id.user_id : 0;
        }
        long from = msgObject.getFromChatId();
        return from > 0 ? from : 0;
    }

    /**
     * Returns the single entry of a url. Two threads racing here may both build an Entry, but
     * putIfAbsent lets one win, the loser adopts it, and only the winner starts loadState.
     */
    private static Entry entry(MessageObject msgObject, String url, TLRPC.TL_messageMediaWidget media) {
        Entry entry = entries.get(url);
        if (entry == null) {
            entry = new Entry(url, msgObject.currentAccount, msgObject.getDialogId(), msgObject.messageOwner.id,
                botOf(msgObject), media, false);
            // Called for every newly built entry, also for one that then loses the race.
            WidgetSandboxSession.expectSession();
            Entry existing = entries.putIfAbsent(url, entry);
            if (existing != null) {
                entry = existing;
            } else {
                loadState(entry);
            }
        } else if (entry.media != media) {
            // the message was edited
            Entry finalEntry = entry;
            // The same url with a different media object means new data for an unchanged payload;
            // the swap is posted to the UI thread, so the entry returned here still holds the old
            // media until it runs.
            AndroidUtilities.runOnUIThread(() -> {
                finalEntry.media = media;
                finalEntry.publicDataHash = media.public_data_hash;
                applyData(finalEntry, text(media.chat_data), text(media.public_data));
            });
        }
        return entry;
    }

    /**
     * Wraps the url into one embed block with empty html and an empty caption; the renderer finds
     * the widget only through that url.
     */
    private static TL_iv.RichMessage layout(MessageObject msgObject, String url) {
        TL_iv.pageBlockEmbed block = new TL_iv.pageBlockEmbed();
        block.url = url;
        block.html = "";
        block.caption = new TL_iv.PageCaption();
        block.caption.text = new TL_iv.textEmpty();
        block.caption.credit = new TL_iv.textEmpty();
        TL_iv.RichMessage richMessage = new TL_iv.RichMessage();
        richMessage.blocks.add(block);
        return richMessage;
    }

    //---- engine ----

    /** Returns the widget message with its sandbox, created synchronously on the first call. */
    public static WidgetSandboxMessage find(String url) {
        // Unknown urls, urls of another kind and a config kill switch give null, so the caller
        // shows no engine.
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        if (entry == null) return null;
        if (WidgetSandboxSession.disabledByConfig()) return null;
        // Locking the entry makes sure concurrent callers create at most one WidgetSandboxMessage
        // for it.
        synchronized (entry) {
            if (entry.message == null) {
                // The html is inflated once and cached; a payload that fails to inflate leaves
                // html null, so each later call tries again and returns null again.
                if (entry.html == null) entry.html = inflate(entry.payload);
                if (entry.html == null) return null;
                // entryOf later finds the entry again through message.file, so the url passed here
                // is what ties engine events back to this entry.
                WidgetSandboxMessage message = new WidgetSandboxMessage(ApplicationLoader.applicationContext,
                    entry.messageId, entry.url, "", entry.html, false, 1);
                // No storage yet; onStateLoaded and onStorageCommit hand it over later through
                // setSdk.
                message.setSdk(locale(), null);
                message.setProcessKey(WidgetSandboxSession.processKey(entry.account, entry.botId));
                message.setContext(contextOf(entry));
                message.setData(dataOf(entry.chatData, entry.publicData));
                // Every engine shares the same events object and is told apart by its url.
                message.setEvents(events);
                entry.message = message;
            }
            return entry.message;
        }
    }

    /**
     * No author width means the full width; otherwise the author width widened to MIN_WIDTH and
     * capped, e.g. width 150 at density 2 with 700 px available gives min(700, dp(200) = 400) =
     * 400.
     */
    public static int widgetWidthPx(String url, int maxWidthPx) {
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        return entry == null || entry.width == 0 ? maxWidthPx
            : Math.min(maxWidthPx, AndroidUtilities.dp(Math.max(MIN_WIDTH, entry.width)));
    }

    /**
     * The widget block height: the author's anchor height if set, otherwise the frame height the engine
     * reported for this width, otherwise the cached height of the nearest width, otherwise a placeholder.
     */
    public static int contentHeightPx(String url, WidgetSandboxMessage message, int widthPx) {
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        if (entry == null) return 0;
        // An author height wins over everything and is clamped, e.g. 1000 gives dp(600).
        if (entry.height > 0) return AndroidUtilities.dp(clamp(entry.height));
        // A live frame counts only when it was laid out at this width, give or take one pixel of
        // rounding; a frame of another width falls through to the cache.
        int frame = message != null && Math.abs(message.frameWidthPx() - widthPx) <= 1 ? message.heightPx() : 0;
        // The frame height is clamped in pixels here, between dp(50) and dp(600), because it is
        // already in pixels.
        if (frame > 0) return Math.min(AndroidUtilities.dp(MAX_HEIGHT), Math.max(AndroidUtilities.dp(MIN_HEIGHT), frame));
        Heights h = heights.get(entry.storageKey());
        // The cached height of the nearest remembered width, in CSS units, or 0 when nothing is
        // cached; 0 then selects the 160 placeholder.
        int heightCss = h != null ? h.near(css(widthPx)) : 0;
        // until anything is known about the widget height, take a not tiny placeholder
        return AndroidUtilities.dp(clamp(heightCss > 0 ? heightCss : 160));
    }

    /** Whether the widget keeps its bottom edge when its height changes. */
    public static boolean anchorBottom(String url, WidgetSandboxMessage message) {
        // A live frame with a height gives its own anchor; otherwise the flag of the width stored
        // most recently, false when nothing is cached.
        if (message != null && message.heightPx() > 0) return message.anchorBottom();
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        Heights h = entry == null ? null : heights.get(entry.storageKey());
        return h != null && h.anchorBottom();
    }

    /** Describes where the widget block height comes from. */
    public static String heightSource(String url, WidgetSandboxMessage message, int widthPx) {
        // Follows the same order as contentHeightPx and names the branch it takes; measureNext and
        // shownHeightsKnown treat "placeholder" and "cache of width" as a height not known yet.
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        if (entry == null) return "none";
        if (entry.height > 0) return "anchor " + entry.height;
        if (message != null && Math.abs(message.frameWidthPx() - widthPx) <= 1 && message.heightPx() > 0) return "frame";
        Heights h = heights.get(entry.storageKey());
        // nearest returns the whole width, height, anchor triple, so its width can be compared
        // with the width asked for.
        int[] pair = h != null ? h.nearest(css(widthPx)) : null;
        if (pair == null || pair[1] <= 0) return "placeholder";
        // E.g. asking at 320 when only 300 is cached gives "cache of width 300", while a cached
        // 320 gives "cache".
        return pair[0] == css(widthPx) ? "cache" : "cache of width " + pair[0];
    }

    /**
     * Pixels to CSS units by the screen density, rounded to the nearest integer.
     */
    private static int css(int px) {
        return Math.round(px / AndroidUtilities.density);
    }

    /**
     * E.g. 0 becomes 50, 30 becomes 50, 700 becomes 600 and 200 stays 200.
     */
    private static int clamp(int heightCss) {
        return Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, heightCss));
    }

    /**
     * The last frame height the engine reported per width. Seeded from the persisted cache and
     * refreshed by the engine after every new frame height.
     */
    // how many widths to remember per message
    private static final int KEEP_WIDTHS = 4;

    /**
     * Triples of width, height and anchor flag for one message, most recent first and at most MAX
     * long; the methods are synchronized because load runs on the storage queue while rendering
     * and engine events read and write the same list.
     */
    static final class Heights {
        static final int MAX = KEEP_WIDTHS;

        private final ArrayList<int[]> byWidth = new ArrayList<>();

        /**
         * Only a strictly smaller distance replaces the best, so on a tie the earlier, more recent
         * triple wins; null when the list is empty.
         */
        synchronized int[] nearest(int widthCss) {
            int[] best = null;
            for (int[] pair : byWidth) {
                if (best == null || Math.abs(pair[0] - widthCss) < Math.abs(best[0] - widthCss))
                    best = pair;
            }
            return best;
        }

        /**
         * Same search as nearest returning only the height, 0 for an empty list.
         */
        synchronized int near(int widthCss) {
            int bestDiff = Integer.MAX_VALUE, bestHeight = 0;
            for (int[] pair : byWidth) {
                int diff = Math.abs(pair[0] - widthCss);
                if (diff < bestDiff) { bestDiff = diff; bestHeight = pair[1]; }
            }
            return bestHeight;
        }

        /**
         * Reads the flag of the first triple, the one put most recently; the length check covers
         * triples shorter than three.
         */
        synchronized boolean anchorBottom() {
            return !byWidth.isEmpty() && byWidth.get(0).length > 2 && byWidth.get(0)[2] != 0;
        }

        synchronized boolean put(int widthCss, int heightCss) { return put(widthCss, heightCss, false); }

        /**
         * Moves or adds the width to the front. Unchanged values already in front return false so
         * callers skip the database write; the same width further back is removed and re-added in
         * front. E.g. with [300, 400, 500, 600] putting 350 gives [350, 300, 400, 500].
         */
        synchronized boolean put(int widthCss, int heightCss, boolean anchorBottom) {
            for (int i = 0; i < byWidth.size(); i++) {
                int[] pair = byWidth.get(i);
                if (pair[0] != widthCss) continue;
                if (pair[1] == heightCss && pair[2] == (anchorBottom ? 1 : 0) && i == 0) return false;
                byWidth.remove(i);
                break;
            }
            byWidth.add(0, new int[] { widthCss, heightCss, anchorBottom ? 1 : 0 });
            while (byWidth.size() > MAX) byWidth.remove(byWidth.size() - 1);
            return true;
        }

        /**
         * Seeds from persisted triples only while the list is empty, so heights a running engine
         * reported before the database answered are not overwritten; at most MAX are taken.
         */
        synchronized void load(ArrayList<int[]> pairs) {
            if (!byWidth.isEmpty()) return;
            for (int i = 0; i < pairs.size() && i < MAX; i++) byWidth.add(pairs.get(i));
        }
    }

    /**
     * All entries by url across accounts and surfaces; releasePage is the only place that removes
     * one, for profile entries.
     */
    private static final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Height caches by storage key, shared by every entry of the same message.
     */
    private static final ConcurrentHashMap<String, Heights> heights = new ConcurrentHashMap<>();

    /**
     * Get-or-create through putIfAbsent, so callers racing on a new key end up holding the same
     * Heights.
     */
    private static Heights heightsOf(String storageKey) {
        Heights result = heights.get(storageKey);
        if (result == null) {
            result = new Heights();
            Heights existing = heights.putIfAbsent(storageKey, result);
            if (existing != null) result = existing;
        }
        return result;
    }

    /** A widget carried by a chat message, an inline bot preview or a bot profile. */
    static final class Entry {
        final String url;
        final int account;
        final long dialogId;
        final int messageId;
        final long botId;
        /**
         * Author width and height in CSS units, 0 when the author set none; negative values become
         * 0.
         */
        final int width, height;
        final byte[] payload;
        final boolean preview;
        final boolean isCopy;
        /**
         * Query rights also need a positive message id, so a message without a server id cannot
         * query.
         */
        final boolean canQuery;
        final boolean backgroundQuery;
        // 0 if the server sent none
        final long widgetId;
        // "private" / "group" / "supergroup" / "channel", or null
        final String chatType;
        // the block that owns the engine: the one that attached last
        RichWidgetBlock owner;
        /**
         * Blocks attached now; the owner is always the one among them with the highest serial.
         */
        final ArrayList<RichWidgetBlock> attached = new ArrayList<>();
        /**
         * Created by find() and kept until the entry is dropped.
         */
        WidgetSandboxMessage message;
        String html;
        /**
         * Set once the database has answered; start waits for it, and nextToMeasure skips entries
         * without it.
         */
        boolean stateLoaded;
        /**
         * One runnable per entry, so the measuring timeout can be cancelled by identity in
         * onMeasured.
         */
        final Runnable measured = () -> onMeasured(this);
        TLRPC.TL_messageMediaWidget media;
        long publicDataHash;
        String publicData;
        String chatData;
        /**
         * Show calls minus hide calls, never below 0; several blocks can show the same widget at
         * once.
         */
        int shown;
        /**
         * Width and theme variant used when the widget runs hidden to learn its height.
         */
        int measureWidthPx;
        boolean measureOut;
        /**
         * A show that came before the state loaded; onStateLoaded starts the engine then.
         */
        boolean activateOnLoad;
        /**
         * Wall clock time of the last show or hide; trim keeps the engines with the latest values
         * running.
         */
        long lastShown;
        // the engine stopped; it is restarted on the next start until it crashes too often
        boolean dead;
        /**
         * The block registered for the url, told to lay out again when a height changes while its
         * frame is not what decides it.
         */
        RichWidgetBlock block;
        // the page that shows a profile widget
        PageHost page;
        // session to which the last log line belongs, and what was already logged
        int throttledSession, throttledLogged;
        // totals already reported to the log, for the deltas
        double throttledJsMs, throttledValidatorMs, throttledQueryMs;
        /**
         * Elapsed realtime of the last throttle log, used for the five second interval.
         */
        long throttledLoggedAt;
        /**
         * Session of the last counted crash, so one stopped session counts once, and the number of
         * crashes counted so far.
         */
        int crashedSession;
        int crashes;

        // a profile widget: bound to the bot, not to a message
        final boolean profile;

        /**
         * A preview never gets the copy flag, query rights or a chat type, whatever the media
         * says.
         */
        Entry(String url, int account, long dialogId, int messageId, long botId, TLRPC.TL_messageMediaWidget media, boolean preview) {
            this.url = url;
            this.account = account;
            this.dialogId = dialogId;
            this.messageId = messageId;
            this.botId = botId;
            width = Math.max(0, media.width);
            height = Math.max(0, media.height);
            payload = media.payload;
            this.preview = preview;
            isCopy = !preview && media.is_copy;
            canQuery = !preview && media.can_query && messageId > 0;
            backgroundQuery = !preview && media.background_query && messageId > 0;
            widgetId = media.widget_id;
            // neither a copy nor an inline preview gets a chatType
            chatType = preview || isCopy ? null : chatTypeOf(account, dialogId);
            this.media = media;
            this.profile = false;
            chatData = text(media.chat_data);
            publicData = text(media.public_data);
            publicDataHash = media.public_data_hash;
        }

        // a profile widget uses the bot id as its dialog and has no message
        Entry(String url, int account, long botId, TL_bots.TL_botProfileWidget widget) {
            // Profile rights come straight from the widget, without the positive message id rule,
            // and there is no author size.
            this.url = url;
            this.account = account;
            this.dialogId = botId;
            this.messageId = 0;
            this.botId = botId;
            width = height = 0;
            payload = widget.payload;
            preview = false;
            isCopy = false;
            canQuery = widget.can_query;
            backgroundQuery = widget.background_query;
            this.widgetId = 0;
            chatType = null;
            this.profile = true;
            chatData = text(widget.chat_data);
            publicData = text(widget.public_data);
            publicDataHash = widget.public_data_hash;
        }

        /**
         * A profile entry keys by its bot id as dialog and message 0.
         */
        String storageKey() {
            return WidgetMedia.storageKey(account, dialogId, messageId);
        }
    }

    /**
     * Reads the persisted storage and heights on the storage queue and finishes on the UI thread.
     */
    private static void loadState(Entry entry) {
        MessagesStorage storage = MessagesStorage.getInstance(entry.account);
        // a single query returns both the widget storage and the frame height cache
        storage.getStorageQueue().postRunnable(() -> {
            // state[0] is the stored local storage JSON or null, state[1] the list of height
            // triples.
            Object[] state = storage.getWidgetState(entry.dialogId, entry.messageId);
            @SuppressWarnings("unchecked")
            ArrayList<int[]> heightPairs = (ArrayList<int[]>) state[1];
            // Heights go straight into the shared cache from the storage queue; load keeps
            // anything a running engine reported meanwhile.
            if (!heightPairs.isEmpty()) heightsOf(entry.storageKey()).load(heightPairs);
            AndroidUtilities.runOnUIThread(() -> onStateLoaded(entry, (String) state[0]));
        });
    }

    /**
     * Second half of loadState, run on the UI thread once the database answered.
     */
    private static void onStateLoaded(Entry entry, String json) {
        entry.stateLoaded = true;
        String key = entry.storageKey();
        // The persisted value only seeds storage when no commit has reached memory yet, and is
        // wrapped under "local", the same shape onStorageCommit builds.
        if (json != null && !storages.containsKey(key)) {
            try {
                JSONObject storage = new JSONObject();
                storage.put("local", new JSONObject(json));
                storages.put(key, storage);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        WidgetSandboxMessage message = entry.message;
        if (message != null) {
            JSONObject storage = storages.get(key);
            // Hands the storage to an engine that find() created before the state arrived.
            message.setSdk(locale(), storage == null ? null : storage.toString());
        }
        // the cached heights have just become known
        if (entry.block != null && (message == null || message.heightPx() <= 0))
            entry.block.onResizedAway("cached heights read");
        // A show that arrived before the state is honoured now, but only if the widget is still
        // shown.
        if (entry.activateOnLoad) {
            entry.activateOnLoad = false;
            if (entry.shown > 0 && message != null) start(entry);
        }
        // The entry now counts as loaded, so it may be picked for measuring.
        measureNext();
    }

    //---- offscreen height measurement ----

    // how many hidden widgets may run at once to measure their height
    private static final int MEASURE_AT_ONCE = 3;
    /**
     * A measuring engine gives up its slot after this long even if it never reports a loaded
     * frame.
     */
    private static final long MEASURE_LIMIT_MS = 4000;

    /**
     * toMeasure holds hidden widgets waiting for a run, measuring the ones running for it, at most
     * MEASURE_AT_ONCE.
     */
    private static final ArrayList<Entry> toMeasure = new ArrayList<>();
    private static final ArrayList<Entry> measuring = new ArrayList<>();

    /**
     * Asks for a hidden widget to be run at widthPx to learn its height. One already measuring
     * only gets the new width; any other is moved to the end of the queue, so the latest request
     * is tried first.
     */
    public static void measure(String url, int widthPx, boolean out) {
        AndroidUtilities.runOnUIThread(() -> {
            Entry entry = entries.get(url);
            if (entry == null || entry.message == null) return;
            if (measuring.contains(entry)) {
                entry.measureWidthPx = widthPx;
                entry.message.setWidthPx(widthPx);
                return;
            }
            entry.measureWidthPx = widthPx;
            entry.measureOut = out;
            toMeasure.remove(entry);
            toMeasure.add(entry);
            measureNext();
        });
    }

    private static void measureNext() {
        // Stops while the app is paused; onAppPaused calls it again on resume.
        while (measuring.size() < MEASURE_AT_ONCE && !appPaused) {
            Entry entry = nextToMeasure();
            if (entry == null) return;
            toMeasure.remove(entry);
            WidgetSandboxMessage message = entry.message;
            // Dropped without a run: no engine, a stopped one, or one that is shown and so started
            // anyway.
            if (message == null || entry.dead || entry.shown > 0) continue;
            // a message whose height is already known for this width needs no live engine
            String source = heightSource(entry.url, message, entry.measureWidthPx);
            // Only a placeholder or the height of another width needs a run; an author height, a
            // matching frame or a cached height for this width is already enough.
            if (!source.equals("placeholder") && !source.startsWith("cache of width")) continue;
            message.setWidthPx(entry.measureWidthPx);
            // A default theme built for measureOut is set only when the engine has none yet.
            if (!message.hasTheme()) message.setTheme(WidgetSandboxTheme.build(null, entry.measureOut));
            // An engine already running, e.g. one kept by trim, reports its height without taking
            // a slot.
            if (message.isActive()) continue;
            measuring.add(entry);
            start(entry);
            // The timeout frees the slot through onMeasured if no frame loads in time.
            AndroidUtilities.runOnUIThread(entry.measured, MEASURE_LIMIT_MS);
        }
    }

    // the loaded entry nearest to a shown message of the same dialog
    private static Entry nextToMeasure() {
        // Picks among loaded entries the one whose message id is closest to a shown widget of the
        // same account and dialog. Entries with no shown neighbour get MAX_VALUE - 1, still below
        // the start value, so they are taken when nothing is nearer. Scanning from the end makes
        // the latest request win a tie. E.g. shown message 100, queued 98 and 130: 98 wins with
        // distance 2.
        Entry best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int i = toMeasure.size() - 1; i >= 0; i--) {
            Entry entry = toMeasure.get(i);
            if (!entry.stateLoaded) continue;
            long distance = Long.MAX_VALUE - 1;
            for (Entry other : entries.values()) {
                if (other.shown == 0 || other.account != entry.account || other.dialogId != entry.dialogId) continue;
                distance = Math.min(distance, Math.abs(other.messageId - (long) entry.messageId));
            }
            if (distance < bestDistance) { best = entry; bestDistance = distance; }
        }
        return best;
    }

    /**
     * Callbacks waiting until every shown widget has a height for its own width.
     */
    private static final ArrayList<Runnable> heightWaiters = new ArrayList<>();

    /**
     * Runs the event at once when heights are known; otherwise queues a waiter that runs after
     * timeout ms, or earlier when checkShownHeights posts it.
     */
    public static void whenShownHeightsKnown(Runnable event, long timeout) {
        if (shownHeightsKnown()) {
            event.run();
            return;
        }
        Runnable waiter = new Runnable() {
            @Override
            public void run() {
                // Whichever of the timeout and the early post comes first removes the waiter; the
                // other finds it gone, so the event runs once only.
                if (!heightWaiters.remove(this)) return;
                // Cancels the still pending timeout when the waiter ran early.
                AndroidUtilities.cancelRunOnUIThread(this);
                event.run();
            }
        };
        heightWaiters.add(waiter);
        AndroidUtilities.runOnUIThread(waiter, timeout);
    }

    /**
     * Ignores widgets that are hidden, have no engine or owner, are stopped or have loaded a
     * frame; any other one still at a placeholder or another width's cache means not known.
     */
    private static boolean shownHeightsKnown() {
        for (Entry entry : entries.values()) {
            WidgetSandboxMessage message = entry.message;
            RichWidgetBlock block = entry.owner;
            if (entry.shown == 0 || message == null || block == null || entry.dead || message.hasLoadedFrame()) continue;
            String source = heightSource(entry.url, message, block.widthPx());
            if (source.equals("placeholder") || source.startsWith("cache of width")) return false;
        }
        return true;
    }

    private static void checkShownHeights() {
        // Posts each waiter instead of running it here, over a copy because the waiters remove
        // themselves from the list.
        if (heightWaiters.isEmpty() || !shownHeightsKnown()) return;
        for (Runnable waiter : new ArrayList<>(heightWaiters)) AndroidUtilities.runOnUIThread(waiter);
    }

    /**
     * Called by the timeout, a loaded frame and a stopped engine; the remove check frees the slot
     * once only. trim follows because the measured engine now counts as parked, then the next one
     * starts.
     */
    private static void onMeasured(Entry entry) {
        AndroidUtilities.cancelRunOnUIThread(entry.measured);
        if (!measuring.remove(entry)) return;
        trim();
        measureNext();
    }

    /**
     * Per storage key a JSON object with one value per commit type; only the "local" value is
     * persisted.
     */
    private static final HashMap<String, JSONObject> storages = new HashMap<>();
    // keys whose local storage has to be written to the database, at most once per STORAGE_DELAY_MS
    private static final HashMap<String, Entry> pendingWrites = new HashMap<>();
    /**
     * One shared runnable, so cancelling and re-posting it turns a burst of commits into a single
     * write.
     */
    private static final Runnable writePending = WidgetMedia::flushStorage;
    private static final long STORAGE_DELAY_MS = 1000;

    /**
     * Writes the local part of each pending key now; a missing or empty local object is written as
     * an empty string.
     */
    private static void flushStorage() {
        AndroidUtilities.cancelRunOnUIThread(writePending);
        if (pendingWrites.isEmpty()) return;
        for (Entry entry : pendingWrites.values()) {
            JSONObject storage = storages.get(entry.storageKey());
            JSONObject local = storage == null ? null : storage.optJSONObject("local");
            String value = local == null || local.length() == 0 ? "" : local.toString();
            MessagesStorage.getInstance(entry.account).putWidgetStorage(entry.dialogId, entry.messageId, value);
        }
        pendingWrites.clear();
    }

    private static final WidgetSandboxMessage.Events events = new WidgetSandboxMessage.Events() {
        @Override
        public void onResized(WidgetSandboxMessage message) {
            Entry entry = entryOf(message);
            if (entry == null || message.heightPx() <= 0) return;
            int widthCss = css(message.frameWidthPx());
            int heightCss = clamp(css(message.heightPx()));
            boolean anchorBottom = message.anchorBottom();
            // Only message widgets without an author height are cached and persisted; previews and
            // profile widgets stay out of the cache.
            if (widthCss > 0 && entry.height == 0 && !entry.preview && !entry.profile &&
                heightsOf(entry.storageKey()).put(widthCss, heightCss, anchorBottom))
                MessagesStorage.getInstance(entry.account).putWidgetHeight(entry.dialogId, entry.messageId, widthCss, heightCss, anchorBottom ? 1 : 0, Heights.MAX);
            if (entry.block != null)
                entry.block.onResizedAway("frame off screen");
        }

        @Override
        public void onStorageCommit(WidgetSandboxMessage message, String type, JSONObject value) {
            Entry entry = entryOf(message);
            if (entry == null) return;
            String key = entry.storageKey();
            // Commits of different types are kept side by side in one object, one value per type.
            JSONObject storage = storages.get(key);
            if (storage == null) storage = new JSONObject();
            // A failing put is ignored; the object is still stored back.
            try { storage.put(type, value); } catch (Exception ignore) {}
            storages.put(key, storage);
            // every engine of the same message gets the new storage
            for (Entry e : entries.values()) {
                if (e.message != null && key.equals(e.storageKey()))
                    e.message.setSdk(locale(), storage.toString());
            }
            // Only "local" is written to the database, one second after the last commit, or
            // earlier by flushStorage.
            if ("local".equals(type)) {
                pendingWrites.put(key, entry);
                AndroidUtilities.cancelRunOnUIThread(writePending);
                AndroidUtilities.runOnUIThread(writePending, STORAGE_DELAY_MS);
            }
        }

        @Override
        public void onEngineDied(WidgetSandboxMessage message, boolean restartRequested) {
            Entry entry = entryOf(message);
            FileLog.d("widget " + message.file + ": engine process died" + (restartRequested ? ", restarting" : ""));
            // Restarts through the owning block first, else through the profile page; without a
            // restart request it only logs.
            if (restartRequested && entry != null && entry.owner != null)
                entry.owner.restartWidget();
            else if (restartRequested && entry != null && entry.page != null)
                entry.page.restartWidget();
        }

        @Override public void onRequest(WidgetSandboxMessage message, long queryId, String type, boolean createOutcome) {
            request(entryOf(message), message, queryId, type, createOutcome);
        }
        @Override public void onWallet(WidgetSandboxMessage message, long queryId, JSONObject request) {
            wallet(entryOf(message), message, queryId, request);
        }
        @Override public void onCopyText(WidgetSandboxMessage message, String text) { copyText(text); }
        // Whether the engine watches public data may have changed, so the set of polls is
        // recomputed.
        @Override public void onWatchPublicData(WidgetSandboxMessage message) { updatePolls(); }

        @Override
        public void onLoadedFrame(WidgetSandboxMessage message) {
            // A first frame may make every shown height known, and it ends a running measurement.
            checkShownHeights();
            Entry entry = entryOf(message);
            if (entry != null) onMeasured(entry);
        }

        @Override public void onFailure(WidgetSandboxMessage message, String message2) {
            FileLog.e("widget " + message.file + ": " + message2);
        }

        // Logs CPU throttling at most once per five seconds per entry, as deltas since the last
        // log. E.g. throttled 12 after 8 logged, 6000 ms later with jsMs 900 after 600: 4 tasks
        // deferred in 6000 ms, JavaScript 300 ms.
        private void logThrottled(Entry entry, WidgetSandboxMessage message, JSONObject diagnostics) {
            if (!BuildVars.LOGS_ENABLED || entry == null) return;
            int throttled = diagnostics.optInt("throttled");
            // running totals reported by the engine
            double timeJs = diagnostics.optDouble("jsMs", 0);
            double timeValidator = diagnostics.optDouble("validatorMs", 0);
            double timeQueries = diagnostics.optDouble("queryMs", 0);
            long now = SystemClock.elapsedRealtime();
            // the counters start over with a new session
            if (entry.throttledSession != message.sessions() || throttled < entry.throttledLogged) {
                entry.throttledSession = message.sessions();
                entry.throttledLogged = 0;
                entry.throttledQueryMs = entry.throttledValidatorMs = entry.throttledJsMs = 0;
                entry.throttledLoggedAt = now;
            }
            if (throttled > entry.throttledLogged) {
                // An early return keeps the old totals and time, so the skipped interval is added
                // to the next log.
                long minInterval = 5000;
                if (now - entry.throttledLoggedAt < minInterval) return;
                FileLog.d("widget " + message.file + " held by the CPU quota: " + (throttled - entry.throttledLogged) + " tasks deferred in " + (now - entry.throttledLoggedAt) + " ms" +
                    " (JavaScript " + Math.round(timeJs - entry.throttledJsMs) + " ms, validator " + Math.round(timeValidator - entry.throttledValidatorMs) + " ms, layout queries " + Math.round(timeQueries - entry.throttledQueryMs) + " ms" +
                    "; " + throttled + " deferred in all); last: " + diagnostics.optString("throttle"));
                entry.throttledLogged = throttled;
            }
            // Also reached when nothing new was throttled, so the next deltas and interval count
            // from now.
            entry.throttledJsMs = timeJs;
            entry.throttledValidatorMs = timeValidator;
            entry.throttledQueryMs = timeQueries;
            entry.throttledLoggedAt = now;
        }

        @Override public void onDiagnostics(WidgetSandboxMessage message, JSONObject diagnostics) {
            logThrottled(entryOf(message), message, diagnostics);
            // A non-empty "dead" reason means the engine stopped.
            String dead = diagnostics.optString("dead");
            if (TextUtils.isEmpty(dead)) return;
            Entry entry = entryOf(message);
            // The session check counts each stopped session once even if it reports the reason
            // again.
            if (entry == null || entry.crashedSession == message.sessions()) return;
            entry.crashedSession = message.sessions();
            entry.crashes++;
            // start() brings a dead entry back until it has crashed MAX_CRASHES times.
            entry.dead = true;
            FileLog.d("widget " + message.file + " stopped (" + entry.crashes + "): " + dead);
            // a stopped engine will never report anything again, so it must not occupy a measuring slot
            onMeasured(entry);
            checkShownHeights();
        }

        @Override public void onAction(WidgetSandboxMessage message, JSONObject payload) {
            Entry entry = entryOf(message);
            String action = payload.optString("kind");
            // A link of kind openTelegramLink opens at once, a plain openLink goes through a
            // confirmation dialog.
            if ("openLink".equals(action) || "openTelegramLink".equals(action)) {
                openLink(payload.optString("url"), "openTelegramLink".equals(action));
            } else if ("haptic".equals(action)) {
                // Haptics only for a shown widget, on the owner's view or else on the profile
                // page's view.
                if (entry == null || entry.shown == 0) return;
                View view = entry.owner != null ? entry.owner.hostView() : entry.page != null ? entry.page.hostView() : null;
                if (view != null) {
                    String kind = payload.optString("haptic");
                    view.performHapticFeedback("selection".equals(kind) ? 4 : "notification".equals(kind) ? 16 : 3);
                }
            }
        }
    };

    // how many hidden widgets keep their engine running
    private static final int KEEP_RUNNING = 4;
    // how many hidden widgets keep their snapshot
    private static final int KEEP_SNAPSHOTS = 12;

    /**
     * Runs on the UI thread and does nothing unless the config disables widgets; then queued
     * measurements are dropped, sessions unloaded, and find() returns null from then on.
     */
    public static void onKillSwitch() {
        AndroidUtilities.runOnUIThread(() -> {
            if (!WidgetSandboxSession.disabledByConfig()) return;
            toMeasure.clear();
            for (Entry entry : entries.values()) {
                if (entry.message != null && entry.message.hasSession()) entry.message.unload();
            }
        });
    }

    /**
     * Set while the app is in background: it stops measuring and polling and is passed on to each
     * engine.
     */
    private static boolean appPaused;

    /** Drops the cached heights and widget storages of an account. */
    public static void onStateCleared(int account) {
        // Clears in-memory state by account prefix on the UI thread; pending writes of that
        // account are discarded, not flushed.
        AndroidUtilities.runOnUIThread(() -> {
            String prefix = account + "/";
            removeAccount(heights.keySet(), prefix);
            removeAccount(storages.keySet(), prefix);
            removeAccount(pendingWrites.keySet(), prefix);
        });
    }

    /**
     * Drops the cached heights of an account and forgets the engines of its widgets that no block
     * is attached to.
     */
    public static void onHeightsCleared(int account) {
        AndroidUtilities.runOnUIThread(() -> {
            removeAccount(heights.keySet(), account + "/");
            for (Entry entry : entries.values()) {
                // Only engines without any attached block are forgotten, so attached ones keep
                // running.
                if (entry.account == account && entry.attached.isEmpty() && entry.message != null)
                    entry.message.forget();
            }
        });
    }

    /**
     * Removing through a key set iterator removes the entry from the backing map.
     */
    private static void removeAccount(Set<String> keys, String prefix) {
        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
            if (iterator.next().startsWith(prefix)) iterator.remove();
        }
    }

    public static RichWidgetBlock registered(String url) {
        Entry entry = entries.get(url);
        return entry == null ? null : entry.block;
    }

    /**
     * The last block registered for a url replaces any earlier one.
     */
    public static void register(String url, RichWidgetBlock block) {
        Entry entry = entries.get(url);
        if (entry != null) entry.block = block;
    }

    /**
     * Attaches the block to its widget. Returns false if a newer block is already attached: only
     * the newest one may own the engine.
     */
    public static boolean attach(String url, RichWidgetBlock block) {
        Entry entry = entries.get(url);
        // An unknown url has no engine to own, so the block may go ahead.
        if (entry == null) return true;
        if (!entry.attached.contains(block)) entry.attached.add(block);
        // An older block attaching after a newer one stays in the list but does not take the
        // engine.
        if (newest(entry.attached) != block) return false;
        RichWidgetBlock previous = entry.owner;
        entry.owner = block;
        // The displaced owner is demoted so only the new owner drives the engine.
        if (previous != null && previous != block) previous.demote();
        return true;
    }

    public static void detach(String url, RichWidgetBlock block) {
        Entry entry = entries.get(url);
        if (entry == null) return;
        entry.attached.remove(block);
        // When the owner leaves, the newest remaining block takes over and is promoted; with none
        // left the owner becomes null.
        if (entry.owner == block) {
            entry.owner = newest(entry.attached);
            if (entry.owner != null) entry.owner.promote();
        }
    }

    /**
     * The highest serial wins; null for an empty list.
     */
    private static RichWidgetBlock newest(ArrayList<RichWidgetBlock> blocks) {
        RichWidgetBlock best = null;
        for (RichWidgetBlock b : blocks) {
            if (best == null || b.serial > best.serial) best = b;
        }
        return best;
    }

    /**
     * Counts the show, starts the engine or defers the start until the state is loaded, then
     * rebalances parked engines and polls.
     */
    public static void onShown(WidgetSandboxMessage message) {
        Entry entry = entryOf(message);
        if (entry == null) return;
        entry.shown++;
        entry.lastShown = System.currentTimeMillis();
        // A show while the app is in background leaves the engine paused.
        message.setPaused(appPaused);
        if (entry.stateLoaded) start(entry);
        else entry.activateOnLoad = true;
        trim();
        updatePolls();
    }

    private static void start(Entry entry) {
        WidgetSandboxMessage message = entry.message;
        // A stopped engine is unloaded and activated again unless it has already crashed
        // MAX_CRASHES times; then it stays stopped.
        if (entry.dead) {
            if (entry.crashes >= MAX_CRASHES) return;
            entry.dead = false;
            message.unload();
        }
        message.activate();
    }

    // a widget that stopped this many times is not restarted again
    private static final int MAX_CRASHES = 2;

    public static void onHidden(WidgetSandboxMessage message) {
        Entry entry = entryOf(message);
        if (entry == null) return;
        // Floored at 0 so a surplus hide cannot make the count negative.
        entry.shown = Math.max(0, entry.shown - 1);
        entry.lastShown = System.currentTimeMillis();
        trim();
        // Pending local storage is written as soon as a widget leaves the screen.
        flushStorage();
        updatePolls();
    }

    public static void onAppPaused(boolean paused) {
        // Repeats are ignored so the flush and the queue restart run only on a real change.
        if (appPaused == paused) return;
        appPaused = paused;
        for (Entry entry : entries.values()) {
            if (entry.message != null) entry.message.setPaused(paused);
        }
        if (paused) flushStorage();
        else measureNext();  // the queue has been waiting in background
        updatePolls();
    }

    // unloads and drops snapshots of the hidden widgets shown longest ago
    private static void trim() {
        // Parked means an engine that is neither shown nor measuring. Sorted by latest lastShown
        // first: from the fifth on it is unloaded, from the thirteenth on its snapshot is dropped
        // as well. E.g. 14 parked: 10 unloaded, 2 of them also lose the snapshot.
        ArrayList<Entry> parked = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.message != null && entry.shown == 0 && !measuring.contains(entry)) parked.add(entry);
        }
        Collections.sort(parked, (a, b) -> Long.compare(b.lastShown, a.lastShown));
        for (int i = 0; i < parked.size(); i++) {
            WidgetSandboxMessage message = parked.get(i).message;
            if (i >= KEEP_RUNNING) message.unload();
            if (i >= KEEP_SNAPSHOTS) message.dropSnapshot();
        }
    }

    /**
     * Maps an engine back to its entry through its file, the url it was created with.
     */
    private static Entry entryOf(WidgetSandboxMessage message) {
        return message == null ? null : entries.get(message.file);
    }

    private static String locale() {
        // Any failure reading the locale gives null instead of an exception.
        try {
            return LocaleController.getInstance().getCurrentLocale().toLanguageTag();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns empty strings into null, so empty and missing data compare equal in applyData.
     */
    private static String text(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static String chatTypeOf(int account, long dialogId) {
        // User dialogs are private; a chat not in the cache gives null, otherwise group,
        // supergroup or channel by its flags.
        if (DialogObject.isUserDialog(dialogId)) return "private";
        // Chat dialog ids are negative here, hence the negated id for the chat lookup.
        TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-dialogId);
        if (chat == null) return null;
        if (!ChatObject.isChannel(chat)) return "group";
        return chat.megagroup ? "supergroup" : "channel";
    }

    /** The chat data and public data of the widget as JSON for the engine. */
    private static String dataOf(String chatData, String publicData) {
        // Missing values are sent as JSON null; any failure gives an empty object.
        try {
            JSONObject data = new JSONObject();
            data.put("chatData", chatData == null ? JSONObject.NULL : chatData);
            data.put("publicData", publicData == null ? JSONObject.NULL : publicData);
            return data.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Flags telling the engine what it may do; chatType and surface are added only when they
     * apply, and any failure gives an empty object.
     */
    private static String contextOf(Entry entry) {
        try {
            JSONObject context = new JSONObject();
            context.put("isCopy", entry.isCopy);
            context.put("canQuery", entry.canQuery);
            context.put("backgroundQuery", entry.backgroundQuery);
            context.put("preview", entry.preview);
            context.put("wallet", walletAvailable(entry));
            if (entry.chatType != null) context.put("chatType", entry.chatType);
            if (entry.profile) context.put("surface", "profile");
            // only a widget that can query gets the viewer
            TLRPC.User user = entry.canQuery ? UserConfig.getInstance(entry.account).getCurrentUser() : null;
            if (user != null) {
                JSONObject viewer = new JSONObject();
                viewer.put("id", user.id);
                if (!TextUtils.isEmpty(user.first_name)) viewer.put("firstName", user.first_name);
                if (!TextUtils.isEmpty(user.last_name)) viewer.put("lastName", user.last_name);
                String username = UserObject.getPublicUsername(user);
                if (!TextUtils.isEmpty(username)) viewer.put("username", username);
                viewer.put("isPremium", user.premium);
                context.put("viewer", viewer);
            }
            return context.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Applies edited widget data of a message to its entries; a null value keeps the current one. */
    public static void onDataEdited(int account, long dialogId, int msgId, String publicData, long publicDataHash, String chatData) {
        for (Entry entry : entries.values()) {
            // Previews are skipped; a null publicData keeps the hash and the data, and a null
            // chatData keeps the chat data.
            if (entry.preview || entry.account != account || entry.dialogId != dialogId || entry.messageId != msgId) continue;
            if (publicData != null) {
                entry.publicDataHash = publicDataHash;
                if (entry.media != null) entry.media.public_data_hash = publicDataHash;
            }
            applyData(entry, chatData != null ? text(chatData) : entry.chatData,
                publicData != null ? text(publicData) : entry.publicData);
        }
    }

    private static void applyData(Entry entry, String chatData, String publicData) {
        // Does nothing when both values are unchanged; otherwise the entry, its media object and
        // its engine all get the new values.
        if (TextUtils.equals(entry.chatData, chatData) && TextUtils.equals(entry.publicData, publicData)) return;
        entry.chatData = chatData;
        entry.publicData = publicData;
        if (entry.media != null) {
            entry.media.chat_data = chatData;
            entry.media.public_data = publicData;
            // The hash is taken from the entry, so callers set entry.publicDataHash before they
            // call.
            entry.media.public_data_hash = entry.publicDataHash;
        }
        if (entry.message != null) entry.message.setData(dataOf(chatData, publicData));
    }

    //---- inline bot preview ----

    /** Registers the widget of an inline bot result as a preview entry and returns its url. */
    public static String previewUrl(int account, TLRPC.BotInlineResult result) {
        // Account, query id, result id and payload hash form the url, so repeated calls for one
        // result reuse its entry.
        TLRPC.TL_botInlineMessageWidget widget = (TLRPC.TL_botInlineMessageWidget) result.send_message;
        String url = URL_PREFIX + "preview/" + account + "/" + result.query_id + "/" + result.id + "/" +
            Arrays.hashCode(widget.payload);
        if (!entries.containsKey(url)) {
            TLRPC.TL_messageMediaWidget media = new TLRPC.TL_messageMediaWidget();
            media.width = widget.width;
            media.height = widget.height;
            media.payload = widget.payload;
            media.public_data = widget.public_data;
            media.public_data_hash = widget.public_data_hash;
            media.chat_data = widget.chat_data;
            media.widget_id = widget.widget_id;
            // Dialog, message and bot are 0 for a preview, and it is marked loaded at once because
            // nothing is persisted for it.
            Entry entry = new Entry(url, account, 0, 0, 0, media, true);
            entry.stateLoaded = true;
            entries.putIfAbsent(url, entry);
        }
        return url;
    }

    /** The embed block of an inline bot preview with the widget. */
    public static TL_iv.RichMessage previewRichMessage(int account, TLRPC.BotInlineResult result) {
        return layout(null, previewUrl(account, result));
    }

    //---- bot profile ----

    /** Returns the engine for the profile widget of a bot, creating its entry on the first call. */
    public static WidgetSandboxMessage profileWidget(int account, long botId, TL_bots.TL_botProfileWidget widget) {
        if (widget == null || widget.payload == null) return null;
        // The query flags are part of the url, so a change of rights creates a new entry and
        // engine instead of reusing one with the old rights.
        String url = URL_PREFIX + "profile/" + account + "/" + botId + "/" +
            Arrays.hashCode(widget.payload) + "/" +
            (widget.can_query ? '1' : '0') + (widget.background_query ? '1' : '0');
        Entry entry = entries.get(url);
        if (entry == null) {
            entry = new Entry(url, account, botId, widget);
            entries.put(url, entry);
            loadState(entry);
        } else {
            // A known profile widget only takes the fresh data and hash.
            entry.publicDataHash = widget.public_data_hash;
            applyData(entry, text(widget.chat_data), text(widget.public_data));
        }
        // find creates the engine on the first call and returns the cached one afterwards.
        return find(url);
    }

    /**
     * Implemented by the page that shows a profile widget; haptics and engine restarts go through
     * it.
     */
    public interface PageHost {
        View hostView();
        void restartWidget();
    }

    /** The page that shows the widget, so a dead engine can be restarted through it. */
    public static void setPage(WidgetSandboxMessage message, PageHost host) {
        Entry entry = entryOf(message);
        if (entry != null) entry.page = host;
    }

    /** The page of a profile widget is closing: the entry and its engine are released. */
    public static void releasePage(WidgetSandboxMessage message) {
        Entry entry = entryOf(message);
        // Only profile entries are released; message entries stay for their blocks.
        if (entry == null || !entry.profile) return;
        // Pending storage is written before the entry is dropped.
        flushStorage();
        entry.page = null;
        entries.remove(entry.url);
        message.release();
        updatePolls();
    }

    /** Applies edited chat data to the profile widgets of a bot. */
    public static void onProfileDataEdited(int account, long botId, String chatData) {
        for (Entry entry : entries.values()) {
            // Public data is left as it is; only the chat data changes.
            if (entry.profile && entry.account == account && entry.botId == botId)
                applyData(entry, text(chatData), entry.publicData);
        }
    }

    public static boolean isPreview(String url) {
        Entry entry = isWidgetUrl(url) ? entries.get(url) : null;
        return entry != null && entry.preview;
    }

    //---- requests to the bot ----

    private static void request(Entry entry, WidgetSandboxMessage message, long queryId, String payload, boolean createOutcome) {
        // Answered with code 3 when the entry cannot query, or when a wallet outcome is asked for
        // without a wallet.
        if (entry == null || !entry.canQuery || (createOutcome && !walletAvailable(entry))) {
            message.answerRequest(queryId, 3, null);
            return;
        }
        TLRPC.TL_widgetQueryTypeData queryType = new TLRPC.TL_widgetQueryTypeData();
        queryType.with_wallet = createOutcome;
        // The payload string is sent as its UTF-8 bytes in a plain data query, with_wallet set
        // from createOutcome.
        query(entry, message, queryId, queryType, payload.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends one query to the bot and answers the request of the message. A request is answered only
     * once, so a reply arriving past the deadline is dropped.
     */
    private static void query(Entry entry, WidgetSandboxMessage message, long queryId, TLRPC.WidgetQueryType queryType, byte[] dataBytes) {
        // Single element arrays let the timeout and the reply share the waiting flag and the
        // request id; both run on the UI thread, so whichever comes first answers and the other
        // returns.
        boolean[] waiting = new boolean[] {true};
        int[] requestId = new int[1];
        ConnectionsManager connections = ConnectionsManager.getInstance(entry.account);
        Runnable timeout = () -> {
            if (!waiting[0]) return;
            waiting[0] = false;
            connections.cancelRequest(requestId[0], true);
            message.answerRequest(queryId, 3, null);
        };
        sendQuery(entry, queryType, dataBytes, requestId, (res, err) -> {
            if (!waiting[0]) return;  // already timed out
            waiting[0] = false;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            // Success answers 0 with the result text, or null when the text is empty.
            if (res != null)
                message.answerRequest(queryId, 0, text(res.result));
            else {
                String errText = err != null ? err.text : "";
                int result = 3;
                // WIDGET_RESPONSE_TIMEOUT gives 1, any FLOOD_WAIT error 2, every other or missing
                // error 3.
                if ("WIDGET_RESPONSE_TIMEOUT".equals(errText)) result = 1;
                else if (errText != null && errText.startsWith("FLOOD_WAIT")) result = 2;
                message.answerRequest(queryId, result, null);
            }
        });
        // The deadline starts after the request was sent.
        AndroidUtilities.runOnUIThread(timeout, REQUEST_LIMIT_MS);
    }

    private static final long REQUEST_LIMIT_MS = 30_000;

    // per account: the server rejected the current query method, so the legacy one is used
    private static final boolean[] legacyQuery = new boolean[4];

    private static void sendQuery(Entry entry, TLRPC.WidgetQueryType queryType, byte[] dataBytes, int[] requestId, Utilities.Callback2<TLRPC.TL_messages_botWidgetQueryAnswer, TLRPC.TL_error> done) {
        // plain means a data query without wallet, the only kind the legacy method carries; any
        // other query on a legacy account fails at once with WIDGET_QUERY_TYPE_UNSUPPORTED, posted
        // so done never runs before sendQuery returns.
        boolean plain = queryType instanceof TLRPC.TL_widgetQueryTypeData && !((TLRPC.TL_widgetQueryTypeData) queryType).with_wallet;
        boolean legacy = legacyQuery[entry.account];
        if (legacy && !plain) {
            TLRPC.TL_error error = new TLRPC.TL_error();
            error.code = 400;
            error.text = "WIDGET_QUERY_TYPE_UNSUPPORTED";
            AndroidUtilities.runOnUIThread(() -> done.run(null, error));
            return;
        }
        // Profile widgets use the bot method, which has no legacy fallback.
        if (entry.profile) {
            TL_bots.getProfileWidgetQueryAnswer answer = new TL_bots.getProfileWidgetQueryAnswer();
            answer.bot = MessagesController.getInstance(entry.account).getInputUser(entry.botId);
            answer.query_type = queryType;
            answer.data = dataBytes;
            requestId[0] = ConnectionsManager.getInstance(entry.account).sendRequestTyped(answer,
                AndroidUtilities::runOnUIThread, (res, err) -> done.run(res, err));
            return;
        }
        TLRPC.TL_messages_getBotWidgetQueryAnswer answer;
        if (legacy) {
            answer = new TLRPC.TL_messages_getBotWidgetQueryAnswer_layer233();
        } else {
            answer = new TLRPC.TL_messages_getBotWidgetQueryAnswer();
        }
        answer.peer = MessagesController.getInstance(entry.account).getInputPeer(entry.dialogId);
        answer.msg_id = entry.messageId;
        answer.query_type = queryType;
        answer.data = dataBytes;
        requestId[0] = ConnectionsManager.getInstance(entry.account).sendRequestTyped(answer,
            AndroidUtilities::runOnUIThread, (res, err) -> {
            // the server does not know the current method: switch the account to the legacy one and retry
            if (!legacy && err != null && err.text != null &&
                (err.text.startsWith("INPUT_METHOD_INVALID") || err.text.startsWith("INPUT_CONSTRUCTOR_INVALID"))) {
                legacyQuery[entry.account] = true;
                // The retry writes its id into the same requestId slot, so the timeout in query
                // cancels the retry; a non-plain retry now fails at once.
                sendQuery(entry, queryType, dataBytes, requestId, done);
                return;
            }
            done.run(res, err);
        });
    }

    //---- wallet ----

    private static boolean walletAvailable(Entry entry) {
        // Needs query rights, a non-preview entry and the wallet flag of the server config.
        return entry.canQuery && !entry.preview &&
            MessagesController.getInstance(entry.account).config.walletAvailable.get();
    }

    private static void wallet(Entry entry, WidgetSandboxMessage message, long queryId, JSONObject payload) {
        // Code 5 when the entry, the bot or the wallet is missing or the user is not a bot, 3 when
        // there is no screen to open on; otherwise the wallet sheet answers.
        TLRPC.User bot = entry == null || entry.botId == 0 ? null :
            MessagesController.getInstance(entry.account).getUser(entry.botId);
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        if (entry == null || !walletAvailable(entry) || bot == null || !bot.bot) {
            message.answerRequest(queryId, 5, null);
            return;
        }
        if (fragment == null || fragment.getContext() == null) {
            message.answerRequest(queryId, 3, null);
            return;
        }
        // The request's data string is sent again as the query data, together with the outcome the
        // wallet sheet chose.
        byte[] dataBytes = payload.optString("data").getBytes(StandardCharsets.UTF_8);
        GramWalletWidget.open(fragment.getContext(), entry.account, bot, payload, fragment.getResourceProvider(), new GramWalletWidget.Delegate() {
            @Override
            public void sendOutcome(TLRPC.WidgetQueryType outcome) {
                query(entry, message, queryId, outcome, dataBytes);
            }
            @Override
            public void rejected() {
                message.answerRequest(queryId, 4, null);
            }
            @Override
            public void badRequest() {
                message.answerRequest(queryId, 5, null);
            }
            @Override
            public void failed() {
                message.answerRequest(queryId, 3, null);
            }
        });
    }

    //---- copy ----

    private static void copyText(String text) {
        // Empty text is not copied.
        if (TextUtils.isEmpty(text)) return;
        AndroidUtilities.addToClipboard(text);
        // The bulletin appears only when shouldShowClipboardToast allows it and a fragment is
        // open.
        BaseFragment fragment = AndroidUtilities.shouldShowClipboardToast() ? LaunchActivity.getSafeLastFragment() : null;
        if (fragment == null) return;
        // The bulletin shows at most 80 characters, followed by an ellipsis when cut.
        String preview = text.length() > 80 ? text.substring(0, 80) + "\u2026" : text;
        BulletinFactory.of(fragment)
            .createSimpleBulletin(R.raw.copy, LocaleController.formatString(R.string.WidgetTextCopied, preview))
            .show();
    }

    //---- open link ----

    // only one link confirmation at a time
    private static boolean linkDialogShown;

    /**
     * Links are opened on the last fragment's activity; without one nothing happens.
     */
    private static void openLink(String url, boolean trusted) {
        if (TextUtils.isEmpty(url) || linkDialogShown) return;
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        if (fragment == null || fragment.getParentActivity() == null) return;
        Context context = fragment.getParentActivity();
        // Trusted links skip the confirmation dialog.
        if (trusted) {
            Browser.openUrl(context, url);
            return;
        }
        linkDialogShown = true;
        AlertDialog dialog = new AlertDialog.Builder(context, fragment.getResourceProvider())
            .setTitle(LocaleController.getString(R.string.WidgetOpenLinkTitle))
            .setMessage(LocaleController.formatString(R.string.WidgetOpenLinkText, url))
            .setPositiveButton(LocaleController.getString(R.string.Open), (d, b) -> Browser.openUrl(context, url, true, false))
            .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
            .create();
        // The flag is cleared on dismiss, or right away when the fragment did not show the dialog.
        dialog.setOnDismissListener(d -> linkDialogShown = false);
        if (fragment.showDialog(dialog) == null) linkDialogShown = false;
    }

    //---- polling for public data ----

    // bounds for the poll period the server asks for
    private static final int POLL_MIN_S = 5;
    /**
     * The period from the server is bounded to POLL_MIN_S..POLL_MAX_S, and POLL_DEFAULT_S is used
     * before the first answer or when the server sends none.
     */
    private static final int POLL_MAX_S = 3600;
    private static final int POLL_DEFAULT_S = 30;

    // one poll per account and widget id, or per account and bot for profile widgets
    private static final HashMap<String, Poll> polls = new HashMap<>();

    /**
     * One polling loop: its runnable re-posts itself after each answer, and its hash goes out with
     * the next request.
     */
    private static final class Poll {
        final int account;
        final long widgetId;
        final long botId;
        final Runnable run = () -> poll(Poll.this);
        int requestId;
        /**
         * Starts as the entry's hash and follows each answer that carries data.
         */
        long hash;
        int periodS = POLL_DEFAULT_S;

        Poll(int account, long widgetId, long botId) {
            this.account = account;
            this.widgetId = widgetId;
            this.botId = botId;
        }

        /**
         * Must give the same string as pollKey, because poll() compares the map's poll for this
         * key with itself to see whether it was switched off.
         */
        String key() {
            return botId != 0 ? account + "/bot" + botId : account + "/" + widgetId;
        }
    }

    private static String pollKey(Entry entry) {
        return entry.profile ? entry.account + "/bot" + entry.botId : entry.account + "/" + entry.widgetId;
    }

    private static void updatePolls() {
        // Wanted polls: shown, non-preview entries with a widget id or a profile whose engine
        // watches public data, and none while the app is paused.
        HashMap<String, Entry> wanted = new HashMap<>();
        for (Entry entry : entries.values()) {
            if ((entry.widgetId == 0 && !entry.profile) || entry.preview || entry.shown == 0 || appPaused
                || entry.message == null || !entry.message.watchesPublicData()) continue;
            wanted.put(pollKey(entry), entry);
        }
        // Stops polls that are no longer wanted, cancelling the pending tick and any request in
        // flight.
        for (Iterator<Map.Entry<String, Poll>> iterator = polls.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Poll> entry = iterator.next();
            if (wanted.containsKey(entry.getKey())) continue;
            Poll poll = entry.getValue();
            AndroidUtilities.cancelRunOnUIThread(poll.run);
            if (poll.requestId != 0) ConnectionsManager.getInstance(poll.account).cancelRequest(poll.requestId, true);
            iterator.remove();
        }
        // Starts each missing poll with the sample entry's hash; its first tick comes after the
        // default 30 s.
        for (Map.Entry<String, Entry> pair : wanted.entrySet()) {
            if (polls.containsKey(pair.getKey())) continue;
            Entry sample = pair.getValue();
            Poll poll = new Poll(sample.account, sample.widgetId, sample.profile ? sample.botId : 0);
            poll.hash = sample.publicDataHash;
            polls.put(pair.getKey(), poll);
            AndroidUtilities.runOnUIThread(poll.run, poll.periodS * 1000L);
        }
    }

    private static void poll(Poll poll) {
        // Finds a shown entry to address the request; with none the polls are recomputed and this
        // loop ends.
        Entry entry = null;
        for (Entry e : entries.values()) {
            if (e.account != poll.account || e.preview || e.shown == 0) continue;
            if (poll.botId != 0 ? e.profile && e.botId == poll.botId : e.widgetId == poll.widgetId && e.messageId > 0) { entry = e; break; }
        }
        if (entry == null) { updatePolls(); return; }
        TLMethod request;
        if (poll.botId != 0) {
            TL_bots.getProfileWidgetPublicData profileRequest = new TL_bots.getProfileWidgetPublicData();
            profileRequest.bot = MessagesController.getInstance(entry.account).getInputUser(poll.botId);
            profileRequest.hash = poll.hash;
            request = profileRequest;
        } else {
            TLRPC.TL_messages_getWidgetPublicData chatRequest = new TLRPC.TL_messages_getWidgetPublicData();
            chatRequest.peer = MessagesController.getInstance(entry.account).getInputPeer(entry.dialogId);
            chatRequest.msg_id = entry.messageId;
            chatRequest.hash = poll.hash;
            request = chatRequest;
        }
        poll.requestId = ConnectionsManager.getInstance(poll.account).sendRequest(request, (res, err) -> {
            AndroidUtilities.runOnUIThread(() -> {
                // Any other response, or an error, counts as no answer.
                TLObject responseObj = res instanceof TLRPC.messages_WidgetPublicData ? res : null;
                poll.requestId = 0;
                if (polls.get(poll.key()) != poll) return;  // switched off in the meantime
                if (responseObj != null) {
                    TLRPC.messages_WidgetPublicData response = (TLRPC.messages_WidgetPublicData) responseObj;
                    // E.g. 0 or less gives 30, 2 gives 5 and 7200 gives 3600.
                    poll.periodS = response.period <= 0 ? POLL_DEFAULT_S : Math.max(POLL_MIN_S, Math.min(POLL_MAX_S, response.period));
                    // Only this answer type carries new data and hash; any other answer only sets
                    // the period.
                    if (response instanceof TLRPC.TL_messages_widgetPublicData) {
                        TLRPC.TL_messages_widgetPublicData data = (TLRPC.TL_messages_widgetPublicData) response;
                        poll.hash = data.hash;
                        if (poll.botId != 0) onProfilePublicData(poll.account, poll.botId, data.data, data.hash);
                        else onPublicData(poll.account, poll.widgetId, data.data, data.hash);
                    }
                }
                // Reschedules after errors too, at the last known period.
                AndroidUtilities.runOnUIThread(poll.run, poll.periodS * 1000L);
            });
        });
    }

    /**
     * Every profile entry of this bot takes the data and hash.
     */
    private static void onProfilePublicData(int account, long botId, String data, long hash) {
        String text = text(data);
        for (Entry entry : entries.values()) {
            if (entry.profile && entry.account == account && entry.botId == botId) {
                entry.publicDataHash = hash;
                applyData(entry, entry.chatData, text);
            }
        }
        TLRPC.UserFull userFull = MessagesController.getInstance(account).getUserFull(botId);
        // keep the cached profile in step with the polled data
        if (userFull != null && userFull.bot_profile_widget != null) {
            userFull.bot_profile_widget.public_data = data;
            userFull.bot_profile_widget.public_data_hash = hash;
        }
    }

    private static void onPublicData(int account, long widgetId, String data, long hash) {
        String text = text(data);
        for (Entry entry : entries.values()) {
            if (entry.account != account || entry.widgetId != widgetId || entry.preview) continue;
            // Entries already up to date are skipped, so the database is not rewritten for
            // unchanged data.
            if (TextUtils.equals(entry.publicData, text) && entry.publicDataHash == hash) continue;
            entry.publicDataHash = hash;
            applyData(entry, entry.chatData, text);
            if (entry.media != null) entry.media.public_data_hash = hash;
            // Persists the new data with the message, an empty string when there is none.
            MessagesStorage.getInstance(account).updateMessageWidgetData(entry.dialogId, entry.messageId,
                data == null ? "" : data, hash, null);
        }
    }

    /** The most html bytes a payload may inflate to, 16 MiB; a larger one fails as a broken payload. */
    private static final int MAX_HTML_BYTES = 16 << 20;

    // the payload is gzip or zlib compressed html
    private static String inflate(byte[] payload) {
        if (payload == null) return null;
        // gzip is recognised by its two magic bytes; anything else is read as a zlib stream.
        boolean gzip = payload.length >= 2 && (payload[0] & 0xff) == 0x1f && (payload[1] & 0xff) == 0x8b;
        try (InputStream in = gzip ? new GZIPInputStream(new ByteArrayInputStream(payload)) : new InflaterInputStream(new ByteArrayInputStream(payload));
             ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length << 2)) {
            byte[] buffer = new byte[8192];
            for (int r; (r = in.read(buffer)) != -1; ) {
                // Checked before each write, so no more than MAX_HTML_BYTES is ever held.
                if (out.size() + r > MAX_HTML_BYTES) throw new IOException("widget payload inflates past " + MAX_HTML_BYTES + " bytes");
                out.write(buffer, 0, r);
            }
            if (BuildVars.LOGS_ENABLED)
                FileLog.d("widget payload: " + (gzip ? "gzip" : "zlib") + ", " + payload.length + " -> " + out.size() + " bytes");
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }
}
