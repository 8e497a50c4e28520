/*
 * Loads a live broadcast one fixed-length part at a time and hands finished parts to a Host in
 * timestamp order. It gets the server's live edge, picks a start a few seconds behind it, and
 * keeps at most two incomplete parts in flight and no more than 30 s fetched ahead. Part quality
 * comes from a per-network bandwidth estimate, and slow requests can be re-issued at a lower
 * quality. In player mode it hands audio+video parts to a player and adjusts playback rate from
 * the reported position. In listener mode it fetches audio plus per-endpoint video parts and
 * schedules each part's play time itself through Host.play. Every async answer re-enters through
 * host.schedule(0, ...) and is dropped if generation or a per-request issue id has changed since
 * it was sent.
 */
package org.telegram.messenger.broadcast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Decides what one part (and one chunk) the client must load next. Tells the player which segments are ready and which is the first readable.
 * Knows nothing about ExoPlayer, sockets, or threads, Playback side is by callbacks only.
 */
public final class BroadcastController {

    /**
     * Lifecycle: IDLE until start(), WAITING_EDGE while the live edge is requested, RUNNING while
     * fetching, REJOINING after a REJOIN answer until rejoined(), and STOPPED for good after
     * stop().
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_WAITING_EDGE = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_REJOINING = 3;
    private static final int STATE_STOPPED = 4;

    /**
     * Every part covers exactly this span, and part timestamps are multiples of it (see
     * floorToPart).
     */
    static final long PART_MS = 1000;
    static final long CATCH_UP_START_MS = 500;
    /**
     * Listener playback starts once this much unplayed audio is queued; after a stall it waits for
     * RESUME_BUFFER_MS instead.
     */
    static final long LISTENER_START_BUFFER_MS = 1000;
    /**
     * Share of the bandwidth estimate a quality's bitrate may use; BW_UP_FACTOR is the stricter
     * share applied when the choice would go above the last loaded quality.
     */
    static final double BW_FACTOR = 0.95;
    static final double BW_UP_FACTOR = 0.70;
    static final long PLAYBACK_POLL_MS = 100;
    /**
     * Catch-up hysteresis: speed up when latency exceeds target by more than CATCH_UP_START_MS,
     * and keep going until the excess drops to CATCH_UP_STOP_MS.
     */
    static final long CATCH_UP_STOP_MS = 100;
    static final float CATCH_UP_RATE = 1.05f;
    /**
     * Also used as WINDOW_MS: the most that may be fetched ahead of the playhead, and the outage
     * length after which a rejoin restarts from a fresh edge.
     */
    static final long MAX_BUFFER_MS = 30_000;
    /**
     * Contiguous loaded media needed past the start position before the player is given its first
     * position.
     */
    static final long START_BUFFER_MS = 2_000;
    static final long RESUME_BUFFER_MS = 2_000;
    static final long CATCH_UP_MIN_BUFFER_MS = 1_000;
    /**
     * An edge reading older than this is refreshed before catch-up is allowed.
     */
    static final long CATCH_UP_EDGE_MAX_AGE_MS = 10_000;
    /**
     * Target delay behind the extrapolated live edge; see targetLatencyMs for how stalls raise it.
     */
    static final long TARGET_LATENCY_MS = 3_000;
    static final long STALL_LATENCY_STEP_MS = 1_000;
    /**
     * Counts stalls in both modes; any non-zero count adds one STALL_LATENCY_STEP_MS to the target
     * latency.
     */
    private int stallCount;

    /**
     * Quality levels index SEED_BITRATES and the bitrate history arrays, so they must stay 0, 1,
     * 2.
     */
    public static final int QUALITY_THUMBNAIL = 0;
    public static final int QUALITY_MEDIUM = 1;
    public static final int QUALITY_FULL = 2;
    static final long WINDOW_MS = MAX_BUFFER_MS;
    /**
     * Cap on loads that are not yet complete; pump stops creating new ones at this count.
     */
    static final int MAX_LOADING_SEGMENTS = 2;

    static final long ABANDON_CHECK_MS = 100;
    static final int BITRATE_HISTORY = 10;
    /**
     * Assumed bits per second for each quality until real parts of that quality have been
     * measured.
     */
    private static final long[] SEED_BITRATES = {300_000, 1_000_000, 3_300_000};

    /**
     * Fixed audio share added when totalling a listener part's bits in segmentFits.
     */
    private static final long AUDIO_BITRATE = 100_000;
    static final long EDGE_RETRY_MS = 1000;
    static final long NOT_READY_RETRY_MS = 100;

    /**
     * Index into estimators and estimateReset, so bandwidth is tracked separately per network
     * class.
     */
    public static final int NETWORK_WIFI = 0;
    public static final int NETWORK_CELLULAR = 1;

    private final Host host;
    private final boolean listener;
    private int state = STATE_IDLE;
    /**
     * Captured by every request and timer callback; only stop() increments it, which makes all
     * pending answers stale.
     */
    private int generation;
    /**
     * Server edge time and the local host time it was read; edgeNowMs extrapolates from this pair.
     */
    private long liveEdgeMs;
    private long liveEdgeAtMs;
    /**
     * Timestamp of the next part pump will create; always a multiple of PART_MS.
     */
    private long nextFetchMs;
    /**
     * Loads keyed by part timestamp; handOver and deliverListener remove parts as they are
     * delivered.
     */
    private final TreeMap<Long, Load> loads = new TreeMap<>();

    /**
     * End of the delivered run, i.e. the timestamp of the next part to hand over; -1 before the
     * first handover.
     */
    private long deliveredEndMs = -1;
    /**
     * Chosen start position not yet given to the player or listener; -1 otherwise.
     */
    private long pendingStartMs = -1;
    private long playerPositionMs = -1;

    private float playbackRate = 1f;
    /**
     * Set after a player stall; handover pauses until RESUME_BUFFER_MS is loaded ahead of the
     * position.
     */
    private boolean holdingForStall;
    /**
     * True between handing over a position or resuming and the player reporting playing, so the
     * gap is not taken for a stall.
     */
    private boolean awaitingPlayback;
    /**
     * Shared count of in-flight audio, video and refetch requests; a request issued when it is
     * zero counts as starting on an idle link for TTFB and bandwidth sampling.
     */
    private int inFlightCount;
    private int lastLoadedQuality = -1;
    /**
     * Bandwidth samples start no earlier than this, so overlapping downloads do not count the same
     * time twice.
     */
    private long lastLoadCompletedAtMs;
    private int networkClass = NETWORK_WIFI;
    private final EwmaBandwidthEstimator[] estimators = new EwmaBandwidthEstimator[2];
    /**
     * Set when an abandonment replaces the estimator, so hasEstimate accepts the new one before it
     * has enough samples.
     */
    private final boolean[] estimateReset = new boolean[2];
    /**
     * Per-quality ring buffers of the last BITRATE_HISTORY measured bitrates; Next is the write
     * slot and Count the number filled.
     */
    private final long[][] bitrateHistory = new long[3][BITRATE_HISTORY];
    private final int[] bitrateHistoryCount = new int[3];
    private final int[] bitrateHistoryNext = new int[3];
    private long rejoinStartedAtMs;
    /**
     * Set on first playback in either mode; it starts the periodic abandon check.
     */
    private boolean hasPlayed;
    private boolean playerIsPlaying;
    private Cancellable abandonTimer;
    private boolean edgeRefreshInFlight;
    private Cancellable edgeRetry;
    private Cancellable wakeTimer;

    /**
     * Lowest quality the player-mode abandon check may fall back to.
     */
    private final int minQuality = QUALITY_MEDIUM;
    /**
     * Highest quality chooseQuality may pick; setVideoWatched switches it.
     */
    private int maxQuality = QUALITY_FULL;
    /**
     * Listener segments delivered to the host but not yet announced for play, oldest first.
     */
    private final ArrayDeque<Segment> unplayed = new ArrayDeque<>();
    /**
     * Order matters: chooseVideoQualities returns one quality per entry at the same index.
     */
    private final ArrayList<VideoChannelRequest> videoRequests = new ArrayList<>();
    /**
     * Quality of the last video part received per endpoint; used by segmentFits to detect stepping
     * up and as the fallback choice.
     */
    private final Map<String, Integer> lastVideoQuality = new HashMap<>();
    /**
     * Last delivered quality per endpoint, read only to log changes.
     */
    private final Map<String, Integer> deliveredVideoQuality = new HashMap<>();
    /**
     * Pending re-downloads of already delivered video parts at a raised quality.
     */
    private final ArrayList<Refetch> refetches = new ArrayList<>();

