/*
 * Shows a black screen with a subtitle from the delegate and, while the screen is resumed,
 * registers a reader with CameraStandIn that receives decoded text. Text arrives through reader,
 * which posts to the UI thread before onQrRead runs. onResume opens and onPause closes with the
 * same reader instance, so the two calls stay paired. onQrRead passes only the first result to the
 * delegate, then finishes the screen.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.telegram.host.CameraStandIn;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * The QR scan screen: the camera with the caller's subtitle. The first code the camera reads goes
 * to the delegate's didFindQr, and the screen closes. The camera is the device's (here its
 * stand-in, CameraStandIn).
 */
public class CameraScanActivity extends BaseFragment {

    public interface CameraScanActivityDelegate {
        default void didFindQr(String text) {
        }

        default String getSubtitleText() {
            return null;
        }
    }

    private CameraScanActivityDelegate delegate;
    /**
     * A single instance kept for the fragment's whole life, so close in onPause gets the same
     * object that open received in onResume. Results are posted to the UI thread because onQrRead
     * finishes the fragment.
     */
    private final Consumer<String> reader = text -> AndroidUtilities.runOnUIThread(() -> onQrRead(text));

    public static void showAsSheet(BaseFragment parentFragment, boolean gallery, int type, CameraScanActivityDelegate delegate) {
        CameraScanActivity fragment = new CameraScanActivity();
        fragment.delegate = delegate;
        parentFragment.presentFragment(fragment);
    }

    @Override
    public View createView(Context context) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Color.BLACK);
        TextView subtitle = new TextView(context);
        subtitle.setTextColor(Color.WHITE);
        subtitle.setTextSize(16);
        subtitle.setGravity(Gravity.CENTER);
        // With a null delegate, or a null subtitle from it, the text stays empty.
        subtitle.setText(delegate == null ? null : delegate.getSubtitleText());
        int padding = AndroidUtilities.dp(24);
        subtitle.setPadding(padding, padding, padding, padding);
        frame.addView(subtitle, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        fragmentView = frame;
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        CameraStandIn.open(reader);
    }

    @Override
    public void onPause() {
        CameraStandIn.close(reader);
        super.onPause();
    }

    private void onQrRead(String text) {
        if (delegate == null || getParentActivity() == null) {
            return;
        }
        // The delegate is cleared before the screen finishes, so any reads already posted find it
        // null and return. The saved reference still receives this one result after
        // finishFragment.
        CameraScanActivityDelegate found = delegate;
        delegate = null;
        finishFragment();
        found.didFindQr(text);
    }
}
