package org.telegram.messenger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** The app config of one account; each value keeps its default until the server's config sets it. */
public class AppGlobalConfig {
    private static final AppGlobalConfig[] Instance = new AppGlobalConfig[UserConfig.MAX_ACCOUNT_COUNT];

    /** Engine processes for bot widgets. */
    public final AtomicInteger widgetsProcesses = new AtomicInteger(6);
    /** Kill switch for bot widgets. */
    public final AtomicBoolean widgetsDisabled = new AtomicBoolean();

    public static synchronized AppGlobalConfig getInstance(int account) {
        if (Instance[account] == null) {
            Instance[account] = new AppGlobalConfig();
        }
        return Instance[account];
    }
}