    /**
     * One endpoint's wanted video with a quality floor and ceiling; the constructor raises the
     * ceiling to at least the floor.
     */
    public static final class VideoChannelRequest {
        public final String endpointId;
        public final int minQuality;
        public final int maxQuality;

        public VideoChannelRequest(String endpointId, int minQuality, int maxQuality) {
            this.endpointId = endpointId;
            this.minQuality = minQuality;
            this.maxQuality = Math.max(minQuality, maxQuality);
        }
    }

    /**
     * Most recently announced listener segment and its scheduled start; null before the first
     * play.
     */
    private Play lastPlay;
    private boolean listenerPlaying;
    private Cancellable listenerTimer;
    /**
     * Offset into the first part where listener playback starts, i.e. the start position minus its
     * part's floor.
     */
    private int listenerStartOffsetMs;

    public BroadcastController(Host host) {
        this(host, false);
    }

    public BroadcastController(Host host, boolean listener) {
        this.host = host;
        this.listener = listener;
    }

    /**
     * Only an IDLE controller starts, so a stopped one cannot be restarted.
     */
    public void start() {
        if (state != STATE_IDLE) return;
        host.log("start");
        requestEdge();
    }

    /**
     * Bumping generation before cancelling makes any answer already queued through host.schedule a
     * no-op.
     */
    public void stop() {
        if (state == STATE_STOPPED) return;
        host.log("stop");
        state = STATE_STOPPED;
        generation++;
        cancelLoads(true);
        cancel(wakeTimer);
        cancel(edgeRetry);
        cancel(abandonTimer);
        cancel(listenerTimer);
        listenerTimer = abandonTimer = edgeRetry = wakeTimer = null;
        unplayed.clear();
        lastPlay = null;
        listenerPlaying = false;
        cancelRefetches();
    }

    /**
     * Replaces the requested channels. A raised ceiling triggers re-downloads of buffered parts;
     * dropped endpoints lose their refetches and in-flight video loads. Removing a video load can
     * make a part complete, so delivery and pump run again while RUNNING.
     */
    public void setRequestedVideoChannels(List<VideoChannelRequest> requests) {
        final Map<String, Integer> previousMax = new HashMap<>();
        for (VideoChannelRequest r : videoRequests) previousMax.put(r.endpointId, r.maxQuality);
        videoRequests.clear();
        videoRequests.addAll(requests);
        // Runs after videoRequests is replaced so refetchRaised finds the new ceiling and index.
        for (VideoChannelRequest r : videoRequests) {
            final Integer prev = previousMax.get(r.endpointId);
            if (prev != null && r.maxQuality > prev) refetchRaised(r.endpointId);
        }
        // A channel no longer requested forfeits its pending refetches.
        for (int i = refetches.size() - 1; i >= 0; i--) {
            if (findRequest(refetches.get(i).endpointId) == null) cancelRefetch(refetches.remove(i));
        }
        // A removed VideoLoad no longer blocks isComplete for its part.
        for (Load load : loads.values()) {
            final Iterator<Map.Entry<String, VideoLoad>> it = load.video.entrySet().iterator();
            while (it.hasNext()) {
                final VideoLoad vl = it.next().getValue();
                if (findRequest(vl.endpointId) == null) {
                    cancelVideo(vl);
                    it.remove();
                }
            }
        }
        if (state == STATE_RUNNING) {
            deliverReady();
            pump();
        }
    }

    /**
     * Linear search returning the first request for the endpoint, or null.
     */
    private VideoChannelRequest findRequest(String endpointId) {
        for (VideoChannelRequest r : videoRequests) if (r.endpointId.equals(endpointId)) return r;
        return null;
    }

    /**
     * Any value other than NETWORK_CELLULAR is treated as Wi-Fi, so it is always a valid
     * estimators index.
     */
    public void setNetworkClass(int networkClass) {
        this.networkClass = (networkClass == NETWORK_CELLULAR) ? NETWORK_CELLULAR : NETWORK_WIFI;
    }

    /**
     * Affects only qualities chosen for loads created afterwards.
     */
    public void setVideoWatched(boolean watched) {
        maxQuality = watched ? QUALITY_FULL : QUALITY_MEDIUM;
    }

    /**
     * Player-mode position report. The first playing report starts the abandon loop. Stall
     * detection waits until a position has been handed over. A pause after playback has started
     * counts as a stall unless a stall is already held or playback is still awaited after a
     * handover.
     */
    public void updatePlayback(long positionMs, boolean playing) {
        playerPositionMs = positionMs;
        final boolean wasPlaying = playerIsPlaying;
        playerIsPlaying = playing;

        if (playing && !hasPlayed) {
            hasPlayed = true;
            scheduleAbandonCheck();
        }
        // Before the first handover, or while a new start is pending, there is no delivered run to
        // judge stalls against.
        if (state == STATE_STOPPED || pendingStartMs >= 0 || deliveredEndMs < 0) {
            updatePlaybackRate();
            return;
        }

        if (playing) {
            awaitingPlayback = false;
        } else if (hasPlayed && !holdingForStall && !awaitingPlayback) {
            holdingForStall = true;
            stallCount++;
            host.log("stall at " + positionMs + ", buffered to " + deliveredEndMs);
            updatePlaybackRate();
            deliverReady();
            pump();
            return;
        }

        // Resume only once the player reports actual playback has started again.
        if (playing && !wasPlaying && holdingForStall) holdingForStall = false;
        updatePlaybackRate();
        deliverReady();
        pump();
    }

    /**
     * Player delay behind the extrapolated edge, or -1 if either is unknown; e.g. edge 100000 read
     * 2000 ms ago and position 96000 give 6000.
     */
    long latencyMs() {
        if (liveEdgeAtMs <= 0 || playerPositionMs < 0) return -1;
        return edgeNowMs() - playerPositionMs;
    }

    /**
     * Math.min caps the stall term at one step, so the result is 3000 ms before any stall and 4000
     * ms after one or more.
     */
    private long targetLatencyMs() {
        return TARGET_LATENCY_MS + Math.min(stallCount * STALL_LATENCY_STEP_MS, STALL_LATENCY_STEP_MS);
    }

    /**
     * Speeds up to CATCH_UP_RATE only in player mode, while running and playing without a held
     * stall, with more than CATCH_UP_MIN_BUFFER_MS buffered. With target 3000, latency 3600 starts
     * catch-up (excess 600 > 500); it then continues until latency is at or below 3100. Any failed
     * condition returns the rate to 1.
     */
    private void updatePlaybackRate() {
        final long latency = latencyMs();
        float rate = 1f;
        if (!listener && state == STATE_RUNNING && playerIsPlaying && !holdingForStall
                && pendingStartMs < 0 && latency >= 0
                && deliveredEndMs - playerPositionMs > CATCH_UP_MIN_BUFFER_MS
                && latency - targetLatencyMs() > (playbackRate > 1f ? CATCH_UP_STOP_MS : CATCH_UP_START_MS)) {
            // With an edge reading over 10 s old, an edge refresh is requested and the current
            // rate is kept rather than acting on a stale extrapolation.
            if (host.nowMs() - liveEdgeAtMs > CATCH_UP_EDGE_MAX_AGE_MS) {
                refreshEdge();
                rate = playbackRate;
            } else rate = CATCH_UP_RATE;
        }
        // The host is told only when the rate actually changes.
        if (rate != playbackRate) {
            playbackRate = rate;
            host.log("playback rate " + rate
                    + ", latency " + latency + " ms, target " + targetLatencyMs() + " ms");
            host.setPlaybackRate(rate);
        }
    }

    float playbackRate() {
        return playbackRate;
    }

    /**
     * Ignored unless a REJOIN answer put the controller in REJOINING. An outage longer than the
     * fetch window restarts from a fresh edge; otherwise fetching resumes after the complete loads
     * kept by cancelLoads.
     */
    public void rejoined() {
        if (state != STATE_REJOINING) return;
        final long outageMs = host.nowMs() - rejoinStartedAtMs;
        host.log("rejoined after " + outageMs + " ms");
        if (outageMs > WINDOW_MS) {
            resync();
            return;
        }
        state = STATE_RUNNING;
        nextFetchMs = bufferEndMs();
        pump();
    }

