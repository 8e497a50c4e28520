/*
 * Each account gets one ConnectionsManager from getInstance. Every send path ends in
 * sendRequestSync, which gives the request a token, records it as pending and queues it on one
 * shared network thread. There, send fetches the answer and retries server errors (code 500 and
 * above) every second unless the caller opted out. It drops requests cancelled meanwhile, and
 * otherwise calls exactly one delegate. Cancelling only removes the token from pending. Tokens
 * bound to a screen guid can be cancelled together when that screen closes.
 */
package org.telegram.tgnet;

import android.util.SparseArray;

import org.telegram.messenger.FileLog;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends requests of one account to the messenger's server and hands each answer to the request's
 * delegate on the network thread (callers move to the UI thread themselves). The server can't be
 * had here: requests go to {@link ServerStandIn}.
 */
public class ConnectionsManager {

    /**
     * Bit flags combined with |. Of these, send reads only RequestFlagFailOnServerErrors.
     */
    public static final int RequestFlagEnableUnauthorized = 1;
    public static final int RequestFlagFailOnServerErrors = 2;
    public static final int RequestFlagCanCompress = 4;
    public static final int RequestFlagWithoutLogin = 8;
    public static final int RequestFlagInvokeAfter = 64;

    public static final int ConnectionTypeGeneric = 1;
    public static final int DEFAULT_DATACENTER_ID = Integer.MAX_VALUE;

    /**
     * getConnectionState always returns ConnectionStateConnected.
     */
    public static final int ConnectionStateConnecting = 1;
    public static final int ConnectionStateWaitingForNetwork = 2;
    public static final int ConnectionStateConnected = 3;
    public static final int ConnectionStateConnectingToProxy = 4;
    public static final int ConnectionStateUpdating = 5;

