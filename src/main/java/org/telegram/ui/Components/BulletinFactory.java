package org.telegram.ui.Components;

import android.graphics.drawable.Drawable;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

/** Makes the usual bulletins of a screen. */
public class BulletinFactory {

    private final BaseFragment fragment;

    public static BulletinFactory of(BaseFragment fragment) {
        return new BulletinFactory(fragment);
    }

    private BulletinFactory(BaseFragment fragment) {
        this.fragment = fragment;
    }

    private Bulletin.LottieLayout layout(CharSequence text) {
        Bulletin.LottieLayout layout = new Bulletin.LottieLayout(fragment.getContext(), fragment.getResourceProvider());
        layout.textView.setText(text);
        return layout;
    }

    public Bulletin createSimpleBulletin(int rawRes, CharSequence text) {
        Bulletin.LottieLayout layout = layout(text);
        layout.setAnimation(rawRes);
        return new Bulletin(fragment, layout, Bulletin.DURATION_LONG);
    }

    public Bulletin createSimpleBulletin(Drawable icon, CharSequence text) {
        Bulletin.LottieLayout layout = layout(text);
        layout.setIcon(icon);
        return new Bulletin(fragment, layout, Bulletin.DURATION_LONG);
    }

    public Bulletin createCopyLinkBulletin() {
        return createSimpleBulletin(R.raw.copy, LocaleController.getString(R.string.LinkCopied));
    }

    public Bulletin createErrorBulletin(CharSequence error) {
        return createSimpleBulletin(R.raw.chats_infotip, error);
    }
}
