/*
 * Lets the user pick an image with the system document picker and turns it into a pinned
 * home-screen shortcut that launches BootstrapActivity. onCreate shows an explaining dialog whose
 * positive button opens the picker. onActivityResult reads the chosen image twice, first for its
 * size and then downsampled, draws it centered in a square bitmap and asks ShortcutManager to pin
 * it. Every path ends the activity, either directly or through showError, whose dialog finishes it
 * when closed or cancelled.
 */
package org.telegram.messenger.mostgram;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Icon;
import android.os.Bundle;

import java.io.InputStream;

public final class CustomIconActivity extends Activity {
    /**
     * Request code checked in onActivityResult, so a result for any other request just closes the
     * activity.
     */
    private static final int PICK_IMAGE = 712;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A non-null state means the activity is being recreated, so the dialog is not shown a
        // second time while the picker result is still pending.
        if (state != null) return;
        new AlertDialog.Builder(this)
                .setTitle("Своя иконка MostGram")
                .setMessage("Выбери изображение для ярлыка на главном экране. Android попросит подтвердить добавление. Иконка самого установленного приложения останется прежней.")
                .setPositiveButton("Выбрать изображение", (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE);
                    // Starting the picker throws when no app can handle the intent, and the error
                    // dialog then gives the user a way to close the screen.
                    try { startActivityForResult(intent, PICK_IMAGE); }
                    catch (RuntimeException error) { showError("Не удалось открыть выбор изображения."); }
                })
                .setNegativeButton("Отмена", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, a different request code or a missing URI all end the activity
        // without any message.
        if (request != PICK_IMAGE || result != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        try {
            ShortcutManager manager = getSystemService(ShortcutManager.class);
            // Pinning needs launcher support, so this is checked before any decoding work is done.
            if (manager == null || !manager.isRequestPinShortcutSupported()) {
                showError("Этот лаунчер не поддерживает добавление своего ярлыка.");
                return;
            }
            BitmapFactory.Options info = new BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating pixels, so oversized or
            // unreadable images are rejected before a full decode.
            info.inJustDecodeBounds = true;
            try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                BitmapFactory.decodeStream(input, null, info);
            }
            if (info.outWidth <= 0 || info.outHeight <= 0 || info.outWidth > 20000 || info.outHeight > 20000) {
                showError("Выбери обычное изображение размером до 20000 пикселей.");
                return;
            }
            // The icon side is the larger launcher limit clamped to 128..512 px; limits of 192
            // give 192, and a limit of 1024 gives 512.
            int size = Math.max(128, Math.min(512, Math.max(manager.getIconMaxWidth(), manager.getIconMaxHeight())));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side is at most twice the icon side; a 4000
            // px side with size 192 passes 4000, 2000, 1000 and 500, then stops at inSampleSize 16
            // (250 px).
            while (Math.max(info.outWidth, info.outHeight) / options.inSampleSize > size << 1) {
                options.inSampleSize <<= 1;
            }
            Bitmap source;
            // A second stream is needed because the first one was used up by the bounds pass.
            try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                source = BitmapFactory.decodeStream(input, null, options);
            }
            if (source == null) {
                showError("Не удалось прочитать изображение.");
                return;
            }
            Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            // The longer side fills the square and the shorter one is centered, which leaves
            // transparent bands; a 300x150 source at size 192 scales by 0.64 to 192x96 and is
            // drawn from y=48 to y=144.
            float scale = size / (float) Math.max(source.getWidth(), source.getHeight());
            float width = source.getWidth() * scale;
            float height = source.getHeight() * scale;
            RectF target = new RectF((size - width) / 2f, (size - height) / 2f,
                    (size + width) / 2f, (size + height) / 2f);
            canvas.drawBitmap(source, null, target, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // With these flags the shortcut starts a new task or brings an existing
            // BootstrapActivity to the top instead of stacking another one.
            Intent launch = new Intent(this, BootstrapActivity.class).setAction(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "mostgram-custom-icon")
                    .setShortLabel("MostGram").setLongLabel("MostGram")
                    .setIcon(Icon.createWithBitmap(icon)).setIntent(launch).build();
            // A false result means the launcher refused. A true result only means the request was
            // passed on, and the user still confirms it in the launcher.
            if (!manager.requestPinShortcut(shortcut, null)) {
                showError("Лаунчер не принял запрос на добавление ярлыка.");
                return;
            }
            finish();
        } catch (Exception error) {
            // Any failure to open the URI, decode the image or build the shortcut ends up here.
            showError("Не удалось добавить ярлык. Попробуй другое изображение.");
        }
    }

    /**
     * Both the button and cancelling finish the activity, so it never stays open behind a closed
     * dialog.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this).setTitle("MostGram").setMessage(message)
                .setPositiveButton("Закрыть", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish()).show();
    }
}
