/*
 * Checks the subscription rules that Subscription reads from a JSON bundle holding a licence key,
 * a config object and a subscription object. The rules covered are how the expiry date is chosen,
 * when a registration counts as pending, what active requires, and which HTTP status locks the
 * app. The tests call Subscription's static methods directly on bundles built by hand. The last
 * test also sets the static paymentRequired flag, after installing KeyStoreStandIn.
 */
package org.telegram.messenger.mostgram;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.host.KeyStoreStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * One day after the class loads (86_400_000 ms), so any date set to this value is still ahead
     * while the tests run.
     */
    private static final long FUTURE = System.currentTimeMillis() + 86_400_000L;

    private static JSONObject bundle(JSONObject subscription) throws Exception {
        // The key is "MG-" plus 43 characters, 46 in all, and config is an empty object.
        return new JSONObject().put("licenseKey", "MG-" + "a".repeat(43)).put("config", new JSONObject()).put("subscription", subscription);
    }

    @Test
    public void expiryIsTheLatestOfTheThreeDates() throws Exception {
        // The first call gives 1000 from paidUntil 0 and trialUntil 1000, and the second gives
        // 5000 from expiresAt 5000 and trialUntil 1000, so the latest date wins.
        assertEquals(1000, Subscription.expiry(new JSONObject().put("paidUntil", 0).put("trialUntil", 1000)));
        assertEquals(5000, Subscription.expiry(new JSONObject().put("expiresAt", 5000).put("trialUntil", 1000)));
    }

    @Test
    public void pendingNeedsAnUnblockedUnexpiredPendingRegistration() throws Exception {
        JSONObject subscription = new JSONObject().put("active", true).put("pending", true).put("trialUntil", FUTURE);
        // Only this bundle sets pendingRegistration, at the bundle's top level beside the
        // subscription, so it answers true. Without that key, with blocked set, or with trialUntil
        // at 1 (long past in milliseconds), the answer is false.
        assertTrue(Subscription.pending(bundle(subscription).put("pendingRegistration", true)));
        assertFalse(Subscription.pending(bundle(subscription)));
        // Copying through toString leaves the shared subscription object unchanged for the lines
        // after it.
        assertFalse(Subscription.pending(bundle(new JSONObject(subscription.toString()).put("blocked", true)).put("pendingRegistration", true)));
        assertFalse(Subscription.pending(bundle(new JSONObject(subscription.toString()).put("trialUntil", 1)).put("pendingRegistration", true)));
    }

    @Test
    public void activeNeedsConfigAndAValidEntitlement() throws Exception {
        JSONObject subscription = new JSONObject().put("active", true).put("paidUntil", FUTURE);
        JSONObject noConfig = bundle(subscription);
        // With config removed from an otherwise valid bundle, active must answer false.
        noConfig.remove("config");
        assertFalse(Subscription.active(noConfig));
        assertFalse(Subscription.active(bundle(new JSONObject(subscription.toString()).put("legacy", true))));
        // Everything else holds, but no entitlement signed by the service: still refused.
        assertFalse(Subscription.active(bundle(subscription)));
    }

    @Test
    public void failedLocksOnlyOnAuthStatuses() {
        KeyStoreStandIn.install();
        // paymentRequired is static, so it is reset before the checks.
        Subscription.paymentRequired = false;
        Subscription.failed(500);
        assertFalse(Subscription.paymentRequired);
        // A 500 left the flag false, but 402 sets it. Once it is set, label starts with the
        // expired-subscription text and permits refuses the application context.
        Subscription.failed(402);
        assertTrue(Subscription.paymentRequired);
        assertTrue(Subscription.label().startsWith("Подписка закончилась"));
        assertFalse(Subscription.permits(RuntimeEnvironment.getApplication()));
    }
}
