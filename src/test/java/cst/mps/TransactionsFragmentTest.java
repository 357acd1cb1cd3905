/*
 * Opens the transactions tab of MainActivity and checks the fragment's adapter. It expects the 14
 * transactions newest first, ten per page with more loaded on scroll. Tapping a filter button
 * (payment, reload, all) must reload from that filter's first page. A load that fails must show a
 * dialog and hide the loading layout.
 */
package cst.mps;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TransactionsFragmentTest extends PortalTestBase {

    /**
     * Polls until the adapter exists and holds count rows whose first row has the given type, then
     * checks every row. A null kind skips the type checks, since the "all" view mixes kinds.
     */
    private static void assertKinds(TransactionsFragment fragment, int count, String kind) throws Exception {
        await(() -> fragment.adapter != null && fragment.adapter.getCount() == count
                && (kind == null || fragment.adapter.getItem(0).getString("type").equals(kind)));
        for (int i = 0; kind != null && i < count; i++) {
            assertEquals(kind, fragment.adapter.getItem(i).getString("type"));
        }
    }

    @Test
    public void listsEachKindNewestFirstAndPagesOnScroll() throws Exception {
        logIn();
        MainActivity activity = openTab(R.id.btn_tab_transactions);
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof TransactionsFragment);
        TransactionsFragment fragment = (TransactionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);

        assertKinds(fragment, 10, null);
        // The highest id, 14, leads the first page. Id 1 ends the list once the scroll has added
        // the last four rows.
        assertEquals(14, fragment.adapter.getItem(0).getInt("id"));
        ListView list = activity.findViewById(R.id.lv_transactions);
        list.setSelection(9);
        assertKinds(fragment, 14, null);
        assertEquals(1, fragment.adapter.getItem(13).getInt("id"));

        // A new filter pages from its own start, though its first page ends at the same length.
        activity.findViewById(R.id.btn_transaction_payment).performClick();
        assertKinds(fragment, 10, "payment");
        list.setSelection(9);
        // Payment has 11 rows, so only this paged count, 11 rather than 14, shows that the filter
        // was applied.
        assertKinds(fragment, 11, "payment");
        activity.findViewById(R.id.btn_transaction_reload).performClick();
        assertKinds(fragment, 3, "reload");
        activity.findViewById(R.id.btn_transaction_all).performClick();
        assertKinds(fragment, 10, null);

        // Tapping the filter shown loads it afresh rather than adding a page again.
        list.setSelection(9);
        assertKinds(fragment, 14, null);
        activity.findViewById(R.id.btn_transaction_all).performClick();
        assertKinds(fragment, 10, null);
    }

    @Test
    public void replyWithoutAReadableBodyShowsADialog() throws Exception {
        logIn();
        portalFails(502, "{");
        MainActivity activity = openTab(R.id.btn_tab_transactions);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog alone does not show that loading ended, so the loading layout must also be
        // GONE rather than left showing behind the dialog.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
    }
}