    /**
     * One slot per account index; an index outside MAX_ACCOUNT_COUNT throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final ConnectionsManager[] instances = new ConnectionsManager[UserConfig.MAX_ACCOUNT_COUNT];
    private static final long RETRY_DELAY_MS = 1000;
    /**
     * A single daemon thread runs every send, retry and delegate call of all accounts one at a
     * time, so a slow delegate delays every other answer. Being a daemon, it does not keep the
     * process alive.
     */
    private static final ScheduledExecutorService networkThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "network");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Shared by all accounts, so tokens are unique across them. The first token is 1.
     */
    private static final AtomicInteger lastRequestToken = new AtomicInteger();

    private final int currentAccount;
    /** Requests sent and not yet answered or cancelled. */
    private final ConcurrentHashMap<Integer, TLObject> pending = new ConcurrentHashMap<>();
    /**
     * Screen guid → the tokens bound to it; reads and writes happen under its own lock.
     */
    private final SparseArray<ArrayList<Integer>> requestsByGuid = new SparseArray<>();

    /**
     * Checks once without locking, then again under the class lock, so two racing callers create
     * only one manager.
     */
    public static ConnectionsManager getInstance(int account) {
        ConnectionsManager local = instances[account];
        if (local == null) {
            synchronized (ConnectionsManager.class) {
                local = instances[account];
                if (local == null) {
                    instances[account] = local = new ConnectionsManager(account);
                }
            }
        }
        return local;
    }

    public ConnectionsManager(int account) {
        currentAccount = account;
    }

    public int sendRequest(TLObject object, RequestDelegate completionBlock) {
        return sendRequest(object, completionBlock, 0);
    }

    public int sendRequest(TLObject object, RequestDelegate completionBlock, int flags) {
        // Uses flags only; the other routing values are fixed defaults.
        return sendRequestSync(object, completionBlock, null, null, flags, DEFAULT_DATACENTER_ID, ConnectionTypeGeneric, true);
    }

    /** The answer comes typed, through the executor (for instance AndroidUtilities::runOnUIThread) or else on the network thread. */
    public <T extends TLObject> int sendRequestTyped(TLMethod<T> object, Utilities.Callback<Runnable> executor, Utilities.Callback2<T, TLRPC.TL_error> onDone) {
        // Same as the flagged form with flags 0.
        return sendRequestTyped(object, executor, onDone, 0);
    }

    @SuppressWarnings("unchecked")
    public <T extends TLObject> int sendRequestTyped(TLMethod<T> object, Utilities.Callback<Runnable> executor, Utilities.Callback2<T, TLRPC.TL_error> onDone, int flags) {
        return sendRequest(object, (response, error) -> {
            // The unchecked cast trusts TLMethod<T>'s answer type. On error, the response is null
            // and the error is set.
            Runnable done = () -> onDone.run((T) response, error);
            if (executor != null) {
                // Example: AndroidUtilities::runOnUIThread moves the callback to the UI thread; a
                // null executor runs it right on the network thread.
                executor.run(done);
            } else {
                done.run();
            }
        }, flags);
    }

    /** Queues the request at once on the caller's thread and returns its token; the answer still comes on the network thread. */
    public int sendRequestSync(TLObject object, RequestDelegate onComplete, RequestDelegateTimestamp onCompleteTimestamp, QuickAckDelegate onQuickAck, int flags, int datacenterId, int connectionType, boolean immediate) {
        int requestToken = lastRequestToken.incrementAndGet();
        // The token is pending before the task is queued, so a cancelRequest made right after this
        // returns already stops the send.
        pending.put(requestToken, object);
        networkThread.execute(() -> send(requestToken, object, onComplete, onCompleteTimestamp, flags));
        return requestToken;
    }

    private void send(int requestToken, TLObject object, RequestDelegate onComplete, RequestDelegateTimestamp onCompleteTimestamp, int flags) {
        // A request cancelled before its first attempt is dropped without an answer.
        if (!pending.containsKey(requestToken)) {
            return;
        }
        TLObject answer = ServerStandIn.getInstance().answer(currentAccount, object);
        // Failure comes back as a TL_error object in place of the answer.
        TLRPC.TL_error error = answer instanceof TLRPC.TL_error ? (TLRPC.TL_error) answer : null;
        // A server-side failure is retried until it passes, unless the caller asked to see it.
        if (error != null && error.code >= 500 && (flags & RequestFlagFailOnServerErrors) == 0) {
            // The retry keeps the same token, so cancelling between attempts stops it at the
            // pending check. Example: code 500 without flag 2 repeats every 1000 ms; with flag 2,
            // or for code 400, the error goes to the delegate at once.
            networkThread.schedule(() -> send(requestToken, object, onComplete, onCompleteTimestamp, flags), RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
            return;
        }
        // A request cancelled meanwhile gets no answer.
        if (pending.remove(requestToken) == null) {
            return;
        }
        // The delegate gets either the answer with a null error, or a null response with the
        // error.
        TLObject response = error == null ? answer : null;
        try {
            // Only one delegate runs; onComplete wins when both are given.
            if (onComplete != null) {
                onComplete.run(response, error);
            } else if (onCompleteTimestamp != null) {
                onCompleteTimestamp.run(response, error, System.currentTimeMillis());
            }
        } catch (Exception e) {
            // A delegate's exception is logged here, so it never reaches the network thread's
            // executor.
            FileLog.e(e);
        }
    }

    public void cancelRequest(int token, boolean notifyServer) {
        // Removing the token is all it takes: send checks pending before each attempt and before
        // delivering, so no answer follows.
        pending.remove(token);
    }

    /** Ties a request to a screen, so closing the screen cancels it. */
    public void bindRequestToGuid(int requestToken, int guid) {
        // Creates the guid's list on its first bound token; a token bound twice is listed twice.
        synchronized (requestsByGuid) {
            ArrayList<Integer> tokens = requestsByGuid.get(guid);
            if (tokens == null) {
                requestsByGuid.put(guid, tokens = new ArrayList<>());
            }
            tokens.add(requestToken);
        }
    }

    public void cancelRequestsForGuid(int guid) {
        ArrayList<Integer> tokens;
        synchronized (requestsByGuid) {
            tokens = requestsByGuid.get(guid);
            // The list is detached under the lock, and the cancelling runs outside it. Tokens
            // already answered are no longer pending, so cancelling them does nothing.
            requestsByGuid.remove(guid);
        }
        if (tokens != null) {
            for (int token : tokens) {
                cancelRequest(token, true);
            }
        }
    }

    /** The server's clock in unix seconds. */
    public int getCurrentTime() {
        // Read from the local clock: milliseconds divided by 1000, truncated.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public int getConnectionState() {
        return ConnectionStateConnected;
    }

    public boolean isTestBackend() {
        return false;
    }
}
