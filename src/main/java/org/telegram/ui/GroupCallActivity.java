/*
 * Shows the running group call as a full-screen dialog with a title, and keeps two static values,
 * the one open sheet and whether its UI is visible, in step with the picture-in-picture views.
 * create() opens at most one sheet, and only for a call the VoIP service holds; RTMP streams go to
 * RtmpStreamActivity instead. show, dismiss, onPause and onResume update groupCallUiVisible. show
 * and dismiss then refresh GroupCallPip and GroupCallPipContent so they read the new state.
 */
package org.telegram.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.GroupCallPip;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.voip.GroupCallPipContent;

/**
 * The group call sheet: a full-window dialog over the app with the call's title.
 */
public class GroupCallActivity extends Dialog {

    /**
     * Set by create() and cleared only by dismiss() of the same instance; while it is non-null,
     * create() does nothing.
     */
    public static GroupCallActivity groupCallInstance;
    /**
     * True after show() and while the host is resumed with the sheet showing; pause and dismiss
     * clear it.
     */
    public static boolean groupCallUiVisible;

    private final ChatObject.Call call;
    private ChatObject.VideoParticipant fullscreenParticipant;

    public static void create(LaunchActivity activity, AccountInstance account, TLRPC.Chat scheduleChat, TLRPC.InputPeer schedulePeer, boolean youInvited, String scheduledHash) {
        VoIPService service = VoIPService.getSharedInstance();
        // Nothing opens when a sheet already exists, no service is running or the service has no
        // group call.
        if (groupCallInstance != null || service == null || service.groupCall == null) {
            return;
        }
        if (service.groupCall.call != null && service.groupCall.call.rtmp_stream) {
            RtmpStreamActivity.create(activity, account, service.groupCall);
            return;
        }
        groupCallInstance = new GroupCallActivity(activity, service.groupCall, service.getChat());
        groupCallInstance.show();
    }

    private GroupCallActivity(LaunchActivity activity, ChatObject.Call call, TLRPC.Chat chat) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.call = call;
        FrameLayout container = new FrameLayout(activity);
        container.setBackgroundColor(0xff1b1f23);
        TextView titleView = new TextView(activity);
        titleView.setTextColor(0xffffffff);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        // The title falls back from the call's own title to the chat's title, then to an empty
        // string.
        titleView.setText(call.call != null && call.call.title != null ? call.call.title : chat != null ? chat.title : "");
        container.addView(titleView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 24, 0, 0));
        setContentView(container);
    }

    /** Leaves the call, then runs onLeave. */
    public static void onLeaveClick(Context context, Runnable onLeave, boolean fromOverlayWindow) {
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            // Hangs up only when a service is running, while onLeave runs in either case.
            service.hangUp(0);
        }
        if (onLeave != null) {
            onLeave.run();
        }
    }

    public boolean isRtmpStream() {
        return call.call != null && call.call.rtmp_stream;
    }

    public ChatObject.VideoParticipant getFullscreenVideoParticipant() {
        return fullscreenParticipant;
    }

    public void setFullscreenVideoParticipant(ChatObject.VideoParticipant participant) {
        fullscreenParticipant = participant;
        // The PiP content is refreshed so it picks up the new fullscreen participant.
        GroupCallPipContent.update();
    }

    @Override
    public void show() {
        super.show();
        // Set after super.show() so the PiP refresh below sees the sheet as visible.
        groupCallUiVisible = true;
        GroupCallPip.updateVisibility(getContext());
        GroupCallPipContent.update();
    }

    public void onPause() {
        groupCallUiVisible = false;
    }

    public void onResume() {
        // Visible again only if the dialog is still showing when the activity resumes.
        groupCallUiVisible = isShowing();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Only the current instance clears the static slot, so dismissing an older sheet cannot
        // drop a newer one.
        if (groupCallInstance == this) {
            groupCallInstance = null;
        }
        groupCallUiVisible = false;
        GroupCallPip.updateVisibility(getContext());
        GroupCallPipContent.update();
    }
}
