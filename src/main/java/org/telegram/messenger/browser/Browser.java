package org.telegram.messenger.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Browser {

    /** Whether the link opens inside the app (the messenger's own links); forceBrowser[0] is set when it must not. */
    public static boolean isInternalUrl(String url, boolean[] forceBrowser) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
        if ("tg".equals(uri.getScheme())) {
            return true;
        }
        boolean internal = host.equals("t.me") || host.equals("telegram.me") || host.equals("telegram.dog") || host.endsWith(".t.me");
        if (internal && forceBrowser != null && forceBrowser.length > 0) {
            forceBrowser[0] = uri.getPath() != null && uri.getPath().startsWith("/iv");
        }
        return internal;
    }

    /** The link without the web sign-in token parameters the app adds to its own links. */
    public static Uri withoutWebAuthTokens(Uri uri) {
        if (uri == null || uri.getQuery() == null) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.startsWith("tgWebAuth")) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build();
    }

    /** The progress a button shows while what it started runs. */
    public static class Progress {
        private final Runnable onInit, onEnd;

        public Progress(Runnable onInit, Runnable onEnd) {
            this.onInit = onInit;
            this.onEnd = onEnd;
        }

        public void init() {
            if (onInit != null) {
                onInit.run();
            }
        }

        public void end() {
            if (onEnd != null) {
                onEnd.run();
            }
        }
    }

    /** Opens the link in the device's browser app, never inside the app. */
    public static void openUrlInSystemBrowser(Context context, String url) {
        openUrl(context, url);
    }

    /** Opens the link; the app has no in-app browser, so both ways open it in the system's. */
    public static void openUrl(Context context, String url, boolean allowCustom, boolean tryTelegraph) {
        openUrl(context, url);
    }

    public static void openUrl(Context context, String url) {
        if (context == null || url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
