/*
 * Lets the user set or remove a local numeric passcode from a list screen. fillItems shows either
 * the two entry fields and a set button, or a turn-off button, depending on whether the passcode
 * preferences file holds a hash key. onClick writes or removes that key and rebuilds the list, so
 * the screen flips between its two states.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

import java.util.ArrayList;

/**
 * The app's local passcode: sets one (typed twice, kept as a hash on this device) or turns it off.
 */
public class PasscodeActivity extends UniversalFragment {

    /**
     * Item ids that onClick compares with the tapped item's id.
     */
    private static final int BUTTON_SET = 1;
    private static final int BUTTON_OFF = 2;

    private EditText passcodeEdit;
    private EditText repeatEdit;
    /**
     * Message shown under the fields in place of the info text; a failed attempt sets it and a
     * successful one clears it.
     */
    private String error;

    /** The screen to open from a "Passcode" menu entry. */
    public static BaseFragment determineOpenFragment() {
        return new PasscodeActivity();
    }

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("passcode", Context.MODE_PRIVATE);
    }

    private static boolean hasPasscode() {
        // Only the presence of the key counts, not its value.
        return preferences().contains("hash");
    }

    private EditText passcodeField(Context context, int hint) {
        EditText edit = new EditText(context);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        edit.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        // Numeric password input, so only digits are typed and they are shown masked.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        edit.setHint(LocaleController.getString(hint));
        edit.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(12), AndroidUtilities.dp(21), AndroidUtilities.dp(12));
        return edit;
    }

    @Override
    public View createView(Context context) {
        // fillItems adds these two fields as list items, so they are created before
        // super.createView runs.
        passcodeEdit = passcodeField(context, R.string.PasscodeEnter);
        repeatEdit = passcodeField(context, R.string.PasscodeRepeat);
        return super.createView(context);
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.Passcode);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        if (hasPasscode()) {
            items.add(UItem.asButton(BUTTON_OFF, LocaleController.getString(R.string.PasscodeTurnOff)));
            items.add(UItem.asShadow(LocaleController.getString(R.string.PasscodeIsOn)));
        } else {
            items.add(UItem.asCustom(passcodeEdit));
            items.add(UItem.asCustom(repeatEdit));
            items.add(UItem.asShadow(error != null ? error : LocaleController.getString(R.string.PasscodeInfo)));
            items.add(UItem.asButton(BUTTON_SET, LocaleController.getString(R.string.PasscodeSet)));
        }
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id == BUTTON_OFF) {
            preferences().edit().remove("hash").apply();
        } else if (item.id == BUTTON_SET) {
            String passcode = passcodeEdit.getText().toString();
            // The checks run in order: fewer than 4 characters, such as 123, fails first; 1234
            // against a repeat of 1235 then fails as a mismatch.
            if (passcode.length() < 4) {
                error = LocaleController.getString(R.string.PasscodeTooShort);
            } else if (!passcode.equals(repeatEdit.getText().toString())) {
                error = LocaleController.getString(R.string.PasscodeMismatch);
            } else {
                error = null;
                // Stores what TwoStepVerificationSetupActivity.hash returns for the passcode under
                // the hash key, then empties both fields.
                preferences().edit().putString("hash", TwoStepVerificationSetupActivity.hash(passcode)).apply();
                passcodeEdit.setText("");
                repeatEdit.setText("");
            }
        }
        // Rebuilds the items after every tap. This shows a new error, or switches between the form
        // and the turn-off button once the key was written or removed.
        listView.adapter.update(false);
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}
