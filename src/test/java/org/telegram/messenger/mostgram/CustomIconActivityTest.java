/*
 * Drives CustomIconActivity through its flow in Robolectric. The test accepts the opening dialog,
 * hands back the document picker's result for a file the test wrote, and then expects either a
 * pinned shortcut or an error. pick() does the shared steps and idles the main looper after each
 * one, so the activity's posted work runs before the next step. The tests then check the pinned
 * shortcuts, the error dialog and whether the activity is finishing.
 */
package org.telegram.messenger.mostgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomIconActivityTest {
    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    /** Opens the screen, presses "Выбрать изображение" and hands the picker's result back. */
    private static CustomIconActivity pick(File image) {
        CustomIconActivity activity = Robolectric.buildActivity(CustomIconActivity.class).setup().get();
        // Pinning is switched on in the shadow ShortcutManager before the dialog button is
        // pressed, so the activity sees pin requests as supported when the image arrives.
        shadowOf(activity.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button is expected to have started a picker for a result, and its intent
        // must be ACTION_OPEN_DOCUMENT.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Answers that request with RESULT_OK and a file URI, as a picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void pinsAShortcutForAPickedImage() throws Exception {
        File image = files.newFile("photo.png");
        // A 300 × 150 solid-colour PNG, within the size limit.
        Bitmap bitmap = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFE0402A);
        try (FileOutputStream output = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        CustomIconActivity activity = pick(image);
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // Exactly one shortcut, with the fixed id, launching BootstrapActivity.
        assertEquals(1, pinned.size());
        assertEquals("mostgram-custom-icon", pinned.get(0).getId());
        assertEquals(BootstrapActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        // Pinning also finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsItsErrorForAnOversizedImage() throws Exception {
        File image = files.newFile("banner.png");
        try (FileOutputStream output = new FileOutputStream(image)) {
            // 20 001 × 1 pixels, one more than the limit the message names.
            Bitmap.createBitmap(20001, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        CustomIconActivity activity = pick(image);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Выбери обычное изображение размером до 20000 пикселей.", shadowOf(error).getMessage().toString());
        // Nothing is pinned for the rejected image.
        assertEquals(List.of(), activity.getSystemService(ShortcutManager.class).getPinnedShortcuts());
        // Dismissing the error dialog finishes the activity.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
