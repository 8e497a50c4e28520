package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;
import org.telegram.utils.twidget.WidgetMedia;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** The app config of one account; each value keeps its default until the server's config sets it. */
public class AppGlobalConfig {
    private static final AppGlobalConfig[] Instance = new AppGlobalConfig[UserConfig.MAX_ACCOUNT_COUNT];

    /** Engine processes for bot widgets. */
    public final AtomicInteger widgetsProcesses = new AtomicInteger(6);
    /** Kill switch for bot widgets. */
    public final AtomicBoolean widgetsDisabled = new AtomicBoolean();
    /** Whether the Gram wallet is open to this account. */
    public final AtomicBoolean walletAvailable = new AtomicBoolean(true);
    /** The dollars one gram (TON) is worth. */
    public final AtomicReference<Double> tonUsdRate = new AtomicReference<>(0d);
    /** When the account was frozen (unix time), 0 when it isn't. */
    public final AtomicLong freezeSinceDate = new AtomicLong();
    /** The on-chain gift market's price range, in nanotons. */
    public final AtomicLong tonStarGiftResaleAmountMin = new AtomicLong();
    public final AtomicLong tonStarGiftResaleAmountMax = new AtomicLong();
    /** Whether a stars-priced resale lot can be paid with TON from the wallet. */
    public final AtomicBoolean starsResaleTonTopupEnabled = new AtomicBoolean();
    /** Incoming transfers under this many nanograms are left out of the wallet's history. */
    public final AtomicLong walletTransferMinNanos = new AtomicLong();

    /** Takes the values the server's config names; the others stay as they are. */
    public void apply(TLRPC.JSONValue config) {
        if (!(config instanceof TLRPC.TL_jsonObject)) {
            return;
        }
        for (TLRPC.TL_jsonObjectValue entry : ((TLRPC.TL_jsonObject) config).value) {
            switch (entry.key) {
                case "widgets_processes":
                    if (entry.value instanceof TLRPC.TL_jsonNumber) {
                        widgetsProcesses.set((int) ((TLRPC.TL_jsonNumber) entry.value).value);
                    }
                    break;
                case "wallet_available":
                    if (entry.value instanceof TLRPC.TL_jsonBool) {
                        walletAvailable.set(((TLRPC.TL_jsonBool) entry.value).value);
                    }
                    break;
                case "ton_usd_rate":
                    if (entry.value instanceof TLRPC.TL_jsonNumber) {
                        tonUsdRate.set(((TLRPC.TL_jsonNumber) entry.value).value);
                    }
                    break;
                case "wallet_transfer_min_nanos":
                    if (entry.value instanceof TLRPC.TL_jsonNumber) {
                        walletTransferMinNanos.set((long) ((TLRPC.TL_jsonNumber) entry.value).value);
                    }
                    break;
                case "ton_stargift_resale_amount_min":
                    if (entry.value instanceof TLRPC.TL_jsonNumber) {
                        tonStarGiftResaleAmountMin.set((long) ((TLRPC.TL_jsonNumber) entry.value).value);
                    }
                    break;
                case "ton_stargift_resale_amount_max":
                    if (entry.value instanceof TLRPC.TL_jsonNumber) {
                        tonStarGiftResaleAmountMax.set((long) ((TLRPC.TL_jsonNumber) entry.value).value);
                    }
                    break;
                case "stars_resale_ton_topup_enabled":
                    if (entry.value instanceof TLRPC.TL_jsonBool) {
                        starsResaleTonTopupEnabled.set(((TLRPC.TL_jsonBool) entry.value).value);
                    }
                    break;
                case "freeze_since_date":
                    if (entry.value instanceof TLRPC.TL_jsonNumber) {
                        freezeSinceDate.set((long) ((TLRPC.TL_jsonNumber) entry.value).value);
                    }
                    break;
                case "widgets_disabled":
                    if (entry.value instanceof TLRPC.TL_jsonBool) {
                        widgetsDisabled.set(((TLRPC.TL_jsonBool) entry.value).value);
                        // Switched off, the running widgets stop.
                        WidgetMedia.onKillSwitch();
                    }
                    break;
            }
        }
    }

    public static synchronized AppGlobalConfig getInstance(int account) {
        if (Instance[account] == null) {
            Instance[account] = new AppGlobalConfig();
        }
        return Instance[account];
    }
}
