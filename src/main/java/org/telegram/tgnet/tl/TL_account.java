package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/** The account's two-step password. */
public class TL_account {

    /**
     * The password state; srp_id and srp_B name the one-time challenge a password proof answers,
     * and salt is the one the password's hash was derived with.
     */
    public static class Password extends TLObject {
        public boolean has_password;
        public String hint;
        public byte[] salt;
        public long srp_id;
        public byte[] srp_B;
    }

    public static class getPassword extends TLMethod<Password> {
    }

    /** Sets the account's two-step password, as its hash and the salt it was derived with; an empty one removes it. */
    public static class updatePasswordSettings extends TLMethod<TLRPC.Bool> {
        public String new_password_hash;
        public byte[] new_salt;
        public String hint;
    }

    /** Trades a password proof for a temporary password valid for period seconds. */
    public static class getTmpPassword extends TLMethod<tmpPassword> {
        public TLRPC.InputCheckPasswordSRP password;
        public int period;
    }

    public static class tmpPassword extends TLObject {
        public byte[] tmp_password;
        public int valid_until;
    }

    public static class getGlobalPrivacySettings extends TLMethod<TLRPC.GlobalPrivacySettings> {
    }

    public static class getPrivacy extends TLMethod<privacyRules> {
        public TLRPC.InputPrivacyKey key;
    }

    public static class privacyRules extends TLObject {
        public ArrayList<TLRPC.PrivacyRule> rules = new ArrayList<>();
    }
}
