/*
 * Exercises the client's request path against ServerStandIn. Requests sent through
 * ConnectionsManager for account 0 are answered from the server's seed data or by handlers
 * registered on it. The tests check the reply, the thread it arrives on, errors, retries on server
 * failure and cancellation. Further tests go through MessagesController, MessagesStorage and
 * NotificationCenter. These poll the main looper until a result or notification arrives or 10
 * seconds pass.
 */
package org.telegram.tgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {

    /**
     * Records one reply: the delegate stores the response, the error and the calling thread, then
     * counts the latch down. The countDown after those writes makes them visible to the test
     * thread once await returns.
     */
    private static final class Answer {
        final CountDownLatch done = new CountDownLatch(1);
        TLObject response;
        TLRPC.TL_error error;
        Thread thread;

        final RequestDelegate delegate = (response, error) -> {
            this.response = response;
            this.error = error;
            thread = Thread.currentThread();
            done.countDown();
        };

        Answer await() throws InterruptedException {
            // Fails the test if no reply arrives within 10 seconds.
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    private static TLRPC.TL_messages_exportChatInvite exportInvite(TLRPC.InputPeer peer) {
        TLRPC.TL_messages_exportChatInvite req = new TLRPC.TL_messages_exportChatInvite();
        req.peer = peer;
        return req;
    }

    /** The seed's channel that the signed-in user created, as the client knows it. */
    private static TLRPC.Chat ownChannel() {
        // ID 2002 with access hash 8002; broadcast and creator mark it as a channel the user
        // created.
        TLRPC.Chat chat = new TLRPC.TL_channel();
        chat.id = 2002;
        chat.access_hash = 8002;
        chat.broadcast = true;
        chat.creator = true;
        return chat;
    }

    @Test
    public void requestIsAnsweredOnTheNetworkThreadWithTheServersReply() throws Exception {
        Answer answer = new Answer();
        // The static getInputPeer builds the peer from the chat object itself.
        ConnectionsManager.getInstance(0).sendRequest(exportInvite(MessagesController.getInputPeer(ownChannel())), answer.delegate);
        answer.await();
        assertNull(answer.error);
        assertTrue(((TLRPC.TL_chatInviteExported) answer.response).link.startsWith("https://t.me/+"));
        // The delegate ran on a thread other than the main one.
        assertNotSame(Looper.getMainLooper().getThread(), answer.thread);
    }

    @Test
    public void typedAnswerComesThroughTheCallersExecutor() throws Exception {
        Object[] got = new Object[2];
        // The executor decides where the callback runs. runOnUIThread posts it to the main looper,
        // which the loop below drains until a result appears.
        ConnectionsManager.getInstance(0).sendRequestTyped(exportInvite(MessagesController.getInputPeer(ownChannel())), AndroidUtilities::runOnUIThread, (res, err) -> {
            got[0] = res;
            got[1] = Thread.currentThread();
        });
        for (long end = System.currentTimeMillis() + 10000; got[0] == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(got[0] instanceof TLRPC.TL_chatInviteExported);
        assertSame(Looper.getMainLooper().getThread(), got[1]);
    }

    @Test
    public void unknownPeerComesBackAsTlError() throws Exception {
        Answer answer = new Answer();
        // -9999 is an ID with no known user or chat, so the server answers with error 400
        // PEER_ID_INVALID instead of a response.
        ConnectionsManager.getInstance(0).sendRequest(exportInvite(MessagesController.getInstance(0).getInputPeer(-9999L)), answer.delegate);
        answer.await();
        assertNull(answer.response);
        assertEquals(400, answer.error.code);
        assertEquals("PEER_ID_INVALID", answer.error.text);
    }

    /**
     * A request type with no body, used only as the key for the handler registered in the retry
     * test.
     */
    private static final class Flaky extends TLObject {
    }

    @Test
    public void serverFailureIsRetriedUnlessTheCallerAsksToSeeIt() throws Exception {
        int[] failures = {1};
        // The handler returns 500 while the counter is above zero, counting it down on each call,
        // then answers true. With the counter at 1, the first call fails and the next succeeds.
        ServerStandIn.getInstance().handle(Flaky.class, (server, req) -> failures[0]-- > 0 ? ServerStandIn.error(500, "INTERNAL") : new TLRPC.TL_boolTrue());
        Answer seen = new Answer();
        // With RequestFlagFailOnServerErrors, the single 500 reaches the delegate.
        ConnectionsManager.getInstance(0).sendRequest(new Flaky(), seen.delegate, ConnectionsManager.RequestFlagFailOnServerErrors);
        assertEquals(500, seen.await().error.code);
        failures[0] = 1;
        Answer retried = new Answer();
        // Without the flag the 500 is not delivered. The request is sent again and the delegate
        // gets TL_boolTrue.
        ConnectionsManager.getInstance(0).sendRequest(new Flaky(), retried.delegate);
        assertTrue(retried.await().response instanceof TLRPC.TL_boolTrue);
    }

    @Test
    public void cancelledRequestGetsNoAnswer() throws Exception {
        ConnectionsManager connections = ConnectionsManager.getInstance(0);
        Answer cancelled = new Answer();
        // Any int works as the guid, as long as binding and cancelling use the same one.
        int guid = 77;
        // The server is held busy, so the request is still in flight when its screen closes.
        synchronized (ServerStandIn.getInstance()) {
            connections.bindRequestToGuid(connections.sendRequest(exportInvite(new TLRPC.TL_inputPeerSelf()), cancelled.delegate), guid);
            connections.cancelRequestsForGuid(guid);
        }
        // Waiting for a later request gives the cancelled one time to have been answered. A latch
        // still at 1 means its delegate never ran.
        Answer later = new Answer();
        connections.sendRequest(exportInvite(new TLRPC.TL_inputPeerSelf()), later.delegate);
        later.await();
        assertEquals(1, cancelled.done.getCount());
    }

    private static ArrayList<Object[]> awaitNotification(int id) throws InterruptedException {
        ArrayList<Object[]> received = new ArrayList<>();
        // The observer is added after the load has started but before the main looper is drained,
        // so a notification posted to the main thread is still caught.
        NotificationCenter.getInstance(0).addObserver((nid, account, args) -> received.add(args), id);
        for (long end = System.currentTimeMillis() + 10000; received.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received;
    }

    @Test
    public void fullUserInfoComesFromTheServerWhenNoneIsStored() throws Exception {
        TLRPC.User user = new TLRPC.TL_user();
        user.id = 1002;
        user.access_hash = 7002;
        MessagesController.getInstance(0).putUser(user, false);
        // No full info is stored for 1002, so the load asks the server. userInfoDidLoad then
        // carries the ID and the UserFull with the server's about text.
        MessagesController.getInstance(0).loadUserInfo(user, false, 0);
        ArrayList<Object[]> received = awaitNotification(NotificationCenter.userInfoDidLoad);
        assertEquals(1002L, received.get(0)[0]);
        assertEquals("Editor at City News.", ((TLRPC.UserFull) received.get(0)[1]).about);
    }

    private static Object[] resolve(String username) throws InterruptedException {
        // Holds the resolved ID and a done flag; the flag tells "resolved to null" apart from "no
        // answer yet".
        Object[] got = {null, false};
        MessagesController.getInstance(0).getUserNameResolver().resolve(username, id -> {
            got[0] = id;
            got[1] = true;
        });
        for (long end = System.currentTimeMillis() + 10000; !(Boolean) got[1] && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got;
    }

    @Test
    public void usernameResolvesThroughTheServer() throws Exception {
        // The leading @ is accepted, and resolving also stores the user, so getUser returns its
        // first name.
        assertEquals(1003L, resolve("@Vera")[0]);
        assertEquals("Vera", MessagesController.getInstance(0).getUser(1003L).first_name);
        // An unknown name still ends with the callback, giving a null ID.
        Object[] unknown = resolve("nobody_here");
        assertTrue((Boolean) unknown[1]);
        assertNull(unknown[0]);
    }

    @Test
    public void appConfigFromTheServerSetsConfigValues() throws Exception {
        AppGlobalConfig config = MessagesController.getInstance(0).config;
        // Set to 1 first, so the loop can tell when the server's value of 6 has been applied.
        config.widgetsProcesses.set(1);
        MessagesController.getInstance(0).loadAppConfig();
        for (long end = System.currentTimeMillis() + 10000; config.widgetsProcesses.get() == 1 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(6, config.widgetsProcesses.get());
    }

    @Test
    public void storedChatInfoIsReadBack() throws Exception {
        TLRPC.ChatFull info = new TLRPC.TL_channelFull();
        info.id = 5555;
        info.participants_count = 12;
        info.exported_invite = new TLRPC.TL_chatInviteExported();
        info.exported_invite.link = "https://t.me/+abc";
        MessagesStorage.getInstance(0).updateChatInfo(info, false);
        // No such chat is known, so only the stored copy can answer.
        MessagesStorage.getInstance(0).loadChatInfo(5555, true, null, false, false);
        // The channel type, participant count and invite link all survive the write and the read.
        TLRPC.ChatFull read = (TLRPC.ChatFull) awaitNotification(NotificationCenter.chatInfoDidLoad).get(0)[0];
        assertTrue(read instanceof TLRPC.TL_channelFull);
        assertEquals(12, read.participants_count);
        assertEquals("https://t.me/+abc", read.exported_invite.link);
    }

    @Test
    public void notificationReachesObserversUntilRemoved() {
        ArrayList<Object[]> received = new ArrayList<>();
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> received.add(args);
        NotificationCenter center = NotificationCenter.getInstance(0);
        center.addObserver(observer, NotificationCenter.updateInterfaces);
        // Delivery happens inside the post on this thread, since no looper is drained before the
        // checks. The post of 6 after removal reaches no observer.
        center.postNotificationName(NotificationCenter.updateInterfaces, 5);
        center.removeObserver(observer, NotificationCenter.updateInterfaces);
        center.postNotificationName(NotificationCenter.updateInterfaces, 6);
        assertEquals(1, received.size());
        assertEquals(5, received.get(0)[0]);
    }
}
