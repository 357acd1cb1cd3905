/*
 * Walks the More tab's list. Tapping an entry starts WebViewActivity with its page, the spacer row
 * starts nothing, and the log-out row asks for confirmation, then deletes the stored token and
 * returns to LoginActivity.
 */
package cst.mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreItemFragmentTest extends PortalTestBase {

    @Test
    public void entryOpensItsPageAndLogOutDeletesTheToken() throws Exception {
        logIn();
        MainActivity activity = openTab(R.id.btn_tab_more);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);

        // Row 1's Intent is built into a real WebViewActivity, so its title and the URL its
        // WebView loaded can be checked.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent page = shadowOf(activity).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        assertEquals("MPS Booth Location", web.getTitle().toString());
        assertEquals("http://portal.example/page/booth-location", shadowOf(web.web_view).getLastLoadedUrl());

        // The spacer row does nothing.
        list.performItemClick(null, 9, 9);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Position 10 is the log-out entry, just after the spacer at 9.
        list.performItemClick(null, 10, 10);
        assertEquals("Are you sure you want to log out?", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drained so that whatever the confirmation posted has run before the database and the
        // next started activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new DBHelper(activity).getAllTokens().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
