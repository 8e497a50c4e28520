/*
 * Debug profile widgets: WidgetConformanceActivity sets one for a bot from an HTML file, and the
 * bot profile screen shows it in place of the bot's own widget. Kept in memory only.
 */
package org.telegram.utils.twidget;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;

import org.telegram.messenger.FileLog;
import org.telegram.tgnet.tl.TL_bots;

public final class WidgetProfileDebug {

    private static final ConcurrentHashMap<Long, TL_bots.TL_botProfileWidget> overrides = new ConcurrentHashMap<>();

    /**
     * Reads the HTML file profile (relative to the app's external files folder unless absolute),
     * compresses it as a widget payload and keeps it as the bot's profile widget. False when there
     * is no bot or the file can't be read.
     */
    public static boolean set(Context context, String profile, long botId) {
        if (botId == 0) return false;
        try {
            File file = new File(profile);
            if (!file.isAbsolute()) file = new File(context.getExternalFilesDir(null), profile);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(payload)) {
                out.write(WidgetConformanceRunner.read(file).getBytes(StandardCharsets.UTF_8));
            }
            TL_bots.TL_botProfileWidget widget = new TL_bots.TL_botProfileWidget();
            widget.payload = payload.toByteArray();
            overrides.put(botId, widget);
            return true;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    public static TL_bots.TL_botProfileWidget override(long botId) {
        return overrides.get(botId);
    }
}
