package org.telegram.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.BuildVars;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric start (the host's side, not the app): starts the manifest's launcher activity,
 * or, behind the licence gate, LaunchActivity with the fragment named by -Dstart.fragment, or the
 * activity named by -Dstart.activity with the extras of -Dstart.extras, then runs the main looper
 * for -Dstart.runMs of its clock, prints the visible texts and writes target/screen.png.
 * -Dstart.debugPrivate makes it a private debug build, and -Dstart.files names a folder copied
 * into the app's external files first. Run it as README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        KeyStoreStandIn.install();
        String fragment = System.getProperty("start.fragment", "");
        String named = System.getProperty("start.activity", "");
        BuildVars.DEBUG_PRIVATE_VERSION = Boolean.getBoolean("start.debugPrivate");
        String files = System.getProperty("start.files", "");
        if (!files.isEmpty()) {
            // The folder's content becomes the app's external files (the widget runners' input).
            Path from = Paths.get(files);
            Path to = RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath();
            try (Stream<Path> paths = Files.walk(from)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Path target = to.resolve(from.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        Activity activity;
        if (!named.isEmpty()) {
            Class<? extends Activity> type = Class.forName(named).asSubclass(Activity.class);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            // Extras as name=value pairs split by commas: true/false, whole numbers (int) or text.
            for (String pair : System.getProperty("start.extras", "").split(",")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length < 2) {
                    continue;
                }
                String value = nameValue[1];
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(nameValue[0], Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d+")) {
                    intent.putExtra(nameValue[0], Integer.parseInt(value));
                } else {
                    intent.putExtra(nameValue[0], value);
                }
            }
            activity = Robolectric.buildActivity(type, intent).setup().get();
        } else if (!fragment.isEmpty() || Boolean.getBoolean("start.behindGate")) {
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            if (!fragment.isEmpty()) {
                launch.presentFragment((BaseFragment) Class.forName(fragment).getConstructor().newInstance());
            }
            activity = launch;
        } else {
            android.content.Context context = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
            Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(launcher, main).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Work on other threads (such as the widget runners) posts to the main looper meanwhile.
        for (long run = Long.getLong("start.runMs", 0); run > 0; run -= 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getName() + ":");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