    /**
     * The answer is ignored if stop() ran or the state left WAITING_EDGE meanwhile.
     */
    private void requestEdge() {
        state = STATE_WAITING_EDGE;
        final int gen = generation;
        host.requestLiveEdge(edge -> host.schedule(0, () -> {
            if (gen != generation || state != STATE_WAITING_EDGE) return;
            onLiveEdge(edge);
        }));
    }

    /**
     * At most one refresh at a time; a non-positive edge or a state other than RUNNING leaves the
     * old reading in place.
     */
    private void refreshEdge() {
        if (edgeRefreshInFlight) return;
        edgeRefreshInFlight = true;
        final int gen = generation;
        host.requestLiveEdge(edge -> host.schedule(0, () -> {
            if (gen != generation) return;
            edgeRefreshInFlight = false;
            if (state != STATE_RUNNING || edge <= 0) return;
            liveEdgeMs = edge;
            liveEdgeAtMs = host.nowMs();
            updatePlaybackRate();
        }));
    }

    private void retryEdgeLater() {
        cancel(edgeRetry);
        // Re-requests only if still waiting, so a stop or other state change in the meantime
        // cancels the retry.
        edgeRetry = host.schedule(EDGE_RETRY_MS, () -> {
            edgeRetry = null;
            if (state == STATE_WAITING_EDGE) requestEdge();
        });
    }

    /**
     * Edges of zero or below are retried after EDGE_RETRY_MS. With edge 100500 and target 3000 the
     * anchor is 97500. Cases: nothing delivered yet starts there. An edge more than WINDOW_MS
     * behind the delivered end (player mode only) is a new timeline. An anchor inside the
     * delivered run continues after the buffer. An anchor ahead of it drops undelivered parts and
     * jumps.
     */
    private void onLiveEdge(long edgeMs) {
        if (edgeMs <= 0) {
            retryEdgeLater();
            return;
        }
        liveEdgeMs = edgeMs;
        liveEdgeAtMs = host.nowMs();
        final long anchor = liveSyncPosition(edgeMs);
        if (anchor <= 0) {
            retryEdgeLater();
            return;
        }
        floorToPart(anchor);

        state = STATE_RUNNING;
        if (deliveredEndMs < 0) {
            host.log("edge " + edgeMs + ", starting at " + anchor);
            startAt(anchor);
        } else if (!listener && edgeMs < deliveredEndMs - WINDOW_MS) {
            host.log("edge " + edgeMs + " behind the buffer at " + deliveredEndMs + ": a new timeline, starting at " + anchor);
            dropUndelivered();
            startAt(anchor);
        } else if (anchor <= deliveredEndMs) {
            nextFetchMs = Math.max(nextFetchMs, bufferEndMs());
            host.log("edge " + edgeMs + ", anchor " + anchor + " inside the buffer, continuing at " + nextFetchMs);
        } else {
            host.log("edge " + edgeMs + ", jumping to " + anchor);
            dropUndelivered();
            startAt(anchor);
        }
        pump();
    }

    /**
     * Fetching begins at the part containing the start, e.g. 97500 fetches from 97000.
     */
    private void startAt(long ms) {
        pendingStartMs = ms;
        nextFetchMs = floorToPart(pendingStartMs);
    }

    /**
     * Normally edge minus target latency, but never more than one part behind... and always at
     * least PART_MS behind the edge; e.g. edge 100500, target 3000: max(70500, 97500) = 97500, min
     * with 99500 gives 97500.
     */
    long liveSyncPosition(long edgeMs) {
        return Math.min(Math.max(edgeMs - MAX_BUFFER_MS, edgeMs - targetLatencyMs()),
                edgeMs - PART_MS);
    }

    /**
     * Advances the last server reading by local time elapsed since it was taken.
     */
    private long edgeNowMs() {
        return liveEdgeMs + (host.nowMs() - liveEdgeAtMs);
    }

    /**
     * floorDiv rounds toward negative infinity, so -1 maps to -1000 rather than 0.
     */
    private static long floorToPart(long ms) {
        return Math.floorDiv(ms, PART_MS) * PART_MS;
    }

    /**
     * Picks the pending start first, then the player's reported position, then the delivered end;
     * listener mode uses its own clock.
     */
    private long playheadMs() {
        if (listener) return listenerPositionMs();
        if (pendingStartMs >= 0) return pendingStartMs;
        if (playerPositionMs >= 0) return playerPositionMs;
        return Math.max(deliveredEndMs, 0);
    }

    /**
     * In listener mode after start: queued and playing audio plus the span fetched past the
     * delivered end. E.g. 1500 ms queued with nextFetchMs 3000 beyond deliveredEndMs gives 4500.
     */
    private long aheadOfPlayheadMs() {
        if (listener && pendingStartMs < 0 && deliveredEndMs >= 0) {
            return listenerAheadMs() + (nextFetchMs - deliveredEndMs);
        }
        return nextFetchMs - playheadMs();
    }

    private int incompleteCount() {
        int count = 0;
        for (Load load : loads.values()) {
            if (!load.isComplete()) count++;
        }
        return count;
    }

    /**
     * Creates loads while fewer than two are incomplete and less than WINDOW_MS is fetched ahead.
     * A part is requested only once its end has passed the extrapolated edge: part 99000 waits
     * until the edge reaches 100000, and a wake timer re-runs pump then.
     */
    private void pump() {
        if (state != STATE_RUNNING) return;
        cancel(wakeTimer);
        wakeTimer = null;
        while (incompleteCount() < MAX_LOADING_SEGMENTS && aheadOfPlayheadMs() < WINDOW_MS) {
            final long makesDueAt = nextFetchMs + PART_MS;
            final long now = edgeNowMs();
            if (makesDueAt > now) {
                wakeTimer = host.schedule(makesDueAt - now, () -> {
                    wakeTimer = null;
                    pump();
                });
                return;
            }
            final Load load = new Load(nextFetchMs);
            loads.put(load.timestampMs, load);
            nextFetchMs += PART_MS;
            // Listener audio is always requested at thumbnail quality; its video is planned per
            // endpoint from the last channel map seen.
            load.quality = listener ? QUALITY_THUMBNAIL : chooseQuality();
            load.segmentStartMs = host.nowMs();
            load.segmentStartedOnIdleLink = (inFlightCount == 0);
            issue(load);
            if (listener) planVideo(load, latestVideoChannels);
        }
    }

    /**
     * Sends one attempt for a load. The fresh issueId and the captured generation let the answer
     * be discarded if the load was cancelled, re-issued, replaced or the controller stopped.
     * Listener mode asks channel 0 at thumbnail quality, player mode channel 1 at the chosen
     * quality.
     */
    private void issue(Load load) {
        load.retry = null;
        load.requestStartMs = host.nowMs();
        load.startedOnIdleLink = (inFlightCount == 0);
        inFlightCount++;
        final int gen = generation;
        final int attempt = ++load.issueId;
        final PartRequest request = listener
                ? new PartRequest(load.timestampMs, 0, QUALITY_THUMBNAIL)
                : new PartRequest(load.timestampMs, 1, load.quality);
        // A placeholder makes the load count as in flight while loadPart runs; if the host returns
        // null it stays and cancelling it does nothing.
        load.request = () -> {
        };
        final Cancellable handle = host.loadPart(request, answer ->
                host.schedule(0, () -> {
                    if (gen != generation || load.issueId != attempt
                            || loads.get(load.timestampMs) != load || !load.isInFlight()) return;
                    onAnswer(load, answer);
                }));
        // Stores the real handle only if this attempt is still the current in-flight one.
        if (handle != null && load.issueId == attempt && load.isInFlight()) load.request = handle;
    }

