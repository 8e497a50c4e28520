package org.telegram.utils.twidget;

import android.content.Context;
import android.os.SystemClock;

import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.WidgetSandboxPlayer;

/**
 * One widget's sandbox session together with its last frame snapshot and
 * measured size. The hosting surface drives it and receives callbacks
 * through {@link Events}; {@link WidgetSandboxPlayer} binds to it for drawing.
 */
public final class WidgetSandboxMessage implements WidgetSandboxSession.Listener {

    /** Placeholder height before the widget reports, in dp. */
    public static final int PLACEHOLDER_DP = 160;

    /**
     * Callbacks to the hosting surface.
     */
    public interface Events {

        /** The watch state changed; read it with {@link WidgetSandboxMessage#watchesPublicData()}. */
        default void onWatchPublicData(WidgetSandboxMessage sender) {}

        void onAction(WidgetSandboxMessage sender, JSONObject action);

        /** The engine died. By default the unit is reactivated if {@code respawn} is set. */
        default void onEngineDied(WidgetSandboxMessage sender, boolean respawn) {
            if (respawn) {
                sender.activate();
            }
        }

        void onDiagnostics(WidgetSandboxMessage sender, JSONObject diagnostics);

        void onFailure(WidgetSandboxMessage sender, String reason);

        /** Height or bottom-anchoring changed; re-query the scroll geometry. */
        default void onResized(WidgetSandboxMessage sender) {}

        /** The widget committed storage changes. */
        default void onStorageCommit(WidgetSandboxMessage sender, String revision, JSONObject keys) {}

        /** The widget made a request. Answer with {@link WidgetSandboxMessage#answerRequest}. */
        default void onRequest(WidgetSandboxMessage sender, long requestId, String request, boolean hasData) {}

        /** The widget made a wallet request. Answer with {@link WidgetSandboxMessage#answerRequest}. */
        default void onWallet(WidgetSandboxMessage sender, long requestId, JSONObject request) {}

        /** The widget asked to put {@code text} on the clipboard. */
        default void onCopyText(WidgetSandboxMessage sender, String text) {}

        /** The current session produced its first loaded frame. */
        default void onLoadedFrame(WidgetSandboxMessage sender) {}
    }

    public final int index;
    public final String file;
    public final String title;

    private final Context context;
    private final String html;
    private final int cpuMultiplier;
    private boolean dark;
    private String theme;

    private WidgetSandboxSession session;
    private WidgetSandboxSession.Frame snapshot;
    private WidgetSandboxPlayer player;
    private Events events;

    private int widthPx;
    private String locale;
    private String storage;
    private long processKey;
    private volatile String safeArea;
    private boolean safeAreaExact;
    private boolean safeAreaOver;

    private int heightPx;
    private int frameWidthPx;
    private boolean anchorBottom;
    private boolean active;
    private boolean visible;
    private boolean paused;
    private int sessions;
    private int loadedFrameSession;
    private int engineDeaths;
    private long engineDeathsSince;

    private boolean watchesPublicData;
    private String data = "{}";
    private String contextJson = "{}";

    public WidgetSandboxMessage(Context context, int index, String file, String title,
        String html, boolean dark, int cpuMultiplier) {
        this.context = context.getApplicationContext();
        this.index = index;
        this.file = file;
        this.title = title;
        this.html = html;
        this.dark = dark;
        this.cpuMultiplier = cpuMultiplier;
    }

    /**
     * The short constructor is used only while theme, locale and storage are all unset; once any
     * of them is set, the theme falls back to the default scheme for the dark flag.
     */
    private WidgetSandboxSession newSession() {
        WidgetSandboxSession created = theme == null && locale == null && storage == null
            ? new WidgetSandboxSession(context, html, dark, cpuMultiplier)
            : new WidgetSandboxSession(context, html, theme != null ? theme : WidgetSandboxTheme.scheme(dark),
                cpuMultiplier, locale, storage);
        // data and contextJson are spliced in as raw JSON text, so each must hold a complete JSON
        // value; both start as "{}".
        created.setSdk("{\"data\":" + data + ",\"context\":" + contextJson + "}");
        created.setSafeArea(safeArea);
        created.setProcessKey(processKey);
        return created;
    }

