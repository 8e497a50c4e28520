/*
 * STAND-IN for the messenger server's check of the account's two-step password (see
 * ServerStandIn). The password is the seed user's "password": its salted hash, as
 * TwoStepVerificationSetupActivity sends it, with the salt in "password_salt". Each getPassword
 * gives a new one-time challenge (srp_id, srp_B); a proof answers it with SHA-256(srp_B, password
 * hash). A good proof buys a temporary password, which a withdrawal spends.
 */
package org.telegram.tgnet;

import org.json.JSONObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_account;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

final class PasswordHandlers {

    private long srpId;
    private byte[] srpB;
    /** Temporary passwords (hex) and the time each stops being valid. */
    private final HashMap<String, Integer> tmpPasswords = new HashMap<>();

    TLObject getPassword(ServerStandIn server, TL_account.getPassword req) {
        JSONObject self = server.users.get(server.selfId);
        TL_account.Password password = new TL_account.Password();
        password.has_password = self != null && self.has("password");
        if (password.has_password) {
            password.hint = self.optString("password_hint", null);
            password.salt = Utilities.hexToBytes(self.optString("password_salt"));
            srpId = Utilities.random.nextLong();
            srpB = new byte[32];
            Utilities.random.nextBytes(srpB);
            password.srp_id = srpId;
            password.srp_B = srpB.clone();
        }
        return password;
    }

    TLObject getTmpPassword(ServerStandIn server, TL_account.getTmpPassword req) throws Exception {
        JSONObject self = server.users.get(server.selfId);
        // no password set, or none given
        if (self == null || !self.has("password") || !(req.password instanceof TLRPC.TL_inputCheckPasswordSRP)) {
            return ServerStandIn.error(400, "PASSWORD_MISSING");
        }
        TLRPC.TL_inputCheckPasswordSRP check = (TLRPC.TL_inputCheckPasswordSRP) req.password;
        if (srpB == null || check.srp_id != srpId) {
            return ServerStandIn.error(400, "SRP_ID_INVALID");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(srpB);
        digest.update(Utilities.hexToBytes(self.getString("password")));
        // the challenge answers one proof, good or bad
        srpB = null;
        if (!Arrays.equals(digest.digest(), check.M1)) {
            return ServerStandIn.error(400, "PASSWORD_HASH_INVALID");
        }
        if (req.period <= 0 || req.period > 86400) {
            return ServerStandIn.error(400, "TMP_PASSWORD_PERIOD_INVALID");
        }
        TL_account.tmpPassword tmp = new TL_account.tmpPassword();
        tmp.tmp_password = new byte[32];
        Utilities.random.nextBytes(tmp.tmp_password);
        tmp.valid_until = server.now() + req.period;
        tmpPasswords.put(Utilities.bytesToHex(tmp.tmp_password), tmp.valid_until);
        return tmp;
    }

    /** Spends a temporary password; false when it is unknown, spent or expired. */
    boolean spendTmpPassword(ServerStandIn server, byte[] tmpPassword) {
        Integer validUntil = tmpPassword != null ? tmpPasswords.remove(Utilities.bytesToHex(tmpPassword)) : null;
        return validUntil != null && validUntil >= server.now();
    }
}