    /**
     * Handles the answer for the current attempt; the request is cleared and counted out first so
     * the idle-link checks below see the remaining load.
     */
    private void onAnswer(Load load, PartAnswer answer) {
        final long arrivedAtMs = host.nowMs();
        load.request = null;
        inFlightCount--;
        switch (answer.type) {
            // Listener parts wait for their video before sampling and delivering; player parts are
            // measured, recorded and handed over immediately.
            case PartAnswer.DATA -> {
                load.data = answer.data;
                load.length = answer.length;
                load.durationMs = answer.durationMs;
                if (listener) {
                    load.segmentBytes += answer.length;
                    if (answer.videoChannels != null) {
                        latestVideoChannels = answer.videoChannels;
                        planVideo(load, answer.videoChannels);
                    }
                    completeIfLoaded(load, arrivedAtMs);
                } else {
                    sampleBandwidth(load, arrivedAtMs, answer.length);
                    recordBitrate(load.quality, answer.length);
                    lastLoadCompletedAtMs = arrivedAtMs;
                    lastLoadedQuality = load.quality;
                    deliverReady();
                    pump();
                }
            }
            // Retries after NOT_READY_RETRY_MS while the load is still current, not loaded and the
            // controller is running.
            case PartAnswer.NOT_READY -> {
                sampleTTFBIfAlone(load, arrivedAtMs);
                load.retry = host.schedule(NOT_READY_RETRY_MS, () -> {
                    if (loads.get(load.timestampMs) == load && !load.isLoaded() && state == STATE_RUNNING) issue(load);
                });
            }
            // Listener mode reuses the answer's server timestamp as the new edge; player mode
            // requests a new edge.
            case PartAnswer.RESYNC -> {
                sampleTTFBIfAlone(load, arrivedAtMs);
                host.log("resync at " + load.timestampMs);
                if (listener) resyncListener(answer.responseTimestampMs);
                else resync();
            }
            // Complete loads survive for a short rejoin; everything in flight is cancelled until
            // rejoined() is called.
            case PartAnswer.REJOIN -> {
                host.log("rejoin needed at " + load.timestampMs);
                cancelLoads(false);
                state = STATE_REJOINING;
                rejoinStartedAtMs = arrivedAtMs;
                host.requestRejoin();
            }
            default -> {
                // unknown type — ignore
            }
        }
    }

    /**
     * Keeps complete loads and lets onLiveEdge decide whether they still fit the new edge.
     */
    private void resync() {
        cancelLoads(false);
        cancel(wakeTimer);
        wakeTimer = null;
        requestEdge();
    }

    /**
     * Cancels every request and retry, bumping issueId so late answers are ignored. With dropAll
     * every load goes, otherwise only incomplete ones. nextFetchMs then moves to the first gap
     * after the contiguous complete run.
     */
    private void cancelLoads(boolean dropAll) {
        final Iterator<Map.Entry<Long, Load>> it = loads.entrySet().iterator();
        while (it.hasNext()) {
            final Load load = it.next().getValue();
            if (load.isInFlight()) {
                load.request.cancel();
                load.request = null;
                load.issueId++;
                inFlightCount--;
            }
            cancel(load.retry);
            load.retry = null;
            for (VideoLoad vl : load.video.values()) cancelVideo(vl);
            if (dropAll || !load.isComplete()) it.remove();
        }
        nextFetchMs = bufferEndMs();
    }

    /**
     * Also ends any held stall, since the buffered data it was waiting on is gone.
     */
    private void dropUndelivered() {
        cancelLoads(true);
        cancelRefetches();
        holdingForStall = false;
    }

    /**
     * Walks contiguous complete loads from the pending start's part or the delivered end. With
     * delivered end 10000, parts 10000 and 11000 complete and 12000 not, it returns 12000. It
     * returns 0 before anything has started.
     */
    private long bufferEndMs() {
        long end = (pendingStartMs >= 0) ? floorToPart(pendingStartMs) : Math.max(deliveredEndMs, 0);
        Load load;
        while ((load = loads.get(end)) != null && load.isComplete()) end += PART_MS;
        return (pendingStartMs < 0 && deliveredEndMs < 0) ? 0 : end;
    }

    /**
     * Player mode. A pending start is handed over once START_BUFFER_MS is loaded past it: start
     * 97500 needs parts 97000–99000 complete (end 100000, 2500 ≥ 2000). A held stall resumes only
     * with RESUME_BUFFER_MS loaded ahead of the position.
     */
    private void deliverReady() {
        if (listener) {
            deliverListener();
            return;
        }
        if (pendingStartMs >= 0) {
            if (bufferEndMs() - pendingStartMs >= START_BUFFER_MS) {
                final long start = pendingStartMs;
                pendingStartMs = -1;
                holdingForStall = false;
                host.log("player starts at " + start);
                awaitingPlayback = true;
                // The player is positioned first, then the run begins at the start's part so
                // handOver delivers from there.
                host.setUnifiedPosition(start);
                deliveredEndMs = floorToPart(start);
                handOver();
            }
            return;
        }
        if (deliveredEndMs < 0) return;
        if (holdingForStall) {
            final long position = playerPositionMs >= 0 ? playerPositionMs : deliveredEndMs;
            if (bufferEndMs() - position < RESUME_BUFFER_MS) return;
            host.log("resume buffer loaded ahead of " + position);
            holdingForStall = false;
            awaitingPlayback = true;
        }
        handOver();
    }

    /**
     * Delivers loads in strict timestamp order from deliveredEndMs and stops at the first gap;
     * player loads carry no video, so audio data is enough.
     */
    private void handOver() {
        Load load;
        while ((load = loads.get(deliveredEndMs)) != null && load.isLoaded()) {
            loads.remove(deliveredEndMs);
            deliveredEndMs += PART_MS;
            host.deliver(new Segment(load.timestampMs, load.quality, load.data, load.length, load.durationMs));
        }
    }

    private EwmaBandwidthEstimator estimator() {
        return estimators[networkClass];
    }

    /**
     * Accepts an estimator with enough samples, or one just reset by an abandonment on this
     * network class.
     */
    private boolean hasEstimate(EwmaBandwidthEstimator est) {
        return est != null && (est.canEstimate() || estimateReset[networkClass]);
    }

    private EwmaBandwidthEstimator estimatorOrCreate() {
        EwmaBandwidthEstimator est = estimators[networkClass];
        if (est == null) {
            est = new EwmaBandwidthEstimator(500_000d);
            estimators[networkClass] = est;
        }
        return est;
    }

    /**
     * Mean of the recorded bitrates for the level, or its seed value before any sample; e.g.
     * samples 900000 and 1100000 give 1000000.
     */
    long levelBitrate(int quality) {
        final int count = bitrateHistoryCount[quality];
        if (count == 0) return SEED_BITRATES[quality];
        long sum = 0;
        for (int i = 0; i < count; ++i) sum += bitrateHistory[quality][i];
        return sum / count;
    }

    /**
     * The ms factors cancel, so this stores length × 8 bits; with one-second parts, bits per part
     * equal bits per second, e.g. 125000 bytes → 1000000.
     */
    private void recordBitrate(int quality, int length) {
        final long ms = 1000;
        bitrateHistory[quality][bitrateHistoryNext[quality]] = ((long) length * 8 * ms) / ms;
        bitrateHistoryNext[quality] = (bitrateHistoryNext[quality] + 1) % BITRATE_HISTORY;
        bitrateHistoryCount[quality] = Math.min(bitrateHistoryCount[quality] + 1, BITRATE_HISTORY);
    }

    /**
     * Seconds of media buffered ahead of playback, which serves as the download-time budget; 0
     * before a start has been handed over.
     */
    private double bufferStarvationSec() {
        if (pendingStartMs >= 0 || deliveredEndMs < 0) return 0;
        final long position = listener ? listenerAheadMs()
                : (playerPositionMs >= 0 ? playerPositionMs : deliveredEndMs);
        final long buffered = listener
                ? position
                : Math.max(0, bufferEndMs() - position);
        return buffered / 1000.0;
    }

    /**
     * Without an estimate it returns the ceiling. Otherwise it tries the buffered time as the
     * budget, then one extra second, taking the highest quality from the ceiling down to MEDIUM
     * that fits. If none fits it keeps the last loaded quality (capped at the ceiling), unless
     * MEDIUM is cheaper on record.
     */
    int chooseQuality() {
        final EwmaBandwidthEstimator est = estimator();
        if (!hasEstimate(est)) return maxQuality;

        final double bandwidthBps = est.getEstimate();
        final double ttfbSec = est.getEstimateTTFB() / 1000.0;
        final double starvationSec = bufferStarvationSec();

        final double[] budgets = {starvationSec, 1.0 + starvationSec};
        for (double budgetSec : budgets) {
            for (int quality = maxQuality; quality >= QUALITY_MEDIUM; quality--) {
                if (fits(quality, bandwidthBps, ttfbSec, budgetSec)) return quality;
            }
        }

        int m = lastLoadedQuality >= 0 ? Math.min(lastLoadedQuality, maxQuality) : maxQuality;
        if (levelBitrate(QUALITY_MEDIUM) < levelBitrate(m)) m = QUALITY_MEDIUM;
        return m;
    }

