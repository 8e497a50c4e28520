/*
 * Lets the user set a two-step verification password through two hidden-text fields and a button,
 * all built as list items. A tap on the button checks that the first field is not empty and
 * matches the second. A matching password is hashed with a fresh random 16-byte salt and sent in
 * an account.updatePasswordSettings request, while the saving flag blocks repeat taps and turns
 * the button label to a loading text. On a true answer it posts didSetOrRemoveTwoStepPassword with
 * a state marked has_password and closes; otherwise the error text replaces the info line under
 * the fields.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Sets up the account's two-step verification password: the user types it twice, the server keeps
 * it, and the screens waiting on didSetOrRemoveTwoStepPassword learn the new state.
 */
public class TwoStepVerificationSetupActivity extends UniversalFragment {

    /**
     * Item id of the set button; onClick ignores taps on any other item.
     */
    private static final int BUTTON_SET = 1;

    private EditText passwordEdit;
    private EditText repeatEdit;
    /**
     * The last validation or server error; fillItems shows it in place of the info text.
     */
    private String error;
    /**
     * True from sending the request until its answer arrives; it blocks repeat submits and
     * switches the button label to Loading.
     */
    private boolean saving;

    /** The screens open it as type 6 with no current password: setting a new one. */
    public TwoStepVerificationSetupActivity(int type, TL_account.Password currentPassword) {
    }

    /**
     * Builds one password field with 16dp theme-colored text, 21dp side padding and 12dp vertical
     * padding; the password variation hides the typed characters.
     */
    private EditText passwordField(Context context, int hint) {
        EditText edit = new EditText(context);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        edit.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edit.setHint(LocaleController.getString(hint));
        edit.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(12), AndroidUtilities.dp(21), AndroidUtilities.dp(12));
        return edit;
    }

    @Override
    public View createView(Context context) {
        // Both fields must exist before the list fills, since fillItems adds these same instances
        // as custom items.
        passwordEdit = passwordField(context, R.string.TwoStepPasswordEnter);
        repeatEdit = passwordField(context, R.string.TwoStepPasswordRepeat);
        return super.createView(context);
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.TwoStepPasswordTitle);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asCustom(passwordEdit));
        items.add(UItem.asCustom(repeatEdit));
        items.add(UItem.asShadow(error != null ? error : LocaleController.getString(R.string.TwoStepPasswordInfo)));
        items.add(UItem.asButton(BUTTON_SET, LocaleController.getString(saving ? R.string.Loading : R.string.TwoStepPasswordSet)));
    }

    /**
     * Hex of the password's SHA-256 digest; a failure to get the digest is rethrown as an
     * unchecked IllegalStateException.
     */
    static String hash(String password) {
        try {
            return Utilities.bytesToHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The two-step password's hash, as hex: PBKDF2 with HMAC-SHA-512 over it and its salt, 100,000 rounds. */
    static String hash(String password, byte[] salt) {
        try {
            // A 256-bit key gives 32 bytes, so the returned hex string is 64 characters.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 100000, 256);
            return Utilities.bytesToHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id != BUTTON_SET || saving) {
            return;
        }
        String password = passwordEdit.getText().toString();
        if (password.isEmpty()) {
            showError(LocaleController.getString(R.string.TwoStepPasswordEmpty));
            return;
        }
        if (!password.equals(repeatEdit.getText().toString())) {
            showError(LocaleController.getString(R.string.TwoStepPasswordMismatch));
            return;
        }
        // The flag is set and the list refreshed before sending, so the button reads Loading and a
        // second tap returns early.
        saving = true;
        listView.adapter.update(false);
        TL_account.updatePasswordSettings req = new TL_account.updatePasswordSettings();
        // A new 16 random bytes are drawn on each attempt, and the salt travels in the request
        // beside the hash made from it.
        req.new_salt = new byte[16];
        Utilities.random.nextBytes(req.new_salt);
        req.new_password_hash = hash(password, req.new_salt);
        // The answer callback runs on the UI thread, so the fields, flags and list can be touched
        // directly.
        getConnectionsManager().sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            // Cleared whatever the answer is, so a failed attempt can be retried.
            saving = false;
            if (res instanceof TLRPC.TL_boolTrue) {
                // Listeners learn only that a password now exists; the other fields of this state
                // stay at their defaults.
                TL_account.Password state = new TL_account.Password();
                state.has_password = true;
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.didSetOrRemoveTwoStepPassword, state);
                finishFragment();
            } else {
                // Shows the server's error text when there is one, else a generic message.
                showError(err != null ? err.text : LocaleController.getString(R.string.ErrorOccurred));
            }
        });
    }

    private void showError(String text) {
        error = text;
        // The list may not exist yet; the error is then kept and shown when the items are next
        // filled.
        if (listView != null) {
            listView.adapter.update(false);
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}
