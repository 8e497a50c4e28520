package org.telegram.messenger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The account's local cache: a SQLite database written and read on the storage thread. TL objects
 * are kept as JSON of their public fields.
 */
public class MessagesStorage {

    private static final MessagesStorage[] Instance = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final ExecutorService storageQueue;
    private SQLiteDatabase database;

    public static MessagesStorage getInstance(int account) {
        MessagesStorage local = Instance[account];
        if (local == null) {
            synchronized (MessagesStorage.class) {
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
        storageQueue = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "storageQueue_" + account);
            thread.setDaemon(true);
            return thread;
        });
        storageQueue.execute(this::openDatabase);
    }

    private void openDatabase() {
        File dir = new File(ApplicationLoader.applicationContext.getFilesDir(), "account" + currentAccount);
        dir.mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(new File(dir, "cache4.db"), null);
        database.execSQL("CREATE TABLE IF NOT EXISTS users(uid INTEGER PRIMARY KEY, data TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS chats(uid INTEGER PRIMARY KEY, data TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS user_settings(uid INTEGER PRIMARY KEY, info TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS chat_settings(uid INTEGER PRIMARY KEY, info TEXT)");
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void putUsersAndChats(ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats, boolean withTransaction, boolean useQueue) {
        Runnable put = () -> {
            try {
                database.beginTransaction();
                for (int i = 0; users != null && i < users.size(); i++) {
                    put("users", "data", users.get(i).id, users.get(i));
                }
                for (int i = 0; chats != null && i < chats.size(); i++) {
                    put("chats", "data", chats.get(i).id, chats.get(i));
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                FileLog.e(e);
            } finally {
                database.endTransaction();
            }
        };
        if (useQueue) {
            storageQueue.execute(put);
        } else {
            put.run();
        }
    }

    /** Stores a user's full info; with ifExist only over one stored before. */
    public void updateUserInfo(TLRPC.UserFull info, boolean ifExist) {
        storageQueue.execute(() -> {
            if (!ifExist || read("user_settings", "info", info.id) != null) {
                put("user_settings", "info", info.id, info);
            }
        });
    }

    public void updateChatInfo(TLRPC.ChatFull info, boolean ifExist) {
        storageQueue.execute(() -> {
            if (!ifExist || read("chat_settings", "info", info.id) != null) {
                put("chat_settings", "info", info.id, info);
            }
        });
    }

    /** Shows the stored full info of a user, then asks the server when forced or when none is stored. */
    public void loadUserInfo(TLRPC.User user, boolean force, int classGuid) {
        storageQueue.execute(() -> {
            TLRPC.UserFull info = (TLRPC.UserFull) read("user_settings", "info", user.id);
            AndroidUtilities.runOnUIThread(() -> {
                MessagesController controller = MessagesController.getInstance(currentAccount);
                if (info != null) {
                    controller.processUserInfo(info);
                }
                if (force || info == null) {
                    controller.loadFullUser(user, classGuid, true);
                }
            });
        });
    }

    /** Shows the stored full info of a group or channel, then asks the server when forced or when none is stored. */
    public void loadChatInfo(long chatId, boolean isChannel, CountDownLatch countDownLatch, boolean force, boolean byChat) {
        storageQueue.execute(() -> {
            TLRPC.ChatFull info = (TLRPC.ChatFull) read("chat_settings", "info", chatId);
            if (countDownLatch != null) {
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
            ContentValues values = new ContentValues();
            values.put("uid", id);
            values.put(column, toJson(object).toString());
            database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private Object read(String table, String column, long id) {
        try (Cursor cursor = database.query(table, new String[]{column}, "uid = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst() ? fromJson(new JSONObject(cursor.getString(0)), null) : null;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    private static Object toJson(Object value) throws Exception {
        if (value instanceof TLObject) {
            JSONObject json = new JSONObject();
            json.put("_", value.getClass().getName());
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.get(value) != null) {
                    json.put(field.getName(), toJson(field.get(value)));
                }
            }
            return json;
        }
        if (value instanceof ArrayList) {
            JSONArray json = new JSONArray();
            for (Object item : (ArrayList<?>) value) {
                json.put(toJson(item));
            }
            return json;
        }
        if (value instanceof byte[]) {
            return Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        }
        return value;
    }

    /** Reads back what toJson wrote; type is the declared type, where the JSON does not name one. */
    private static Object fromJson(Object json, Type type) throws Exception {
        if (json instanceof JSONObject) {
            Object object = Class.forName(((JSONObject) json).getString("_")).getDeclaredConstructor().newInstance();
            for (Field field : object.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && ((JSONObject) json).has(field.getName())) {
                    field.set(object, fromJson(((JSONObject) json).get(field.getName()), field.getGenericType()));
                }
            }
            return object;
        }
        if (json instanceof JSONArray) {
            Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : null;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i), item));
            }
            return list;
        }
        if (type == byte[].class) {
            return Base64.decode((String) json, Base64.NO_WRAP);
        }
        if (json instanceof Number) {
            Number number = (Number) json;
            if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        return json;
    }
}
