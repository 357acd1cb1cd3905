/*
 * Runs the Open Payment tab end to end against the portal. Notices are keyed in on
 * OpenPaymentEntryActivity, listed on the tab, deleted with a long press and paid from the credit.
 * openEntry clicks the new-notice button and builds the entry screen from the started Intent,
 * addNotice fills in and submits one notice, and answer clicks a dialog button and drains the
 * Looper. Later tests replace the portal with fixed failing replies to check what the screens
 * show.
 */
package cst.mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenPaymentTest extends PortalTestBase {
    /**
     * Kept in a field because openEntry reads the Intent it started, and the added notices land on
     * its list.
     */
    MainActivity main;

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private OpenPaymentEntryActivity openEntry() throws Exception {
        main.findViewById(R.id.btn_new_open_payment).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric only records a started activity, so the Intent is built into a real one by
        // hand.
        OpenPaymentEntryActivity entry = Robolectric.buildActivity(OpenPaymentEntryActivity.class, intent).setup().get();
        Spinner amounts = entry.findViewById(R.id.amount_spinner);
        Spinner dates = entry.findViewById(R.id.date_spinner);
        // Both spinners fill from portal requests, so the entry screen is usable only once both
        // have items.
        await(() -> amounts.getCount() > 0 && dates.getCount() > 0);
        return entry;
    }

    private void addNotice(String number, int offence) throws Exception {
        OpenPaymentEntryActivity entry = openEntry();
        ((EditText) entry.findViewById(R.id.txt_notice_no)).setText(number);
        ((EditText) entry.findViewById(R.id.txt_vehicle_no)).setText("ABC123");
        ((Spinner) entry.findViewById(R.id.amount_spinner)).setSelection(offence);
        entry.findViewById(R.id.btn_open_payment_pay).performClick();
        // A valid notice closes the entry screen, and draining the Looper lets the tab show what
        // was added.
        assertTrue(entry.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entersNoticesDeletesOneAndPaysTheRestLessItsDiscount() throws Exception {
        logIn();
        main = openTab(R.id.btn_tab_open_payment);
        await(() -> text(main, R.id.txt_available_balance).equals("RM 200.00"));

        // The entry screen offers the payable dates and the offences of MCC only.
        OpenPaymentEntryActivity entry = openEntry();
        Spinner dates = entry.findViewById(R.id.date_spinner);
        Spinner amounts = entry.findViewById(R.id.amount_spinner);
        assertEquals(14, dates.getCount());
        assertEquals(LocalDate.now().toString(), dates.getItemAtPosition(0));
        assertEquals(2, amounts.getCount());
        assertEquals("RM 50.00\nS.5(1) Parking without coupon", amounts.getItemAtPosition(0));
        assertEquals("RM 100.00\nS.9 Parking on a yellow line", amounts.getItemAtPosition(1));
        // Submitting the empty form is refused with a dialog before anything is added.
        entry.findViewById(R.id.btn_open_payment_pay).performClick();
        assertEquals("Compound Number required.", dialogMessage());

        addNotice("MCC777001", 0);
        addNotice("MCC777002", 1);
        ListView list = main.findViewById(R.id.openpayment_list_view);
        assertEquals(2, list.getChildCount());
        assertEquals("MCC777001 - S.5(1)", text(main, R.id.lbl_notice_no));
        // 50.00 less its 20% discount, plus 100.00
        assertEquals("RM 140.00", text(main, R.id.txt_selected_amount));

        // Credit spent elsewhere meanwhile: the portal refuses, and the notices can be paid again.
        call("POST", "api/cart/checkoutPonOpen?token=" + token, "{\"compoundList\": [{\"pa_no\": \"X1\", \"pa_amount\": \"150.00\"}]}");
        Button pay = main.findViewById(R.id.btn_pay_now);
        pay.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialogMessage().contains("Insufficient credit."));
        assertTrue(pay.isEnabled());

        // The long-press listener is called directly on row 1, the second notice, and the
        // confirmation names its number.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        assertEquals("Are you sure to delete MCC777002 ?", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getCount());
        // Only the discounted first notice remains: 50.00 less 20% is 40.00.
        assertEquals("RM 40.00", text(main, R.id.txt_selected_amount));

        // The 50.00 left after the direct payment covers 40.00, so the button reads PAY NOW again.
        assertEquals("PAY NOW", pay.getText().toString());
        pay.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // No second payment can start while this one is on its way.
        assertFalse(pay.isEnabled());
        // Only this payment's reply shows, not the earlier refusal again.
        await(() -> dialogMessage().startsWith("Payment"));
        assertEquals("Payment of RM 40.00 successful.", dialogMessage());
        // 50.00 less the 40.00 paid leaves 10.00, and the paid notice is gone from the list.
        assertEquals("10.00", credit());
        assertEquals(0, list.getCount());
    }

    /**
     * Replaces the portal with replies that cannot be read as JSON, then with a readable one that
     * reports no success. Each time the loading overlay must be hidden and the notice kept.
     */
    @Test
    public void checkoutWithoutAReadableReplyShowsAnErrorAndKeepsTheNotice() throws Exception {
        logIn();
        main = openTab(R.id.btn_tab_open_payment);
        await(() -> text(main, R.id.txt_available_balance).equals("RM 200.00"));
        addNotice("MCC777001", 0);
        Button pay = main.findViewById(R.id.btn_pay_now);
        View loading = main.findViewById(R.id.loading_layout);

        // A truncated object and an empty body both fail to parse. After each, the pay button must
        // be enabled again so the loop's next click works.
        for (String body : new String[] {"{", ""}) {
            portalFails(502, body);
            pay.performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            await(() -> dialogMessage().equals("Payment failed, please retry."));
            assertEquals(View.GONE, loading.getVisibility());
            assertTrue(pay.isEnabled());
        }

        // A reply that doesn't say the payment succeeded is shown as an error too.
        portalFails(200, "{}");
        pay.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The dialog shows the reply's own body, {}.
        await(() -> dialogMessage().equals("{}"));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(1, ((ListView) main.findViewById(R.id.openpayment_list_view)).getCount());
    }

    /**
     * Breaks the portal before the entry screen opens, so its loading requests fail. The error
     * dialog must appear, the overlay must hide, and submitting is refused because no date or
     * amount could be chosen.
     */
    @Test
    public void entryScreenWhoseRequestsFailSaysSoAndAddsNothing() throws Exception {
        logIn();
        main = openTab(R.id.btn_tab_open_payment);
        await(() -> text(main, R.id.txt_available_balance).equals("RM 200.00"));
        portalFails(502, "{");

        main.findViewById(R.id.btn_new_open_payment).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        OpenPaymentEntryActivity entry = Robolectric.buildActivity(OpenPaymentEntryActivity.class, intent).setup().get();
        // Every shown dialog is searched, not only the latest, since the rates error need not be
        // the last one shown.
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if ("Loading rates failed, please retry.".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(View.GONE, entry.findViewById(R.id.loading_layout).getVisibility());

        ((EditText) entry.findViewById(R.id.txt_notice_no)).setText("MCC777001");
        entry.findViewById(R.id.btn_open_payment_pay).performClick();
        assertEquals("Please select date and amount", dialogMessage());
        assertFalse(entry.isFinishing());
    }
}
