/*
 * Builds Bulletins on a LottieLayout for one target: a fragment, the screen on top at the moment
 * global() runs, or a given container. Every create method goes through layout() for the view and
 * bulletin() for the Bulletin, which takes the container form when a container is set and gives
 * every bulletin DURATION_LONG. Creating a bulletin does not show it; callers call show(), except
 * for showForError and the static showError methods, which show at once.
 */
package org.telegram.ui.Components;

import android.graphics.drawable.Drawable;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import android.widget.FrameLayout;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

/** Makes the usual bulletins of a screen. */
public class BulletinFactory {

    private final BaseFragment fragment;
    private final FrameLayout container;
    private final Theme.ResourcesProvider resourcesProvider;

    public static BulletinFactory of(BaseFragment fragment) {
        return new BulletinFactory(fragment, null, fragment.getResourceProvider());
    }

    /** Bulletins over the screen on top, whichever it is when they are made. */
    public static BulletinFactory global() {
        // Looked up once, here; if no screen exists the fragment is null, and show on these
        // bulletins finds no view and does nothing.
        BaseFragment fragment = org.telegram.ui.LaunchActivity.getSafeLastFragment();
        return new BulletinFactory(fragment, null, fragment != null ? fragment.getResourceProvider() : null);
    }

    /** Bulletins shown in this container, such as a sheet's. */
    public static BulletinFactory of(FrameLayout container, Theme.ResourcesProvider resourcesProvider) {
        return new BulletinFactory(null, container, resourcesProvider);
    }

    private BulletinFactory(BaseFragment fragment, FrameLayout container, Theme.ResourcesProvider resourcesProvider) {
        this.fragment = fragment;
        this.container = container;
        this.resourcesProvider = resourcesProvider;
    }

    private Bulletin.LottieLayout layout(CharSequence text) {
        // Context from the container, else the fragment, else the application, so views can be
        // built even without a fragment.
        Bulletin.LottieLayout layout = new Bulletin.LottieLayout(container != null ? container.getContext() : fragment != null ? fragment.getContext() : org.telegram.messenger.ApplicationLoader.applicationContext, resourcesProvider);
        layout.textView.setText(text);
        return layout;
    }

    private Bulletin bulletin(Bulletin.Layout layout) {
        // A container wins over a fragment; every bulletin gets DURATION_LONG.
        return container != null ? new Bulletin(container, layout, Bulletin.DURATION_LONG) : new Bulletin(fragment, layout, Bulletin.DURATION_LONG);
    }

    /** Says that the chat's notifications were muted or turned on again. */
    public static Bulletin createMuteBulletin(BaseFragment fragment, boolean muted, Theme.ResourcesProvider resourcesProvider) {
        // Goes through of(fragment), so the fragment's own resource provider styles the bulletin.
        return of(fragment).createSimpleBulletin(R.raw.chats_infotip, LocaleController.getString(muted ? R.string.NotificationsMutedHint : R.string.NotificationsUnmutedHint));
    }

    public Bulletin createSimpleBulletin(int rawRes, CharSequence text) {
        Bulletin.LottieLayout layout = layout(text);
        layout.setAnimation(rawRes);
        return bulletin(layout);
    }

    /** maxLines: the lines the text may take (this layout wraps freely). */
    public Bulletin createSimpleBulletin(int rawRes, CharSequence text, int maxLines) {
        return createSimpleBulletin(rawRes, text);
    }

    public Bulletin createSimpleBulletin(int rawRes, CharSequence title, CharSequence text) {
        // Title and text are joined by a newline into one plain text, unlike the bold-title form
        // below.
        return createSimpleBulletin(rawRes, android.text.TextUtils.concat(title, "\n", text));
    }

    public Bulletin createSimpleBulletin(Drawable icon, CharSequence text) {
        Bulletin.LottieLayout layout = layout(text);
        layout.setIcon(icon);
        return bulletin(layout);
    }

    /** A title line over a text line. */
    public Bulletin createSimpleBulletin(CharSequence title, CharSequence text) {
        android.text.SpannableStringBuilder lines = new android.text.SpannableStringBuilder(title);
        // The span covers the title's length before the append, so the newline and the text stay
        // regular.
        lines.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, lines.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return bulletin(layout(lines.append('\n').append(text)));
    }

    /** A title and a text with a button that runs onButton and hides the bulletin. */
    public Bulletin createSimpleBulletin(int rawRes, CharSequence title, CharSequence text, CharSequence button, Runnable onButton) {
        // Builds the bold-title bulletin, then adds the animation and the button to its layout.
        Bulletin bulletin = createSimpleBulletin(title, text);
        Bulletin.LottieLayout layout = (Bulletin.LottieLayout) bulletin.getLayout();
        layout.setAnimation(rawRes);
        android.widget.TextView buttonView = new android.widget.TextView(layout.getContext());
        buttonView.setText(button);
        buttonView.setTextColor(Theme.getColor(Theme.key_undo_infoColor, resourcesProvider));
        buttonView.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
        buttonView.setOnClickListener(v -> {
            bulletin.hide();
            onButton.run();
        });
        ((FrameLayout.LayoutParams) layout.textView.getLayoutParams()).rightMargin = AndroidUtilities.dp(96);
        layout.addView(buttonView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL, 0, 0, 8, 0));
        return bulletin;
    }

    /** A bulletin for a server error text. */
    public Bulletin showForError(String error) {
        // A localized heading, a newline, then the server text, shown at once.
        return createErrorBulletin(LocaleController.getString(R.string.ErrorOccurred) + "\n" + error).show();
    }

    /** The error shown over the screen on top; nothing when no screen shows. */
    public static void showError(String error) {
        BaseFragment fragment = org.telegram.ui.LaunchActivity.getSafeLastFragment();
        if (fragment != null) {
            of(fragment).showForError(error);
        }
    }

    public static void showError(org.telegram.tgnet.TLRPC.TL_error error) {
        // A null error or a null text gives an empty string, so only the heading line shows.
        showError(error != null && error.text != null ? error.text : "");
    }

    public static void showError(String error, FrameLayout container, Theme.ResourcesProvider resourcesProvider) {
        of(container, resourcesProvider).showForError(error);
    }

    public Bulletin createCopyLinkBulletin() {
        return createSimpleBulletin(R.raw.copy, LocaleController.getString(R.string.LinkCopied));
    }

    /** A bulletin with the sticker's placeholder icon (stickers aren't drawn here) and the text. */
    public Bulletin createEmojiBulletin(org.telegram.tgnet.TLRPC.Document document, CharSequence text) {
        return createSimpleBulletin(R.raw.contact_check, text);
    }

    public Bulletin createErrorBulletin(CharSequence error, Theme.ResourcesProvider resourcesProvider) {
        return createErrorBulletin(error);
    }

    public Bulletin createErrorBulletin(CharSequence error) {
        // Errors use the same info animation as the mute bulletin.
        return createSimpleBulletin(R.raw.chats_infotip, error);
    }
}
