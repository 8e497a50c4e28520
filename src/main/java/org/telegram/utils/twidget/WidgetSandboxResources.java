/*
 * Copies the widget script bundles from the app assets into a versioned directory under the app's
 * files dir and returns that directory. The directory name is the first 12 bytes of the SHA-256 of
 * WidgetSandbox/manifest.txt, so any manifest change lands in a fresh directory. Each manifest
 * line pairs a SHA-256 hex digest with a relative path; each file is hashed while it is copied and
 * must match its digest, and a "ready" marker written last lets later runs skip the copy. The
 * result is cached under the class lock, and IO gives this package a two-thread background pool.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WidgetSandboxResources {
    /**
     * Guarded by the class lock because prepare is synchronized; it stays null after a failed
     * prepare, so the next call retries.
     */
    private static File prepared;

    /**
     * Priority is set inside the new thread's own body because Process.setThreadPriority changes
     * the calling thread; daemon threads do not keep the process alive.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
        }, "widget-sandbox-io");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Throws if an asset is missing, a path is rejected, a directory cannot be made or a checksum
     * differs.
     */
    public static synchronized File prepare(Context context) throws Exception {
        if (prepared != null) {
            return prepared;
        }
        Context application = context.getApplicationContext();
        AssetManager assets = application.getAssets();
        String manifest;
        try (InputStream input = assets.open("WidgetSandbox/manifest.txt")) {
            manifest = read(input);
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(manifest.getBytes(StandardCharsets.UTF_8));
        StringBuilder version = new StringBuilder();
        // Twelve bytes give 24 hex characters; each byte is masked to 0..255 first, so a byte of
        // -1 becomes "ff", not a sign-extended value.
        for (int index = 0; index < 12; index++) {
            version.append(String.format("%02x", digest[index] & 0xff));
        }
        File directory = new File(context.getFilesDir(), "widget-sandbox/" + version);
        File ready = new File(directory, "ready");
        // The marker exists only after every file was verified, so an interrupted or failed copy
        // is redone in full on the next call.
        if (!ready.isFile()) {
            for (String line : manifest.split("\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                // A limit of 2 keeps any spaces after the first inside the path; every non-empty
                // line needs a space, with the digest before it.
                String[] parts = line.split(" ", 2);
                String relative = parts[1];
                // Rejects any path containing ".." and absolute paths, which keeps each output
                // file under the versioned directory.
                if (relative.contains("..") || relative.startsWith("/")) {
                    throw new IllegalArgumentException("Invalid bundle path");
                }
                File output = new File(directory, relative);
                if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) {
                    throw new IllegalStateException("Cannot create bundle directory");
                }
                MessageDigest fileDigest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = assets.open("WidgetSandbox/WidgetJS/" + relative);
                     FileOutputStream stream = new FileOutputStream(output)) {
                    byte[] buffer = new byte[16 * 1024];
                    int length;
                    // Hashing and writing share one pass, so the digest checked is that of the
                    // exact bytes written to disk.
                    while ((length = input.read(buffer)) != -1) {
                        fileDigest.update(buffer, 0, length);
                        stream.write(buffer, 0, length);
                    }
                }
                StringBuilder actual = new StringBuilder();
                for (byte value : fileDigest.digest()) {
                    actual.append(String.format("%02x", value & 0xff));
                }
                // Compared as exact strings against lowercase hex, so digests in the manifest must
                // be lowercase.
                if (!parts[0].equals(actual.toString())) {
                    throw new IllegalStateException("Bundle checksum mismatch: " + relative);
                }
            }
            // Only the file's existence is checked later; the single byte written carries no
            // meaning.
            try (FileOutputStream stream = new FileOutputStream(ready)) {
                stream.write(1);
            }
        }
        prepared = directory;
        return prepared;
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; prepare uses it for the
     * manifest.
     */
    static String read(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int length;
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private WidgetSandboxResources() {}
}
