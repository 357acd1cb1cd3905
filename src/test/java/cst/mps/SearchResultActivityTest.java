/*
 * Drives SearchResultActivity against the portal for vehicles WXY1234 and NONE1. It reads the
 * title's "shown / total" counter, the balance and selected-amount fields, and dialog messages.
 * The first test pages to all 12 compounds, checks two rows and pays them, then compares the
 * portal's remaining list with the reloaded screen. The other two tests cover a page load that
 * fails and a vehicle with no compounds.
 */
package cst.mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest extends PortalTestBase {

    /**
     * getChildAt counts from the first visible row, not from the adapter position, so the list is
     * scrolled back to position 0 before rows are checked.
     */
    private static void check(ListView list, int row) {
        list.getChildAt(row).findViewById(R.id.cbx_select).performClick();
    }

    @Test
    public void pagesChecksAndPaysCompoundsThenListsOnlyTheUnpaid() throws Exception {
        logIn();
        SearchResultActivity activity = searchResults("WXY1234");
        ListView list = activity.findViewById(R.id.result_list_view);
        await(() -> activity.getTitle().toString().equals("Result for WXY1234 ( 10 / 12 )"));
        await(() -> text(activity, R.id.txt_available_balance).equals("RM 200.00"));

        // Selecting row 9, the last of the first ten, is expected to load the next page, after
        // which the title reads 12 of 12.
        list.setSelection(9);
        await(() -> activity.getTitle().toString().equals("Result for WXY1234 ( 12 / 12 )"));
        list.setSelection(0);
        await(() -> list.getFirstVisiblePosition() == 0);

        // 30.00 + 15.02 shows rounded to the nearest 0.05
        check(list, 0);
        check(list, 1);
        assertEquals("RM 45.00", text(activity, R.id.txt_selected_amount));
        Button pay = activity.findViewById(R.id.btn_pay_now);
        assertTrue(pay.isEnabled());
        assertEquals("PAY NOW", pay.getText().toString());

        pay.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> dialogMessage().startsWith("Payment"));
        // The message carries the exact sum, 30.00 + 15.02 = 45.02, not the 45.00 shown, so the
        // credit falls from 200.00 to 154.98.
        assertEquals("Payment of RM 45.02 successful.", dialogMessage());
        assertEquals("154.98", credit());
        // Asks the portal directly with 20 per page, so everything left fits on one page: 12 − 2 =
        // 10 compounds.
        JSONObject left = call("GET", "api/pa/getCompound/WXY1234?paginate=20&token=" + token, null);
        assertEquals(10, left.getJSONArray("data").length());
        assertFalse(left.toString().contains("MCC001001") || left.toString().contains("MCC001002"));

        // The reload shows the first page of what is left, none checked.
        await(() -> activity.getTitle().toString().equals("Result for WXY1234 ( 10 / 10 )"));
        assertEquals(10, activity.adapter.getCount());
        assertEquals("MCC001003", activity.adapter.getItem(0).getString("compound_no"));
        await(() -> list.getChildCount() > 0);
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.cbx_select)).isChecked());
    }

    @Test
    public void nextPageWithoutAReadableReplyShowsTheTimeoutAndAddsNoRows() throws Exception {
        logIn();
        SearchResultActivity activity = searchResults("WXY1234");
        await(() -> activity.getTitle().toString().equals("Result for WXY1234 ( 10 / 12 )"));

        // From here the portal replies with status 502 and a body that is not complete JSON, so
        // the next page fails and the ten rows already shown stay.
        portalFails(502, "{");
        ((ListView) activity.findViewById(R.id.result_list_view)).setSelection(9);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Searching time out, please retry.", dialogMessage());
        assertEquals(10, activity.adapter.getCount());
    }

    @Test
    public void vehicleWithoutCompoundsShowsNoResult() throws Exception {
        logIn();
        searchResults("NONE1");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No result found.", dialogMessage());
    }
}