    /**
     * Full quality at 3300000 bps fails against 2000000 bps (limit 1900000). Medium at 1000000
     * passes: 0.2 s TTFB + 1000000 / 2000000 = 0.7 s, so it fits a budget of at least 0.7 s. Going
     * above the last loaded quality uses the 0.70 share.
     */
    private boolean fits(int quality, double bandwidthBps, double ttfbSec, double budgetSec) {
        final long bitrate = levelBitrate(quality);
        final double limit = (lastLoadedQuality >= 0 && quality > lastLoadedQuality) ? BW_UP_FACTOR : BW_FACTOR;
        if (bitrate > limit * bandwidthBps) return false;
        return ttfbSec + (bitrate * PART_MS / 1000.0) / bandwidthBps <= budgetSec;
    }


    /**
     * Measures from the later of the request start and the previous completion so overlapping
     * downloads do not share time; if the link was idle at the start, the estimated TTFB is
     * subtracted first.
     */
    private void sampleBandwidth(Load load, long requestCompletedAtMs, int length) {
        final EwmaBandwidthEstimator est = estimatorOrCreate();
        final double sampleMs =
                requestCompletedAtMs - Math.max(load.requestStartMs, lastLoadCompletedAtMs);
        est.sample(load.startedOnIdleLink ? sampleMs - est.getEstimateTTFB() : sampleMs, length);
    }

    private void sampleTTFBIfAlone(Load load, long requestCompletedAtMs) {
        sampleTTFBIfAlone(load.startedOnIdleLink, load.requestStartMs, requestCompletedAtMs);
    }

    /**
     * Only a request that started on an idle link, with nothing else now in flight, gives an
     * unshared response time worth sampling.
     */
    private void sampleTTFBIfAlone(boolean startedOnIdleLink, long requestStartMs, long requestCompletedAtMs) {
        if (!startedOnIdleLink || inFlightCount != 0) return;
        estimatorOrCreate().sampleTTFB(requestCompletedAtMs - requestStartMs);
    }

    /**
     * Creates the estimator for the current network class if there is none yet.
     */
    double ttfbEstimateMs() {
        return estimatorOrCreate().getEstimateTTFB();
    }

    /**
     * Re-arms itself every ABANDON_CHECK_MS until stop().
     */
    private void scheduleAbandonCheck() {
        cancel(abandonTimer);
        abandonTimer = host.schedule(ABANDON_CHECK_MS, () -> {
            abandonTimer = null;
            if (state == STATE_STOPPED) return;
            abandonRulesCheck();
            scheduleAbandonCheck();
        });
    }

    /**
     * Runs only while running after playback started and with an estimate. Player mode re-issues
     * in-flight loads above minQuality at a lower quality; listener mode does the same for video
     * loads above their request's floor. Candidates are collected first, and the in-flight count
     * is decremented before issue counts the request again.
     */
    private void abandonRulesCheck() {
        if (state != STATE_RUNNING || !hasPlayed) return;
        final EwmaBandwidthEstimator est = estimator();
        if (!hasEstimate(est)) return;
        final long now = host.nowMs();
        if (!listener) {
            final ArrayList<Load> candidates = new ArrayList<>();
            for (Load load : loads.values()) {
                if (load.isInFlight() && load.quality > minQuality) candidates.add(load);
            }
            for (Load load : candidates) {
                final int target = abandonTarget(estimator(), now, load.requestStartMs, load.quality, minQuality, load.timestampMs);
                if (target < 0) continue;
                load.request.cancel();
                load.request = null;
                inFlightCount--;
                load.quality = target;
                issue(load);
            }
        } else {
            for (Load load : new ArrayList<>(loads.values())) {
                final ArrayList<VideoLoad> candidates = new ArrayList<>();
                for (VideoLoad vl : load.video.values()) {
                    final VideoChannelRequest vr = findRequest(vl.endpointId);
                    if (vl.isInFlight() && vr != null && vl.quality > vr.minQuality) candidates.add(vl);
                }
                for (VideoLoad vl : candidates) {
                    final VideoChannelRequest vr = findRequest(vl.endpointId);
                    // The estimator is re-read because an earlier abandonment in this loop may
                    // have replaced it.
                    final int target = abandonTarget(estimator(), now, vl.requestStartMs, vl.quality, vr.minQuality, load.timestampMs);
                    if (target < 0) continue;
                    cancelVideo(vl);
                    vl.quality = target;
                    issueVideo(load, vl);
                }
            }
        }
    }

    /**
     * Returns a lower quality to switch to, or -1 to keep going. E.g. quality 2 at 3300000 bps
     * with 1500000 bps and 0.3 s TTFB needs 2.5 s against a 1.2 s budget. Candidate 1 needs 0.967
     * s, under min(1.2, 1.3), so it becomes the target. Since 0.70 × 1500000 > 1000000, the
     * estimator is reset to that bitrate.
     */
    private int abandonTarget(EwmaBandwidthEstimator est, long now, long requestStartMs, int quality, int qualityFloor, long timestampMs) {
        final double ttfbMs = est.getEstimateTTFB();
        final double elapsedMs = now - Math.max(requestStartMs, lastLoadCompletedAtMs);
        // Requests younger than the TTFB estimate, or 500 ms, are too early to judge.
        if (elapsedMs <= Math.max(ttfbMs, 500)) return -1;
        final double budgetSec = bufferStarvationSec();
        final double bandwidthBps = est.getEstimate();
        final double ttfbSec = ttfbMs / 1000.0;
        final double finishSec = ttfbSec + (levelBitrate(quality) * PART_MS / 1000.0) / bandwidthBps;
        if (finishSec <= budgetSec) return -1;

        int target = quality;
        int best = quality;
        double bestFinishSec = Double.POSITIVE_INFINITY;
        for (int candidate = quality - 1; candidate >= qualityFloor; candidate--) {
            bestFinishSec = ttfbSec + (levelBitrate(candidate) * PART_MS / 1000.0) / bandwidthBps;
            if (bestFinishSec < Math.min(budgetSec, ttfbSec + 1.0)) {
                target = candidate;
                break;
            }
            best = candidate;
        }
        // Without a candidate that fits the budget, fall back to the lowest one tried.
        if (target == quality) target = best;
        // Refuses when nothing lower exists, the switch would not finish sooner, or it would still
        // take over 10 s.
        if (target == quality || bestFinishSec >= finishSec || bestFinishSec > 10.0) return -1;
        final long targetBps = levelBitrate(target);
        if (0.70 * est.getEstimate() > targetBps) {
            estimators[networkClass] = new EwmaBandwidthEstimator(targetBps);
            estimateReset[networkClass] = true;
        }
        host.log("abandon " + timestampMs + " q" + quality + " -> q" + target
                + ", loading " + (long) elapsedMs + " ms, buffer " + String.format("%.2f", budgetSec) + " s");
        return target;
    }

    /**
     * Handle for a request or timer; cancel undoes it.
     */
    public interface Cancellable {
        void cancel();
    }

    private static void cancel(Cancellable c) {
        if (c != null) c.cancel();
    }

    /**
     * Everything the controller needs from outside: clock, logging, timers, server requests and
     * output. Answers are passed back in and re-enter through schedule(0, ...). A non-positive
     * live edge counts as a failed read, and loadPart may return null.
     */
    public interface Host {
        long nowMs();

        void log(String message);

        Cancellable schedule(long delayMs, Runnable task);

        void requestLiveEdge(LiveEdgeCallback callback);

        void requestRejoin();

        void setUnifiedPosition(long positionMs);

        Cancellable loadPart(PartRequest request, PartCallback callback);

        void deliver(Segment segment);

        /**
         * Optional hooks: rate changes matter only to player hosts, play only to listener hosts.
         */
        default void setPlaybackRate(float rate) {
        }

        default void play(long timestampMs, long positionMs, int offsetMs) {
        }
    }

    public interface LiveEdgeCallback {
        void onLiveEdge(long edgeServerMs);
    }

    /**
     * videoChannel is 0 for listener audio, 1 for player parts and an endpoint's channel for video
     * parts.
     */
    public static final class PartRequest {
        public final long timestampMs;
        public final int videoChannel;
        public final int videoQuality;

        PartRequest(long timestampMs, int videoChannel, int videoQuality) {
            this.timestampMs = timestampMs;
            this.videoChannel = videoChannel;
            this.videoQuality = videoQuality;
        }

