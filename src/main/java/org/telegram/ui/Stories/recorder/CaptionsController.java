/*
 * Connects the story editor to a transcription engine (StoryCaptions) so it can produce caption
 * entities for a video, and drives a floating switcher while a caption is being edited. A Host
 * supplies the editor views, the trim range, playback control and entity removal. add() builds the
 * caption view, fits transcript lines to its width, shows a download toast and feeds segments into
 * the view until the view is detached or transcription fails. attach() links a view's editing
 * state to video pause and to showNavigation. showNavigation then keeps a CaptionSwitcher aligned
 * with that view on every animation frame through navigationTick.
 */
package org.telegram.ui.Stories.recorder;

import android.text.Layout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Paint.Views.CaptionsView;
import org.telegram.ui.Components.Paint.Views.EditTextOutline;
import org.telegram.ui.Components.Paint.Views.EntityView;
import org.telegram.ui.Dictation.DictationAsr;

/**
 * Drives caption creation inside the story editor.
 * <p>
 * When local transcription is available:
 * <ul>
 *     <li>{@link #add()} creates a caption view, starts transcription and shows a download toast;</li>
 *     <li>a caption view being edited gets a floating switcher that moves to the previous / next
 *     caption.</li>
 * </ul>
 */
public class CaptionsController {

    public static final float MIN_SIZE = 0.3f;
    public static final float DEFAULT_SIZE = 0.5f;
    public static final float MAX_SIZE = 1.1f;

    /**
     * Everything the controller needs from the editor; trim start, trim end and video position are
     * read fresh on each call, so later trim changes are seen by range providers and new runs.
     */
    public interface Host {
        FrameLayout getEditorView();
        FrameLayout getBulletinContainer();
        Theme.ResourcesProvider getResourcesProvider();
        long getTrimStart();
        long getTrimEnd();
        long getVideoPosition();
        void seekVideo(long positionMs);
        void pauseVideo(boolean paused);
        CaptionsView createCaptionsView();
        CaptionsView findCaptionsView();
        void removeEntity(EntityView entity);
        void appearAnimation(View entityView);
    }

    /**
     * Returns null, and so no caption feature, when the file is null or missing or local
     * transcription is unavailable for the account; callers must handle the null.
     */
    @Nullable
    public static CaptionsController create(int currentAccount, File videoFile, Host host) {
        if (videoFile == null || !videoFile.exists()
            || !DictationAsr.isLocalTranscriptionAvailable(currentAccount)) {
            return null;
        }
        return new CaptionsController(videoFile, host);
    }

    private final Host host;
    private final StoryCaptions captions;

    private Runnable onAvailable;

    private CaptionsController(File videoFile, Host host) {
        this.host = host;
        // The trim range is captured once here; the callback forwards availability changes to
        // whatever onAvailable holds at that moment, so setting it later still works.
        this.captions = new StoryCaptions(videoFile, host.getTrimStart(), host.getTrimEnd(), () -> {
            if (onAvailable != null) onAvailable.run();
        });
    }

    public void setOnAvailable(Runnable action) {
        onAvailable = action;
    }

    /**
     * Allows only one caption view at a time: true only once transcription is available and the
     * host finds no existing CaptionsView.
     */
    public boolean canAdd() {
        return captions.isAvailable() && host.findCaptionsView() == null;
    }

    /**
     * Ties the view to playback: entering edit mode pauses the video and shows the switcher for
     * this view, and leaving it resumes the video and hides the switcher.
     */
    public void attach(CaptionsView view) {
        view.setPositionProvider(host::getVideoPosition);
        view.setOnEditing(editing -> {
            host.pauseVideo(editing);
            showNavigation(editing ? view : null);
        });
        view.setOnSeek(host::seekVideo);
        view.setRangeProvider(new CaptionsView.RangeProvider() {
            @Override public long getStart() { return host.getTrimStart(); }
            @Override public long getEnd() { return host.getTrimEnd(); }
        });
    }

