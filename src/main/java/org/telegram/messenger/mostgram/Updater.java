/*
 * Checks a remote JSON manifest for a newer build of the running app, downloads the APK into the
 * app's files directory, verifies it and offers to install it. check starts at most one background
 * thread, guarded by running, that reads the manifest and then either reuses an already verified
 * cached APK or streams a new one while hashing it. The file then goes to promptInstall, which
 * shows a dialog on the UI thread, and install launches the system installer through a
 * FileProvider URI. If install permission is missing, the file waits in pendingInstall and the
 * next check call installs it before doing anything else.
 */
package org.telegram.messenger.mostgram;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.AlertDialog;

public final class Updater {
    /**
     * The update server; the setting mostgram.updates points it at another one, such as the
     * stand-in on this machine.
     */
    private static String host() {
        return System.getProperty("mostgram.updates", "https://updates.example");
    }
    /**
     * Set by compareAndSet in check and cleared in the worker's finally block, so two check
     * threads never overlap.
     */
    private static final AtomicBoolean running = new AtomicBoolean();
    /**
     * Wall-clock milliseconds when the last check thread was started; automatic checks within two
     * hours of it return early.
     */
    private static long lastCheck;
    /**
     * APK waiting for the user to allow installs from this app; the next check call consumes it.
     */
    private static File pendingInstall;
    /**
     * Becomes true once an install dialog is shown, after which automatic checks stop for the rest
     * of the process while manual ones still run.
     */
    private static boolean prompted;