        @Override
        public String toString() {
            return "part{" + timestampMs + ", ch=" + videoChannel + ", q=" + videoQuality + "}";
        }
    }

    public interface PartCallback {
        void onAnswer(PartAnswer answer);
    }

    /**
     * Server reply to a part request. responseTimestampMs is taken as the new edge by a listener
     * RESYNC; videoChannels maps endpoint id to channel and durationMs defaults to 0.
     */
    public static final class PartAnswer {
        public static final int DATA = 0;
        public static final int NOT_READY = 1;
        public static final int RESYNC = 2;
        public static final int REJOIN = 3;

        public final int type;
        public final byte[] data;
        public final int length;
        public final long responseTimestampMs;
        public final int durationMs;
        public final Map<String, Integer> videoChannels;

        private PartAnswer(int type, byte[] data, int length, long responseTimestampMs, int durationMs, Map<String, Integer> videoChannels) {
            this.type = type;
            this.data = data;
            this.length = length;
            this.responseTimestampMs = responseTimestampMs;
            this.durationMs = durationMs;
            this.videoChannels = videoChannels;
        }

        private PartAnswer(int type, byte[] data, int length, long responseTimestampMs) {
            this(type, data, length, responseTimestampMs, 0, null);
        }

        public static PartAnswer data(byte[] data, int length, long responseTimestampMs) {
            return new PartAnswer(DATA, data, length, responseTimestampMs);
        }

        /**
         * Both copy every field except the replaced ones, so the type and payload are kept.
         */
        public PartAnswer withDuration(int durationMs) {
            return new PartAnswer(type, data, length, responseTimestampMs, durationMs, videoChannels);
        }

        public PartAnswer withAudioInfo(int durationMs, Map<String, Integer> videoChannels) {
            return new PartAnswer(type, data, length, responseTimestampMs, durationMs, videoChannels);
        }

        public static PartAnswer notReady(long responseTimestampMs) {
            return new PartAnswer(NOT_READY, null, 0, responseTimestampMs);
        }

        public static PartAnswer resync(long responseTimestampMs) {
            return new PartAnswer(RESYNC, null, 0, responseTimestampMs);
        }

        public static PartAnswer rejoin() {
            return new PartAnswer(REJOIN, null, 0, 0);
        }
    }

    public static final class VideoPart {
        public final String endpointId;
        public final int channel;
        public final int quality;
        public final byte[] data;
        public final int length;

        VideoPart(String endpointId, int channel, int quality, byte[] data, int length) {
            this.endpointId = endpointId;
            this.channel = channel;
            this.quality = quality;
            this.data = data;
            this.length = length;
        }
    }

    /**
     * A delivered part. videoParts is filled only in listener mode and may later be updated in
     * place by a refetch; a delta from a refetch has null data and zero length.
     */
    public static final class Segment {
        public final long timestampMs;
        public final int quality;
        public final byte[] data;
        public final int length;
        public final int durationMs;
        public final ArrayList<VideoPart> videoParts = new ArrayList<>();

        Segment(long timestampMs, int quality, byte[] data, int length, int durationMs) {
            this.timestampMs = timestampMs;
            this.quality = quality;
            this.data = data;
            this.length = length;
            this.durationMs = durationMs;
        }
    }

    /**
     * Re-download of one delivered segment's video part for an endpoint at a higher quality.
     */
    private final class Refetch {
        final Segment segment;
        final String endpointId;
        final int channel;
        final int quality;
        Cancellable request;
        int issueId;
        long requestStartMs;
        boolean startedOnIdleLink;
        Cancellable retry;

        Refetch(Segment segment, String endpointId, int channel, int quality) {
            this.segment = segment;
            this.endpointId = endpointId;
            this.channel = channel;
            this.quality = quality;
        }
    }

    /**
     * State of one part in flight or waiting for delivery. issueId tells the current attempt from
     * stale ones; segmentBytes sums listener audio and video bytes for one bandwidth sample.
     */
    private final class Load {
        final long timestampMs;
        int quality;
        Cancellable request;
        int issueId;
        long requestStartMs;
        boolean startedOnIdleLink;
        long segmentStartMs;
        boolean segmentStartedOnIdleLink;
        byte[] data;
        int length;
        int durationMs;
        long segmentBytes;
        Cancellable retry;
        final LinkedHashMap<String, VideoLoad> video = new LinkedHashMap<>();

        Load(long timestampMs) {
            this.timestampMs = timestampMs;
        }

        boolean isLoaded() {
            return data != null;
        }

        /**
         * Unlike isLoaded, also requires every planned video part, which listener delivery and
         * bufferEndMs rely on.
         */
        boolean isComplete() {
            if (data == null) return false;
            for (VideoLoad vl : video.values()) {
                if (vl.data == null) return false;
            }
            return true;
        }

        boolean isInFlight() {
            return request != null;
        }
    }

    private final class VideoLoad {
        final String endpointId;
        int channel;
        int quality;
        Cancellable request;
        int issueId;
        long requestStartMs;
        boolean startedOnIdleLink;
        byte[] data;
        int length;
        Cancellable retry;

        VideoLoad(String endpointId, int channel, int quality) {
            this.endpointId = endpointId;
            this.channel = channel;
            this.quality = quality;
        }

        boolean isInFlight() {
            return request != null;
        }
    }

    /**
     * A segment announced to the listener host: startMs is the host time it begins playing and
     * offsetMs how far into it playback starts.
     */
    private static final class Play {
        final long timestampMs;
        final long startMs;
        final int offsetMs;
        final int durationMs;
        final Segment segment;

        Play(Segment segment, long startMs, int offsetMs) {
            this.timestampMs = segment.timestampMs;
            this.startMs = startMs;
            this.offsetMs = offsetMs;
            this.durationMs = segment.durationMs;
            this.segment = segment;
        }

        /**
         * Host time when its audio runs out; e.g. start 5000, duration 980, offset 0 → 5980.
         */
        long audioEndMs() {
            return startMs + Math.max(durationMs - offsetMs, 0);
        }

        /**
         * Host time when the full part span ends; start 5000, offset 400 → 5600.
         */
        long latestEndMs() {
            return startMs + Math.max(PART_MS - offsetMs, 0);
        }
    }

    /**
     * Most recent endpoint-to-channel map from a listener audio answer; null until one arrives, so
     * pump plans no video before that.
     */
    private Map<String, Integer> latestVideoChannels;

    /**
     * Position within the playing part, capped at its end, e.g. part 10000 with offset 0 started
     * 300 ms ago gives 10300. Otherwise the next queued part, or the delivered end.
     */
    private long listenerPositionMs() {
        if (pendingStartMs >= 0) return pendingStartMs;
        final long nowMs = host.nowMs();
        if (lastPlay != null && listenerPlaying && lastPlay.startMs <= nowMs) {
            return lastPlay.timestampMs + lastPlay.offsetMs
                    + Math.min(nowMs - lastPlay.startMs, PART_MS - lastPlay.offsetMs);
        }
        if (!unplayed.isEmpty()) return unplayed.peekFirst().timestampMs;
        return Math.max(deliveredEndMs, 0);
    }

    /**
     * Three queued parts with a 400 ms start offset before the first play give 2600 ms.
     */
    private long unplayedBufferMs() {
        if (unplayed.isEmpty()) return 0;
        final int firstOffset = lastPlay == null ? listenerStartOffsetMs : 0;
        return (long) unplayed.size() * PART_MS - firstOffset;
    }

    /**
     * Adds what remains of the playing part's full span to the queued time.
     */
    private long listenerAheadMs() {
        long ahead = unplayedBufferMs();
        if (lastPlay != null && listenerPlaying) {
            ahead += Math.max(0, lastPlay.latestEndMs() - host.nowMs());
        }
        return ahead;
    }

