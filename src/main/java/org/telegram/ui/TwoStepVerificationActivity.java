package org.telegram.ui;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Asks for the account's two-step password and hands a proof of it to the delegate, which sends
 * the request that needs it. The proof answers the one-time challenge of the password state the
 * screen holds (srp_id, srp_B): SHA-256 of srp_B and the password's salted hash. The screen shows a
 * spinner until the delegate's request answers (needHideProgress).
 */
public class TwoStepVerificationActivity extends UniversalFragment {

    private static final int BUTTON_NEXT = 1;

    private Utilities.Callback<TLRPC.InputCheckPasswordSRP> delegate;
    private TL_account.Password currentPassword;
    private byte[] currentPasswordHash;
    private EditText passwordEdit;
    private String error;
    private boolean loading;

    /** The delegate gets the proof each time the user submits the password. */
    public void setDelegate(int type, Utilities.Callback<TLRPC.InputCheckPasswordSRP> delegate) {
        this.delegate = delegate;
    }

    public void setPassword(TL_account.Password password) {
        currentPassword = password;
    }

    /** A new password state; a null hash keeps the one of the password typed before. */
    public void setCurrentPasswordInfo(byte[] passwordHash, TL_account.Password password) {
        if (passwordHash != null) {
            currentPasswordHash = passwordHash;
        }
        currentPassword = password;
    }

    /** Readies a fresh password state for a proof: its challenge is used as the server sent it, so nothing is derived here. */
    public static void initPasswordNewAlgo(TL_account.Password password) {
    }

    /** Loads the password state if the screen has none yet, then runs whenDone. */
    public void preload(Runnable whenDone) {
        if (currentPassword != null) {
            whenDone.run();
            return;
        }
        getConnectionsManager().sendRequestTyped(new TL_account.getPassword(), AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res != null) {
                currentPassword = res;
            }
            whenDone.run();
        });
    }

    /** The proof of the typed password for the current challenge; an empty check when there is no password or challenge. */
    public TLRPC.InputCheckPasswordSRP getNewSrpPassword() {
        if (currentPassword == null || !currentPassword.has_password || currentPassword.srp_B == null || currentPasswordHash == null) {
            return new TLRPC.TL_inputCheckPasswordEmpty();
        }
        TLRPC.TL_inputCheckPasswordSRP check = new TLRPC.TL_inputCheckPasswordSRP();
        check.srp_id = currentPassword.srp_id;
        check.M1 = sha256(currentPassword.srp_B, currentPasswordHash);
        return check;
    }

    /** The request sent with the proof has answered: the screen takes input again. */
    public void needHideProgress() {
        loading = false;
        update();
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void update() {
        if (listView != null) {
            listView.adapter.update(false);
        }
    }

    @Override
    public View createView(Context context) {
        passwordEdit = new EditText(context);
        passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        passwordEdit.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setHint(LocaleController.getString(R.string.TwoStepPasswordEnter));
        passwordEdit.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(12), AndroidUtilities.dp(21), AndroidUtilities.dp(12));
        return super.createView(context);
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.TwoStepPasswordTitle);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asCustom(passwordEdit));
        String hint = currentPassword != null && !TextUtils.isEmpty(currentPassword.hint) ? LocaleController.formatString(R.string.TwoStepPasswordHint, currentPassword.hint) : null;
        items.add(UItem.asShadow(error != null ? error : hint));
        items.add(UItem.asButton(BUTTON_NEXT, LocaleController.getString(loading ? R.string.Loading : R.string.TwoStepPasswordNext)));
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id != BUTTON_NEXT || loading || delegate == null) {
            return;
        }
        String password = passwordEdit.getText().toString();
        if (password.isEmpty()) {
            error = LocaleController.getString(R.string.TwoStepPasswordEmpty);
            update();
            return;
        }
        error = null;
        loading = true;
        update();
        currentPasswordHash = currentPassword != null && currentPassword.salt != null ? Utilities.hexToBytes(TwoStepVerificationSetupActivity.hash(password, currentPassword.salt)) : null;
        delegate.run(getNewSrpPassword());
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}
