/*
 * Declares the request and answer types for buying crypto through an on-ramp provider.
 * getOnrampProviders answers with the provider list. createOnrampSession takes a provider, a
 * wallet address and two currencies and answers with a session that carries a url.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;

import java.util.ArrayList;

/** Buying grams through an on-ramp provider. */
public class TL_toncenter {

    public static class onrampProviderInfo extends TLObject {
        public String id;
        public boolean supports_base_currencies;
        /**
         * The crypto currencies the provider offers. The list is created empty, so it is not null
         * on a fresh object.
         */
        public ArrayList<String> crypto_currencies = new ArrayList<>();
    }

    public static class onrampProviders extends TLObject {
        public ArrayList<onrampProviderInfo> objects = new ArrayList<>();
    }

    public static class onrampSession extends TLObject {
        public String url;
    }

    public static class getOnrampProviders extends TLMethod<onrampProviders> {
    }

    public static class createOnrampSession extends TLMethod<onrampSession> {
        public String address;
        public String crypto_currency;
        public String base_currency;
        /**
         * The provider the session is opened with, named as a string.
         */
        public String provider;
    }
}
