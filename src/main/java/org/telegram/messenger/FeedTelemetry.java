/*
 * Builds feed telemetry on the client and delivers it. Small static helpers classify links, places
 * and sources, and build Entry and Event values. Reads turns each frame's visible Entry list into
 * Metric values through its Sink. Timed measures how long one opened Event lasted, and ListViews
 * reports rows that stayed still. Outbox keeps Events as tab-separated lines through its Env and
 * sends them in batches of at most MAX_CALL, then retries, halves or drops them according to the
 * answer classify gives. All time comes from an injected Clock or from Env callbacks.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public final class FeedTelemetry {

    /**
     * Equals what Attribution.toString gives for a null id, rank 0 and null role, so a missing
     * attribution prints like an empty one.
     */
    static final String NO_SLATE = "-#0 -";

    // Most events sent in one call.
    public static final int MAX_CALL = 100;

    // Classifies a link as "in_app", "iv" or "external"; null for other schemes.
    public static String linkKind(String url, boolean prefIv) {
        if (url == null) return null;
        // The scheme is the lowercased text before the first colon. It is empty when there is no
        // colon or the colon comes first.
        String scheme = url.indexOf(':') > 0 ? url.substring(0, url.indexOf(':')).toLowerCase() : "";
        String low = url.toLowerCase();
        // "@name" and tg: links stay in the app whatever prefIv says.
        if (url.startsWith("@") || scheme.equals("tg")) return "in_app";
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("tonsite")) {
            String host = low.substring(scheme.length() + 1).replaceFirst("^//", "").split("[/?#:]", 2)[0];
            // && binds tighter than ||, so only telegram.org needs a faq, privacy or blog path;
            // the other three hosts give "iv" for any path.
            if (host.equals("telegra.ph") || host.equals("te.legra.ph") || host.equals("graph.org") ||
                    host.equals("telegram.org") && low.matches(".*telegram\\.org/(faq|privacy|blog).*")) return "iv";
            // Any other web host opens in the app when prefIv is set and externally otherwise.
            return prefIv ? "in_app" : "external";
        }
        return null;
    }

    // Keeps the smaller value for the key.
    public static void keepLowest(java.util.HashMap<String, Integer> found, String key, int rank) {
        Integer current = found.get(key);
        // A missing key takes the rank; a tie keeps the stored value.
        if (current == null || rank < current) found.put(key, rank);
    }

    // Widens the cell bounds so the parts before and after the row fit in, scaled like the row itself.
    public static float[] albumBounds(float cellTop, float cellBottom, float itemTop, float itemBottom, float[] weights, int rowStart, int rowEnd) {
        // Weights are per album part, and parts rowStart..rowEnd inclusive make up the row. E.g.
        // weights {1,2,1}, row 1..1, item 100..300: slot 2, scale 100, so the bounds reach 0 and
        // 400 unless the cell already reaches further.
        float ahead = 0, slot = 0, behind = 0;
        for (int i = 0; i < weights.length; i++) {
            if (i < rowStart) ahead += weights[i];
            else if (i > rowEnd) behind += weights[i];
            else slot += weights[i];
        }
        // With zero row weight the scale is 0, and the result is just the span covering both the
        // cell and the item.
        float scale = slot > 0 ? (itemBottom - itemTop) / slot : 0;
        return new float[]{
                Math.min(cellTop, itemTop - ahead * scale),
                Math.max(cellBottom, itemBottom + behind * scale)
        };
    }

    // The place a feed item is read in, from the kind of dialog the message is in.
    public static String place(long dialogId, boolean channel, boolean discussion, boolean bot, boolean self) {
        if (self) return "saved";
        // Positive dialog ids are checked before the channel and discussion flags, so those flags
        // only matter for other ids.
        if (dialogId > 0) return bot ? "bot" : "chat";
        if (channel) return "channel";
        if (discussion) return "discussion";
        return "group";
    }

    // The source of a message as {dialogId, msgId}: the message itself, else its forward origin, else null.
    public static long[] source(boolean self, long dialogId, int msgId, long fwdDialogId, int fwdMsgId) {
        if (self) return new long[]{dialogId, msgId};
        // The forward origin comes back with its dialog id negated; a zero dialog or message id on
        // the forward means no source.
        if (fwdDialogId != 0 && fwdMsgId != 0) return new long[]{-fwdDialogId, fwdMsgId};
        return null;
    }

    // The open_channel event of a forward header, carrying where it came from; none in saved messages.
    public static Event forwardHeader(String surface, long fromId, int fromPost, long dialogId, int msgId, int eventTime, long randomId) {
        // surface must not be null, since equals is called on it.
        if (surface.equals("saved")) return null;
        // The event gets the negated dialog id, access hash 0 and no attribution. via and viaMsg
        // carry the post the forward came from.
        Event open = new Event(-dialogId, 0, msgId, "open_channel", null, surface, null, eventTime, randomId);
        open.via = fromId;
        open.viaMsg = fromPost;
        return open;
    }

    // The visible part of an item, relative to its top; null when less than half of the item or of the viewport shows.
    public static Entry inView(long dialogId, int msgId, long groupId, float top, float bottom, float viewTop, float viewBottom, Attribution attr) {
        float viewport = viewBottom - viewTop;
        float from = Math.max(top, viewTop), to = Math.min(bottom, viewBottom);
        // An empty or inverted viewport, or no overlap at all, gives null.
        if (viewport <= 0 || from >= to) return null;
        float height = bottom - top;
        // Half of the smaller of item and viewport must show. An item 0..1000 in a viewport 0..800
        // shows 800, at least 400, and passes, so a tall item counts once it fills half the
        // screen. The Entry gets offsets from the item's top.
        if (to - from < Math.min(height, viewport) / 2) return null;
        return new Entry(dialogId, msgId, groupId, from - top, to - top, height, viewport, attr);
    }

    // Splits a list into chunks of at most MAX_CALL.
    public static <T> List<List<T>> calls(List<T> list) {
        List<List<T>> chunks = new ArrayList<>();
        for (int i = 0; i < list.size(); i += MAX_CALL) {
            // Each chunk is a subList view backed by the input, so the input must not change size
            // while the chunks are used. E.g. 250 items give 100, 100 and 50; an empty list gives
            // no chunks.
            chunks.add(list.subList(i, Math.min(list.size(), i + MAX_CALL)));
        }
        return chunks;
    }

    /**
     * Supplies the current time in milliseconds, which Reads, Timed and ListViews use for every
     * duration.
     */
    public interface Clock {
        long now();
    }

    // Tracks the newest instance of each screen, so only that one counts.
    public static final class Screens {
        /**
         * Keyed by screen number; fragments are compared by identity.
         */
        private final HashMap<Integer, Object> latest = new HashMap<>();

        public void open(int n, Object fragment) {
            latest.put(n, fragment);
        }

        public void close(int n, Object fragment) {
            // Closing an older instance leaves a newer one registered.
            if (latest.get(n) == fragment) latest.remove(n);
        }

        public boolean isLatest(int n, Object fragment) {
            return latest.get(n) == fragment;
        }
    }

    // Tells a link opened again within a second of the first opening.
    public static final class SameLink {
        private String url;
        private long at;

        public boolean repeat(String url, long now) {
            // A repeat does not move the stored time, so the window counts from the first opening.
            // Opens at 0 and 900 make a repeat; one at 1500 does not and restarts the window. A
            // null url never repeats.
            if (url != null && url.equals(this.url) && now - this.at < 1000) return true;
            this.url = url;
            this.at = now;
            return false;
        }
    }

    // An action waiting for its key to be opened; a String key is dropped when the user leaves.
    public static final class PendingLink {
        private Object key;
        private Runnable action;

        /**
         * A new hold replaces any earlier key and action.
         */
        public void hold(Object key, Runnable action) {
            this.key = key;
            this.action = action;
        }

        public void opened(Object key) {
            Runnable action = this.action;
            // key must not be null. The action is cleared before it runs, so it runs at most once
            // even if it calls opened again.
            if (action != null && key.equals(this.key)) {
                this.action = null;
                action.run();
            }
        }

        public void left() {
            // Keys of other types keep their action across leaving.
            if (key instanceof String) action = null;
        }
    }

    // The attribution an opened post hands to the items shown around it.
    public static final class Visit {
        public final Attribution rec;
        private final int[] ids;
        public final long groupId;
        public final long since;

        public Visit(Attribution rec, int[] ids, long groupId, long since) {
            this.rec = rec;
            this.ids = ids;
            this.groupId = groupId;
            this.since = since;
        }

        // "opened" for the opened post or its album mates, "neighbour" for the rest.
        public Attribution of(int msgId, long groupId) {
            // groupId 0 means no album, so it never matches by group.
            boolean opened = groupId != 0 && groupId == this.groupId;
            for (int id : ids) opened |= id == msgId;
            // Only the role changes; id and rank are kept.
            return rec.with(opened ? "opened" : "neighbour");
        }
    }

    /**
     * One action on a post. action, kind, duration, eventTime, via and viaMsg may change after
     * construction. randomId identifies the event in Outbox's held slot and in its refusal counts.
     */
    public static final class Event {
        public static final String LIKE = "feed.likePost", DISLIKE = "feed.dislikePost";

        public final long dialogId;
        public final long accessHash;
        public final int msgId;
        public String action;
        public String kind;
        public final String surface;
        public final Attribution attr;
        public Integer duration;
        public int eventTime;
        public final long randomId;
        public long via;
        public int viaMsg;

        public Event(long dialogId, long accessHash, int msgId, String action, String kind, String surface, Attribution attr, int received, long randomId) {
            this.dialogId = dialogId;
            this.accessHash = accessHash;
            this.msgId = msgId;
            this.action = action;
            this.kind = kind;
            this.surface = surface;
            this.attr = attr;
            this.eventTime = received;
            this.randomId = randomId;
        }

        public boolean isCall() {
            // Likes and dislikes are calls, and Outbox sends each in a request of its own. action
            // must not be null.
            return action.equals(LIKE) || action.equals(DISLIKE);
        }

        @Override
        public String toString() {
            return action + (kind != null ? "(" + kind + ")" : "") + " " + -dialogId + ":" + msgId + " " + surface + " " +
                    (attr == null ? NO_SLATE : attr) +
                    (duration != null ? " " + duration + "ms" : "");
        }

        // One tab-separated line of the outbox file.
        String encode() {
            // Writes fourteen fields in a fixed order. A null is written as the text "null", and a
            // missing attribution as "null", 0, "null". decode reads by the same positions, so
            // both must change together.
            return dialogId + "\t" + accessHash + "\t" + msgId + "\t" + action + "\t" + kind + "\t" + surface + "\t" +
                    (attr == null ? "null\t0\tnull" : attr.id + "\t" + attr.rank + "\t" + attr.role) + "\t" +
                    duration + "\t" + eventTime + "\t" + randomId + "\t" + via + "\t" + viaMsg;
        }

        static Event decode(String line) {
            String[] f = line.split("\t");
            // Field 6 is the attribution id, 7 its rank and 8 its role; 9 is the duration, 10
            // eventTime, 11 randomId, 12 via and 13 viaMsg.
            Long id = f[6].equals("null") ? null : Long.valueOf(f[6]);
            // A malformed line throws NumberFormatException or ArrayIndexOutOfBoundsException,
            // which Outbox.load catches.
            Event event = new Event(Long.parseLong(f[0]), Long.parseLong(f[1]), Integer.parseInt(f[2]),
                    f[3], nul(f[4]), f[5],
                    id == null && f[8].equals("null") ? null : new Attribution(id, Integer.parseInt(f[7]), nul(f[8])),
                    Integer.parseInt(f[10]), Long.parseLong(f[11]));
            event.duration = f[9].equals("null") ? null : Integer.valueOf(f[9]);
            event.via = Long.parseLong(f[12]);
            event.viaMsg = Integer.parseInt(f[13]);
            return event;
        }

        private static String nul(String s) {
            return s.equals("null") ? null : s;
        }
    }

    // Persistent queue of events: saved before sending, sent oldest first in batches, removed once answered.
    public static final class Outbox {
        /**
         * How long, in ms, flush waits for an answer before treating the batch as unanswered.
         */
        static final long ANSWER_TIMEOUT = 60_000L;

        /**
         * All status codes are negative, so any value at or above 0 from classify is a flood wait
         * in seconds.
         */
        public static final int DENIED = -2, NO_ANSWER = -5, REFUSED = -3, RETRY = -4, ACCEPTED = -1;
        // Events older than this many seconds are dropped unsent.
        static final int MAX_AGE = 60 * 60;

        public interface Done {
            void done(int err);
        }

        public interface Env {
            // Sends the batch and returns a runnable that cancels the request, or null.
            Runnable send(java.util.List<Event> events, Done done);

            void post(Runnable task, long delayMs);

            void cancel(Runnable task);

            String load();

            void save(String text);

            int wallSeconds();

            void log(String line);
        }

        private final Env env;
        private final long batchDelay;
        private final long retryDelay;
        /**
         * The head of the queue is the batch being sent. While sending, events are only appended,
         * so the batch stays at positions 0..size-1 for done.
         */
        private final ArrayList<Event> events = new ArrayList<>();
        /**
         * Maps randomId to how many times that event was refused alone.
         */
        private final HashMap<Long, Integer> refusals = new HashMap<>();
        /**
         * Always the same Runnable, so env.cancel(flush) can find the posted instance.
         */
        private final Runnable flush = this::flush;
        private Event held;
        /**
         * timer means a flush is posted, sending means a batch awaits its answer, and loaded means
         * the file was read. cuttable means the current wait follows a lone refusal and enqueue
         * may cut it short.
         */
        private boolean sending, timer, loaded, cuttable;
        /**
         * generation counts sends so that late answers and timeouts can be told apart. batchLimit
         * is halved on refusals.
         */
        private int failures, generation, batchLimit = MAX_CALL;

        public Outbox(Env env, long batchDelay, long retryDelay) {
            this.env = env;
            this.batchDelay = batchDelay;
            this.retryDelay = retryDelay;
        }

        // Maps an answer to ACCEPTED, DENIED, REFUSED, RETRY, or a flood wait in seconds.
        public static int classify(String error, int wait, boolean overwritten) {
            // A success that overwrote nothing counts as a refusal.
            if (error == null) return overwritten ? ACCEPTED : REFUSED;
            if (error.equals("ACCESS_DENIED")) return DENIED;
            if (wait == 420) { // flood wait: the seconds follow the last underscore
                try {
                    // E.g. error "X_30" with wait 420 gives 30. A suffix that is not a number
                    // falls through to the checks below.
                    return Math.max(0, Integer.parseInt(error.substring(error.lastIndexOf('_') + 1)));
                } catch (NumberFormatException ignored) {}
            }
            // server and transport failures are retried
            boolean transport = wait < 0 || wait >= 500 ||
                    error.contains("TIMEOUT") || error.equals("ENGINE_SWITCHED") || error.equals("TL_VERIFICATION_ERROR");
            // Anything else, such as a 400-class error, is a refusal.
            return transport ? RETRY : REFUSED;
        }

        // Stores an event that is not queued yet, so it survives a restart.
        public void hold(Event event) {
            // The file is read first, so that save does not overwrite stored events.
            load();
            held = event;
            // The held event is written as a "~" line; the next load reads it back as an ordinary
            // queued event.
            save();
        }

        public void enqueue(Event event) {
            load();
            // Enqueueing the held event clears the held slot.
            if (held != null && held.randomId == event.randomId) held = null;
            events.add(event);
            save();
            // A new event cuts short the retry wait after a refusal.
            if (cuttable) {
                env.cancel(flush);
                timer = false;
                cuttable = false;
            }
            // Several enqueues within batchDelay share one flush, since schedule ignores calls
            // while a timer is pending.
            schedule(batchDelay);
        }

        public void resume() {
            // Flushes at once unless a flush is already pending or a batch is being sent.
            schedule(0);
        }

        public int size() {
            return events.size();
        }

        private void load() {
            if (loaded) return;
            loaded = true;
            java.util.ArrayList<Event> read = new java.util.ArrayList<>();
            boolean dirty = false;
            // env.load must not return null.
            for (String line : env.load().split("\n")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                try {
                    // A "~" line was held and never queued. It joins the queue, and dirty forces a
                    // rewrite without the mark.
                    boolean wasHeld = line.startsWith("~");
                    if (wasHeld) line = line.substring(1);
                    read.add(Event.decode(line));
                    dirty |= wasHeld;
                } catch (RuntimeException e) {
                    env.log("The event outbox has an unreadable line, dropped");
                    dirty = true; // rewrite the file without the bad line
                }
            }
            events.addAll(0, read); // stored events go before those that arrived this run
            if (dirty) save();
        }

        private void save() {
            StringBuilder sb = new StringBuilder();
            for (Event event : events) {
                sb.append(event.encode()).append('\n');
            }
            if (held != null) sb.append('~').append(held.encode()).append('\n');
            env.save(sb.toString());
        }

        private void schedule(long delay) {
            // While sending, done schedules the next flush, so returning here loses nothing.
            if (timer || sending) return; // only one pending flush
            timer = true;
            env.post(flush, delay);
        }

        private void flush() {
            cuttable = false;
            timer = false;
            if (sending) return;
            load();
            int now = env.wallSeconds();
            int dropped = events.size();
            for (java.util.Iterator<Event> it = events.iterator(); it.hasNext(); ) {
                Event ev = it.next();
                // Age counts from the end of a timed event, with both times in seconds. eventTime
                // 1000, duration 120000 ms and now 4700 give 3580, under MAX_AGE, so the event is
                // kept.
                int age = now - ev.eventTime - (ev.duration != null ? ev.duration / 1000 : 0);
                if (age >= MAX_AGE) {
                    env.log("reportFeedEvents: " + ev + " dropped, too old");
                    it.remove();
                    refusals.remove(ev.randomId);
                }
            }
            // Saves only when something was dropped.
            if (events.size() < dropped) save();
            if (events.isEmpty()) return;
            // Events refused before go after the fresh ones.
            java.util.List<Event> fresh = new java.util.ArrayList<>(), stuck = new java.util.ArrayList<>();
            for (Event ev : events) {
                (refusals.containsKey(ev.randomId) ? stuck : fresh).add(ev);
            }
            events.clear();
            events.addAll(fresh);
            events.addAll(stuck);
            // When every event was refused before, one is sent alone; otherwise only fresh events
            // go, up to batchLimit.
            int take = fresh.isEmpty() ? 1 : Math.min(batchLimit, fresh.size());
            for (int i = 0; i < take; i++) {
                // A call at index i cuts the batch to the i events before it and ends the loop; at
                // index 0 it goes alone. E.g. view, view, like sends the two views, and the like
                // goes next by itself.
                if (events.get(i).isCall()) { // a call goes in a request of its own
                    take = Math.max(1, i);
                }
            }
            // Copied, because events changes before done runs.
            java.util.List<Event> batch = new java.util.ArrayList<>(events.subList(0, take));
            sending = true;
            int mark = ++generation;
            // The mark lets done ignore a late answer after a timeout, or a timeout after the
            // answer.
            Runnable cancel = env.send(batch, err -> done(mark, batch, err));
            env.post(() -> { // give up on an answer that does not come
                if (mark == generation && sending) {
                    if (cancel != null) cancel.run();
                    done(mark, batch, NO_ANSWER);
                }
            }, ANSWER_TIMEOUT);
        }

        private void done(int mark, java.util.List<Event> batch, int err) {
            // Only the first result for the current batch counts.
            if (mark != generation || !sending) return;
            sending = false;
            int size = batch.size();
            if (err == ACCEPTED || err == DENIED) {
                if (err == DENIED) env.log("reportFeedEvents(" + size + "): access denied, dropped");
                // Relies on the batch still heading the queue.
                events.subList(0, size).clear();
                for (Event ev : batch) {
                    refusals.remove(ev.randomId);
                }
                save();
                batchLimit = MAX_CALL;
                failures = 0;
                if (!events.isEmpty()) schedule(0);
            } else if (err >= 0) { // flood wait: wait at least as long as the server says
                env.log("reportFeedEvents(" + size + "): flood wait " + err + " s");
                // On a flood wait the batch and batchLimit stay as they are, and the same events
                // go again after the wait.
                schedule(Math.max(err * 1000L, retryDelay));
            } else { // refused or failed: retry with backoff
                env.log("reportFeedEvents(" + size + "): " + (err == NO_ANSWER ? "no answer in 60 s" : err == REFUSED ? "refused" : "failed") + ", retrying");
                if (err == REFUSED && size > 1) {
                    // A refused batch is halved and sent again, so one bad
                    // event costs about log2(size) calls. A single refused
                    // event is re-queued and dropped only after it was
                    // refused alone three times.
                    batchLimit = size / 2;
                    // E.g. a refused batch of 100 becomes 50. If those 50 are accepted, the limit
                    // returns to 100 and the rest go; otherwise the limit falls to 25, 12, 6, 3
                    // and 1 until the refused event is alone.
                    schedule(0);
                    return;
                }
                if (err == REFUSED) {
                    // A refused batch of one is the queue head.
                    Event blocked = events.remove(0);
                    Integer tries = refusals.remove(blocked.randomId);
                    int n = (tries == null ? 0 : tries) + 1;
                    if (n < 3) {
                        // Re-queue it behind the others.
                        events.add(blocked);
                        refusals.put(blocked.randomId, n);
                    } else {
                        env.log("reportFeedEvents(1): dropped (refused alone 3 times)");
                    }
                    save();
                    batchLimit = MAX_CALL;
                    // Send on at once while some event has not been refused yet.
                    for (Event ev : events) {
                        // Only when every queued event has been refused before does the code fall
                        // through to the backoff wait.
                        if (!refusals.containsKey(ev.randomId)) {
                            schedule(0);
                            return;
                        }
                    }
                }
                if (err != NO_ANSWER) {
                    // An unanswered batch does not raise failures, which is capped at 8.
                    failures = Math.min(failures + 1, 8);
                }
                // A new event may cut this wait short after a refusal.
                cuttable = err == REFUSED;
                long delay = retryDelay;
                // With retryDelay 1000 ms, failures 1, 2 and 8 wait 1, 2 and 128 s. NO_ANSWER
                // always waits retryDelay.
                if (err != NO_ANSWER) delay <<= failures - 1;
                schedule(delay);
            }
        }
    }

    /**
     * Measures how long each item or album stays on this surface, as Phases keyed by Entry.key.
     * update takes each frame's visible entries, tick closes phases and applies CAP, and
     * userActivity records touches. Each finished phase goes to the Sink as one Metric.
     */
    public static final class Reads {
        // A view is cut after this long on screen.
        static final long CAP = 5 * 60 * 1000L;
        // Shorter views, and parts seen for a shorter time, are not counted.
        static final long MIN = 300;
        // How long an item may be missing from the list before its phase ends.
        static final long GRACE = 300;
        // The user counts as active this long after the last touch.
        static final long ACTIVE = 15_000;
        /**
         * Source of each Phase's viewId.
         */
        private static final java.util.Random random = new java.util.Random();

        public interface Sink {
            void add(Metric metric);
        }

        private final Clock clock;
        private final String surface;
        private final Sink sink;
        private final HashMap<String, Phase> phases = new HashMap<>();
        private List<Entry> visible = new java.util.ArrayList<>();
        private boolean active;
        private long lastActivity;

        public Reads(Clock clock, String surface, Sink sink) {
            this.clock = clock;
            this.surface = surface;
            this.sink = sink;
            lastActivity = clock.now();
        }

        public boolean idle() {
            // Parked phases stay in the map, so they keep this false.
            return phases.isEmpty();
        }

        // Items present get tracked; items gone stop accruing and end when the grace runs out.
        public void update(List<Entry> entries) {
            // The list is kept even while inactive, so setActive(true) can start phases from it.
            visible = entries;
            if (!active) return;
            long now = clock.now();
            HashSet<String> keys = new HashSet<>();
            for (Entry entry : entries) keys.add(entry.key());
            for (Phase phase : phases.values()) {
                // Phases already paused keep their first graceStart.
                if (phase.lastTick >= 0 && !keys.contains(phase.first.key())) {
                    phase.accrue(now);
                    phase.lastTick = -1;
                    phase.graceStart = now;
                }
            }
            for (Entry entry : entries) {
                Phase phase = phases.get(entry.key());
                // A changed attribution ends the phase and starts a new one, so each Metric
                // carries a single attribution.
                if (phase != null && !Objects.equals(phase.first.attr, entry.attr)) {
                    end(phase, now);
                    phase = null;
                }
                if (phase == null) {
                    phases.put(entry.key(), new Phase(entry, now));
                } else {
                    // A phase that returns within the grace resumes from now: its earlier total is
                    // kept, and the time it was gone is not counted.
                    if (phase.lastTick < 0) phase.lastTick = now;
                    phase.see(entry, now);
                }
            }
        }

        // A touch restarts every parked phase still on screen.
        public void userActivity() {
            long now = clock.now();
            // Accrues before moving lastActivity, so active time runs only to the old lastActivity
            // + ACTIVE. E.g. lastActivity 0, lastTick 10000 and now 30000 add 5000 active ms, not
            // 20000.
            for (Phase phase : phases.values()) phase.accrue(now);
            lastActivity = now;
            if (!active) return;
            for (Entry entry : visible) {
                // Only parked phases still on screen restart; a parked phase that left ends
                // unreported after its grace.
                if (phases.get(entry.key()) != null && phases.get(entry.key()).parked) {
                    phases.put(entry.key(), new Phase(entry, now));
                }
            }
        }

        public void setActive(boolean value) {
            if (active == value) return;
            active = value;
            if (!value) {
                endAll();
                return;
            }
            // Becoming active counts as user activity.
            lastActivity = clock.now();
            // endAll emptied the map, so update starts fresh phases for what is visible.
            update(visible);
        }

        public void tick() {
            long now = clock.now();
            for (Phase phase : new ArrayList<>(phases.values())) {
                // A phase past CAP is ended and, if still visible, reopened, or parked when the user is inactive.
                boolean capped = !phase.parked && phase.lastTick >= 0 && now - phase.start >= CAP;
                // A visible phase under CAP is kept, and so is a missing one within GRACE. Parked
                // visible phases are never capped again.
                if (!capped && (phase.lastTick >= 0 || now - phase.graceStart < GRACE)) continue;
                end(phase, now);
                if (capped) {
                    for (Entry entry : visible) {
                        if (entry.key().equals(phase.first.key())) {
                            // Past ACTIVE without a touch, the ended phase goes back parked and
                            // accrues nothing; otherwise a fresh Phase with a new viewId starts.
                            phase.parked = now - lastActivity > ACTIVE;
                            phase.lastTick = now;
                            phases.put(entry.key(), phase.parked ? phase : new Phase(entry, now));
                        }
                    }
                }
            }
        }

        public void endAll() {
            long now = clock.now();
            // Iterates over a copy, because end removes from the map.
            for (Phase phase : new ArrayList<>(phases.values())) end(phase, now);
        }

        private void end(Phase phase, long now) {
            phase.accrue(now);
            phase.lastTick = -1;
            phases.remove(phase.first.key());
            Metric metric = phase.parked ? null : phase.metric();
            if (metric != null) sink.add(metric);
        }

        // One uninterrupted presence of an item on screen.
        private final class Phase {
            final Entry first;
            final long start, viewId = random.nextLong();
            long lastTick, partStart, total, activeTime, graceStart;
            /**
             * partTop starts at MAX_VALUE and partBottom at 0, so the first see sets both; the
             * part is the span seen without a jump.
             */
            float height, viewport, partTop = Float.MAX_VALUE, partBottom, lastTop, lastBottom;
            final ArrayList<float[]> seenParts = new ArrayList<>();
            // A parked phase accrues nothing and reports nothing.
            boolean parked;

            Phase(Entry entry, long now) {
                first = entry;
                lastTick = now;
                partStart = now;
                start = now;
                see(entry, now);
            }

            void see(Entry entry, long now) {
                // A jump past the last visible part starts a new part; the old one counts if seen long enough.
                if (partBottom > 0 && (entry.top > lastBottom || entry.bottom < lastTop)) {
                    if (now - partStart >= MIN) seenParts.add(new float[]{partTop, partBottom});
                    partTop = Float.MAX_VALUE;
                    partBottom = 0;
                    partStart = now;
                }
                lastTop = entry.top;
                lastBottom = entry.bottom;
                partTop = Math.min(partTop, entry.top);
                partBottom = Math.max(partBottom, entry.bottom);
                height = entry.height;
                viewport = entry.viewport;
            }

            void accrue(long now) {
                if (lastTick < 0 || parked) return;
                total += now - lastTick;
                // Active time counts the interval only up to lastActivity + ACTIVE.
                activeTime += Math.max(0, Math.min(now, lastActivity + ACTIVE) - lastTick);
                lastTick = now;
            }

            Metric metric() {
                if (total < MIN) return null;
                ArrayList<float[]> parts = new ArrayList<>(seenParts);
                // The current part is always included.
                parts.add(new float[]{partTop, partBottom});
                // In permille: height 1500 with parts 0..800 and 600..1200 covers 1200, giving
                // 800.
                int seen = Math.round(union(parts, height) / height * 1000);
                // height/viewport in permille: 1500 over 1000 gives 1500. Both times are capped at
                // CAP before the int cast.
                Metric metric = new Metric(first.dialogId, first.msgId, viewId, (int) Math.min(total, CAP),
                        (int) Math.min(activeTime, CAP), Math.round(height / viewport * 1000),
                        seen, first.attr, surface);
                metric.via = first.via;
                metric.viaMsg = first.viaMsg;
                return metric;
            }
        }

        // The total length covered by the spans within [0, length].
        static float union(List<float[]> spans, float length) {
            // Sorts the list in place, which is why metric passes a copy.
            Collections.sort(spans, (a, b) -> Float.compare(a[0], b[0]));
            float covered = 0, reach = 0;
            for (float[] span : spans) {
                // Spans are clipped at length, and reach makes overlaps count once. E.g. [0,500]
                // and [300,900] with length 800 give 500 + 300 = 800.
                float from = Math.max(span[0], reach), to = Math.min(span[1], length);
                if (to > from) covered += to - from;
                reach = Math.max(reach, to);
            }
            return covered;
        }
    }

    /**
     * Keeps one open Event at a time and times it from begin. The Sink gets the event with its
     * milliseconds, or with null if it was never seen.
     */
    public static final class Timed {
        static final long HOLD = 60 * 60 * 1000L;

        public interface Sink {
            void end(Event event, Integer duration);
        }

        private final Clock clock;
        private final Sink sink;
        public Event event;
        public long start;
        /**
         * media means it began as playback, seen means its duration is reported, wasActive is
         * playingHere at the previous tick, and cover is the first object shown.
         */
        private boolean media, seen, wasActive;
        private Object cover;

        public Timed(Clock clock, Sink sink) {
            this.clock = clock;
            this.sink = sink;
        }

        public void begin(Event event, boolean playback, boolean shown) {
            // Beginning a new view ends the previous one.
            end();
            this.event = event;
            start = clock.now();
            media = playback;
            seen = playback && shown;
            cover = null;
            // Starting true means playback already running at begin does not count as resuming.
            wasActive = true;
        }

        // Ends the view once it was seen and the viewer closed, the cover changed, playing resumed, or HOLD passed.
        public void tick(boolean inOtherMode, boolean playingHere, boolean viewerShown, Object coverShown) {
            boolean capped = event != null && clock.now() - start >= HOLD;
            // Counts as seen once a tick comes outside the other mode, or once HOLD has passed.
            if (event != null && (!inOtherMode || capped)) seen = true;
            // The first cover shown outside the other mode is kept and later compared by identity.
            if (event != null && !inOtherMode && cover == null) cover = coverShown;
            boolean coverChanged = cover != null && coverShown != cover;
            if (event != null && seen && (capped || (media ? !viewerShown :
                    playingHere && !wasActive || coverChanged))) end();
            wasActive = playingHere;
        }

        // A touch a second or more after the start ends a view that is not seen media.
        public void touch(long now) {
            // The one-second guard keeps a touch right at the start from ending the view.
            if (event != null && (!media || !seen) && now >= start + 1000) end();
        }

        public void end() {
            if (event == null) return;
            Event e = event;
            // The field is cleared before calling the sink, so the sink may begin another view.
            event = null;
            sink.end(e, seen ? (int) (clock.now() - start) : null);
        }

        // Only media keeps its duration when closed.
        public void close() {
            seen &= media;
            end();
        }
    }

    /**
     * One finished Phase. inView and active are in ms and capped at CAP; height and seen are in
     * permille, as computed in Reads.Phase.metric. eventTime starts at 0.
     */
    public static final class Metric {
        public final long dialogId;
        public final int msgId;
        public final long viewId;
        public final int inView, active, height, seen;
        public final Attribution attr;
        public final String surface;
        public int eventTime;
        public long via;
        public int viaMsg;

        Metric(long dialogId, int msgId, long viewId, int inView, int active, int height, int seen, Attribution attr, String surface) {
            this.dialogId = dialogId;
            this.msgId = msgId;
            this.viewId = viewId;
            this.inView = inView;
            this.active = active;
            this.height = height;
            this.seen = seen;
            this.attr = attr;
            this.surface = surface;
        }

        @Override
        public String toString() {
            return msgId + " " + inView + "/" + active + "ms " + height + "/" + seen + "‰ " + surface + " " +
                    (attr == null ? NO_SLATE : attr);
        }
    }

    // An item on screen: its visible part relative to its top, its height and the viewport's.
    public static final class Entry {
        final long dialogId;
        final int msgId;
        final long groupId;
        final float top, bottom, height, viewport;
        final Attribution attr;
        public long via;
        public int viaMsg;

        Entry(long dbl, int msg, long group, float middleTop, float middleBottom, float heightOf, float viewportOf, Attribution attr) {
            dialogId = dbl;
            msgId = msg;
            groupId = group;
            top = middleTop;
            bottom = middleBottom;
            height = heightOf;
            viewport = viewportOf;
            this.attr = attr;
        }

        /**
         * Parts of one album share a key, so Reads tracks them as one Phase.
         */
        String key() {
            // An album is tracked as one item.
            return dialogId + ":" + (groupId != 0 ? "g" + groupId : msgId);
        }
    }

    public static final class Attribution {
        /**
         * May be null, which prints as "-".
         */
        public final Long id;
        public final int rank;
        public final String role;

        public Attribution(Long id, int rank, String role) {
            this.id = id;
            this.rank = rank;
            this.role = role;
        }

        public Attribution with(String role) {
            return new Attribution(id, rank, role);
        }

        @Override
        public String toString() {
            return (id == null ? "-" : id.toString()) + "#" + rank + " " + (role != null ? role : "-");
        }

        @Override
        public boolean equals(Object o) {
            // Two attributions are equal when their texts match. hashCode uses the same text, so
            // the two methods agree.
            return o instanceof Attribution && o.toString().equals(toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }
    }

    // Pending requests as {ownerId, msgId, ttl}.
    public static final class InFlight {
        /**
         * Each request is an int array, matched and removed by identity.
         */
        private final ArrayList<int[]> requests = new ArrayList<>();

        public void add(int ownerId, int msgId, int ttl) {
            requests.add(new int[]{ownerId, msgId, ttl});
        }

        public void answered(int ownerId, int msgId) {
            // Matching requests are dropped; msgId 0 matches all of the owner's.
            take(ownerId, msgId, false, 0);
        }

        public List<int[]> take(int ownerId, int msgId) {
            return take(ownerId, msgId, false, 0);
        }

        public List<int[]> due(int limit) {
            // Takes requests of any owner whose ttl is nonzero and at most limit. With limit 0 it
            // takes owner 0's requests with a nonzero ttl instead.
            return take(0, 0, true, limit);
        }

        public List<int[]> dropped(int ownerId) {
            // Takes the owner's requests that have a nonzero ttl.
            return take(ownerId, 0, true, 0);
        }

        // Removes and returns the matching requests; aging skips those without a ttl, a nonzero limit matches by ttl.
        private List<int[]> take(int ownerId, int msgId, boolean aging, int limit) {
            ArrayList<int[]> due = new ArrayList<>();
            for (int[] request : new ArrayList<>(requests)) {
                if (aging && request[2] == 0) continue;
                // The ternary covers the whole condition: with a limit only ttl decides; without
                // one, the owner must match, and the message too when msgId is nonzero.
                if (limit != 0 ? request[2] > limit : request[0] != ownerId || (msgId != 0 && request[1] != msgId)) continue;
                due.add(request);
                requests.remove(request);
            }
            return due;
        }
    }

    // Reports rows that stayed still on screen for at least STILL, each once.
    public static final class ListViews {
        public interface Sink {
            void add(long dialogId, int msgId, long from, long to);
        }

        private final Clock clock;
        /**
         * Keys "dialogId:msgId" already reported; a key is reported at most once for as long as
         * the set lives.
         */
        private final HashSet<String> sent;
        private final Sink sink;
        /**
         * Current spans by key, in insertion order.
         */
        private HashMap<String, long[]> rows = new LinkedHashMap<>();

        static final long STILL = 2000;

        // Stored rows are {dialogId, msgId, id, spanStart}.
        public ListViews(Clock clock, HashSet<String> sent, Sink sink) {
            this.clock = clock;
            this.sent = sent;
            this.sink = sink;
        }

        // Rows are {dialogId, msgId, id}; a row keeps its span while its id stays the same.
        public void still(List<long[]> rows) {
            long now = clock.now();
            HashMap<String, long[]> was = new LinkedHashMap<>();
            for (long[] row : rows) {
                // Removing each listed row leaves only the rows that are gone.
                long[] old = this.rows.remove(row[0] + ":" + row[1]);
                if (old != null && old[2] != row[2]) end(old, now);
                String key = row[0] + ":" + row[1];
                // A row with the same id keeps its start; a new row or a changed id starts now.
                was.put(key, old == null || old[2] != row[2] ? new long[]{row[0], row[1], row[2], now} : old);
            }
            // Ends the spans of rows no longer listed, before the new map replaces them.
            moved();
            this.rows = was;
        }

        public void moved() {
            long now = clock.now();
            for (long[] span : rows.values()) {
                end(span, now);
            }
            rows = new LinkedHashMap<>();
        }

        private void end(long[] span, long now) {
            // E.g. a row listed at 0 and again at 2500 with the same id, then moved at 2500,
            // reports 0..2500. Moved at 1500, it reports nothing and the span is discarded.
            if (now - span[3] < STILL) return;
            // Short spans never enter sent, so their row can still be reported later.
            if (!sent.add(span[0] + ":" + span[1])) return;
            sink.add(span[0], (int) span[1], span[3], now);
        }
    }
}
