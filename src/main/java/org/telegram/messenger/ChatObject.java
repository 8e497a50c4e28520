package org.telegram.messenger;

import android.text.TextUtils;
import android.util.LongSparseArray;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/** Questions about a chat: its kind, its public link, and what the signed-in user may do there. */
public class ChatObject {

    public static final int ACTION_INVITE = 3;
    public static final int ACTION_CHANGE_INFO = 1;
    public static final int ACTION_MANAGE_CALLS = 14;
    public static final int ACTION_MANAGE_TOPICS = 15;

    public static boolean isChannel(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel;
    }

    public static boolean isMegagroup(TLRPC.Chat chat) {
        return chat instanceof TLRPC.TL_channel && chat.megagroup;
    }

    public static boolean isChannelAndNotMegaGroup(TLRPC.Chat chat) {
        return isChannel(chat) && !chat.megagroup;
    }

    public static boolean isChannelOrGiga(TLRPC.Chat chat) {
        return isChannelAndNotMegaGroup(chat) || isMegagroup(chat) && chat.gigagroup;
    }

    /** The chat's name colour: none is chosen here, so the one its id gives (of the seven built-in). */
    public static int getColorId(TLRPC.Chat chat) {
        return chat == null ? 0 : (int) (Math.abs(chat.id) % 7);
    }

    public static boolean isNotInChat(TLRPC.Chat chat) {
        return chat == null || chat.left;
    }

    public static String getPublicUsername(TLRPC.Chat chat) {
        return chat == null ? null : chat.username;
    }

    public static boolean isPublic(TLRPC.Chat chat) {
        return !TextUtils.isEmpty(getPublicUsername(chat));
    }

    public static boolean hasAdminRights(TLRPC.Chat chat) {
        return chat != null && (chat.creator || chat.admin_rights != null);
    }

    public static boolean canUserDoAdminAction(TLRPC.Chat chat, int action) {
        if (chat == null) {
            return false;
        }
        if (chat.creator) {
            return true;
        }
        if (chat.admin_rights == null) {
            return false;
        }
        switch (action) {
            case ACTION_INVITE:
                return chat.admin_rights.invite_users;
            case ACTION_CHANGE_INFO:
                return chat.admin_rights.change_info;
            case ACTION_MANAGE_CALLS:
                return chat.admin_rights.manage_call;
            case ACTION_MANAGE_TOPICS:
                return chat.admin_rights.manage_topics;
            default:
                return false;
        }
    }

    public static boolean canAddUsers(TLRPC.Chat chat) {
        return canUserDoAdminAction(chat, ACTION_INVITE);
    }

    public static boolean canChangeChatInfo(TLRPC.Chat chat) {
        return canUserDoAdminAction(chat, ACTION_CHANGE_INFO);
    }

    public static boolean canManageCalls(TLRPC.Chat chat) {
        return canUserDoAdminAction(chat, ACTION_MANAGE_CALLS);
    }

    /** A channel's direct messages, sorted into one topic per peer. */
    public static boolean isMonoForum(TLRPC.Chat chat) {
        return chat != null && chat.monoforum;
    }

    /** Whether the user may start a topic in the forum: its creator or an admin who manages topics. */
    public static boolean canCreateTopic(TLRPC.Chat chat) {
        return chat != null && chat.forum && canUserDoAdminAction(chat, ACTION_MANAGE_TOPICS);
    }

    /**
     * A group call as the app follows it: its participants, who speaks and which videos are shown.
     */
    public static class Call {
        public TLRPC.GroupCall call;
        public long chatId;
        public LongSparseArray<TLRPC.GroupCallParticipant> participants = new LongSparseArray<>();
        public LongSparseArray<TLRPC.GroupCallParticipant> currentSpeakingPeers = new LongSparseArray<>();
        public ArrayList<VideoParticipant> visibleVideoParticipants = new ArrayList<>();
        /** Stands in the video list for videos that can't be shown. */
        public VideoParticipant videoNotAvailableParticipant;

        public int currentAccount;
        /** The call is being recorded. */
        public boolean recording;

        public boolean isScheduled() {
            return call != null && call.schedule_date != 0;
        }

        public TLRPC.InputGroupCall getInputGroupCall() {
            TLRPC.TL_inputGroupCall inputCall = new TLRPC.TL_inputGroupCall();
            inputCall.id = call.id;
            inputCall.access_hash = call.access_hash;
            return inputCall;
        }

        public void setTitle(String title) {
            call.title = title;
            notifyUpdated();
        }

        /** Starts a recording named title (with video unless videoOrientation is 0) or stops the running one. */
        public void toggleRecord(String title, int videoOrientation) {
            recording = !recording;
            call.record_start_date = recording ? ConnectionsManager.getInstance(currentAccount).getCurrentTime() : 0;
            call.record_video_active = recording && videoOrientation != 0;
            notifyUpdated();
        }

        private void notifyUpdated() {
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.groupCallUpdated, chatId, call.id, false);
        }
    }

    /** One shown video of a participant: the camera or, with presentation, the screen. */
    public static class VideoParticipant {
        public TLRPC.GroupCallParticipant participant;
        public boolean presentation;
        public float aspectRatio;

        public VideoParticipant(TLRPC.GroupCallParticipant participant, boolean presentation) {
            this.participant = participant;
            this.presentation = presentation;
        }
    }
}
