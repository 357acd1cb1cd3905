/*
 * Checks how OpenPaymentFragment totals the chosen notices against a credit of RM 200.00. The
 * total is rounded to five cents. The pay button reads PAY NOW when the credit covers the total,
 * INSUFFICIENT AMOUNT when it does not, and ADD TO PAY when nothing is chosen.
 */
package cst.mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenPaymentFragmentRulesTest extends PortalTestBase {

    @Test
    public void totalRoundsToFiveCentsAndSetsThePayButtonAgainstTheCredit() throws Exception {
        logIn();
        MainActivity activity = openTab(R.id.btn_tab_open_payment);
        await(() -> text(activity, R.id.txt_available_balance).equals("RM 200.00"));
        TextView total = activity.findViewById(R.id.txt_selected_amount);
        Button pay = activity.findViewById(R.id.btn_pay_now);
        OpenPaymentFragment fragment = OpenPaymentFragment.getInstance();

        fragment.AddOpenPaymentNotice("Parking Offence Compound", "N1", "MCC", "2026-12-01", "10.02", "0.00", "ABC123", "S.9", "2", "0", "0.00");
        // 10.02 rounds to the nearest five cents, 10.00, which the credit covers.
        assertEquals("RM 10.00", total.getText().toString());
        assertEquals("PAY NOW", pay.getText().toString());
        assertTrue(pay.isEnabled());

        fragment.AddOpenPaymentNotice("Parking Offence Compound", "N2", "MCC", "2026-12-01", "190.00", "0.06", "ABC123", "S.9", "2", "0", "0.00");
        // The three amounts sum to 200.08, which rounds to 200.10 and so exceeds the 200.00
        // credit.
        assertEquals("RM 200.10", total.getText().toString());
        assertEquals("INSUFFICIENT AMOUNT", pay.getText().toString());
        assertFalse(pay.isEnabled());

        fragment.selected_notices = new JSONArray();
        fragment.CalculateTotal();
        assertEquals("RM 0.00", total.getText().toString());
        assertEquals("ADD TO PAY", pay.getText().toString());
        assertFalse(pay.isEnabled());
    }
}
