/*
 * Hosts a bot's profile widget, run by a WidgetSandboxPlayer, on a full page with a button pinned
 * to the bottom. setWidget gets a WidgetSandboxMessage from WidgetMedia, registers this view as
 * its page, themes it and binds it to the player; release undoes these steps in reverse. The
 * active and shown flags track whether the widget should run, and updateShown reports each change
 * to WidgetMedia once. Drawing and touches are shifted down by the status-bar inset plus the
 * chrome height. The delegate answers questions about the bot's state and receives the button's
 * actions and content-change notices.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.utils.twidget.WidgetMedia;
import org.telegram.utils.twidget.WidgetSandboxMessage;
import org.telegram.utils.twidget.WidgetSandboxTheme;

/**
 * A bot's profile widget filling the page below the screen's chrome, with one button under it:
 * Start while the bot is not started (or blocked), else Open App when the bot has a main app,
 * else Open chat.
 */
public class BotProfileWidgetPage extends FrameLayout implements WidgetMedia.PageHost, WidgetSandboxPlayer.Host {

    public interface Delegate {
        boolean isBlocked();

        boolean isStarted();

        boolean hasMainApp();

        void onStart();

        void onOpenApp();

        void onOpenChat();

        /** What the page shows changed (a new frame, the button). */
        void onContentChanged();
    }

    private final int account;
    private final long userId;
    private final Theme.ResourcesProvider resourcesProvider;
    private final Delegate delegate;
    private final WidgetSandboxPlayer player;
    private final ButtonWithCounterView button;
    private WidgetSandboxMessage message;
    /**
     * active starts true, so a widget set before any setActive call runs at once; shown is the
     * visibility last reported to WidgetMedia.
     */
    private boolean active = true, shown;
    private int insetTop, insetBottom, chromeTop;

    public BotProfileWidgetPage(Context context, int account, long userId, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        super(context);
        this.account = account;
        this.userId = userId;
        this.resourcesProvider = resourcesProvider;
        this.delegate = delegate;
        player = new WidgetSandboxPlayer(this, AndroidUtilities.density);
        // FrameLayout skips onDraw by default, and the widget is drawn there.
        setWillNotDraw(false);
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        button = new ButtonWithCounterView(context, resourcesProvider).setRound();
        // The same three-way choice as in updateState, asked again at click time so the action
        // matches the label.
        button.setOnClickListener(v -> {
            if (!delegate.isStarted() || delegate.isBlocked()) {
                delegate.onStart();
            } else if (delegate.hasMainApp()) {
                delegate.onOpenApp();
            } else {
                delegate.onOpenChat();
            }
        });
        // 48dp high with 16dp margins at the bottom; the clip in onDraw leaves 80dp for this area.
        addView(button, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.BOTTOM, 16, 0, 16, 16));
    }

    /** Shows the widget; a new widget of the bot replaces the one shown. */
    public void setWidget(TL_bots.TL_botProfileWidget widget) {
        WidgetSandboxMessage next = WidgetMedia.profileWidget(account, userId, widget);
        // An identity check: when WidgetMedia returns the same message object, the running widget
        // keeps its state and is not rebound.
        if (next == message) {
            return;
        }
        // The old message is hidden, unbound and released before the new one is taken, even when
        // next is null, which leaves the page empty.
        release();
        message = next;
        if (message == null) {
            return;
        }
        WidgetMedia.setPage(message, this);
        message.setTheme(WidgetSandboxTheme.build(resourcesProvider, false));
        // Before the first layout the width is 0, and onSizeChanged passes it on instead.
        if (getWidth() > 0) {
            message.setWidthPx(getWidth());
        }
        player.bind(message);
        // Called last, so onShown sees a message that already has its page, theme and player.
        updateShown();
    }

    /** The button follows the bot's state. */
    public void updateState() {
        // Start wins whenever the bot is not started or is blocked, even if it has a main app.
        int text = !delegate.isStarted() || delegate.isBlocked() ? R.string.BotStart : delegate.hasMainApp() ? R.string.BotOpenApp : R.string.BotProfileOpenChat;
        button.setText(LocaleController.getString(text), false);
        delegate.onContentChanged();
    }

    /** The screen is in front (resumed) or not; the widget runs only while it is. */
    public void setActive(boolean active) {
        this.active = active;
        updateShown();
    }

    private void updateShown() {
        // The player gets the visibility on every call, but WidgetMedia hears only of changes.
        boolean show = active && message != null;
        player.setVisible(show);
        if (show != shown) {
            shown = show;
            if (show) {
                WidgetMedia.onShown(message);
            } else if (message != null) {
                WidgetMedia.onHidden(message);
            }
        }
    }

    /** The screen closes: the widget's engine is let go. */
    public void release() {
        if (message == null) {
            return;
        }
        // Hiding is reported while the message is still bound, before unbind and releasePage.
        if (shown) {
            shown = false;
            WidgetMedia.onHidden(message);
        }
        player.unbind();
        WidgetMedia.releasePage(message);
        message = null;
    }

    public void setInsets(int left, int top, int right, int bottom) {
        insetTop = top;
        insetBottom = bottom;
        // Top padding stays 0 because the top inset is applied by translating in onDraw and
        // onTouchEvent; the bottom padding lifts the button.
        setPadding(left, 0, right, bottom);
        requestLayout();
    }

    /** How far the screen's chrome (its action bar) reaches below the device top. */
    public void setChromeTop(int chromeTop) {
        if (this.chromeTop != chromeTop) {
            this.chromeTop = chromeTop;
            invalidate();
        }
    }

    /** Where the page's content may begin: below the status bar. */
    public int deviceTop() {
        return insetTop;
    }

    public boolean hasLoadedFrame() {
        return message != null && message.hasLoadedFrame();
    }

    private int widgetTop() {
        return insetTop + chromeTop;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (message != null && w > 0) {
            message.setWidthPx(w);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(0, widgetTop());
        // The clip ends above the button area: height 2000, widget top 200, insetBottom 100 and
        // dp(80) = 240 at density 3 give a 1460 px clip.
        canvas.clipRect(0, 0, getWidth(), getHeight() - widgetTop() - insetBottom - dp(80));
        // A true result means more frames are pending, so the next frame is scheduled.
        if (player.draw(canvas, getWidth())) {
            postInvalidateOnAnimation();
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is moved into widget coordinates and restored in finally, so the caller sees
        // the original coordinates even if the player throws.
        event.offsetLocation(0, -widgetTop());
        try {
            return player.onTouchEvent(event);
        } finally {
            event.offsetLocation(0, widgetTop());
        }
    }

    @Override
    public android.view.View hostView() {
        return this;
    }

    @Override
    public void restartWidget() {
        // Only a running widget restarts; an empty or hidden page ignores the call.
        if (message == null || !shown) {
            return;
        }
        // Hide, unload, show: the message goes through a full hide and show around the unload.
        WidgetMedia.onHidden(message);
        message.unload();
        WidgetMedia.onShown(message);
    }

    @Override
    public void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    @Override
    public void invalidateWidget() {
        invalidate();
        // The delegate is told as well, because what the page shows has changed.
        delegate.onContentChanged();
    }

    @Override
    public void onWidgetResized() {
        invalidate();
    }
}
