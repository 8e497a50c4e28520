/*
 * Per-account local cache backed by one SQLite database, which is opened by the first task posted
 * to this instance's storage queue. Most reads and writes are posted to that same queue, so they
 * run one at a time there. Users, chats and their full infos are stored as serialized TL blobs
 * keyed by id, through put and read. Widget message state, measured widget heights and on-chain
 * offer intents are stored in plain columns. Loaders read on the storage thread, then hand results
 * to the UI thread, where MessagesController shows them and fetches from the server when needed.
 */
package org.telegram.messenger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The account's local cache: a SQLite database written and read on the storage thread. TL objects
 * are kept serialized.
 */
public class MessagesStorage {

    public interface BooleanCallback {
        void run(boolean param);
    }

    /**
     * One slot per account, filled lazily by getInstance; the account index must be below
     * MAX_ACCOUNT_COUNT.
     */
    private static final MessagesStorage[] Instance = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final DispatchQueue storageQueue;
    private SQLiteDatabase database;

    public static MessagesStorage getInstance(int account) {
        MessagesStorage local = Instance[account];
        if (local == null) {
            synchronized (MessagesStorage.class) {
                // The second read inside the lock stops two threads that race on the first call
                // from building two instances for one account.
                local = Instance[account];
                if (local == null) {
                    Instance[account] = local = new MessagesStorage(account);
                }
            }
        }
        return local;
    }

    public MessagesStorage(int account) {
        currentAccount = account;
        storageQueue = new DispatchQueue("storageQueue_" + account);
        // The database field stays null until this task runs, so code that reads it directly must
        // run on the storage queue after it.
        storageQueue.postRunnable(this::openDatabase);
    }

    private void openDatabase() {
        // Each account gets its own directory and its own cache4.db file.
        File dir = new File(ApplicationLoader.applicationContext.getFilesDir(), "account" + currentAccount);
        dir.mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(new File(dir, "cache4.db"), null);
        // Tables are only created when missing, so stored data survives restarts; changing a
        // schema here does not alter a table that already exists.
        database.execSQL("CREATE TABLE IF NOT EXISTS users(uid INTEGER PRIMARY KEY, data BLOB)");
        database.execSQL("CREATE TABLE IF NOT EXISTS chats(uid INTEGER PRIMARY KEY, data BLOB)");
        database.execSQL("CREATE TABLE IF NOT EXISTS user_settings(uid INTEGER PRIMARY KEY, info BLOB)");
        database.execSQL("CREATE TABLE IF NOT EXISTS chat_settings(uid INTEGER PRIMARY KEY, info BLOB)");
        // One row per dialog and message, holding both the local storage JSON and the public data
        // with its hash; separate methods write each pair of columns.
        database.execSQL("CREATE TABLE IF NOT EXISTS widget_state(dialog_id INTEGER, msg_id INTEGER, storage TEXT, public_data TEXT, public_hash INTEGER, PRIMARY KEY(dialog_id, msg_id))");
        // Keyed by slug, amount and duration, so each distinct offer keeps one random id.
        database.execSQL("CREATE TABLE IF NOT EXISTS onchain_offer_intents(slug TEXT, amount INTEGER, duration INTEGER, random_id INTEGER, date INTEGER, PRIMARY KEY(slug, amount, duration))");
        // Width is part of the key, so a message keeps one height row per width it was measured
        // at.
        database.execSQL("CREATE TABLE IF NOT EXISTS widget_heights(dialog_id INTEGER, msg_id INTEGER, width INTEGER, height INTEGER, anchor INTEGER, PRIMARY KEY(dialog_id, msg_id, width))");
    }

