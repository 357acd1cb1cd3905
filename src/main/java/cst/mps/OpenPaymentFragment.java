/*
 * Keeps a list of open parking notices the user has picked, shows their rounded total against the
 * account credit, and pays them through two checkout requests. Other code reaches the live
 * fragment through getInstance and appends notices with AddOpenPaymentNotice, which recalculates
 * the total, the button state and the list adapter each time. Paying splits the list by notice
 * type into an over-parking batch and a compound batch and posts each batch to its own endpoint.
 * Each reply sets a completion flag or error_message, which checkPaymentProgress reads to choose
 * the dialog. A paid batch is removed from the list, so only unpaid notices remain for another
 * try.
 */
package cst.mps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenPaymentFragment extends Fragment {
    //DATA VARIABLE
    JSONArray selected_notices = new JSONArray();
    /**
     * Rebuilt by paySelectedNotice on each payment from the over-parking notices, using the field
     * names the over-parking checkout expects; emptied again after that checkout succeeds.
     */
    JSONArray selected_overparking = new JSONArray();
    /**
     * Compound counterpart of selected_overparking, rebuilt per payment and emptied after the
     * compound checkout succeeds.
     */
    JSONArray selected_compound = new JSONArray();
    /**
     * Sum of notice_amount plus gst over selected_notices, rounded to 0.05 by CalculateTotal.
     */
    Double selected_total_amount = 0.00;
    /**
     * Last credit parsed from the user detail reply; stays 0.00 until that reply arrives, and
     * stays 0.00 when no token is stored.
     */
    Double account_balance = 0.00;
    /**
     * First stored token, appended as a query parameter to every request this fragment makes.
     */
    String token = "";
    /**
     * Taken from the "success" field of whichever checkout reply came last; shown only once both
     * parts are done.
     */
    String payment_message ="";
    /**
     * Non-empty means a checkout reported an error; checkPaymentProgress shows it and then sets it
     * back to empty.
     */
    String error_message ="";
    /**
     * True once the over-parking part is paid or had nothing to pay; the success dialog needs this
     * and compound_payment_completed both true.
     */
    Boolean overparking_payment_completed = false;
    Boolean compound_payment_completed = false;

    //View
    TextView txt_available_credit;
    TextView txt_selected_notice_amount;
    Button btn_new_notice;
    Button btn_pay_now;
    ListView openpayment_list_view;

    /**
     * Replaced by a new adapter on every CalculateTotal call, built over the array
     * selected_notices refers to at that moment.
     */
    OpenPaymentAdapter adapter;
    //SQLITE
    DBHelper mydb;

    /**
     * Set in onCreateView, so getInstance returns the fragment whose view was created last, or
     * null before any.
     */
    private static OpenPaymentFragment sFragment;

    private AnimationDrawable loadingViewAnim = null;
    private TextView loadigText = null;
    private ImageView loadigIcon = null;
    private LinearLayout loadingLayout = null;


    /**
     * Appends one notice as a JSON object of strings, storing the amount under notice_amount, the
     * key that CalculateTotal and paySelectedNotice read. The recalculation also refreshes the
     * list and the pay button, so onCreateView must have run first because CalculateTotal uses its
     * views. If building the object throws, nothing is appended and nothing is recalculated.
     */
    public void AddOpenPaymentNotice(
            String notice_type,
            String notice_no,
            String city,
            String notice_date,
            String amount,
            String gst,
            String vehicle_no,
            String offense,
            String offense_index,
            String discount_percentage,
            String discount_amount){
        try{
            JSONObject jso = new JSONObject();
            jso.put("notice_type",notice_type);
            jso.put("vehicle_no",vehicle_no);
            jso.put("notice_no",notice_no);
            jso.put("city",city);
            jso.put("notice_date",notice_date);
            jso.put("notice_amount",amount);
            jso.put("gst",gst);
            jso.put("offense",offense);
            jso.put("offense_index",offense_index);
            jso.put("discount_percentage",discount_percentage);
            jso.put("discount_amount",discount_amount);

            selected_notices.put(jso);
            System.out.println(selected_notices);
            CalculateTotal();

        }
        catch (JSONException ex){

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sFragment = this;
        View v = inflater.inflate(R.layout.fragment_open_payment, container, false);
        loadingLayout = (LinearLayout) v.findViewById(R.id.loading_layout);
        loadingLayout.setVisibility(View.GONE);
        loadigText = (TextView) v.findViewById(R.id.textView111);
        loadigText.setVisibility(View.GONE);
        loadigIcon = (ImageView) v.findViewById(R.id.imageView111);
        loadigIcon.setVisibility(View.GONE);

        // The spinner is an animation drawable set as the icon background; its handle is kept so
        // LoadingStart and LoadingEnd can start and stop it.
        loadigIcon.setBackgroundResource(R.anim.loading_animation);
        loadingViewAnim = (AnimationDrawable) loadigIcon.getBackground();

        openpayment_list_view = (ListView) v.findViewById(R.id.openpayment_list_view);
        // A long press asks for confirmation before removing that notice from the selection;
        // cancelling leaves the list untouched.
        openpayment_list_view.setOnItemLongClickListener(  new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                String note_no = "";
                try {
                    // The row position matches the index in selected_notices
                    // because the adapter is built straight from that array.
                    note_no  = selected_notices.getJSONObject(position).getString("notice_no");
                    alertDialogBuilder.setMessage("Are you sure to delete " +note_no+" ?");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Removes by the captured row position, then recalculates, which also
                        // binds a fresh adapter over the shortened array.
                        selected_notices.remove(position);
                        adapter.notifyDataSetChanged();
                        CalculateTotal();
                    }
                });

                alertDialogBuilder.setNegativeButton("Cancel", null);

                AlertDialog  alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return true;
            }
        });


        txt_available_credit = (TextView) v.findViewById(R.id.txt_available_balance);
        txt_selected_notice_amount = (TextView) v.findViewById(R.id.txt_selected_amount);
        btn_new_notice = (Button) v.findViewById(R.id.btn_new_open_payment);
        btn_new_notice.setBackgroundResource(R.drawable.round_button_gray);
        btn_new_notice.setTextColor(Color.parseColor("#FFFFFF"));
        btn_new_notice.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), OpenPaymentEntryActivity.class);
            startActivity(intent);
        }
        });

        btn_pay_now = (Button) v.findViewById(R.id.btn_pay_now);
        // The button starts enabled as ADD TO PAY; until CalculateTotal runs, a tap with an empty
        // list reaches the Nothing to pay dialog.
        btn_pay_now.setText("ADD TO PAY");
        btn_pay_now.setBackgroundResource(R.drawable.round_button_warning);
        btn_pay_now.setTextColor(Color.parseColor("#FFFFFF"));
        btn_pay_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    // Connectivity is checked first, then emptiness, and only then is confirmation
                    // asked; the message quotes the already formatted total, e.g. RM 12.35.
                    if(isNetworkAvailable()) {

                        if(selected_notices.length()>0) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setMessage("You are going to pay for notices with total of " + txt_selected_notice_amount.getText());

                            alertDialogBuilder.setPositiveButton("PAY", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Tapping PAY in this dialog is the only way into
                                    // paySelectedNotice.
                                    paySelectedNotice();
                                }
                            });

                            alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();

                        }
                        else{
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setMessage("Nothing to pay.");

                            alertDialogBuilder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                    else
                    {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle("No Network Connection");
                        alertDialogBuilder.setMessage("Please check your network setting and try again.");

                        alertDialogBuilder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
                catch(Exception ex){
                }
            }
        });

        // Only the first stored token is used. With none, token stays empty and the balance is
        // never fetched, so account_balance stays 0.00 and any non-zero total shows INSUFFICIENT
        // AMOUNT.
        mydb = new DBHelper(getActivity());
        ArrayList<String> tokens = mydb.getAllTokens();
        if (tokens.size() > 0) {
            token = tokens.get(0);
            try {
                getCreditBalance();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return v;
    }

    /**
     * Shows the loading layout and icon and runs the animation; the loading text stays hidden.
     */
    private void LoadingStart(){
        loadingLayout.setVisibility(View.VISIBLE);
        loadigIcon.setVisibility(View.VISIBLE);
        loadingViewAnim.start();
    }

    private void LoadingEnd(){
        loadingLayout.setVisibility(View.GONE);
        loadigIcon.setVisibility(View.GONE);
        loadingViewAnim.stop();
    }

    /**
     * Returns the fragment stored by the last onCreateView, letting other screens add notices to
     * it.
     */
    public static OpenPaymentFragment getInstance() {
        return sFragment;
    }

    /**
     * Fetches the current user's details with the stored token. Only a JSON object reply is used:
     * its data.user_credit string becomes account_balance and is shown as received. No
     * recalculation follows, so the pay button reflects a new balance only at the next
     * CalculateTotal call.
     */
    private void getCreditBalance() throws  JSONException {
        final JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    String balance = response.getJSONObject("data").getString("user_credit");

                    account_balance = Double.parseDouble(balance);
                    txt_available_credit.setText("RM " + balance);
                }
                catch (JSONException ex){

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                System.out.println(errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray json_data) {
                try {
                    System.out.println("<ARRAY CREDIT>" +json_data);
                    JSONObject object = (JSONObject) json_data.get(0);
             }
            catch (JSONException ex){

            }
        }

    };
        // Asynchronous GET; the handler above runs when the reply arrives.
        MPSRestClient.get("api/user/getCurrentUserDetail?token=" + token, null, responseHandler);

}

    /**
     * Sums amount plus gst of each selected notice, rounds to 0.05, then sets the total colour and
     * pay button by comparing with account_balance. E.g. notices of 10.00+0.60 and 5.00+0.30 give
     * 15.90; with balance 20.00 PAY NOW is enabled, and with balance 10.00 the button shows
     * INSUFFICIENT AMOUNT and is disabled.
     */
    public void CalculateTotal(){
        selected_total_amount = 0.00;
        for (int i=0; i < selected_notices.length(); i++) {
            try {
                JSONObject jso = selected_notices.getJSONObject(i);
                // A notice whose amount or gst is missing or not a number is skipped.
                selected_total_amount = selected_total_amount + (Double.parseDouble(jso.getString("notice_amount")) + Double.parseDouble(jso.getString("gst")));
            }
            catch(JSONException | NumberFormatException ex){

            }
        }

        // Round to the nearest 0.05
        selected_total_amount = (double)((long) (selected_total_amount * 20 + 0.5)) / 20;

        // The rounding above works on twentieths: 12.37 becomes 247.4+0.5, truncated to 247,
        // giving 12.35; 12.38 becomes 248.1, truncated to 248, giving 12.40.
        txt_selected_notice_amount.setText(String.format("RM %.2f", selected_total_amount));

        // Branches are tried in order: enough credit with at least one notice, then too little
        // credit, then an empty list. An empty list has total 0, so with a non-negative balance it
        // falls through to the third branch and the button is disabled.
        if((account_balance >= selected_total_amount) && (selected_notices.length() >0)){
            txt_selected_notice_amount.setTextColor(Color.parseColor("#5cb85c"));
            btn_pay_now.setBackgroundResource(R.drawable.round_button_green);
            btn_pay_now.setTextColor(Color.parseColor("#FFFFFF"));
            btn_pay_now.setText("PAY NOW");
            btn_pay_now.setEnabled(true);
        }
        else if(account_balance < selected_total_amount ) {
            txt_selected_notice_amount.setTextColor(Color.parseColor("#FF0000"));
            btn_pay_now.setBackgroundResource(R.drawable.round_button_error);
            btn_pay_now.setTextColor(Color.parseColor("#FFFFFF"));
            btn_pay_now.setText("INSUFFICIENT AMOUNT");
            btn_pay_now.setEnabled(false);
        }
        else if(selected_total_amount == 0.00 && selected_notices.length() ==0)
        {
            txt_selected_notice_amount.setTextColor(Color.parseColor("#FFFFFF"));
            btn_pay_now.setBackgroundResource(R.drawable.round_button_warning);
            btn_pay_now.setTextColor(Color.parseColor("#FFFFFF"));
            btn_pay_now.setText("ADD TO PAY");
            btn_pay_now.setEnabled(false);
        }

        // Rebuilding the adapter here lets callers that replace selected_notices refresh the list
        // just by calling this method.
        adapter = new OpenPaymentAdapter(getActivity().getApplicationContext(), selected_notices);
        openpayment_list_view.setAdapter(adapter);
    }

    /**
     * Splits the selection into the two checkout batches, then starts each checkout that has
     * notices. Its results come back only through the handlers and checkPaymentProgress.
     */
    private void paySelectedNotice(){
        selected_overparking = new JSONArray();
        selected_compound = new JSONArray();
        System.out.println(selected_notices);
        for (int p=0; p < selected_notices.length(); p++) {
            try{
                JSONObject jo = selected_notices.getJSONObject(p);

                // Notices whose type is neither of the two compared strings go into neither batch
                // and are not paid.
                if("Over Parking".equals(jo.getString("notice_type"))){

                    JSONObject newOP = new JSONObject();
                    // Over-parking entries use op_ field names and carry no vehicle, offence or
                    // discount fields.
                    newOP.put("city",jo.getString("city"));
                    newOP.put("op_no",jo.getString("notice_no"));
                    newOP.put("op_date",jo.getString("notice_date"));
                    newOP.put("op_amount",jo.getString("notice_amount"));
                    newOP.put("op_gst",jo.getString("gst"));

                    selected_overparking.put(newOP);
                }

                else if("Parking Offence Compound".equals(jo.getString("notice_type"))){
                    // Compound entries use pa_ field names and also carry the vehicle number,
                    // offence and both discount values.
                    JSONObject newCompound = new JSONObject();
                    newCompound.put("city",jo.getString("city"));
                    newCompound.put("pa_no",jo.getString("notice_no"));
                    newCompound.put("vehicle_no",jo.getString("vehicle_no"));
                    newCompound.put("pa_date",jo.getString("notice_date"));
                    newCompound.put("pa_amount",jo.getString("notice_amount"));
                    newCompound.put("offence",jo.getString("offense"));
                    newCompound.put("discount_amount",jo.getString("discount_amount"));
                    newCompound.put("discount_percentage",jo.getString("discount_percentage"));

                    selected_compound.put(newCompound);
                }
            }
            catch (Exception ex){
                // A notice missing any of the read keys throws on getString; it is logged and left
                // out of both batches.
                ex.printStackTrace();
            }
        }
        System.out.println(selected_compound);

        try{
            // A part with nothing to pay is marked completed at once, so checkPaymentProgress can
            // report success from the other part alone. E.g. two over-parking notices and no
            // compounds post only to the over-parking checkout, with compound_payment_completed
            // already true.
            if(selected_overparking.length() >0)
            {
                overparking_payment_completed=false;
                paySelectedOverParking();
            }
            else
                overparking_payment_completed=true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Both checkouts can be in flight at the same time, and their replies can arrive in either
        // order.
        try{
            if(selected_compound.length() >0)
            {
                compound_payment_completed=false;
                paySelectedCompound();
            }
            else
                compound_payment_completed=true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }
    /**
     * Drops the notices of one type once its checkout has paid them, so that the other checkout
     * failing leaves only its own notices to pay again.
     */
    private void removePaidNotices(String notice_type) {
        JSONArray unpaid = new JSONArray();
        for (int p = 0; p < selected_notices.length(); p++) {
            JSONObject jo = selected_notices.optJSONObject(p);
            if (!notice_type.equals(jo.optString("notice_type"))) {
                unpaid.put(jo);
            }
        }
        // The field is replaced rather than edited in place, so the list view shows the old array
        // until CalculateTotal binds a new adapter.
        selected_notices = unpaid;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Called from every checkout callback. The success dialog shows only once both parts are done,
     * and then payment_message is whichever response arrived last. A non-empty error_message shows
     * its own dialog once, and the unpaid notices can be paid again.
     */
    private void checkPaymentProgress(){
        // With both parts done, the whole selection is cleared. The flags go back to false only
        // when OK is tapped, ready for the next payment.
        if (overparking_payment_completed && compound_payment_completed) {
            LoadingEnd();
            selected_notices = new JSONArray();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(payment_message);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    overparking_payment_completed = false;
                    compound_payment_completed=false;

                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        // This check is independent of the success branch. CalculateTotal here restores the pay
        // button, which the checkout disabled, from the notices still listed. E.g. over-parking
        // paid and compound rejected: the over-parking notices are removed, this dialog shows, and
        // the compound notices stay ready to pay again.
        if (error_message.length()> 0) {
            LoadingEnd();
            CalculateTotal();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(error_message);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // Cleared after the dialog is shown, so a later callback does not show the same error
            // again.
            error_message = "";
        }
    }
    /**
     * Posts the over-parking batch as {"opList": [...]} to the over-parking checkout with the
     * token as a query parameter. Only a JSON object reply containing success marks this part
     * completed.
     */
    private void paySelectedOverParking() throws JSONException {
        // Each checkout shows the loading indicator and disables paying until its reply.
        LoadingStart();
        btn_pay_now.setEnabled(false);
        JSONObject jparams = new JSONObject();
        jparams.put("opList",selected_overparking);
        System.out.println(jparams);
        final JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                System.out.println(responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray json_data) {

            }
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try{
                    // A response without "success" throws, which skips setting the flag and shows
                    // the response as an error.
                    payment_message = response.getString("success");
                    // checkPaymentProgress runs before removePaidNotices. When this reply
                    // completes both parts, the list is already emptied and nothing is left to
                    // remove. Otherwise only the over-parking notices are stripped, and compound
                    // ones stay listed.
                    overparking_payment_completed=true;
                    checkPaymentProgress();
                    // Refreshes the credit after the deduction; that reply arrives later and
                    // updates only account_balance and its label.
                    getCreditBalance();
                    selected_overparking = new JSONArray();
                    removePaidNotices("Over Parking");
                    // Recalculates over the remaining notices and binds the list to the new array.
                    CalculateTotal();
                }
                catch(JSONException ex){
                    // A JSON object without success is handled as an error, with the whole reply
                    // as the message.
                    error_message = response.toString();
                    checkPaymentProgress();
                }
                catch(Exception ex){

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // an empty body arrives here as ""
                error_message = responseString.length() > 0 ? responseString : "Payment failed, please retry.";
                System.out.println(responseString);
                checkPaymentProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // errorResponse is null when there is no body that parses, e.g. on a timeout
                error_message = errorResponse != null ? errorResponse.toString() : "Payment failed, please retry.";
                System.out.println(errorResponse);
                checkPaymentProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                System.out.println(errorResponse);
                // The array reply itself becomes the error text shown by checkPaymentProgress.
                error_message = errorResponse.toString();
                checkPaymentProgress();
        }
        };

        // Asynchronous JSON POST; the handler above receives every outcome.
        MPSRestClient.jpost(getActivity(), "api/cart/checkoutOpOpen?token="+token, jparams, responseHandler);
    }


    /**
     * Same flow as paySelectedOverParking for the compound batch, posted as {"compoundList":
     * [...]} to the compound checkout. Its completion flag is compound_payment_completed, and on
     * success it strips only compound notices.
     */
    private void paySelectedCompound() throws JSONException {
        LoadingStart();
        btn_pay_now.setEnabled(false);
        JSONObject jparams = new JSONObject();
        jparams.put("compoundList",selected_compound);
        System.out.println(jparams);
        final JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                System.out.println(responseString);
            }
             @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray json_data) {

            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    System.out.println(response.toString());
                    payment_message = response.getString("success");
                    compound_payment_completed=true;
                    checkPaymentProgress();
                    getCreditBalance();
                    selected_compound = new JSONArray();
                    // Removes only compound notices; any over-parking notices still listed belong
                    // to the other checkout.
                    removePaidNotices("Parking Offence Compound");
                    CalculateTotal();
                }
                catch(JSONException ex){
                    // A reply object lacking success is shown in full as the error message.
                    error_message = response.toString();
                    checkPaymentProgress();
                }
                catch(Exception ex){

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // an empty body arrives here as ""
                error_message = responseString.length() > 0 ? responseString : "Payment failed, please retry.";
                System.out.println(responseString);
                checkPaymentProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // errorResponse is null when there is no body that parses, e.g. on a timeout
                error_message = errorResponse != null ? errorResponse.toString() : "Payment failed, please retry.";
                System.out.println(errorResponse);
                checkPaymentProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                System.out.println(errorResponse);
                // The array reply text becomes the error shown to the user.
                error_message = errorResponse.toString();
                checkPaymentProgress();
            }
        };

        // The endpoint differs from the over-parking one; the token is passed the same way.
        MPSRestClient.jpost(getActivity(),"api/cart/checkoutPonOpen?token="+token, jparams, responseHandler);

    }


}
