package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** The account's two-step password. */
public class TL_account {

    public static class Password extends TLObject {
        public boolean has_password;
    }

    public static class getPassword extends TLMethod<Password> {
    }

    /** Sets the account's two-step password; an empty one removes it. */
    public static class updatePasswordSettings extends TLMethod<TLRPC.Bool> {
        public String new_password_hash;
        public String hint;
    }
}
