package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.telegram.ui.Wallet.PasswordRequestTest.find;

import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

/** The recipient field: an address alone is named a GRAM wallet address, and its short form becomes chips. */
@RunWith(RobolectricTestRunner.class)
public class WalletRecipientViewTest {

    private static final String ADDRESS = "UQDN4xvT1mdBtHsGqc0On8BKYtsyPrE3btqBSpasVC2SMZPB";

    @Test
    public void anAddressBecomesChips() {
        WalletRecipientView field = new WalletRecipientView(RuntimeEnvironment.getApplication(), null, () -> {}, () -> {});
        field.setRecipient(null, ADDRESS);
        assertEquals(View.VISIBLE, field.getVisibility());
        assertFalse(field.isClickable());
        assertTrue(find(field, TextView.class, LocaleController.getString(R.string.WalletGramWalletAddress)) != null);

        TransactionCell.SmartWalletAddressFormatter formatter = new TransactionCell.SmartWalletAddressFormatter();
        formatter.add(ADDRESS);
        formatter.done();
        String shortAddress = formatter.format(ADDRESS);
        CharSequence chips = WalletAddressChipsSpan.of(ADDRESS, shortAddress, null);
        assertTrue(WalletAddressChipsSpan.isChips(chips));
        assertEquals(shortAddress, chips.toString());
        TextPaint paint = new TextPaint();
        paint.setTextSize(40);
        // three chips are wider than the short form's text
        WalletAddressChipsSpan span = ((android.text.Spanned) chips).getSpans(0, chips.length(), WalletAddressChipsSpan.class)[0];
        assertTrue(span.getSize(paint, chips, 0, chips.length(), null) > paint.measureText(shortAddress));

        // a short form of another address stays text
        assertFalse(WalletAddressChipsSpan.isChips(WalletAddressChipsSpan.of(ADDRESS, "EQAB\u2026MZPB", null)));
        field.setRecipient(null, null);
        assertEquals(View.GONE, field.getVisibility());
    }
}
