package org.telegram.messenger;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.ForegroundColorSpanThemable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
public class AndroidUtilities {

    public static float density = 1;
    public static float screenRefreshRate = 60;
    public static Point displaySize = new Point();
    public static int statusBarHeight = 0;
    public static RectF rectTmp = new RectF();
    /** The height of the system navigation bar, once the window reports it. */
    public static int navigationBarHeight = 0;
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static Typeface boldTypeface;

    public static void checkDisplaySize(Activity activity, Configuration newConfiguration) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
        screenRefreshRate = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(id);
        }
    }

    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        uiHandler.postDelayed(runnable, delay);
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        uiHandler.removeCallbacks(runnable);
    }

    /** A large screen (smallest width of 600 dp or more). */
    public static boolean isTablet() {
        return ApplicationLoader.applicationContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** From Android 13 the system itself shows what was copied. */
    public static boolean shouldShowClipboardToast() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
    }

    public static float dpf2(float value) {
        if (value == 0) {
            return 0;
        }
        return density * value;
    }

    public static float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    public static int lerp(int a, int b, float f) {
        return (int) (a + f * (b - a));
    }

    /** Scales the matrix's saturation: 0 grey, 1 as it was. */
    public static void adjustSaturationColorMatrix(ColorMatrix matrix, float saturation) {
        ColorMatrix adjust = new ColorMatrix();
        adjust.setSaturation(saturation);
        matrix.postConcat(adjust);
    }

    /** Multiplies the red, green and blue the matrix gives by brightness. */
    public static void multiplyBrightnessColorMatrix(ColorMatrix matrix, float brightness) {
        ColorMatrix adjust = new ColorMatrix();
        adjust.setScale(brightness, brightness, brightness, 1f);
        matrix.postConcat(adjust);
    }

    public static Typeface bold() {
        if (boldTypeface == null) {
            boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        }
        return boldTypeface;
    }

    /** Brightness from 0 (black) to 1 (white) as the eye sees it. */
    public static float computePerceivedBrightness(int color) {
        return (Color.red(color) * 0.2126f + Color.green(color) * 0.7152f + Color.blue(color) * 0.0722f) / 255f;
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void setViewLayoutMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }

    /** The root views of every window of the app (activities, dialogs, popups). */
    @SuppressWarnings("unchecked")
    public static List<View> allGlobalViews() {
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Method getViewRootNames = globalClass.getMethod("getViewRootNames");
            Method getRootView = globalClass.getMethod("getRootView", String.class);
            String[] names = (String[]) getViewRootNames.invoke(global);
            List<View> views = new ArrayList<>();
            for (String name : names) {
                View view = (View) getRootView.invoke(global, name);
                if (view != null) {
                    views.add(view);
                }
            }
            return views;
        } catch (Exception e) {
            FileLog.e(e);
            return new ArrayList<>();
        }
    }

    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isInPictureInPictureMode(Activity activity) {
        return activity != null && activity.isInPictureInPictureMode();
    }

    public static void setPictureInPictureParams(Activity activity, PictureInPictureParams params) {
        try {
            activity.setPictureInPictureParams(params);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Puts the activity's PiP params back to defaults: no actions, no auto-enter.
     */
    public static void resetPictureInPictureParams(Activity activity) {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder().setActions(Collections.emptyList());
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setAutoEnterEnabled(false);
        }
        setPictureInPictureParams(activity, builder.build());
    }

    /**
     * Asks for the display's highest refresh rate for a window added through the WindowManager.
     */
    public static void setPreferredMaxRefreshRate(WindowManager windowManager, View view, WindowManager.LayoutParams params) {
        Display display = windowManager.getDefaultDisplay();
        float max = 0;
        for (Display.Mode mode : display.getSupportedModes()) {
            max = Math.max(max, mode.getRefreshRate());
        }
        if (max > 0) {
            params.preferredRefreshRate = max;
        }
    }

    /** The system bars' and cutout's insets, with the keyboard's when withIme. */
    public static Insets getDefaultWindowInsets(WindowInsetsCompat insets, boolean withIme) {
        int types = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
        return insets.getInsets(withIme ? types | WindowInsetsCompat.Type.ime() : types);
    }

    public static void addToClipboard(CharSequence text) {
        ClipboardManager clipboard = (android.content.ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
    }

    /** 75 gives "1:15", 3725 gives "1:02:05". */
    public static String formatShortDuration(int seconds) {
        int hours = seconds / 3600, minutes = seconds / 60 % 60, secs = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs) : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** The text with each **part** in bold (the stars taken out). */
    public static SpannableStringBuilder replaceTags(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (int start; (start = builder.toString().indexOf("**")) >= 0; ) {
            builder.delete(start, start + 2);
            int end = builder.toString().indexOf("**", start);
            if (end < 0) {
                break;
            }
            builder.delete(end, end + 2);
            builder.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** m:ss, or h:mm:ss when it lasts an hour or more or isLong. */
    public static String formatDuration(int seconds, boolean isLong) {
        int hours = seconds / 3600, minutes = seconds / 60 % 60, secs = seconds % 60;
        return hours > 0 || isLong ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs) : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Whether the app may draw over other apps (the floating windows outside it). */
    public static boolean checkInlinePermissions(Context context) {
        return android.provider.Settings.canDrawOverlays(context);
    }

    /** Lets a window lay out under the display cutout too, for edge-to-edge content. */
    public static void applyEdgeToEdgeLayoutParams(WindowManager.LayoutParams params) {
        if (Build.VERSION.SDK_INT >= 30) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        } else if (Build.VERSION.SDK_INT >= 28) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    /** Notes in the log where a window was made secure (kept out of screenshots). */
    public static void logFlagSecure() {
        if (BuildVars.LOGS_ENABLED) {
            FileLog.d("FLAG_SECURE set at " + new Throwable().getStackTrace()[1]);
        }
    }

    /** The longest side, in pixels, of the photos the app loads. */
    public static int getPhotoSize() {
        return 1280;
    }

    /** The text with each (case-insensitive) occurrence of the words coloured, or null when none occurs. */
    public static CharSequence highlightText(CharSequence text, ArrayList<String> words, Theme.ResourcesProvider resourcesProvider) {
        if (text == null || words == null) {
            return null;
        }
        String lower = text.toString().toLowerCase();
        SpannableStringBuilder result = null;
        for (String word : words) {
            if (word == null || word.isEmpty()) {
                continue;
            }
            for (int index = lower.indexOf(word.toLowerCase()); index >= 0; index = lower.indexOf(word.toLowerCase(), index + word.length())) {
                if (result == null) {
                    result = new SpannableStringBuilder(text);
                }
                result.setSpan(new ForegroundColorSpanThemable(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider), index, index + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /** The text with each occurrence of the query coloured, or null when it doesn't occur. */
    public static CharSequence highlightText(CharSequence text, String query, Theme.ResourcesProvider resourcesProvider) {
        return highlightText(text, new ArrayList<>(Collections.singletonList(query)), resourcesProvider);
    }

    /** Runs the action on each item view of the list, also those laid aside off screen. */
    public static void forEachViews(org.telegram.ui.Components.RecyclerListView listView, androidx.core.util.Consumer<View> action) {
        listView.forEveryChild(true, action);
    }

    public static float ilerp(float value, float a, float b) {
        return (value - a) / (b - a);
    }

    public static int lerpColor(int a, int b, float f) {
        return androidx.core.graphics.ColorUtils.blendARGB(a, b, f);
    }

    public static void lerp(RectF a, RectF b, float f, RectF to) {
        to.set(lerp(a.left, b.left, f), lerp(a.top, b.top, f), lerp(a.right, b.right, f), lerp(a.bottom, b.bottom, f));
    }

    private static final java.util.HashMap<String, Typeface> typefaceCache = new java.util.HashMap<>();

    /** A font from the app's assets; the default font when the asset can't be read. */
    public static Typeface getTypeface(String assetPath) {
        synchronized (typefaceCache) {
            Typeface typeface = typefaceCache.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(ApplicationLoader.applicationContext.getAssets(), assetPath);
                } catch (Exception e) {
                    typeface = Typeface.DEFAULT;
                }
                typefaceCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    /** The link's host, with its port when it has one; null for no link. */
    public static String getHostAuthority(String url) {
        if (url == null) {
            return null;
        }
        android.net.Uri uri = android.net.Uri.parse(url.contains("://") ? url : "https://" + url);
        String authority = uri.getAuthority();
        return authority != null ? authority.toLowerCase(java.util.Locale.ROOT) : null;
    }

    /** The text with each **run** made bold and its markers removed. */
    public static android.text.SpannableStringBuilder replaceTags(CharSequence text) {
        android.text.SpannableStringBuilder builder = new android.text.SpannableStringBuilder(text);
        int start;
        while ((start = builder.toString().indexOf("**")) >= 0) {
            builder.delete(start, start + 2);
            int end = builder.toString().indexOf("**", start);
            if (end < 0) {
                break;
            }
            builder.delete(end, end + 2);
            builder.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** The text with its first **run** made a link that runs onClick, and the markers removed. */
    public static SpannableStringBuilder replaceSingleTag(String text, Runnable onClick) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int start = text.indexOf("**");
        int end = start >= 0 ? text.indexOf("**", start + 2) : -1;
        if (end >= 0) {
            builder.delete(end, end + 2);
            builder.delete(start, start + 2);
            builder.setSpan(new android.text.style.ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (onClick != null) {
                        onClick.run();
                    }
                }

                @Override
                public void updateDrawState(android.text.TextPaint paint) {
                    paint.setColor(paint.linkColor);
                }
            }, start, end - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** A short horizontal shake, as when an entry is refused. */
    public static void shakeViewSpring(View view) {
        if (view == null) {
            return;
        }
        float d = dp(4);
        android.animation.ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, -d, d, -d * .6f, d * .6f, 0).setDuration(300).start();
    }

    /** Colours the dialog window's navigation bar. */
    public static void setNavigationBarColor(android.app.Dialog dialog, int color, boolean animated) {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setNavigationBarColor(color);
        }
    }

    /** Dark navigation bar buttons over a light bar, or light ones over a dark bar. */
    public static void setLightNavigationBar(android.app.Dialog dialog, boolean light) {
        if (dialog != null && dialog.getWindow() != null) {
            View decor = dialog.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /** Puts a right arrow icon in place of each ">" of the text; the span centres it, so the offsets (px) aren't needed. */
    public static CharSequence replaceArrows(CharSequence text, boolean link, float translateX, float translateY) {
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(text);
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '>') {
                org.telegram.ui.Components.ColoredImageSpan span = new org.telegram.ui.Components.ColoredImageSpan(R.drawable.attach_arrow_right);
                span.setSize(dp(12));
                sb.setSpan(span, i, i + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }
}
