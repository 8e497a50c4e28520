/*
 * Decides whether a service-issued entitlement JSON may be trusted on this device. valid first
 * calls runtimeIntegrityValid, which checks the package name, that the build is not debuggable and
 * that there is a single signer whose certificate hash matches a constant. It then binds the
 * entitlement to the license key, to this device's id from Subscription and to the subscription
 * expiry, enforces a short time window, and finally checks an RSA signature over a newline-joined
 * canonical string. Every failed check or exception gives false; nothing is thrown to callers.
 */
package org.telegram.messenger.mostgram;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

/** Service-signed entitlement; the APK holds only the public verification key. */
final class Entitlement {
    /**
     * Base64 of an X.509 public-key encoding that key() parses as RSA.
     */
    private static final String PUBLIC_DER = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEApKSENUo1dKo/RMZt9vOdg5tLj9AxrekGIY2fPrTicA4liCzW7kRmuv/RFd+i95yOqSJjc3TWZB2RyWgnLg6YN8SxXnoMH2qP89v1rUBOUZwe8qR0Tjx4ghB4OVJLh1Od02Z6L4yFX8o7Sw54+pf72vN+ev1ZBDP27J5Bw+FMxOcuAjE+DSGeUmlQ7pCqUyElJ8Es0p6dYkTYu0QP887OdPgTkjrNUdKDDNE76pER8AozUTz+6lxxSQ6rffcjLePnh+17TrV/WbNumsyOIYstXpbeMO6peQyVTJEutJE4Hm/isOa5kylSWwropXj3UVaV/qQ+HvEu14WkOWqGoo80f1p8dMfva29HsikDMTnHYr6WBbquvu1BlRvVNuXrkGnGMZ4+ErJ04XMICjc7dBDbBAZD9tcfn7nzkfkWkvfvFF1LTQzhSCQbRMESMSEvnV7BSkdMxCvoRl9L0/AB6FmWhI9hhRMTxkYdhikqJ/Fnm9Nq23nY2r91qJz9+vAWxcKVAgMBAAE=";
    private static final String EXPECTED_PACKAGE = "org.mostgram.messenger.web";
    /**
     * Lowercase hex SHA-256 of the signing certificate, in the same format that sha256 returns.
     */
    private static final String EXPECTED_CERTIFICATE = "a511de4b0e745216cfa13adbe1472a942b198e285b381738901ed29029961442";
    /**
     * volatile so a key parsed on one thread is seen by others; if threads race, the key is at
     * worst parsed twice from the same constant.
     */
    private static volatile PublicKey publicKey;

    private Entitlement() {}

    /**
     * Returns 64 lowercase hex characters; the mask turns each byte into a value from 0 to 255, so
     * it always prints as exactly two digits.
     */
    private static String sha256(byte[] value) throws Exception {
        StringBuilder output = new StringBuilder(64);
        for (byte current : MessageDigest.getInstance("SHA-256").digest(value)) {
            output.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }
        return output.toString();
    }

    static boolean runtimeIntegrityValid(Context context) {
        try {
            if (!EXPECTED_PACKAGE.equals(context.getPackageName())) return false;
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) return false;
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            // Only a single signer is accepted, so exactly one certificate has to match.
            if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) return false;
            Signature[] signatures = info.signingInfo.getApkContentsSigners();
            return signatures != null && signatures.length == 1
                    && EXPECTED_CERTIFICATE.equals(sha256(signatures[0].toByteArray()));
        } catch (Exception ignored) {
            // A missing package, missing signing info or a digest error counts as invalid.
            return false;
        }
    }

    private static PublicKey key() throws Exception {
        PublicKey cached = publicKey;
        if (cached != null) return cached;
        // Flag 0 is Base64.DEFAULT.
        byte[] encoded = Base64.decode(PUBLIC_DER, 0);
        return publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    static boolean valid(Context context, JSONObject content) {
        try {
            // Integrity is checked again on every call and is not cached.
            if (!runtimeIntegrityValid(context)) return false;
            JSONObject value = content.getJSONObject("entitlement");
            JSONObject subscription = content.getJSONObject("subscription");
            if (value.getInt("version") != 1) return false;
            String keyHash = value.getString("keyHash");
            String nonce = value.getString("nonce");
            // Format checks run before comparing: keyHash must be exactly 64 lowercase hex
            // characters and nonce exactly 32.
            if (!keyHash.matches("[0-9a-f]{64}") || !nonce.matches("[0-9a-f]{32}")) return false;
            // The entitlement must carry the SHA-256 of the UTF-8 license key that comes with it.
            if (!keyHash.equals(sha256(content.getString("licenseKey")
                    .getBytes(StandardCharsets.UTF_8)))) return false;
            String deviceId = value.getString("deviceId");
            // deviceId must be non-empty and the same in the entitlement, in the outer JSON and in
            // the id computed for this device, so a response for another device fails.
            if (deviceId.isEmpty() || !deviceId.equals(content.getString("deviceId"))
                    || !deviceId.equals(Subscription.deviceId(context))) return false;
            long issuedAt = value.getLong("issuedAt");
            long notBefore = value.getLong("notBefore");
            long lease = value.getLong("leaseExpiresAt");
            long subscriptionExpiresAt = value.getLong("subscriptionExpiresAt");
            long now = System.currentTimeMillis();
            // Times are in ms. issuedAt may be up to 30 s ahead of the local clock, and notBefore
            // must be exactly 30 s earlier. The lease must end within 5 min after issuedAt and not
            // later than the subscription, which must equal Subscription.expiry, and now must be
            // before both ends. With issuedAt=1,000,000, notBefore must be 970,000 and lease
            // between 1,000,001 and 1,300,000.
            if (issuedAt <= 0 || issuedAt > now + 30_000L
                    || notBefore != issuedAt - 30_000L || notBefore > now
                    || lease <= issuedAt || lease > issuedAt + 300_000L
                    || lease > subscriptionExpiresAt
                    || subscriptionExpiresAt != Subscription.expiry(subscription)
                    || now >= lease || now >= subscriptionExpiresAt) return false;
            // The signed message is these eight fields, in this order, joined by newlines, so
            // field order and number formatting must match the signer exactly.
            String canonical = value.getInt("version") + "\n" + keyHash + "\n" + deviceId
                    + "\n" + issuedAt + "\n" + notBefore + "\n" + lease + "\n"
                    + subscriptionExpiresAt + "\n" + nonce;
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key());
            verifier.update(canonical.getBytes(StandardCharsets.UTF_8));
            // A malformed Base64 signature throws and is therefore reported as false.
            return verifier.verify(Base64.decode(value.getString("signature"), 0));
        } catch (Exception ignored) {
            return false;
        }
    }
}
