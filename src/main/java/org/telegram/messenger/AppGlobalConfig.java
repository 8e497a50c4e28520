package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** The app config of one account; each value keeps its default until the server's config sets it. */
public class AppGlobalConfig {
    private static final AppGlobalConfig[] Instance = new AppGlobalConfig[UserConfig.MAX_ACCOUNT_COUNT];

    /** Engine processes for bot widgets. */
    public final AtomicInteger widgetsProcesses = new AtomicInteger(6);
    /** Kill switch for bot widgets. */
    public final AtomicBoolean widgetsDisabled = new AtomicBoolean();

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
                case "widgets_disabled":
                    if (entry.value instanceof TLRPC.TL_jsonBool) {
                        widgetsDisabled.set(((TLRPC.TL_jsonBool) entry.value).value);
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