    /**
     * Does nothing unless canAdd(). Any earlier transcription run and download toast are stopped
     * before a new run starts, so only one run and one tracked toast exist at a time.
     */
    public void add() {
        if (!canAdd()) return;
        CaptionsView view = host.createCaptionsView();
        view.setLoading(true);
        view.setPendingProvider(captions::isPendingAt);
        host.appearAnimation(view);
        // Stops a previous run before the position and line settings are replaced.
        captions.stop();
        captions.setPosition(host::getVideoPosition);
        // A TextPaint copy of the edit text's paint, so line measurement uses the font as it is
        // when the caption is added.
        TextPaint paint = new TextPaint(view.getEditText().getPaint());
        // Lines are broken at 96% of the view's line width, e.g. 500 px allows 480 px of measured
        // text.
        captions.setLine(
            text -> paint.measureText(text, 0, text.length()),
            view.getLineWidth() * 0.96f
        );
        hideBulletin();
        // Cancelling the toast stops transcription and removes the view if it is still attached.
        CaptionsDownloadToast toast = new CaptionsDownloadToast(
            view.getContext(), host.getBulletinContainer(), host.getResourcesProvider(),
                captions.languageName(), () -> {
            captions.stop();
            if (view.getParent() != null) {
                host.removeEntity(view);
            }
        });
        downloadToast = toast;
        captions.start(
            host.getTrimStart(), host.getTrimEnd(),
            new StoryCaptions.Listener() {
                @Override
                public void onDownload(boolean visible, long downloaded, long total) {
                    toast.update(visible, downloaded, total);
                }

                @Override
                public void onSegments(ArrayList<StoryCaptions.Segment> segments, boolean changed) {
                    if (view.getParent() == null) {
                        captions.stop();
                        return;
                    }
                    view.setSegments(segments);
                }

                @Override
                public void onFailed() {
                    hideBulletin();
                    if (view.getParent() != null) {
                        host.removeEntity(view);
                    }
                    BulletinFactory.of(host.getBulletinContainer(), host.getResourcesProvider())
                        .createSimpleBulletin(R.raw.error, LocaleController.getString(R.string.StoryCaptionsFailed))
                        .show(true);
                }
            }
        );
    }

    @Nullable
    private CaptionsDownloadToast downloadToast;

    /**
     * Clears the field after hiding, so repeated calls from onDetached, destroy and add are
     * harmless.
     */
    private void hideBulletin() {
        if (downloadToast != null) {
            downloadToast.hide();
            downloadToast = null;
        }
    }

    /**
     * The caption view has been detached. Drop the floating navigation controls, hide the download
     * toast and resume the video.
     */
    public void onDetached() {
        showNavigation(null);
        hideBulletin();
        host.pauseVideo(false);
    }

    /**
     * Stops transcription and the toast.
     */
    public void destroy() {
        captions.destroy();
        hideBulletin();
    }

