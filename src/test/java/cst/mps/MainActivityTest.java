/*
 * Checks that the main screen opens on SearchFragment and that each tab button puts its own
 * fragment into main_container. It ends on Search again to show that a tab can be revisited.
 */
package cst.mps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PortalTestBase {

    private Class<?> shown(MainActivity activity) {
        // Fragment commits run later on the main Looper, so it is drained before findFragmentById
        // can see the latest replace.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass();
    }

    @Test
    public void eachTabShowsItsFragmentSearchFirst() throws Exception {
        // The token is stored before the activity opens, as it would be after a real login.
        logIn();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(SearchFragment.class, shown(activity));

        activity.findViewById(R.id.btn_tab_open_payment).performClick();
        assertEquals(OpenPaymentFragment.class, shown(activity));
        activity.findViewById(R.id.btn_tab_transactions).performClick();
        assertEquals(TransactionsFragment.class, shown(activity));
        activity.findViewById(R.id.btn_tab_more).performClick();
        assertEquals(MoreItemFragment.class, shown(activity));
        activity.findViewById(R.id.btn_tab_search).performClick();
        assertEquals(SearchFragment.class, shown(activity));
    }
}
