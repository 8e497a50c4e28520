package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A custom emoji as a drawable; the views showing it register so they are redrawn when it changes.
 * Its animation (a lottie file) needs the file loader and the lottie renderer, which aren't in this
 * build, so it draws nothing and its image receiver holds no bitmap.
 */
public class AnimatedEmojiDrawable extends Drawable {

    /** The emoji keyboard and pickers. */
    public static final int CACHE_TYPE_KEYBOARD = 2;

    private static final EmojiDocumentFetcher[] fetchers = new EmojiDocumentFetcher[UserConfig.MAX_ACCOUNT_COUNT];

    private final ArrayList<View> views = new ArrayList<>();
    private final TLRPC.Document document;
    private final ImageReceiver imageReceiver = new ImageReceiver();

    /** cacheType names the kind of place the emoji is shown in, for the renderer's frame sizes (no renderer here). */
    private AnimatedEmojiDrawable(int cacheType, int account, TLRPC.Document document) {
        this.document = document;
        imageReceiver.setCurrentAccount(account);
    }

    public static AnimatedEmojiDrawable make(int account, int cacheType, TLRPC.Document document) {
        return new AnimatedEmojiDrawable(cacheType, account, document);
    }

    public TLRPC.Document getDocument() {
        return document;
    }

    public ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    /** The custom emoji document with the id if the account has it at hand, else null. */
    public static TLRPC.Document findDocument(int account, long id) {
        return getDocumentFetcher(account).getDocument(id);
    }

    public static EmojiDocumentFetcher getDocumentFetcher(int account) {
        synchronized (fetchers) {
            if (fetchers[account] == null) {
                fetchers[account] = new EmojiDocumentFetcher(account);
            }
            return fetchers[account];
        }
    }

    /** The custom emoji documents an account knows, by id; those it lacks are asked of the server. */
    public static class EmojiDocumentFetcher {
        private final int currentAccount;
        private final HashMap<Long, TLRPC.Document> documents = new HashMap<>();
        /** The callbacks waiting for each requested id. */
        private final HashMap<Long, ArrayList<Utilities.Callback<TLRPC.Document>>> loading = new HashMap<>();

        EmojiDocumentFetcher(int account) {
            currentAccount = account;
        }

        public synchronized TLRPC.Document getDocument(long id) {
            return documents.get(id);
        }

        /** Documents loaded with a set, found by id from then on. */
        public synchronized void putDocuments(ArrayList<TLRPC.Document> list) {
            for (TLRPC.Document document : list) {
                documents.put(document.id, document);
            }
        }

        /** onDone gets the document, or null when the server has none with the id; on the network thread when it is asked for. */
        public void fetchDocument(long id, Utilities.Callback<TLRPC.Document> onDone) {
            TLRPC.Document known;
            synchronized (this) {
                known = documents.get(id);
                if (known == null) {
                    ArrayList<Utilities.Callback<TLRPC.Document>> waiting = loading.get(id);
                    if (waiting != null) {
                        waiting.add(onDone);
                        return;
                    }
                    waiting = new ArrayList<>();
                    waiting.add(onDone);
                    loading.put(id, waiting);
                }
            }
            if (known != null) {
                onDone.run(known);
                return;
            }
            TLRPC.TL_messages_getCustomEmojiDocuments req = new TLRPC.TL_messages_getCustomEmojiDocuments();
            req.document_id.add(id);
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
                TLRPC.Document document = null;
                if (response instanceof Vector) {
                    for (Object object : ((Vector<?>) response).objects) {
                        if (object instanceof TLRPC.Document && ((TLRPC.Document) object).id == id) {
                            document = (TLRPC.Document) object;
                        }
                    }
                }
                ArrayList<Utilities.Callback<TLRPC.Document>> waiting;
                synchronized (this) {
                    if (document != null) {
                        documents.put(id, document);
                    }
                    waiting = loading.remove(id);
                }
                for (Utilities.Callback<TLRPC.Document> callback : waiting) {
                    callback.run(document);
                }
            });
        }
    }

    /** The custom emoji with the document id; its document, if the account has it at hand. */
    public AnimatedEmojiDrawable(int cacheType, int account, long documentId) {
        this(cacheType, account, findDocument(account, documentId));
    }

    public static AnimatedEmojiDrawable make(int account, int cacheType, long documentId) {
        return new AnimatedEmojiDrawable(cacheType, account, documentId);
    }

    public void addView(View view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    public void removeView(View view) {
        views.remove(view);
    }

    @Override
    public void invalidateSelf() {
        super.invalidateSelf();
        for (int i = 0; i < views.size(); i++) {
            views.get(i).invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