    /**
     * Listener delivery starts as soon as the part holding the start is complete, recording the
     * offset into it. Parts with video report a full PART_MS duration, audio-only parts their own.
     * Each delivered segment is also queued for playback timing.
     */
    private void deliverListener() {
        if (pendingStartMs >= 0) {
            final long seg = floorToPart(pendingStartMs);
            final Load firstLoad = loads.get(seg);
            if (firstLoad == null || !firstLoad.isComplete()) return;
            listenerStartOffsetMs = (int) (pendingStartMs - seg);
            deliveredEndMs = seg;
            pendingStartMs = -1;
        }
        if (deliveredEndMs < 0) return;
        Load load;
        while ((load = loads.get(deliveredEndMs)) != null && load.isComplete()) {
            loads.remove(deliveredEndMs);
            deliveredEndMs += PART_MS;
            final int duration = load.video.isEmpty() ? load.durationMs : (int) PART_MS;
            final Segment segment = new Segment(load.timestampMs, QUALITY_THUMBNAIL, load.data, load.length, duration);
            for (VideoLoad vl : load.video.values()) {
                segment.videoParts.add(new VideoPart(vl.endpointId, vl.channel, vl.quality, vl.data, vl.length));
                final Integer prev = deliveredVideoQuality.put(vl.endpointId, vl.quality);
                if (prev == null || prev != vl.quality) {
                    host.log("video " + vl.endpointId + " quality " + prev + " -> " + vl.quality + " at " + load.timestampMs);
                }
            }
            host.deliver(segment);
            unplayed.addLast(segment);
        }
        listenerTick();
    }

    /**
     * Drives listener play timing. Playback starts (or resumes after a stall) once enough is
     * queued. The next part is announced ahead at its splice time, normally when the current audio
     * ends. With only one part queued the splice waits for the full part span. A part that ends
     * with nothing queued is a stall.
     */
    private void listenerTick() {
        if (state == STATE_STOPPED) return;
        cancel(listenerTimer);
        listenerTimer = null;
        final long now = host.nowMs();
        if (!listenerPlaying) {
            final long threshold = lastPlay == null ? LISTENER_START_BUFFER_MS : RESUME_BUFFER_MS;
            if (unplayed.isEmpty() || unplayedBufferMs() < threshold) return;
            final int offset = lastPlay == null ? listenerStartOffsetMs : 0;
            announce(unplayed.pollFirst(), now, offset);
            listenerPlaying = true;
            if (!hasPlayed) {
                hasPlayed = true;
                scheduleAbandonCheck();
            }
        }
        // lastPlay is set here: either playback was already running or a part was just announced.
        if (lastPlay.startMs > now) {
            listenerTimer = host.schedule(lastPlay.startMs - now, () -> {
                listenerTimer = null;
                listenerTick();
            });
            return;
        }
        final long latestEndMs = lastPlay.latestEndMs();
        if (!unplayed.isEmpty()) {
            // E.g. current part from 5000 with 980 ms of audio and two parts queued: the next is
            // announced to start at 5980; the splice is never earlier than now.
            long splice = Math.min(lastPlay.audioEndMs(), latestEndMs);
            if (splice < latestEndMs && (long) (unplayed.size() - 1) * PART_MS < PART_MS) splice = latestEndMs;
            splice = Math.max(splice, now);
            if (splice <= latestEndMs) {
                announce(unplayed.pollFirst(), splice, 0);
                listenerTimer = host.schedule(splice - now, () -> {
                    listenerTimer = null;
                    listenerTick();
                });
                return;
            }
        }
        if (now < latestEndMs) {
            listenerTimer = host.schedule(latestEndMs - now, () -> {
                listenerTimer = null;
                listenerTick();
            });
            return;
        }
        // The recursive call restarts playback only if the resume buffer is already queued.
        listenerPlaying = false;
        stallCount++;
        host.log("stall after " + lastPlay.timestampMs + ", buffered to " + deliveredEndMs);
        listenerTick();
    }

    private void announce(Segment segment, long startMs, int offsetMs) {
        lastPlay = new Play(segment, startMs, offsetMs);
        host.play(segment.timestampMs, startMs, offsetMs);
    }

    /**
     * Uses the server time from the answer as the edge without another request. An anchor past the
     * buffered end drops undelivered data and jumps there, so deliverListener continues from the
     * anchor's part; otherwise fetching resumes at the buffered end.
     */
    private void resyncListener(long edgeMs) {
        cancelLoads(false);
        cancel(wakeTimer);
        wakeTimer = null;
        if (edgeMs <= 0) {
            requestEdge();
            return;
        }
        liveEdgeMs = edgeMs;
        liveEdgeAtMs = host.nowMs();
        final long anchor = liveSyncPosition(liveEdgeMs);
        if (deliveredEndMs < 0) {
            startAt(anchor);
        } else {
            final long anchorSeg = floorToPart(anchor);
            final long bufferEnd = bufferEndMs();
            if (anchorSeg > bufferEnd) {
                dropUndelivered();
                deliveredEndMs = anchorSeg;
                nextFetchMs = anchorSeg;
            } else {
                nextFetchMs = bufferEnd;
            }
        }
        host.log("listener resync at server time " + edgeMs + ", fetching from " + nextFetchMs);
        pump();
    }

    /**
     * One quality per videoRequests entry. Starting from every ceiling, it lowers endpoints one
     * step at a time, the one with the smallest ceiling first, until the audio+video total fits
     * the buffered time (or one more second). If neither fits, it returns all floors when cheaper
     * than the last received qualities, else those last qualities.
     */
    int[] chooseVideoQualities() {
        final int n = videoRequests.size();
        final int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = videoRequests.get(i).maxQuality;
        final EwmaBandwidthEstimator est = estimator();
        if (!hasEstimate(est) || n == 0) return out;

        final Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> Integer.compare(videoRequests.get(a).maxQuality, videoRequests.get(b).maxQuality));

