/*
 * A list screen with one free-text field. On import, the text is split into words and must hold
 * exactly 24. When the opener set a public key, the key derived from the words must equal it
 * before anything is sent on. GramWallet.importSecretPhrase then runs asynchronously. The
 * importing flag blocks repeat taps and turns the button into a loading label until the callback
 * finishes the screen or shows an error in the shadow row.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Restores the wallet's secret phrase on this device: the user types the 24 words, and the phrase
 * is kept once its key matches the wallet's (or the key the opener asked for).
 */
public class WalletImportFragment extends UniversalFragment {

    private static final int BUTTON_IMPORT = 1;

    private byte[] matchPublicKey;
    private EditText wordsEdit;
    private String error;
    private boolean importing;

    /** The phrase is accepted only when its key is this one. */
    public WalletImportFragment setMatchPublicKey(byte[] publicKey) {
        matchPublicKey = publicKey;
        return this;
    }

    /** The address split in two halves on two lines, as the card and the send screens show it. */
    public static CharSequence formatAddressTwoLines(String address) {
        if (address == null) {
            return "";
        }
        // Rounds up, so the first line gets the extra character. Example: "abcde" gives half 3, so
        // "abc" and "de".
        int half = (address.length() + 1) / 2;
        return address.substring(0, half) + "\n" + address.substring(half);
    }

    @Override
    public View createView(Context context) {
        // Built before super.createView so it exists whenever fillItems adds it as a custom item.
        wordsEdit = new EditText(context);
        wordsEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        wordsEdit.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        wordsEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        wordsEdit.setMinLines(4);
        wordsEdit.setHint(LocaleController.getString(R.string.WalletImportWordsHint));
        wordsEdit.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(12), AndroidUtilities.dp(21), AndroidUtilities.dp(12));
        return super.createView(context);
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.WalletImportTitle);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asHeader(LocaleController.getString(R.string.WalletImportWords)));
        items.add(UItem.asCustom(wordsEdit));
        // A pending error replaces the usual info text under the field.
        items.add(UItem.asShadow(error != null ? error : LocaleController.getString(R.string.WalletImportInfo)));
        items.add(UItem.asButton(BUTTON_IMPORT, LocaleController.getString(importing ? R.string.Loading : R.string.WalletImport)));
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id != BUTTON_IMPORT || importing) {
            return;
        }
        // Trimming and splitting on any whitespace run accept spaces or line breaks between words.
        // Case is folded to lowercase.
        String[] words = wordsEdit.getText().toString().trim().toLowerCase().split("\\s+");
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        // Empty input splits into a single empty word, so it fails as the wrong count.
        if (words.length != 24 || TextUtils.isEmpty(words[0])) {
            showError(LocaleController.getString(R.string.WalletImportWrongCount));
            return;
        }
        // Checked locally, before the import starts, when a key was given.
        if (matchPublicKey != null && !Arrays.equals(WalletEngine2.publicKey(words), matchPublicKey)) {
            showError(LocaleController.getString(R.string.WalletImportWrongWords));
            return;
        }
        importing = true;
        // Rebuilds the items so the button shows the loading label.
        listView.adapter.update(false);
        wallet.importSecretPhrase(words, err -> {
            importing = false;
            if (err == null) {
                finishFragment();
            } else {
                // The key-mismatch code becomes the wrong-words message. Any other error text is
                // shown as it arrives.
                showError("WALLET_KEY_MISMATCH".equals(err) ? LocaleController.getString(R.string.WalletImportWrongWords) : err);
            }
        });
    }

    private void showError(String text) {
        error = text;
        // listView can be null before the view exists; then only the text is kept.
        if (listView != null) {
            listView.adapter.update(false);
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        // Long presses are not handled.
        return false;
    }
}
