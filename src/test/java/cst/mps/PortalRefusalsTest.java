/*
 * Checks two refusals by the portal and what the app shows for them. In one, a payment on the
 * search results is refused because a direct checkout spent the credit meanwhile. In the other, a
 * screen is opened with a token the portal does not know.
 */
package cst.mps;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the app shows when the portal refuses. */
@RunWith(RobolectricTestRunner.class)
public class PortalRefusalsTest extends PortalTestBase {

    @Test
    public void creditSpentMeanwhileRefusesThePaymentAndKeepsTheCompound() throws Exception {
        logIn();
        SearchResultActivity activity = searchResults("ABC123");
        ListView list = activity.findViewById(R.id.result_list_view);
        await(() -> list.getChildCount() > 0
                && text(activity, R.id.txt_available_balance).equals("RM 200.00"));

        // The discounted row adds what is payable, 40.00, not its 50.00 before the discount.
        list.getChildAt(0).findViewById(R.id.cbx_select).performClick();
        assertEquals("RM 40.00", text(activity, R.id.txt_selected_amount));
        // A direct checkout of 190.00 leaves 10.00, less than the 40.00 selected.
        call("POST", "api/cart/checkoutPonOpen?token=" + token, "{\"compoundList\": [{\"pa_no\": \"X1\", \"pa_amount\": \"190.00\"}]}");

        activity.findViewById(R.id.btn_pay_now).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> dialogMessage().equals("Insufficient credit."));
        // The credit stays at 10.00 and the vehicle still has all three compounds, so the refused
        // payment took nothing.
        assertEquals("10.00", credit());
        assertEquals(3, call("GET", "api/pa/getCompound/ABC123?paginate=10&token=" + token, null).getJSONArray("data").length());
    }

    @Test
    public void unknownTokenShowsThePortalsError() throws Exception {
        // Stored without logging in, so the Transactions tab's first request to the portal carries
        // this token.
        new DBHelper(RuntimeEnvironment.getApplication()).insertToken("not-a-token");
        MainActivity activity = openTab(R.id.btn_tab_transactions);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Invalid token, please log in again.", dialogMessage());
    }
}
