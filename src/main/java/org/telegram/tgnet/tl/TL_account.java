package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;

/** The account's two-step password. */
public class TL_account {

    public static class Password extends TLObject {
        public boolean has_password;
    }

    public static class getPassword extends TLMethod<Password> {
    }
}
