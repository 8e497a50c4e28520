/*
 * STAND-IN for the wallet's TON engine (the native code that builds and signs TON cells and BOCs),
 * which can't be had here. Keys are real Ed25519 keys (Bouncy Castle) derived from the secret
 * phrase; a transfer is a signed external message in this stand-in's own form, which the TON
 * network stand-in (org.telegram.tgnet.WalletHandlers) checks and applies:
 * data_normal = Base64(body || Ed25519 signature of body), body = UTF-8 JSON
 * {"wallet", "seqno", "valid_until", "messages": [{"address", "amount", "payload"}]}.
 * Encrypted comments are AES-GCM under a key derived from the wallet's private key and the other
 * side's address.
 */
package org.telegram.ui.Wallet;

import android.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_wallet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WalletEngine2 {

    public static class Preview {
        public long fee;
        public boolean traceSucceeded;
        public boolean traceIncomplete;
    }

    private final GramWallet wallet;

    WalletEngine2(GramWallet wallet) {
        this.wallet = wallet;
    }

    /** Emulates the request's messages on the network: the fee, and whether they would go through. */
    public void previewTonConnect(GramWalletTonConnect.Transaction transaction, Utilities.Callback2<Preview, String> callback) {
        TL_wallet.emulateTransfer req = new TL_wallet.emulateTransfer();
        for (GramWalletTonConnect.Transaction.Message message : transaction.messages) {
            TL_wallet.transferMessage m = GramWallet.message(message.address, message.amount, message.comment, false, null);
            m.payload = message.payload;
            req.messages.add(m);
        }
        wallet.connections().sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(res instanceof TL_wallet.walletTransaction)) {
                callback.run(null, err != null ? err.text : null);
                return;
            }
            Preview preview = new Preview();
            preview.fee = ((TL_wallet.walletTransaction) res).fee;
            preview.traceSucceeded = !((TL_wallet.walletTransaction) res).failed;
            callback.run(preview, null);
        }));
    }

    /** Signs the request's messages with the phrase's key; the callback runs before this returns. */
    public void prepareTonConnectTransfer(GramWallet.SecretPhrase phrase, GramWalletTonConnect.Transaction transaction, String requestId, Utilities.Callback2<TL_wallet.sendTransfer, String> callback) {
        try {
            JSONArray messages = new JSONArray();
            for (GramWalletTonConnect.Transaction.Message message : transaction.messages) {
                messages.put(new JSONObject().put("address", message.address).put("amount", message.amount).putOpt("payload", message.payload).putOpt("comment", message.comment));
            }
            callback.run(signed(phrase, messages, transaction.validUntil), null);
        } catch (Exception e) {
            callback.run(null, e.getMessage());
        }
    }

    /** Signs one transfer of the wallet's own (grams, or a collectible with nft_address); the callback runs before this returns. */
    public void prepareTransfer(GramWallet.SecretPhrase phrase, TL_wallet.transferMessage message, Utilities.Callback2<TL_wallet.sendTransfer, String> callback) {
        java.util.ArrayList<TL_wallet.transferMessage> list = new java.util.ArrayList<>();
        list.add(message);
        prepareTransfer(phrase, list, callback);
    }

    /** Signs the messages (with their payloads, Base64, for a contract) as one transfer; the callback runs before this returns. */
    public void prepareTransfer(GramWallet.SecretPhrase phrase, java.util.List<TL_wallet.transferMessage> list, Utilities.Callback2<TL_wallet.sendTransfer, String> callback) {
        try {
            JSONArray messages = new JSONArray();
            for (TL_wallet.transferMessage message : list) {
                messages.put(new JSONObject().put("address", message.address).put("amount", message.amount)
                        .putOpt("comment", message.comment).putOpt("nft_address", message.nft_address).putOpt("payload", message.payload));
            }
            callback.run(signed(phrase, messages, 0), null);
        } catch (Exception e) {
            callback.run(null, e.getMessage());
        }
    }

    private TL_wallet.sendTransfer signed(GramWallet.SecretPhrase phrase, JSONArray messages, long validUntil) throws Exception {
        byte[] body = new JSONObject()
                .put("wallet", wallet.getAddress())
                .put("seqno", wallet.getSeqno())
                .put("valid_until", validUntil)
                .put("messages", messages)
                .toString().getBytes(StandardCharsets.UTF_8);
        byte[] signature = sign(phrase, body);
        byte[] data = Arrays.copyOf(body, body.length + signature.length);
        System.arraycopy(signature, 0, data, body.length, signature.length);
        TL_wallet.sendTransfer send = new TL_wallet.sendTransfer();
        send.data_normal = Base64.encodeToString(data, Base64.NO_WRAP);
        return send;
    }

    /** A TON Connect signData answer: the payload signed with the wallet's key at the given time. */
    public static JSONObject signData(GramWallet.SecretPhrase phrase, TL_wallet.tonConnectSession session, String address, byte[] publicKey, JSONObject payload, String domain, int time) throws Exception {
        byte[] message = (address + '\n' + domain + '\n' + time + '\n' + payload).getBytes(StandardCharsets.UTF_8);
        return new JSONObject()
                .put("signature", Base64.encodeToString(sign(phrase, message), Base64.NO_WRAP))
                .put("address", address)
                .put("timestamp", time)
                .put("domain", domain)
                .put("payload", payload);
    }

    /** The parts of the wallet a TON Connect app asks for; "account" gives its state init. */
    public static JSONObject tonConnectCrypto(GramWallet.SecretPhrase phrase, TL_wallet.tonConnectSession session, String address, byte[] publicKey, JSONObject request) throws Exception {
        JSONObject answer = new JSONObject();
        if (request.optBoolean("account")) {
            byte[] stateInit = new byte[publicKey.length + 1];
            stateInit[0] = 2; // this stand-in's wallet contract version
            System.arraycopy(publicKey, 0, stateInit, 1, publicKey.length);
            answer.put("account", new JSONObject().put("address", address).put("walletStateInit", Base64.encodeToString(stateInit, Base64.NO_WRAP)));
        }
        return answer;
    }

    static byte[] publicKey(String[] words) {
        return privateKey(words).generatePublicKey().getEncoded();
    }

    private static Ed25519PrivateKeyParameters privateKey(String[] words) {
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(String.join(" ", words).getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            return new Ed25519PrivateKeyParameters(mac.doFinal("TON default seed".getBytes(StandardCharsets.UTF_8)), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sign(GramWallet.SecretPhrase phrase, byte[] message) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, privateKey(phrase.words));
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    private static SecretKeySpec commentKey(String[] words, String address) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(privateKey(words).getEncoded());
        digest.update(address.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest.digest(), "AES");
    }

    /** data: Base64 of a 12-byte nonce and the AES-GCM cipher text. */
    static String decryptComment(GramWallet.SecretPhrase phrase, String address, String data) throws Exception {
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, commentKey(phrase.words, address), new GCMParameterSpec(128, bytes, 0, 12));
        return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
    }
}
