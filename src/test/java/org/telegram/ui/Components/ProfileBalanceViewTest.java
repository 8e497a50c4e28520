/*
 * Checks that ProfileBalanceView reads 0 before any balance is set, and that 1234500000001 reads
 * as 1,234.500000001, with nine decimal places and comma-grouped thousands.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileBalanceViewTest {

    @Test
    public void balanceReadsInGramsWithGroupedThousands() {
        ProfileBalanceView view = new ProfileBalanceView(RuntimeEnvironment.getApplication(), null);
        assertEquals("Balance: 0", view.getContentDescription().toString());
        view.setBalance(1234500000001L);
        assertEquals("Balance: 1,234.500000001", view.getContentDescription().toString());
    }
}
