/*
 * Drives LoginActivity through its form against the portal that PortalTestBase starts.
 * typeAndLogIn fills both fields and clicks the button, and each test then waits on the main
 * Looper for the outcome. The tests cover a login that stores the token and opens MainActivity, a
 * refused password that only shows the portal's error, and an empty field caught before any
 * request.
 */
package cst.mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher against the portal stand-in; run alone, this class is the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends PortalTestBase {

    private LoginActivity typeAndLogIn(String email, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.txt_email)).setText(email);
        ((EditText) activity.findViewById(R.id.txt_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void logsInStoresTheTokenAndOpensTheMainScreen() throws Exception {
        LoginActivity activity = typeAndLogIn("driver@example.com", "secret123");
        // isFinishing turns true only after openMain, which runs after the token is stored, so
        // this waits out the whole success path.
        await(() -> activity.isFinishing());

        // Setting the inherited token field lets credit() query the portal with the token the app
        // stored, showing that it is a live one.
        token = new DBHelper(activity).getAllTokens().get(0);
        assertEquals("200.00", credit());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // With the token stored, the next start skips the form.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void wrongPasswordShowsThePortalsErrorAndStoresNothing() throws Exception {
        LoginActivity activity = typeAndLogIn("driver@example.com", "wrong");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("Invalid email or password.", dialogMessage());
        assertTrue(new DBHelper(activity).getAllTokens().isEmpty());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void emptyFieldShowsADialogAndSendsNothing() throws Exception {
        LoginActivity activity = typeAndLogIn("driver@example.com", "");
        // With nothing sent there is no reply to await, so the test sleeps briefly and drains the
        // Looper to let any stray response arrive.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // A request would have brought the portal's refusal in a second dialog.
        assertEquals("Please enter your email and password.", dialogMessage());
        assertTrue(new DBHelper(activity).getAllTokens().isEmpty());
    }
}
