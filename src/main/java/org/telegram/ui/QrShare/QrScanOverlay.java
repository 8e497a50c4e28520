/*
 * Covers the activity with a dimmed scanning screen. open adds it to the content root, grows it
 * out of the anchor and hands the reader callback to CameraStandIn. onCode filters the scanned
 * text through accept; for the first accepted code it closes the overlay and passes the text to
 * onResult. onCode, close and destroy share the closed flag, so the camera is released and onClose
 * runs only once.
 */
package org.telegram.ui.QrShare;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.host.CameraStandIn;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

import java.util.function.Consumer;

/**
 * A camera view with a viewfinder over the whole screen, opened out of the button that asked for
 * it. The first code read that accept takes closes it and goes to onResult. The camera with its
 * QR reader is the device's (CameraStandIn here).
 */
public class QrScanOverlay extends FrameLayout {

    private final Utilities.CallbackReturn<String, Boolean> accept;
    private final Utilities.Callback<String> onResult;
    private final Runnable onClose;
    /**
     * Posts each read to the UI thread, so onCode and the view changes it makes run there; this
     * same instance is later passed to CameraStandIn.close.
     */
    private final Consumer<String> reader = text -> AndroidUtilities.runOnUIThread(() -> onCode(text));
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private boolean closed;

    public static QrScanOverlay open(BaseFragment fragment, View anchor, Utilities.CallbackReturn<String, Boolean> accept, Utilities.Callback<String> onResult, Runnable onClose) {
        Activity activity = fragment.getParentActivity();
        if (activity == null) {
            // Without an activity there is no window to cover, so nothing opens and null is
            // returned.
            return null;
        }
        QrScanOverlay overlay = new QrScanOverlay(activity, accept, onResult, onClose);
        ViewGroup root = activity.findViewById(android.R.id.content);
        root.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        if (anchor != null) {
            int[] from = new int[2], to = new int[2];
            anchor.getLocationInWindow(from);
            root.getLocationInWindow(to);
            // The pivot is the anchor's centre in root coordinates: a 48 px square anchor at
            // window (100, 500), in a root at (0, 60), gives the pivot (124, 464).
            overlay.setPivotX(from[0] - to[0] + anchor.getWidth() / 2f);
            overlay.setPivotY(from[1] - to[1] + anchor.getHeight() / 2f);
        }
        overlay.setScaleX(.2f);
        overlay.setScaleY(.2f);
        overlay.setAlpha(0f);
        overlay.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(260).start();
        CameraStandIn.open(overlay.reader);
        return overlay;
    }

    private QrScanOverlay(Context context, Utilities.CallbackReturn<String, Boolean> accept, Utilities.Callback<String> onResult, Runnable onClose) {
        super(context);
        this.accept = accept;
        this.onResult = onResult;
        this.onClose = onClose;
        setWillNotDraw(false);
        setBackgroundColor(0xe0000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(dp(4));
        framePaint.setColor(0xffffffff);

        TextView title = new TextView(context);
        title.setText(LocaleController.getString(R.string.ScanQrCode));
        title.setTextColor(0xffffffff);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        addView(title, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 96, 0, 0));

        ImageView close = new ImageView(context);
        close.setImageResource(R.drawable.ic_close_white);
        close.setScaleType(ImageView.ScaleType.CENTER);
        close.setOnClickListener(v -> close());
        addView(close, LayoutHelper.createFrame(48, 48, Gravity.TOP | Gravity.LEFT, 8, 32, 0, 0));
    }

    private void onCode(String text) {
        // Reads after closing, null text and codes that accept rejects are dropped, so scanning
        // goes on until a wanted code arrives.
        if (closed || text == null || !accept.run(text)) {
            return;
        }
        // Closing first sets closed, so any later read is ignored before onResult runs.
        close();
        onResult.run(text);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch, so the screen underneath can't be tapped while scanning.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A centred square of 65% of the shorter side: on 1080 x 1920 the side is 702, with left
        // 189 and top 609.
        float side = Math.min(getWidth(), getHeight()) * .65f;
        frame.set((getWidth() - side) / 2, (getHeight() - side) / 2, (getWidth() + side) / 2, (getHeight() + side) / 2);
        canvas.drawRoundRect(frame, dp(24), dp(24), framePaint);
    }

    /** Closes with the reverse of the opening. */
    public void close() {
        if (closed) {
            return;
        }
        // destroy runs first, so the camera stops and onClose fires at once, not after the 200 ms
        // animation; the view removes itself when the animation ends.
        destroy();
        animate().scaleX(.2f).scaleY(.2f).alpha(0f).setDuration(200).withEndAction(() -> AndroidUtilities.removeFromParent(this)).start();
    }

    /** Lets go of the camera at once; the owner removes the view. */
    public void destroy() {
        if (closed) {
            return;
        }
        // Set before the camera is closed, so repeated close or destroy calls return early and
        // onClose runs once.
        closed = true;
        CameraStandIn.close(reader);
        if (onClose != null) {
            onClose.run();
        }
    }
}
