/*
 * Keeps a set of verified numeric account ids and draws the badge shown for them. The set is read
 * lazily from private shared preferences on the first lookup. refresh() replaces it from the
 * network on a background thread, falling back to the tunnel, then persists the new list so later
 * cold starts see it. Reads and swaps of the set, and the single-refresh flag, are guarded by the
 * class lock.
 */
package org.telegram.messenger.mostgram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;

public final class Verification {
    public static final String LABEL = "Официальный аккаунт MostGram";
    public static final String DESCRIPTION = "Этот аккаунт подтверждён владельцем MostGram. Отметка действует внутри клиентов MostGram.";
    /**
     * Null until the first has() call. After that it is only replaced as a whole set, never
     * changed in place, so readers always see a complete set.
     */
    private static volatile Set<Long> ids;
    /**
     * True while a refresh thread runs. It is read and written only under the class lock.
     */
    private static boolean loading;
    /**
     * The first call parses the persisted list, where the default "[]" gives an empty set. Being
     * synchronized means only one thread performs that parse.
     */
    public static synchronized boolean has(long id) {
        if (ids == null)
            ids = parse(ApplicationLoader.applicationContext.getSharedPreferences("mostgram_verification", Context.MODE_PRIVATE).getString("ids", "[]"));
        return ids.contains(id);
    }
    /**
     * Keeps only entries whose text is a positive decimal with no leading zero and at most 16
     * digits, so Long.parseLong cannot overflow. For example "42" is kept while "0123" and "-5"
     * are dropped. Malformed JSON yields an empty set, and an error partway through keeps the
     * entries already added.
     */
    private static Set<Long> parse(String value) {
        Set<Long> result = new HashSet<>();
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                String item = array.getString(i);
                if (item.matches("[1-9][0-9]{0,15}"))
                    result.add(Long.parseLong(item));
            }
        } catch (Exception ignored) {
        }
        return result;
    }
    /**
     * A call made while a refresh is running returns at once and its onChanged is never run.
     * Otherwise onChanged is posted to the UI thread after every attempt, whether it succeeded or
     * failed.
     */
    public static synchronized void refresh(Runnable onChanged) {
        if (loading)
            return;
        loading = true;
        new Thread(() -> {
            try {
                String text;
                // Falls back to the tunnel when the registry cannot be reached directly
                try {
                    text = fetchDirect();
                } catch (Exception ignored) {
                    text = MostGramTunnelService.fetchVerification();
                }
                // Returning here still runs the finally block, so the flag is cleared and the old
                // set stays.
                if (text.length() > 65536)
                    return;
                // The response must be an object with an "ids" array. A missing key or bad JSON
                // throws, the exception is swallowed, and the cached set is unchanged.
                JSONArray array = new JSONObject(text).getJSONArray("ids");
                if (array.length() > 1000)
                    return;
                // The swap is done under the same lock as has(), so a lookup sees either the old
                // set or the new one.
                synchronized (Verification.class) {
                    ids = parse(array.toString());
                }
                // The re-serialized array is stored so that has() parses the same data after a
                // restart. apply() writes asynchronously.
                ApplicationLoader.applicationContext.getSharedPreferences("mostgram_verification", Context.MODE_PRIVATE)
                        .edit().putString("ids", array.toString()).apply();
            } catch (Exception ignored) {
            } finally {
                synchronized (Verification.class) {
                    loading = false;
                }
                if (onChanged != null)
                    AndroidUtilities.runOnUIThread(onChanged);
            }
        }, "MostGram-verification").start();
    }
    /**
     * Redirects are disabled, so a 3xx reply counts as a failure, like any non-200 reply, and
     * sends refresh() to the tunnel. The body is read in 4096-byte chunks and aborted once it
     * passes 65536 bytes. The setting mostgram.registry points it at another registry, such as the
     * stand-in on this machine.
     */
    private static String fetchDirect() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("mostgram.registry", "https://203.0.113.10/api/verification")).openConnection();
        try {
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setInstanceFollowRedirects(false);
            if (c.getResponseCode() != 200)
                throw new IOException("Registry unavailable");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    out.write(chunk, 0, read);
                    if (out.size() > 65536)
                        throw new IOException("Registry limit");
                }
            }
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
    /**
     * Every call returns a new Drawable with its own Paint and Path. The path is reset and reused
     * on each draw.
     */
    public static Drawable icon() {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path mostGramCheckPath = new Path();

            @Override
            public void draw(Canvas c) {
                // The smaller side is used so the badge stays round in bounds that are not square.
                float size = Math.min(getBounds().width(), getBounds().height());
                float cx = getBounds().centerX(), cy = getBounds().centerY();
                int alpha = paint.getAlpha();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF2585BB);
                paint.setAlpha(alpha);
                // 16-point rosette alternating outer and inner radius
                mostGramCheckPath.reset();
                for (int i = 0; i < 16; i++) {
                    // Each step is π/8 (22.5°), starting at the top. Even points sit at half the
                    // size and odd points at 0.43 of it, so with size 40 the radii alternate
                    // between 20 and 17.2.
                    double a = -Math.PI / 2 + Math.PI * i / 8;
                    float r = size * (i % 2 == 0 ? .50f : .43f);
                    float x = cx + (float) Math.cos(a) * r;
                    float y = cy + (float) Math.sin(a) * r;
                    if (i == 0)
                        mostGramCheckPath.moveTo(x, y);
                    else
                        mostGramCheckPath.lineTo(x, y);
                }
                mostGramCheckPath.close();
                c.drawPath(mostGramCheckPath, paint);

                paint.setColor(0xFFFFFFFF);
                paint.setAlpha(alpha);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(size * .46f);
                // Subtracting half of ascent plus descent centres the glyph vertically. The left
                // shift of 0.15·size leaves the right side free for the check mark.
                c.drawText("M", cx - size * .15f, cy - (paint.ascent() + paint.descent()) / 2f, paint);

                // The check mark is drawn as a round-capped stroke whose width is 9% of the size,
                // in the lower right area.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(size * .09f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                mostGramCheckPath.reset();
                mostGramCheckPath.moveTo(cx + size * .10f, cy + size * .12f);
                mostGramCheckPath.lineTo(cx + size * .22f, cy + size * .24f);
                mostGramCheckPath.lineTo(cx + size * .42f, cy - size * .10f);
                c.drawPath(mostGramCheckPath, paint);
            }
            @Override public void setAlpha(int a) { paint.setAlpha(a); }
            @Override public void setColorFilter(ColorFilter filter) { }
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
            // Intrinsic size is 20dp square, which a caller gets if it does not set bounds.
            @Override public int getIntrinsicWidth() { return AndroidUtilities.dp(20); }
            @Override public int getIntrinsicHeight() { return AndroidUtilities.dp(20); }
        };
    }
}