        final double bandwidthBps = est.getEstimate();
        final double ttfbSec = est.getEstimateTTFB() / 1000.0;
        final long bufferedMs = (pendingStartMs < 0 && deliveredEndMs >= 0) ? listenerAheadMs() : 0;
        final double bufferedSec = bufferedMs / 1000.0;
        final double[] budgets = {bufferedSec, 1.0 + bufferedSec};
        for (double budgetSec : budgets) {
            // Each budget pass starts again from the ceilings.
            final int[] q = out.clone();
            while (!segmentFits(q, bandwidthBps, ttfbSec, budgetSec)) {
                boolean lowered = false;
                for (int i : order) {
                    if (q[i] > videoRequests.get(i).minQuality) {
                        q[i]--;
                        lowered = true;
                        break;
                    }
                }
                if (!lowered) break;
            }
            if (segmentFits(q, bandwidthBps, ttfbSec, budgetSec)) return q;
        }
        final int[] minimal = new int[n];
        long minimalBits = 0, previousBits = 0;
        for (int i = 0; i < n; i++) {
            minimal[i] = videoRequests.get(i).minQuality;
            minimalBits += levelBitrate(minimal[i]);
            final Integer prev = lastVideoQuality.get(videoRequests.get(i).endpointId);
            previousBits += levelBitrate(prev != null ? prev : videoRequests.get(i).maxQuality);
        }
        if (minimalBits < previousBits) return minimal;
        for (int i = 0; i < n; i++) {
            final Integer prev = lastVideoQuality.get(videoRequests.get(i).endpointId);
            out[i] = prev != null ? prev : videoRequests.get(i).maxQuality;
        }
        return out;
    }

    /**
     * Totals audio plus each chosen video bitrate; the stricter 0.70 share applies if any endpoint
     * goes above the quality it last received.
     */
    private boolean segmentFits(int[] qualities, double bandwidthBps, double ttfbSec, double budgetSec) {
        long segmentBits = AUDIO_BITRATE;
        boolean anyAbove = false;
        for (int i = 0; i < qualities.length; i++) {
            segmentBits += levelBitrate(qualities[i]);
            final Integer prev = lastVideoQuality.get(videoRequests.get(i).endpointId);
            if (prev != null && qualities[i] > prev) anyAbove = true;
        }
        final double limit = anyAbove ? BW_UP_FACTOR : BW_FACTOR;
        if ((double) segmentBits > limit * bandwidthBps) return false;
        return ttfbSec + (segmentBits * PART_MS / 1000.0) / bandwidthBps <= budgetSec;
    }


    /**
     * Brings a part's video loads in line with the channel map: endpoints missing from the map
     * lose theirs, new ones are created and issued, and a changed channel restarts the download.
     * Qualities are computed once for the call.
     */
    private void planVideo(Load load, Map<String, Integer> channelsByEndpoint) {
        if (channelsByEndpoint == null || videoRequests.isEmpty()) return;
        final int[] qualities = chooseVideoQualities();
        for (int i = 0; i < videoRequests.size(); i++) {
            final VideoChannelRequest vr = videoRequests.get(i);
            final Integer channel = channelsByEndpoint.get(vr.endpointId);
            final VideoLoad existing = load.video.get(vr.endpointId);
            if (channel == null) {
                if (existing != null) {
                    cancelVideo(existing);
                    load.video.remove(vr.endpointId);
                }
            } else if (existing == null) {
                final VideoLoad vl = new VideoLoad(vr.endpointId, channel, qualities[i]);
                load.video.put(vr.endpointId, vl);
                issueVideo(load, vl);
            } else if (existing.channel != channel) {
                cancelVideo(existing);
                existing.channel = channel;
                existing.data = null;
                issueVideo(load, existing);
            }
        }
    }

    /**
     * Same attempt and placeholder scheme as issue; the answer is also dropped if the VideoLoad is
     * no longer the one registered for its endpoint.
     */
    private void issueVideo(final Load segment, final VideoLoad load) {
        load.retry = null;
        load.requestStartMs = host.nowMs();
        load.startedOnIdleLink = (inFlightCount == 0);
        inFlightCount++;
        final int gen = generation;
        final int attempt = ++load.issueId;
        load.request = () -> {
        };
        final Cancellable handle = host.loadPart(new PartRequest(segment.timestampMs, load.channel, load.quality), answer ->
                host.schedule(0, () -> {
                    if (gen != generation || load.issueId != attempt
                            || loads.get(segment.timestampMs) != segment
                            || segment.video.get(load.endpointId) != load || !load.isInFlight()) return;
                    onVideoAnswer(segment, load, answer);
                }));
        if (handle != null && load.issueId == attempt && load.isInFlight()) load.request = handle;
    }

    /**
     * issueId is bumped even when nothing is in flight, so a pending retry callback or late answer
     * is ignored.
     */
    private void cancelVideo(VideoLoad load) {
        if (load.isInFlight()) {
            load.request.cancel();
            load.request = null;
            inFlightCount--;
        }
        load.issueId++;
        cancel(load.retry);
        load.retry = null;
    }

    /**
     * DATA records bitrate and quality and may complete the part; the other answer types mirror
     * the audio handling, always taking the listener resync path.
     */
    private void onVideoAnswer(Load segment, VideoLoad load, PartAnswer answer) {
        final long now = host.nowMs();
        load.request = null;
        inFlightCount--;
        switch (answer.type) {
            case PartAnswer.DATA -> {
                load.data = answer.data;
                load.length = answer.length;
                segment.segmentBytes += answer.length;
                recordBitrate(load.quality, answer.length);
                lastVideoQuality.put(load.endpointId, load.quality);
                completeIfLoaded(segment, now);
            }
            case PartAnswer.NOT_READY -> {
                sampleTTFBIfAlone(load.startedOnIdleLink, load.requestStartMs, now);
                load.retry = host.schedule(NOT_READY_RETRY_MS, () -> {
                    if (loads.get(segment.timestampMs) == segment
                            && segment.video.get(load.endpointId) == load
                            && load.data == null && state == STATE_RUNNING) {
                        issueVideo(segment, load);
                    }
                });
            }
            case PartAnswer.RESYNC -> {
                host.log("resync at video " + segment.timestampMs + " ch " + load.channel);
                resyncListener(answer.responseTimestampMs);
            }
            case PartAnswer.REJOIN -> {
                host.log("rejoin needed at video " + segment.timestampMs);
                cancelLoads(false);
                state = STATE_REJOINING;
                rejoinStartedAtMs = now;
                host.requestRejoin();
            }
            default -> {
                // ignore
            }
        }
    }

    /**
     * Recomputes the endpoint's quality with the new ceiling and queues a re-download for each of
     * its parts below it in segments not yet playing: the announced future segment and the queued
     * ones.
     */
    private void refetchRaised(String endpointId) {
        final int channelIndex = videoRequests.indexOf(findRequest(endpointId));
        if (channelIndex < 0) return;
        final int quality = chooseVideoQualities()[channelIndex];
        final ArrayList<Segment> segments = new ArrayList<>();
        if (lastPlay != null && lastPlay.startMs > host.nowMs()) segments.add(lastPlay.segment);
        segments.addAll(unplayed);
        for (Segment segment : segments) {
            for (VideoPart part : segment.videoParts) {
                if (!part.endpointId.equals(endpointId) || part.quality >= quality) continue;
                final Refetch refetch = new Refetch(segment, endpointId, part.channel, quality);
                refetches.add(refetch);
                issueRefetch(refetch);
            }
        }
        // The count is the whole refetch list, including refetches queued earlier.
        host.log("ceiling raised for " + endpointId + ": re-fetching " + refetches.size() + " parts at q" + quality);
    }

    /**
     * NOT_READY retries while the refetch is still listed; any other answer removes it. DATA
     * replaces the endpoint's part in the already delivered segment and sends the host a delta
     * segment carrying only the new part.
     */
    private void issueRefetch(final Refetch refetch) {
        refetch.retry = null;
        refetch.requestStartMs = host.nowMs();
        refetch.startedOnIdleLink = (inFlightCount == 0);
        inFlightCount++;
        final int gen = generation;
        final int attempt = ++refetch.issueId;
        refetch.request = () -> {
        };
        final Cancellable handle = host.loadPart(
                new PartRequest(refetch.segment.timestampMs, refetch.channel, refetch.quality), answer ->
                        host.schedule(0, () -> {
                            // Ignored after stop, cancellation, a newer attempt or removal from
                            // the list.
                            if (gen != generation || refetch.issueId != attempt
                                    || refetch.request == null || !refetches.contains(refetch)) return;
                            refetch.request = null;
                            inFlightCount--;
                            if (answer.type == PartAnswer.NOT_READY) {
                                sampleTTFBIfAlone(refetch.startedOnIdleLink, refetch.requestStartMs, host.nowMs());
                                refetch.retry = host.schedule(NOT_READY_RETRY_MS, () -> {
                                    if (refetches.contains(refetch)) issueRefetch(refetch);
                                });
                                return;
                            }
                            refetches.remove(refetch);
                            if (answer.type == PartAnswer.DATA) {
                                recordBitrate(refetch.quality, answer.length);
                                final VideoPart replacement = new VideoPart(
                                        refetch.endpointId, refetch.channel, refetch.quality, answer.data, answer.length);
                                final ArrayList<VideoPart> parts = refetch.segment.videoParts;
                                for (int i = 0; i < parts.size(); i++) {
                                    if (parts.get(i).endpointId.equals(refetch.endpointId)) parts.set(i, replacement);
                                }
                                final Segment delta = new Segment(refetch.segment.timestampMs, QUALITY_THUMBNAIL,
                                        null, 0, refetch.segment.durationMs);
                                delta.videoParts.add(replacement);
                                host.deliver(delta);
                            }
                        }));
        if (handle != null && refetch.issueId == attempt && refetch.request != null) refetch.request = handle;
    }

    private void cancelRefetch(Refetch refetch) {
        if (refetch.request != null) {
            refetch.request.cancel();
            refetch.request = null;
            inFlightCount--;
        }
        refetch.issueId++;
        cancel(refetch.retry);
        refetch.retry = null;
    }

    private void cancelRefetches() {
        for (Refetch refetch : refetches) cancelRefetch(refetch);
        refetches.clear();
    }

    /**
     * Runs once all of a listener part's data is in. A part with no video and zero duration is
     * delivered without a bandwidth sample. Otherwise one sample covers all the part's bytes,
     * timed from its earliest request (whose idle flag decides the TTFB subtraction) to
     * completion.
     */
    private void completeIfLoaded(Load load, long loadedAtMs) {
        if (!load.isComplete()) return;
        if (load.video.isEmpty() && load.durationMs == 0) {
            lastLoadCompletedAtMs = loadedAtMs;
            deliverReady();
            pump();
            return;
        }
        final EwmaBandwidthEstimator est = estimatorOrCreate();
        long issueMs = load.requestStartMs;
        boolean idle = load.startedOnIdleLink;
        for (VideoLoad vl : load.video.values()) {
            if (vl.requestStartMs < issueMs) {
                issueMs = vl.requestStartMs;
                idle = vl.startedOnIdleLink;
            }
        }
        final double sampleMs = loadedAtMs - Math.max(issueMs, lastLoadCompletedAtMs);
        est.sample(idle ? sampleMs - est.getEstimateTTFB() : sampleMs, load.segmentBytes);
        lastLoadCompletedAtMs = loadedAtMs;
        deliverReady();
        pump();
    }
}
