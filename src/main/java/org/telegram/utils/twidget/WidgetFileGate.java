/*
 * Serves open and stat requests over binder for regular files under the font directories and for
 * the listed time zone databases. Each path is canonicalized, so symlinks and ".." are resolved
 * before the allow check. OPEN replies with an errno and, on success, a read-only descriptor; STAT
 * replies with an errno and the bytes from WidgetClientNative.statPath. Denied paths inside a font
 * directory answer ENOENT, others EACCES. The font directory list is built once, lazily, from
 * fixed paths and the parents of the system fonts.
 */
package org.telegram.utils.twidget;

import android.graphics.fonts.Font;
import android.graphics.fonts.SystemFonts;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.system.OsConstants;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Answers open and stat requests from the engine process for font directories and the
 * time zone database.
 */
final class WidgetFileGate extends Binder {
    /**
     * Interface token both sides must send; enforceInterface rejects a transaction carrying
     * another token.
     */
    static final String DESCRIPTOR = "org.telegram.utils.twidget.WidgetFileGate";
    private static final int OPEN = IBinder.FIRST_CALL_TRANSACTION;
    private static final int STAT = IBinder.FIRST_CALL_TRANSACTION + 1;
    // Longest path accepted, in bytes.
    private static final int PATH_MAX = 4096;
    // Font directories that are always allowed.
    private static final String[] FONT_DIRECTORIES = {
        "/system/fonts", "/product/fonts", "/system_ext/fonts",
        "/vendor/fonts", "/odm/fonts", "/data/fonts/files" };
    // Time zone database.
    private static final String[] FILES = {
        "/data/misc/zoneinfo/current/tzdata",
        "/apex/com.android.tzdata/etc/tz/tzdata",
        "/system/usr/share/zoneinfo/tzdata" };

    /**
     * Lazy singleton, guarded by the class lock in instance().
     */
    private static WidgetFileGate instance;

    static synchronized WidgetFileGate instance() {
        if (instance == null) instance = new WidgetFileGate();
        return instance;
    }

    /** Canonical font directories, filled lazily. */
    private volatile String[] roots;

    /**
     * A null owner records the descriptor, so getInterfaceDescriptor reports it while
     * queryLocalInterface returns null.
     */
    private WidgetFileGate() { attachInterface(null, DESCRIPTOR); }

    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Other codes, such as the interface query, get Binder's default handling.
        if (code != OPEN && code != STAT) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        // Read order is path bytes, flags, then for STAT gid and supplementary; callers must write
        // in the same order.
        byte[] bytes = data.createByteArray();
        int flag = data.readInt();
        // A missing path or one of 4096 bytes or more becomes null and is refused by allowed() and
        // denyOrMissing().
        String path = bytes != null && bytes.length < PATH_MAX ? new String(bytes, StandardCharsets.UTF_8) : null;
        String real = allowed(path);
        if (code == OPEN) {
            ParcelFileDescriptor descriptor = null;
            // Denied paths skip the flag check; e.g. an allowed font opened O_RDWR gets EACCES, a
            // missing file inside a font directory ENOENT.
            int error = real == null ? denyOrMissing(path) : openError(flag);
            if (error == 0) {
                try {
                    // Opens the canonical path that passed the check, not the path as requested.
                    descriptor = ParcelFileDescriptor.open(new File(real), ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (IOException failed) {
                    // Any open failure is reported as ENOENT.
                    error = OsConstants.ENOENT;
                }
            }
            log("open", path, error);
            // The reply is the error, then 1 and the descriptor only on success; the caller must
            // read the error first.
            reply.writeInt(error);
            if (descriptor != null) {
                reply.writeInt(1);
                descriptor.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
        } else {
            int gid = data.readInt();
            int supplementary = data.readInt();
            int[] error = new int[1];
            error[0] = real != null ? 0 : denyOrMissing(path);
            // statPath fills error[0] itself; a null result with no error set is turned into EIO.
            byte[] info = error[0] == 0 ? WidgetClientNative.statPath(real, gid, flag, supplementary, error) : null;
            if (info == null && error[0] == 0) error[0] = OsConstants.EIO;
            log("stat", path, error[0]);
            reply.writeInt(error[0]);
            if (info != null) reply.writeByteArray(info);
        }
        return true;
    }

    /** Inside a font directory a denied path reads as missing, elsewhere as not permitted. */
    private int denyOrMissing(String path) {
        // null here means a missing or overlong path.
        if (path == null) return OsConstants.EACCES;
        String real = canonical(path);
        // Canonicalizes again: e.g. a directory inside /system/fonts reads as ENOENT, while
        // /etc/hosts gets EACCES.
        return real != null && under(real) ? OsConstants.ENOENT : OsConstants.EACCES;
    }

    /** Read-only opens pass; write or create flags get EACCES, O_DIRECTORY gets ENOTDIR. */
    private static int openError(int flags) {
        // Any of these bits counts as a write request even when the access mode is O_RDONLY.
        int write = OsConstants.O_CREAT | OsConstants.O_TRUNC | OsConstants.O_APPEND | 0x600000;
        if ((flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY || (flags & write) != 0)
            return OsConstants.EACCES;
        if ((flags & 0x4000 /* O_DIRECTORY */) != 0) return OsConstants.ENOTDIR;
        return 0;
    }

    /** Returns the canonical path if it is a regular file in a font directory or a listed file. */
    private String allowed(@Nullable String path) {
        // The path must be absolute and free of NUL characters before it is canonicalized.
        if (path == null || !path.startsWith("/") || path.indexOf(0) >= 0) return null;
        String real = canonical(path);
        // isFile excludes directories and special files; a time zone file counts only when its
        // canonical path matches exactly.
        return real != null && (under(real) || listed(real)) && new File(real).isFile()
            ? real : null;
    }

    private static boolean listed(String path) {
        // Each listed file is canonicalized on every call, so a symlinked tzdata path matches
        // through its target.
        for (String file : FILES) if (path.equals(canonical(file))) return true;
        return false;
    }

    private static @Nullable String canonical(String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException weird) {
            return null;
        }
    }

    private boolean under(String canonical) {
        for (String root : roots()) {
            // Requires a '/' right after the root, so "/system/fontsX/a" and the root itself are
            // not under "/system/fonts".
            if (canonical.startsWith(root)
                && canonical.length() > root.length() && canonical.charAt(root.length()) == '/')
                return true;
        }
        return false;
    }

    /**
     * The fixed font directories plus the parents of all system fonts, canonical and at
     * least two levels below the root.
     */
    private String[] roots() {
        String[] result = roots;
        // Built once; concurrent first callers may each build it, and the last write is kept.
        if (result != null) return result;
        Set<String> folders = new LinkedHashSet<>();
        for (String folder : FONT_DIRECTORIES) folders.add(folder);
        try {
            // Adds the directories of fonts that lie outside the fixed list.
            for (Font font : SystemFonts.getAvailableFonts()) {
                File file = font.getFile();
                if (file != null && file.getParent() != null) folders.add(file.getParent());
            }
        } catch (RuntimeException ignore) { // Falls back to the fixed list.
        }
        List<String> keep = new ArrayList<>();
        for (String folder : folders) {
            String real = canonical(folder);
            // "/system/fonts".split("/") gives "", "system" and "fonts", three parts, so "/system"
            // and "/" are refused as roots; paths that are equal after canonicalization are kept
            // once.
            if (real != null && !real.equals("/") && real.split("/").length >= 3 && !keep.contains(real))
                keep.add(real);
        }
        return roots = keep.toArray(new String[0]);
    }

    private static void log(String op, String path, int error) {
    }
}
