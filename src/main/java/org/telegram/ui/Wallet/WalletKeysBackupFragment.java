/*
 * Shows the secret phrase held on this device so the user can copy it, or offers an import when
 * the wallet cannot supply the phrase. Each onResume asks GramWallet for the phrase, copies its
 * words, closes it and rebuilds the list. fillItems then picks the word list or the import button
 * from the words and error fields that callback left. onClick works from the same two fields.
 */
package org.telegram.ui.Wallet;

import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

import java.util.ArrayList;

/**
 * The wallet's keys and backup: the 24 words of the secret phrase kept on this device, to write
 * down or copy; when the device holds none, a button restores them.
 */
public class WalletKeysBackupFragment extends UniversalFragment {

    private static final int BUTTON_COPY = 1;
    private static final int BUTTON_IMPORT = 2;

    private String[] words;
    private String error;

    @Override
    public void onResume() {
        super.onResume();
        GramWallet.getInstance(currentAccount).getSecretPhrase(false, false, (phrase, err) -> {
            // The words are cloned before phrase.close() below, so the fragment keeps its own
            // array whatever close does to the phrase.
            words = phrase != null ? phrase.words.clone() : null;
            error = err;
            if (phrase != null) {
                phrase.close();
            }
            // The callback can come before the list exists; fillItems reads the same fields when
            // the list is first built.
            if (listView != null) {
                listView.adapter.update(false);
            }
        });
    }

    @Override
    public void onFragmentDestroy() {
        // Drops the fragment's reference to the words when the screen goes away.
        words = null;
        super.onFragmentDestroy();
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.WalletKeysAndBackup);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        if (words != null) {
            items.add(UItem.asHeader(LocaleController.getString(R.string.WalletSecretWords)));
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < words.length; i++) {
                // Two words go on each row: even indexes end with two tabs and odd ones with a
                // newline, so 24 words make 12 rows such as "1. a\t\t2. b". The final trim removes
                // the trailing newline.
                text.append(i + 1).append(". ").append(words[i]).append(i % 2 == 0 ? "\t\t" : "\n");
            }
            items.add(UItem.asShadow(text.toString().trim()));
            items.add(UItem.asButton(BUTTON_COPY, LocaleController.getString(R.string.WalletCopyWords)));
            items.add(UItem.asShadow(LocaleController.getString(R.string.WalletSecretWordsInfo)));
        } else if (error != null) {
            items.add(UItem.asShadow(LocaleController.getString(R.string.WalletNoLocalBackup)));
            items.add(UItem.asButton(BUTTON_IMPORT, LocaleController.getString(R.string.WalletImport)));
        }
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id == BUTTON_COPY && words != null) {
            AndroidUtilities.addToClipboard(String.join(" ", words));
        } else if (item.id == BUTTON_IMPORT) {
            // The import screen gets the wallet's current public key through setMatchPublicKey.
            presentFragment(new WalletImportFragment().setMatchPublicKey(GramWallet.getInstance(currentAccount).getPublicKey()));
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}