    private static long code(PackageInfo info) {
        return info.getLongVersionCode();
    }
    private static Signature[] signatures(PackageInfo info) {
        // signingInfo is only filled when GET_SIGNING_CERTIFICATES is requested, which both
        // lookups in trusted do.
        return info.signingInfo.getApkContentsSigners();
    }
    /**
     * Passes only if the archive parses, has this app's package name, carries exactly the
     * manifest's version code, that code is above the installed one, and both signer sets match.
     * Example: installed 120, manifest 121 and archive 121 passes, while archive 121 against
     * manifest 122 fails.
     */
    private static boolean trusted(
        Context context,
        File apk,
        long expectedVersion
    ) throws Exception {
        PackageManager manager = context.getPackageManager();
        PackageInfo installed = manager.getPackageInfo(
            context.getPackageName(),
            PackageManager.GET_SIGNING_CERTIFICATES
        );
        PackageInfo downloaded = manager.getPackageArchiveInfo(
            apk.getAbsolutePath(),
            PackageManager.GET_SIGNING_CERTIFICATES
        );
        // getPackageArchiveInfo returns null for a file it cannot parse as a package.
        if (downloaded == null ||
            !context.getPackageName().equals(downloaded.packageName) ||
            code(downloaded) != expectedVersion ||
            expectedVersion <= code(installed)) return false;
        Signature[] trustedSignatures = signatures(installed);
        Signature[] downloadedSignatures = signatures(downloaded);
        // Equal lengths, plus every installed signer being found among the downloaded ones, means
        // the two sets hold the same certificates.
        if (trustedSignatures == null ||
            downloadedSignatures == null ||
            trustedSignatures.length != downloadedSignatures.length)
            return false;
        for (Signature trusted : trustedSignatures) {
            boolean matched = false;
            for (Signature found : downloadedSignatures)
                if (Arrays.equals(trusted.toByteArray(), found.toByteArray()))
                    matched = true;
            if (!matched) return false;
        }
        return true;
    }
    private static HttpURLConnection connection(String value) throws Exception {
        // Only URLs under the downloads path of the host are opened, so a manifest path can never
        // point the download elsewhere.
        if (!value.startsWith(host() + "/downloads/"))
            throw new SecurityException("Unexpected update address");
        HttpURLConnection connection = (HttpURLConnection)
            new URL(value).openConnection();
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(30000);
        // With redirects off, a 3xx reply fails the HTTP_OK test below instead of being followed
        // to another location.
        connection.setInstanceFollowRedirects(false);
        // getResponseCode sends the request, so the returned connection is already connected; any
        // non-200 status throws and ends the check in the catch block.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new Exception("Update server unavailable");
        }
        return connection;
    }

    public static void check(Activity activity, boolean manual) {
        // When the user comes back after granting permission, the waiting APK is installed and
        // this call does no network check.
        if (pendingInstall != null &&
            activity.getPackageManager().canRequestPackageInstalls()) {
            File apk = pendingInstall;
            pendingInstall = null;
            install(activity, apk);
            return;
        }
        Verification.refresh(null);
        // manual skips the two-hour throttle and the prompted flag but not the running guard, so a
        // manual check during a running one returns silently.
        if ((!manual && (prompted ||
            System.currentTimeMillis() - lastCheck < 2 * 60 * 60 * 1000)
        ) || !running.compareAndSet(false, true)) return;
        // Stamped before the thread starts, so even a failed check delays the next automatic one
        // by two hours.
        lastCheck = System.currentTimeMillis();
        new Thread(() -> {
            File downloading = null;
            HttpURLConnection download = null;
            try {
                HttpURLConnection manifestConnection = connection(
                    host() + "/downloads/releases.json"
                );
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = manifestConnection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                        // Caps the manifest: the check runs after each write, so reading stops at
                        // the first chunk that takes the body past 65536 bytes.
                        if (body.size() > 64 * 1024)
                            throw new Exception("Invalid update manifest");
                    }
                }
                manifestConnection.disconnect();
                JSONObject android = new JSONObject(body.toString("UTF-8"))
                    .optJSONObject("android");
                PackageInfo current = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
                // A missing android object or versionCode reads as 0 through optLong and is
                // treated as no update.
                if (android == null ||
                    android.optLong("versionCode") <= code(current)) {
                    if (manual) message(activity,
                        "Установлена актуальная версия MostGram.");
                    return;
                }
                long version = android.getLong("versionCode");
                long size = android.getLong("size");
                String digest = android.getString("sha256");
                String path = android.getString("url");
                // Size must be between 1 KiB and 350 MiB. The digest must be 64 lowercase hex
                // digits to match fileHash output. The path must be a single APK file name under
                // /downloads/ that starts with a digit.
                if (size < 1024 || size > 350L * 1024 * 1024 ||
                    !digest.matches("[a-f0-9]{64}") ||
                    !path.matches("/downloads/MostGram-Android-[0-9][A-Za-z0-9._-]*\\.apk"))
                    throw new Exception("Invalid update manifest");
                File directory = new File(activity.getFilesDir(), "updates");
                directory.mkdirs();
                // One cache name per version, e.g. version 121 gives mostgram-121.apk.
                File downloaded = new File(directory, "mostgram-" + version + ".apk");
                // A cached file is reused only if its length, hash and signer check all pass;
                // otherwise it is downloaded again.
                if (downloaded.exists() && downloaded.length() == size &&
                    digest.equals(fileHash(downloaded)) &&
                    trusted(activity, downloaded, version)) {
                    promptInstall(activity, downloaded,
                        android.optString("version"));
                    return;
                }
                // The download goes to a temporary file that the finally block deletes; after a
                // successful rename that delete no longer finds it.
                downloading = new File(directory, "download.tmp");
                download = connection(host() + path);
                MessageDigest verifier = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream input = download.getInputStream();
                    FileOutputStream output = new FileOutputStream(downloading)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // Stops as soon as more bytes than announced arrive; a body that is too
                        // short is caught by total != size below.
                        if (total > size) throw new Exception("Incorrect update size");
                        verifier.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                }
                StringBuilder hex = new StringBuilder();
                // value & 255 turns the signed byte into 0 to 255, so -1 becomes ff rather than a
                // negative number.
                for (byte value : verifier.digest())
                    hex.append(String.format(Locale.ROOT, "%02x",
                        value & 255));
                if (total != size || !digest.equals(hex.toString()) ||
                    !trusted(activity, downloading, version))
                    throw new SecurityException(
                        "Update verification failed"
                    );
                // The old file is removed first because renameTo onto an existing file can fail.
                if (downloaded.exists()) downloaded.delete();
                if (!downloading.renameTo(downloaded))
                    throw new Exception("Could not save update");
                // Leaves only the newly verified APK in the updates directory, removing older
                // versions.
                for (File file : directory.listFiles())
                    if (!file.equals(downloaded)) file.delete();
                promptInstall(activity, downloaded,
                    android.optString("version"));
            } catch (Exception error) {
                // Automatic checks fail silently; only a manual check shows a generic error
                // dialog.
                if (manual) message(activity,
                    "Не удалось проверить или скачать обновление. Попробуй позже.");
            } finally {
                if (download != null) download.disconnect();
                if (downloading != null) downloading.delete();
                // Runs on every exit path, including the early returns, so a later check can
                // start.
                running.set(false);
            }
        }, "MostGram-updater").start();
    }

    /**
     * Produces the same lowercase hex format as the streaming digest in check, so the two can be
     * compared with equals.
     */
    private static String fileHash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1)
                digest.update(buffer, 0, read);
        }
        StringBuilder value = new StringBuilder();
        for (byte item : digest.digest())
            value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }
    private static void promptInstall(Activity activity, File file, String name) {
        AndroidUtilities.runOnUIThread(() -> {
            // Posted from the worker thread to the UI thread; if the activity is gone no dialog
            // appears and prompted stays false, so a later automatic check can prompt again.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            prompted = true;
            new AlertDialog.Builder(activity)
                .setTitle("Обновление MostGram")
                .setMessage("Новая версия " + name +
                    " скачана и проверена. Установить обновление?")
                .setPositiveButton("Установить",
                    (dialog, value) -> install(activity, file))
                .setNegativeButton("Позже", null).show();
        });
    }
    private static void message(Activity activity, String text) {
        AndroidUtilities.runOnUIThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            new AlertDialog.Builder(activity).setTitle("MostGram")
                .setMessage(text).setPositiveButton("OK", null).show();
        });
    }
    /**
     * Without install permission, the APK is stored and this app's unknown-sources settings page
     * is opened; check then resumes the install when the user returns.
     */
    private static void install(Activity activity, File apk) {
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                pendingInstall = apk;
                activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
                message(activity,
                    "Разреши установку обновлений для MostGram и вернись в приложение — откроется установщик Android.");
                return;
            }
            // getUriForFile throws if no provider with this authority covers the file, which ends
            // in the error dialog below.
            Uri uri = FileProvider
                .getUriForFile(activity,
                activity.getPackageName() + ".provider", apk);
            // The read grant lets the package installer open the content URI.
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri,
                    "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception ignored) {
            message(activity,
                "Не удалось открыть установщик Android.");
        }
    }
}