    /** Sessions with the same key may share an engine process; takes effect for the next session. */
    public void setProcessKey(long key) {
        processKey = key;
    }

    /** Supplies the message context used by the next session. */
    public void setContext(String json) {
        // A null context is ignored. A live session is not updated; only sessions created later
        // see it.
        if (json != null) {
            contextJson = json;
        }
    }

    /** Replaces the widget data and forwards it to a live session. */
    public void setData(String json) {
        // Identical data is not resent to the session.
        if (json == null || json.equals(data)) {
            return;
        }
        data = json;
        if (session != null) {
            session.setData(json);
        }
    }

    /**
     * Synchronized because it may be called off the UI thread; the session itself is touched only
     * in the posted runnable.
     */
    public synchronized void setSafeArea(float bottom, float radius, boolean exact) {
        boolean wantsOver = bottom > 0;
        if (!exact && safeAreaExact && wantsOver == safeAreaOver) {
            // An inexact report does not override an exact one of the same kind.
            return;
        }
        // The exact and over flags are recorded even when the resulting JSON is unchanged.
        safeAreaExact = exact;
        safeAreaOver = wantsOver;
        String json = safeAreaJson(bottom, radius);
        if (json.equals(safeArea)) {
            return;
        }
        safeArea = json;
        AndroidUtilities.runOnUIThread(() -> {
            // The field is read when the runnable runs, so of several quick updates the latest
            // value is applied.
            WidgetSandboxSession current = session;
            if (current != null) {
                current.setSafeArea(safeArea);
            }
        });
    }

    /**
     * With bottom 12.5 and radius 8 this gives "bottom":12.50 and "cornerRight":8.00.
     */
    static String safeAreaJson(float bottom, float radius) {
        // Format-safe: a comma-decimal locale must not corrupt the numbers.
        return String.format(Locale.US,
            "{\"top\":0,\"right\":0,\"bottom\":%.2f,\"left\":0,\"cornerLeft\":0,\"cornerRight\":%.2f}",
            bottom, radius);
    }

    public void answerRequest(long requestId, int status, String body) {
        if (session != null) {
            session.answerRequest(requestId, status, body);
        }
    }

    public boolean watchesPublicData() {
        return session != null && watchesPublicData;
    }

    /** Locale and storage handed to every new session. */
    public void setSdk(String locale, String storage) {
        // Takes effect only for sessions created after this call.
        this.locale = locale;
        this.storage = storage;
    }

    public void setEvents(Events events) {
        this.events = events;
    }

