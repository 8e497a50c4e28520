/*
 * Walks the send flow from the sender-select screen to the amount screen and checks how
 * WalletRecipientView presents its target. It uses PasswordRequestTest's find and waitUntil, where
 * find matches views by exact text or takes null to match any. For a typed address the field is
 * visible and not clickable and is labeled as a GRAM wallet address. Its short form, the first and
 * last four characters around an ellipsis, is drawn by a WalletAddressChipsSpan that is wider than
 * the plain text. Presenting the amount screen for a user instead makes the field clickable and
 * shows the user's name.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.Wallet.PasswordRequestTest.find;
import static org.telegram.ui.Wallet.PasswordRequestTest.waitUntil;

import android.text.Spanned;
import android.text.TextPaint;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ServerStandIn;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

/** The send screen's recipient: a typed address is named a GRAM wallet address and its short form shows as chips; a user shows by name. */
@RunWith(RobolectricTestRunner.class)
public class WalletRecipientViewTest {

    private static final String ADDRESS = "UQDN4xvT1mdBtHsGqc0On8BKYtsyPrE3btqBSpasVC2SMZPB";

    @Test
    public void aTypedAddressShowsAsChipsAndAUserByName() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        WalletSendSelectSender select = new WalletSendSelectSender();
        activity.presentFragment(select);
        String next = LocaleController.getString(R.string.WalletContinue);
        waitUntil(() -> find(select.getFragmentView(), TextView.class, next) != null);
        find(select.getFragmentView(), EditText.class, null).setText(ADDRESS);
        find(select.getFragmentView(), TextView.class, next).performClick();
        // Continue pushes the amount screen at once, so it is on top without waiting.
        assertTrue(LaunchActivity.getLastFragment() instanceof WalletSendEnterAmount);

        View root = LaunchActivity.getLastFragment().getFragmentView();
        waitUntil(() -> find(root, WalletRecipientView.class, null) != null);
        WalletRecipientView field = find(root, WalletRecipientView.class, null);
        assertEquals(View.VISIBLE, field.getVisibility());
        assertFalse(field.isClickable());
        assertNotNull(find(field, TextView.class, LocaleController.getString(R.string.WalletGramWalletAddress)));
        TextView shortForm = find(root, TextView.class, "UQDN\u2026MZPB");
        assertTrue(WalletAddressChipsSpan.isChips(shortForm.getText()));
        // A paint with a fixed text size of 40 gives the span and the plain text the same measure
        // to compare.
        TextPaint paint = new TextPaint();
        paint.setTextSize(40);
        // three chips are wider than the short form's text
        CharSequence chips = shortForm.getText();
        WalletAddressChipsSpan span = ((Spanned) chips).getSpans(0, chips.length(), WalletAddressChipsSpan.class)[0];
        assertTrue(span.getSize(paint, chips, 0, chips.length(), null) > paint.measureText(chips.toString()));
        // a short form of another address stays text
        assertFalse(WalletAddressChipsSpan.isChips(WalletAddressChipsSpan.of(ADDRESS, "EQAB\u2026MZPB", null)));

        // Builds a TLRPC user from ServerStandIn's record with id 1003, to open the amount screen
        // for a person instead of an address.
        TLRPC.User vera = ServerStandIn.getInstance().user(ServerStandIn.getInstance().users.get(1003L));
        WalletSendEnterAmount toUser = new WalletSendEnterAmount(vera);
        activity.presentFragment(toUser);
        waitUntil(() -> find(toUser.getFragmentView(), WalletRecipientView.class, null) != null);
        WalletRecipientView userField = find(toUser.getFragmentView(), WalletRecipientView.class, null);
        assertTrue(userField.isClickable());
        assertNotNull(find(userField, TextView.class, UserObject.getUserName(vera)));
    }
}
