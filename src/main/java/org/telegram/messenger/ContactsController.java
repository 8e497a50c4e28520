/*
 * Keeps one instance per account holding the server's privacy settings, fetched on demand. The
 * getters return what is cached; when nothing is cached and no request is running,
 * loadGlobalPrivacySetting and getPrivacyRules send a request. The answer arrives on the UI
 * thread, is stored, and is announced with privacyRulesUpdated, so callers read again after that
 * notification.
 */
package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;

import java.util.ArrayList;

/** The account's privacy settings as the server last gave them; privacyRulesUpdated tells when they change. */
public class ContactsController {

    public static final int PRIVACY_RULES_TYPE_PHONE = 6;
    public static final int PRIVACY_RULES_TYPE_ADDED_BY_PHONE = 7;

    private static final ContactsController[] Instance = new ContactsController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private TLRPC.GlobalPrivacySettings globalPrivacySettings;
    private boolean loadingGlobalSettings;
    /**
     * Indexed by privacy type with eight slots, so a type above 7 throws; only types 6 and 7 are
     * ever requested and filled.
     */
    private final ArrayList<TLRPC.PrivacyRule>[] privacyRules = new ArrayList[8];
    private final boolean[] loadingRules = new boolean[8];

    /**
     * Created lazily under the class lock; account must lie within 0 to MAX_ACCOUNT_COUNT - 1.
     */
    public static synchronized ContactsController getInstance(int account) {
        if (Instance[account] == null) {
            Instance[account] = new ContactsController(account);
        }
        return Instance[account];
    }

    private ContactsController(int account) {
        currentAccount = account;
    }

    /** Null until loadGlobalPrivacySetting's answer is here. */
    public TLRPC.GlobalPrivacySettings getGlobalPrivacySettings() {
        return globalPrivacySettings;
    }

    public void loadGlobalPrivacySetting() {
        if (loadingGlobalSettings) {
            return;
        }
        loadingGlobalSettings = true;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_account.getGlobalPrivacySettings(), AndroidUtilities::runOnUIThread, (res, err) -> {
            // Cleared on any answer, including an error, so a later call can retry.
            loadingGlobalSettings = false;
            if (res != null) {
                globalPrivacySettings = res;
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.privacyRulesUpdated);
            }
        });
    }

    /** The rules of one privacy type; null until they are loaded, which this starts. */
    public ArrayList<TLRPC.PrivacyRule> getPrivacyRules(int type) {
        if (privacyRules[type] == null && !loadingRules[type]) {
            TL_account.getPrivacy req = new TL_account.getPrivacy();
            if (type == PRIVACY_RULES_TYPE_PHONE) {
                req.key = new TLRPC.TL_inputPrivacyKeyPhoneNumber();
            } else if (type == PRIVACY_RULES_TYPE_ADDED_BY_PHONE) {
                req.key = new TLRPC.TL_inputPrivacyKeyAddedByPhone();
            } else {
                // Other types never start a request or set the loading flag, so they always return
                // null.
                return null;
            }
            loadingRules[type] = true;
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
                loadingRules[type] = false;
                if (res != null) {
                    privacyRules[type] = res.rules;
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.privacyRulesUpdated);
                }
            });
        }
        // Null on the first call while the request runs, and still null after a failed answer
        // until a later call retries.
        return privacyRules[type];
    }
}