    /**
     * Starts (or revives) the unit. Idempotent while active.
     */
    public void activate() {
        if (active || WidgetSandboxSession.disabledByConfig()) {
            return;
        }
        active = true;
        if (session != null) {
            // The session is still alive; only its scripts need releasing.
            session.releaseScripts();
            return;
        }
        // Visibility and the listener are set before the session starts, so the first frames
        // follow the current pause and visibility state.
        final WidgetSandboxSession created = newSession();
        created.setListener(this);
        created.setVisible(visible && !paused);
        session = created;
        // The session count lets loadedFrameNow report one loaded frame per session.
        sessions++;
        // The width is captured here, before the start runs on the IO executor.
        final int width = widthPx;
        WidgetSandboxResources.IO.execute(() -> {
            try {
                created.start(width, false);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Closes the session. Its last frame is kept as a snapshot.
     */
    public void unload() {
        active = false;
        if (session != null) {
            // The frame is read before close(), while frame() can still reach the session.
            WidgetSandboxSession.Frame frame = frame();
            if (frame != null) {
                snapshot = frame;
            }
            session.close();
            session = null;

            // A closed session reports nothing more, so end the watch here.
            if (watchesPublicData) {
                watchesPublicData = false;
                if (events != null) {
                    events.onWatchPublicData(this);
                }
            }
        }
    }

    /** Drops a stale initial snapshot before an unloaded unit is re-offered to a view. */
    public void dropSnapshot() {
        if (session == null) {
            snapshot = null;
        }
    }

    /** Unloads the session and drops its snapshot. */
    public void reload() {
        unload();
        snapshot = null;
    }

    /** Drops the remembered visuals as well, returning to the reserved placeholder. */
    public void forget() {
        reload();
        heightPx = 0;
        frameWidthPx = 0;
        anchorBottom = false;
    }

    /** Releases the live engine while retaining the current visual height. */
    public void release() {
        // Clearing events and player afterwards means later session callbacks reach no host or
        // player.
        unload();
        snapshot = null;
        player = null;
        events = null;
    }

    /** The visual state a surface paints: live, or the last handoff. */
    public WidgetSandboxSession.Frame frame() {
        WidgetSandboxSession.Frame current = session == null ? null : session.frame();
        if (current == null || snapshot != null && !session.loaded()) {
            // Until the session has loaded, a snapshot of the current width wins.
            if (snapshot != null && Math.abs(snapshot.width - widthPx) <= 1) {
                return snapshot;
            }
            if (current == null) {
                return snapshot;
            }
        }
        return current;
    }

    public int heightPx() {
        return heightPx;
    }

    /** The logical width {@link #heightPx} was measured at, for width-change detection. */
    public int frameWidthPx() {
        return frameWidthPx;
    }

    public boolean anchorBottom() {
        return anchorBottom;
    }

    public boolean hasLoadedFrame() {
        return session != null && session.hasLoadedFrame();
    }

    public boolean dark() {
        return dark;
    }

    public boolean hasTheme() {
        return theme != null;
    }

    public boolean isActive() {
        return active;
    }

    public boolean hasSession() {
        return session != null;
    }

    public boolean scriptsRunning() {
        return session != null && session.scriptsReleased();
    }

    public boolean hasSnapshot() {
        return snapshot != null;
    }

    public int sessions() {
        return sessions;
    }

    public WidgetSandboxSession session() {
        return session;
    }

    public void setWidthPx(int width) {
        // Non-positive widths are ignored.
        if (width > 0 && width != widthPx) {
            widthPx = width;
            if (session != null) {
                session.setWidthPx(width);
            }
        }
    }

    public void setDarkTheme(boolean dark) {
        this.dark = dark;
        if (session != null) {
            session.setDarkTheme(dark);
        }
    }

    /** Applies a colour scheme and remembers it for new sessions. */
    public void setTheme(String json) {
        if (json == null || json.equals(theme)) {
            return;
        }
        theme = json;
        // The dark flag is derived from whether the scheme text contains the "dark" key.
        dark = json.contains("\"dark\"");
        if (session != null) {
            session.setTheme(json);
        }
    }

    /** Suspends rendering without tearing the engine down. */
    void setPaused(boolean paused) {
        if (this.paused != paused) {
            this.paused = paused;
            if (session != null) {
                // The session counts as visible only while the unit is visible and not paused.
                session.setVisible(visible && !paused);
            }
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (session != null) {
            session.setVisible(visible && !paused);
        }
    }

    public void bind(WidgetSandboxPlayer player) {
        this.player = player;
    }

    public void unbind(WidgetSandboxPlayer player) {
        // A stale unbind from a previous player leaves a newer binding in place.
        if (this.player == player) {
            this.player = null;
        }
    }

    public void ensureDisplayList() {
        if (session != null) {
            session.ensureDisplayList();
        }
    }

    public void touch(int pointerId, float x, float y, int action, boolean buttons, boolean captured, int wheelTicks, int modifiers) {
        if (session != null) {
            session.touch(pointerId, x, y, action, buttons, captured, wheelTicks, modifiers);
        }
    }

    public void hover(int pointerId, float x, float y, int state) {
        if (session != null) {
            session.hover(pointerId, x, y, state);
        }
    }

    /** @see WidgetSandboxSession#failure() */
    public String failure() {
        return session == null ? null : session.failure();
    }

    // Listener.

    @Override
    public void onFrame(WidgetSandboxSession source) {
        // Frames from a replaced or closed session are dropped.
        if (source != session) {
            return;
        }
        WidgetSandboxSession.Frame produced = source.frame();
        if (produced == null) {
            return;
        }
        // A snapshot is replaced only once the session has loaded.
        if (snapshot != null && !source.loaded()) {
            return;
        }
        snapshot = null;
        frameWidthPx = produced.width;
        boolean anchorChanged = produced.anchorBottom != anchorBottom;
        anchorBottom = produced.anchorBottom;
        // A reported height of 0 is stored as 1, so only forget() returns the unit to the 0
        // placeholder state.
        int height = Math.max(1, produced.height);
        boolean heightChanged = height != heightPx;
        heightPx = height;
        if (player != null) {
            player.onMessageFrame(heightChanged);
        }
        if (heightChanged || anchorChanged) {
            if (events != null) {
                events.onResized(this);
            }
        }
        // loadedFrameNow() runs first so the loaded event always fires; the extra redraw is
        // skipped when the height change already sent one.
        if (loadedFrameNow() && !heightChanged && player != null) {
            player.onMessageFrame(true);
        }
    }

    private boolean loadedFrameNow() {
        // Fires at most once per session number.
        if (loadedFrameSession == sessions || session == null || !session.hasLoadedFrame()) {
            return false;
        }
        loadedFrameSession = sessions;
        if (events != null) {
            events.onLoadedFrame(this);
        }
        return true;
    }

    @Override
    public void onGesture(boolean active, boolean firstTouch, boolean multiTouch) {
        if (player != null) {
            player.onGesture(active, firstTouch, multiTouch);
        }
    }

    @Override
    public void onRequest(long requestId, String request, boolean hasData) {
        if (events != null) {
            events.onRequest(this, requestId, request, hasData);
        } else {
            // Without a host the request is answered at once with status 3, so it never stays
            // pending.
            answerRequest(requestId, 3, null);
        }
    }

    @Override
    public void onWallet(long requestId, JSONObject request) {
        if (events != null) {
            events.onWallet(this, requestId, request);
        } else {
            // Same immediate answer as for plain requests when no host is attached.
            answerRequest(requestId, 3, null);
        }
    }

    @Override
    public void onCopyText(String text) {
        if (events != null) {
            events.onCopyText(this, text);
        }
    }

    @Override
    public void onWatchPublicData(boolean watches) {
        if (watchesPublicData != watches) {
            watchesPublicData = watches;
            if (events != null) {
                events.onWatchPublicData(this);
            }
        }
    }

    @Override
    public void onCursor(String cursor) {
        if (player != null) {
            player.onCursor(cursor);
        }
    }

    @Override
    public void onDiagnostics(JSONObject diagnostics) {
        if (events != null) {
            events.onDiagnostics(this, diagnostics);
        }
        // A loaded report may arrive after the frame; adopt it now if a
        // snapshot is still shown in its place.
        if (diagnostics.optBoolean("loaded")) {
            if (snapshot != null && session != null) {
                onFrame(session);
                return;
            }
        }
        if (loadedFrameNow() && player != null) {
            player.onMessageFrame(true);
        }
    }

    @Override
    public void onEngineDied() {
        long now = SystemClock.elapsedRealtime();
        // The window restarts when more than 60 s have passed since it opened, not since the last
        // death.
        if (now - engineDeathsSince > 60_000) {
            engineDeathsSince = now;
            engineDeaths = 0;
        }
        // At most two recoveries per window: deaths at 0 s, 10 s and 20 s recover twice, and the
        // third fails.
        boolean recover = active && engineDeaths++ < 2;
        // unload() clears active and the session first, so the following activate() creates a
        // fresh session.
        unload();
        if (events != null) {
            events.onEngineDied(this, recover);
        } else if (recover) {
            activate();
        }
        // Once recovery is refused, the death is also reported as a failure.
        if (!recover) {
            onFailure("Widget engine stopped");
        }
    }

    @Override
    public void onAction(JSONObject action) {
        if (events != null) {
            events.onAction(this, action);
        }
    }

    @Override
    public void onStorageCommit(String revision, JSONObject values) {
        if (events != null) {
            events.onStorageCommit(this, revision, values);
        }
    }

    @Override
    public void onFailure(String reason) {
        if (events != null) {
            events.onFailure(this, reason);
        }
        if (player != null) {
            player.onMessageFailure();
        }
    }
}