    public DispatchQueue getStorageQueue() {
        return storageQueue;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /** Forgets the measured heights of every widget message. */
    public void clearWidgetHeights() {
        // Removes rows for every dialog, not just one.
        storageQueue.postRunnable(() -> database.execSQL("DELETE FROM widget_heights"));
    }

    public void putUsersAndChats(ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats, boolean withTransaction, boolean useQueue) {
        Runnable put = () -> {
            try {
                // Both lists go into one transaction; a null list is skipped.
                database.beginTransaction();
                for (int i = 0; users != null && i < users.size(); i++) {
                    put("users", "data", users.get(i).id, users.get(i));
                }
                for (int i = 0; chats != null && i < chats.size(); i++) {
                    put("chats", "data", chats.get(i).id, chats.get(i));
                }
                // put logs its own failures, so one object that fails to store does not roll back
                // the others; only an exception thrown here leaves the transaction unmarked and
                // rolled back.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                FileLog.e(e);
            } finally {
                database.endTransaction();
            }
        };
        if (useQueue) {
            storageQueue.postRunnable(put);
        } else {
            // Runs on the caller's thread, which must then be the storage thread.
            put.run();
        }
    }

    /** Stores a user's full info; with ifExist only over one stored before. */
    public void updateUserInfo(TLRPC.UserFull info, boolean ifExist) {
        storageQueue.postRunnable(() -> {
            // With ifExist true and nothing stored for this id, nothing is written; the stored
            // blob is fully deserialized just to test that it exists.
            if (!ifExist || read("user_settings", "info", info.id) != null) {
                put("user_settings", "info", info.id, info);
            }
        });
    }

    public void updateChatInfo(TLRPC.ChatFull info, boolean ifExist) {
        storageQueue.postRunnable(() -> {
            // Same rule as for users, applied to chat_settings.
            if (!ifExist || read("chat_settings", "info", info.id) != null) {
                put("chat_settings", "info", info.id, info);
            }
        });
    }

    /** Shows the stored full info of a user, then asks the server when forced or when none is stored. */
    public void loadUserInfo(TLRPC.User user, boolean force, int classGuid) {
        storageQueue.postRunnable(() -> {
            TLRPC.UserFull info = (TLRPC.UserFull) read("user_settings", "info", user.id);
            AndroidUtilities.runOnUIThread(() -> {
                MessagesController controller = MessagesController.getInstance(currentAccount);
                if (info != null) {
                    controller.processUserInfo(info);
                }
                // With force, the cached info is shown first and the server is still asked.
                if (force || info == null) {
                    controller.loadFullUser(user, classGuid, true);
                }
            });
        });
    }

    /** Shows the stored full info of a group or channel, then asks the server when forced or when none is stored. */
    public void loadChatInfo(long chatId, boolean isChannel, CountDownLatch countDownLatch, boolean force, boolean byChat) {
        storageQueue.postRunnable(() -> {
            TLRPC.ChatFull info = (TLRPC.ChatFull) read("chat_settings", "info", chatId);
            if (countDownLatch != null) {
                // Counted down right after the cache read and before any UI work, so a waiting
                // thread resumes whether or not info was found.
                countDownLatch.countDown();
            }
            AndroidUtilities.runOnUIThread(() -> {
                MessagesController controller = MessagesController.getInstance(currentAccount);
                if (info != null) {
                    controller.processChatInfo(info);
                }
                if (force || info == null) {
                    controller.loadFullChat(chatId, 0, true);
                }
            });
        });
    }

    private void put(String table, String column, long id, TLObject object) {
        try {
            // The buffer is sized exactly by getObjectSize before serializing.
            SerializedData data = new SerializedData(object.getObjectSize());
            object.serializeToStream(data);
            ContentValues values = new ContentValues();
            values.put("uid", id);
            values.put(column, data.toByteArray());
            data.cleanup();
            // REPLACE makes a second write for the same uid overwrite the first.
            database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private Object read(String table, String column, long id) {
        try (Cursor cursor = database.query(table, new String[]{column}, "uid = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            // Returns null when no row exists; the caller casts the result to the type it stored.
            return cursor.moveToFirst() ? TLObject.TLdeserialize(new SerializedData(cursor.getBlob(0)), false) : null;
        } catch (Exception e) {
            FileLog.e(e);
            // Any read or deserialize failure is treated like a missing row.
            return null;
        }
    }

    /**
     * Read on the storage thread: a widget message's local storage JSON (or null) and its frame
     * heights as {width, height, anchor} per width, the latest first.
     */
    public Object[] getWidgetState(long dialogId, int msgId) {
        String storage = null;
        ArrayList<int[]> heights = new ArrayList<>();
        String[] args = {String.valueOf(dialogId), String.valueOf(msgId)};
        // Runs on the caller's thread; each query fails on its own, so an error in one still
        // leaves the other's result.
        try (Cursor cursor = database.rawQuery("SELECT storage FROM widget_state WHERE dialog_id = ? AND msg_id = ?", args)) {
            if (cursor.moveToFirst()) {
                storage = cursor.getString(0);
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        // REPLACE deletes and re-inserts a row, giving it a new rowid, so a rewritten width moves
        // to the front: writing 300, then 400, then 300 again yields 300, then 400.
        try (Cursor cursor = database.rawQuery("SELECT width, height, anchor FROM widget_heights WHERE dialog_id = ? AND msg_id = ? ORDER BY rowid DESC", args)) {
            while (cursor.moveToNext()) {
                heights.add(new int[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)});
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        // An empty storage string is returned as null, so callers test only for null.
        return new Object[]{storage == null || storage.isEmpty() ? null : storage, heights};
    }

    /**
     * The random id of the offer intent for the gift at this amount and duration: the kept one
     * while younger than ttlMs, else nowId, kept from now on. The callback runs on the UI thread.
     */
    public void getOnchainOfferIntent(String slug, long amount, int duration, long ttlMs, long nowId, Utilities.Callback<Long> callback) {
        storageQueue.postRunnable(() -> {
            long now = System.currentTimeMillis();
            long id = nowId;
            String[] args = {slug, String.valueOf(amount), String.valueOf(duration)};
            try (android.database.Cursor cursor = database.rawQuery("SELECT random_id, date FROM onchain_offer_intents WHERE slug = ? AND amount = ? AND duration = ?", args)) {
                // The kept id is reused only while it is younger than ttlMs: a row stored at 1000
                // read at 1500 is reused with ttlMs 600 (500 < 600) and replaced with ttlMs 400.
                if (cursor.moveToFirst() && now - cursor.getLong(1) < ttlMs) {
                    id = cursor.getLong(0);
                }
            }
            // A reused id does not refresh its date, so its ttl window counts from when it was
            // first stored; a fresh id starts a new window.
            if (id == nowId) {
                ContentValues values = new ContentValues();
                values.put("slug", slug);
                values.put("amount", amount);
                values.put("duration", duration);
                values.put("random_id", nowId);
                values.put("date", now);
                database.insertWithOnConflict("onchain_offer_intents", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            long result = id;
            AndroidUtilities.runOnUIThread(() -> callback.run(result));
        });
    }

    /** Forgets the gift's offer intents: the next offer gets a fresh id. */
    public void removeOnchainOfferIntents(String slug) {
        // Removes the intents for every amount and duration of this slug.
        storageQueue.postRunnable(() -> database.delete("onchain_offer_intents", "slug = ?", new String[]{slug}));
    }

    /** Keeps a widget message's local storage JSON; an empty one is dropped. */
    public void putWidgetStorage(long dialogId, int msgId, String storage) {
        storageQueue.postRunnable(() -> {
            ContentValues values = new ContentValues();
            values.put("storage", storage);
            String[] args = {String.valueOf(dialogId), String.valueOf(msgId)};
            // Update-then-insert leaves the public data columns untouched, which a REPLACE would
            // clear.
            if (database.update("widget_state", values, "dialog_id = ? AND msg_id = ?", args) == 0) {
                values.put("dialog_id", dialogId);
                values.put("msg_id", msgId);
                database.insert("widget_state", null, values);
            }
        });
    }

    /** Keeps the frame height of a widget message at one width, and only the keep latest widths. */
    public void putWidgetHeight(long dialogId, int msgId, int width, int height, int anchor, int keep) {
        storageQueue.postRunnable(() -> {
            ContentValues values = new ContentValues();
            values.put("dialog_id", dialogId);
            values.put("msg_id", msgId);
            values.put("width", width);
            values.put("height", height);
            values.put("anchor", anchor);
            // The new row takes the highest rowid, so the trim below always keeps it when keep is
            // at least 1.
            database.insertWithOnConflict("widget_heights", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Keeps the keep newest rows by rowid: with keep 2 and widths 300, 400, 500 written in
            // that order, 300 is deleted. With keep 0, every row is deleted; a negative LIMIT
            // means no limit in SQLite, so nothing is deleted.
            database.execSQL("DELETE FROM widget_heights WHERE dialog_id = ? AND msg_id = ? AND rowid NOT IN (SELECT rowid FROM widget_heights WHERE dialog_id = ? AND msg_id = ? ORDER BY rowid DESC LIMIT ?)",
                new Object[]{dialogId, msgId, dialogId, msgId, keep});
        });
    }

    /** A sent message got its server id: its widget storage and heights move to it. */
    public void moveWidgetState(long dialogId, int oldId, int newId) {
        storageQueue.postRunnable(() -> {
            Object[] args = {newId, dialogId, oldId};
            // If a row already exists under newId, the key conflict makes SQLite skip the move,
            // and the old row stays under oldId; for heights, this is decided per width.
            database.execSQL("UPDATE OR IGNORE widget_state SET msg_id = ? WHERE dialog_id = ? AND msg_id = ?", args);
            database.execSQL("UPDATE OR IGNORE widget_heights SET msg_id = ? WHERE dialog_id = ? AND msg_id = ?", args);
        });
    }

    /** Keeps the latest public data of a widget message; onDone, if any, runs on the storage thread after. */
    public void updateMessageWidgetData(long dialogId, int msgId, String publicData, long hash, Runnable onDone) {
        storageQueue.postRunnable(() -> {
            ContentValues values = new ContentValues();
            values.put("public_data", publicData);
            values.put("public_hash", hash);
            String[] args = {String.valueOf(dialogId), String.valueOf(msgId)};
            // Update-then-insert keeps the storage column intact on an existing row.
            if (database.update("widget_state", values, "dialog_id = ? AND msg_id = ?", args) == 0) {
                values.put("dialog_id", dialogId);
                values.put("msg_id", msgId);
                database.insert("widget_state", null, values);
            }
            if (onDone != null) {
                // Runs only after the write above, still on the storage thread.
                onDone.run();
            }
        });
    }
}