    /**
     * Gives the switcher exactly the given size; does nothing before navigation first creates it.
     */
    public void measure(int width, int height) {
        if (switcher != null) {
            switcher.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            );
        }
    }

    // --- prev/next navigation over captions --------------------------------------------------

    @Nullable
    private CaptionsView navigationView;
    /**
     * Created lazily on the first showNavigation and reused after that; hidden rather than removed
     * when navigation ends.
     */
    @Nullable
    private CaptionSwitcher switcher;

    /**
     * Measured width of the caption before a switch; the switch-progress listener interpolates
     * from it.
     */
    private float switchFromWidth;

    /**
     * Any running switch animation is finished and the per-frame tick cancelled before the target
     * changes; null hides the switcher and clears its texts.
     */
    private void showNavigation(@Nullable CaptionsView view) {
        if (switcher != null) {
            switcher.finishSwitch();
            switcher.removeCallbacks(navigationTick);
        }
        navigationView = view;
        if (view == null) {
            if (switcher != null) {
                switcher.setTexts(null, null);
                switcher.setVisibility(View.GONE);
            }
            return;
        }
        if (switcher == null) {
            switcher = new CaptionSwitcher(view.getContext());
            switcher.setOnClick(this::switchCaption);
            // During a switch the selection width goes from the old caption's width to the new
            // one's measured width. At progress 1 it restores the text alpha that switchCaption
            // set to 0 and calls setSelectionWidth(-1f).
            switcher.setOnSwitchProgress(progress -> {
                CaptionsView current = navigationView;
                if (current == null) return;
                if (progress >= 1f) {
                    current.getEditText().setAlpha(1f);
                    current.setSelectionWidth(-1f);
                } else {
                    current.setSelectionWidth(
                        AndroidUtilities.lerp(switchFromWidth, current.getMeasuredWidth(), progress)
                    );
                }
            });
            // Added full-size over the editor so its coordinates line up with the mapped caption
            // geometry.
            host.getEditorView().addView(switcher, LayoutHelper.createFrame(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            ));
        }
        switcher.setVisibility(View.VISIBLE);
        // Starts the frame loop, which repositions the switcher immediately and then on every
        // frame.
        navigationTick.run();
    }

    /**
     * Scratch buffer shared by map() and updateNavigation(); callers read point[1] right after
     * each map() call.
     */
    private final float[] point = new float[2];

    /**
     * Walks up the parent chain, applying each view's transform matrix, its left/top offset and
     * the parent's scroll. It stops at the first non-View parent, giving coordinates in the root
     * of the hierarchy.
     */
    private static void mapToWindow(View view, float[] point) {
        while (view != null) {
            view.getMatrix().mapPoints(point);
            point[0] += view.getLeft();
            point[1] += view.getTop();
            if (view.getParent() instanceof View) {
                view = (View) view.getParent();
                point[0] -= view.getScrollX();
                point[1] -= view.getScrollY();
            } else {
                break;
            }
        }
    }

    /**
     * Maps (x, y) in the caption view into coordinates relative to the switcher's mapped origin.
     * Returns x and leaves y in point[1].
     */
    private float map(CaptionsView view, float x, float y) {
        point[0] = point[1] = 0;
        mapToWindow(switcher, point);
        float sx = point[0], sy = point[1];
        point[0] = x;
        point[1] = y;
        mapToWindow(view, point);
        point[1] -= sy;
        point[0] -= sx;
        return point[0];
    }

    private final float[] textOrigin = new float[3];

    /**
     * Writes three values into out: the text's left edge and top relative to the view's centre,
     * then the text content width. The top uses the first line's baseline offset when a layout
     * exists, else the extended top padding.
     */
    private static void textOrigin(CaptionsView view, float[] out) {
        EditTextOutline editText = view.getEditText();
        Layout layout = editText.getLayout();
        float offset;
        if (layout != null && layout.getLineCount() > 0) {
            offset = editText.getBaseline() - layout.getLineBaseline(0);
        } else {
            offset = editText.getExtendedPaddingTop();
        }
        out[0] = editText.getLeft() + editText.getCompoundPaddingLeft() - editText.getScrollX() - view.getWidth() / 2f;
        out[1] = editText.getTop() + offset - view.getHeight() / 2f;
        out[2] = editText.getWidth() - editText.getCompoundPaddingLeft() - editText.getCompoundPaddingRight();
    }

    /**
     * Works out the caption's on-screen placement: the vertical extent of its four transformed
     * corners, its centre, its rotation and its scale.
     */
    private void updateNavigation() {
        CaptionsView view = navigationView;
        if (view == null || switcher == null) return;
        float w = view.getWidth(), h = view.getHeight();
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 4; ++i) {
            map(view, i % 2 == 0 ? 0 : w, i < 2 ? 0 : h);
            minY = Math.min(minY, point[1]);
            maxY = Math.max(maxY, point[1]);
        }

        float cx = w / 2f, cy = h / 2f;
        float pcx = map(view, cx, cy), pcy = point[1];
        // The right-edge midpoint gives the rotated x axis. For a 200 px wide view scaled 1.5×
        // with no rotation it lands 150 px right of centre, so size = 150 / 100 = 1.5 and the
        // angle is 0.
        float x = map(view, w, cy), y = point[1];
        y -= pcy;
        x -= pcx;

        float size = (float) Math.hypot(x, y);
        // Guards the division when the view has no width yet.
        if (w <= 0) {
            size = 1;
        } else {
            size /= w / 2f;
        }

        textOrigin(view, textOrigin);
        switcher.setCaption(pcx, pcy, minY, maxY, (float) Math.toDegrees(Math.atan2(y, x)), size, view.getEditText().getPaint(),
                view.getEditText().getCurrentTextColor(),
                textOrigin[0], textOrigin[1], textOrigin[2],
                view.getEditText().getLayout() != null ? view.getEditText().getLayout().getAlignment() : null);
        // Neighbour texts are offered only while the view is attached.
        if (view.getParent() != null) {
            switcher.setTexts(view.neighbourText(-1), view.neighbourText(1));
        } else {
            switcher.setTexts(null, null);
        }
    }

    /**
     * Re-posts itself each animation frame while a view is being navigated, and stops on its own
     * once navigationView or switcher is null.
     */
    private final Runnable navigationTick = new Runnable() {
        @Override
        public void run() {
            if (navigationView == null || switcher == null) return;
            updateNavigation();
            switcher.postOnAnimation(this);
        }
    };

    /**
     * Moves editing to the neighbouring caption in direction dir. The old text, width and text
     * origin are captured before editNeighbour changes the view, since the switch animation starts
     * from them. The real text is hidden until the progress listener brings it back.
     */
    private void switchCaption(int dir) {
        CaptionsView view = navigationView;
        if (view == null || switcher == null || view.neighbourText(dir) == null) return;
        switcher.finishSwitch();
        String fromText = view.getText().toString();
        switchFromWidth = view.getMeasuredWidth();
        float[] origin = new float[3];
        textOrigin(view, origin);
        if (view.editNeighbour(dir)) {
            switcher.startSwitch(dir, fromText, origin[0], origin[1], origin[2], view.neighbourText(-1), view.neighbourText(1));
            view.getEditText().setAlpha(0f);
            view.setSelectionWidth(switchFromWidth);
        }
    }
}
