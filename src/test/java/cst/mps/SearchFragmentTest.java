/*
 * Checks the search screen held in MainActivity's main_container. Once its over-parking compound
 * rate reads 30.0, a search with a blank registration number starts no activity. A filled-in
 * number starts SearchResultActivity with that number and the rate as extras.
 */
package cst.mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest extends PortalTestBase {

    @Test
    public void vehicleNumberOpensResultsWithThePortalsRateAndBlankDoesNothing() throws Exception {
        logIn();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The rate arrives after setup. The test polls until the fragment's field holds 30.0
        // before clicking, because the last assertion expects that value in the extra.
        await(() -> ((SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container))
                .over_parking_compound_rate == 30.0);

        activity.findViewById(R.id.btn_search).performClick();
        // getNextStartedActivity pops the queue of started intents, so the check after the second
        // click sees only what that click started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.txt_registration_no)).setText("WXY1234");
        activity.findViewById(R.id.btn_search).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("WXY1234", started.getStringExtra("car_registration_no"));
        assertEquals(30.0, started.getDoubleExtra("over_parking_compound_rate", 0), 0);
    }
}
