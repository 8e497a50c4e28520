package org.telegram.messenger.broadcast;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_phone;

/**
 * The server side of a group call's live stream for BroadcastController: the live edge, read from
 * the stream's channel list, and one part by its time. Answers come back through the executor
 * (the player's thread).
 */
public final class BroadcastNetwork {

    private final int currentAccount;
    private final TLRPC.InputGroupCall call;
    /**
     * The stream channel whose newest part gives the live edge.
     */
    private final int channel;
    /**
     * Whether part requests name the wanted video channel and quality; without it the server sends
     * audio only.
     */
    private final boolean video;
    private final Executor executor;
    private final Utilities.Callback<ArrayList<TL_phone.TL_groupCallStreamChannel>> onChannels;

    public BroadcastNetwork(int currentAccount, TLRPC.InputGroupCall call, int channel, boolean video, Executor executor, Utilities.Callback<ArrayList<TL_phone.TL_groupCallStreamChannel>> onChannels) {
        this.currentAccount = currentAccount;
        this.call = call;
        this.channel = channel;
        this.video = video;
        this.executor = executor;
        this.onChannels = onChannels;
    }

    /**
     * Reports the channel list and the edge in server milliseconds; 0 when it can't be read.
     */
    public void requestLiveEdge(BroadcastController.LiveEdgeCallback callback) {
        final TL_phone.getGroupCallStreamChannels req = new TL_phone.getGroupCallStreamChannels();
        req.call = call;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> executor.execute(() -> {
            long edge = 0;
            if (response instanceof TL_phone.groupCallStreamChannels) {
                final ArrayList<TL_phone.TL_groupCallStreamChannel> channels = ((TL_phone.groupCallStreamChannels) response).channels;
                for (TL_phone.TL_groupCallStreamChannel c : channels) {
                    if (c.channel == channel || edge == 0) {
                        edge = c.last_timestamp_ms;
                    }
                }
                if (onChannels != null) {
                    onChannels.run(channels);
                }
            }
            callback.onLiveEdge(edge);
        }));
    }

    /**
     * A part that is not made yet is NOT_READY, one the server no longer has or never had is
     * RESYNC, and a call that was left is REJOIN.
     */
    public BroadcastController.Cancellable loadPart(BroadcastController.PartRequest request, BroadcastController.PartCallback callback) {
        final TLRPC.TL_inputGroupCallStream location = new TLRPC.TL_inputGroupCallStream();
        location.call = call;
        location.time_ms = request.timestampMs;
        if (video && request.videoChannel != 0) {
            location.flags |= 1;
            location.video_channel = request.videoChannel;
            location.video_quality = request.videoQuality;
        }
        final TLRPC.TL_upload_getFile req = new TLRPC.TL_upload_getFile();
        req.location = location;
        req.limit = 512 * 1024;
        final ConnectionsManager connectionsManager = ConnectionsManager.getInstance(currentAccount);
        final int token = connectionsManager.sendRequest(req, (response, error) -> {
            final long serverMs = connectionsManager.getCurrentTime() * 1000L;
            final BroadcastController.PartAnswer answer;
            if (response instanceof TLRPC.TL_upload_file) {
                final byte[] bytes = ((TLRPC.TL_upload_file) response).bytes;
                answer = BroadcastController.PartAnswer.data(bytes, bytes.length, serverMs);
            } else if (error != null && "TIME_TOO_BIG".equals(error.text)) {
                answer = BroadcastController.PartAnswer.notReady(serverMs);
            } else if (error != null && "GROUPCALL_JOIN_MISSING".equals(error.text)) {
                answer = BroadcastController.PartAnswer.rejoin();
            } else {
                answer = BroadcastController.PartAnswer.resync(serverMs);
            }
            executor.execute(() -> callback.onAnswer(answer));
        });
        return () -> connectionsManager.cancelRequest(token, true);
    }
}
