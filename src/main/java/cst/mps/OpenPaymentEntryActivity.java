/*
 * Collects an open-payment entry (type, city council, date, amount, notice and vehicle number) and
 * hands it to OpenPaymentFragment before closing. In onCreate the type and city spinners are
 * preset to their one real option and locked, and their item-selected listeners call
 * LoadDataFromServer. That method shows a loading overlay and starts two asynchronous REST
 * requests: one fills the date spinner, the other fills the amount spinner and the parallel
 * amount_selection list. Each success sets its own loaded flag and calls CheckLoadingProgress, so
 * the overlay hides only after both have arrived, while a failure hides it at once. The pay button
 * reads the selected date and the amount_selection entry at the amount spinner's position, applies
 * any compound discount, validates the fields and forwards the values.
 */
package cst.mps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenPaymentEntryActivity extends ActionBarActivity {

    Spinner type_spinner;
    Spinner city_spinner;
    Spinner date_spinner;
    Spinner amount_spinner;
    EditText txt_notice_no;
    EditText txt_vehicle_no;
    Button btn_open_payment_cancel;
    Button btn_open_payment_pay;

    /**
     * Frame animation taken from the loading icon's background in onCreate; LoadingStart and
     * LoadingEnd start and stop it together with the overlay's visibility.
     */
    private AnimationDrawable loadingViewAnim = null;
    private TextView loadigText = null;
    private ImageView loadigIcon = null;
    private LinearLayout loadingLayout = null;

    /**
     * Session token from the first row DBHelper returns; it stays empty when none is stored and is
     * appended as the token query parameter of every request URL.
     */
    String token = "";
    DBHelper mydb;

    /**
     * Set only by the date and rate success handlers; CheckLoadingProgress needs both to be true
     * before it hides the overlay.
     */
    Boolean getPayableDate_loaded = false;
    Boolean getPayableRate_loaded = false;

    /**
     * Index 0 of each array is a placeholder: the listeners ignore position 0 and the pay check
     * rejects it, so index 1 is the only real choice.
     */
    String[] notice_type = { "Select", "Parking Offence Compound" };
    String[] city = { "Select", "MCC" };

    ArrayList<String>  selectable_date = new ArrayList<String>();
    /**
     * One map per entry in the amount spinner, in the same order, so the spinner's selected
     * position indexes straight into this list. Keys are amount and gst, plus total for notices,
     * or offense, offense_index, descript and discount_percentage for compounds.
     */
    ArrayList<HashMap<String, String>> amount_selection = new ArrayList<HashMap<String, String> >();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_payment_entry);

        // The overlay starts hidden and LoadingStart shows it when a load begins.
        loadingLayout = (LinearLayout)findViewById(R.id.loading_layout);
        loadingLayout.setVisibility(View.GONE);

        loadigText = (TextView) findViewById(R.id.textView111);
        loadigText.setVisibility(View.GONE);

        loadigIcon = (ImageView) findViewById(R.id.imageView111);
        loadigIcon.setVisibility(View.GONE);
        // The background must be an animation-list drawable, because the next line casts it to
        // AnimationDrawable.
        loadigIcon.setBackgroundResource(R.anim.loading_animation);
        loadingViewAnim = (AnimationDrawable) loadigIcon.getBackground();

        city_spinner = (Spinner) findViewById(R.id.city_spinner);
        date_spinner = (Spinner) findViewById(R.id.date_spinner);
        amount_spinner = (Spinner) findViewById(R.id.amount_spinner);
        type_spinner = (Spinner) findViewById(R.id.type_spinner);

        OpenPaymentAmountAdapater notice_type_adapater = new OpenPaymentAmountAdapater(notice_type);
        type_spinner.setAdapter(notice_type_adapater);
        type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                String notice_type = type_spinner.getSelectedItem().toString();
                // Position 0 is the Select placeholder, so choosing it starts no request.
                if (position > 0) {
                    try {
                        LoadDataFromServer(notice_type);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        OpenPaymentAmountAdapater city_adapter = new OpenPaymentAmountAdapater(city);
        city_spinner.setAdapter(city_adapter);
        city_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Only the current type is passed on, since the rate response is filtered by city
                // when it arrives.
                if (position > 0) {
                    try {
                        LoadDataFromServer(type_spinner.getSelectedItem().toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        txt_notice_no = (EditText) findViewById(R.id.txt_notice_no);
        txt_vehicle_no = (EditText) findViewById(R.id.txt_vehicle_no);

        btn_open_payment_cancel = (Button) findViewById(R.id.btn_open_payment_cancel);
        btn_open_payment_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btn_open_payment_pay = (Button) findViewById(R.id.btn_open_payment_pay);
        btn_open_payment_pay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks run in a fixed order: type first, then a loaded date and amount, then notice
                // number, then city. Each failure shows a single dismiss-only dialog and leaves the
                // screen open.
                if (type_spinner.getSelectedItemPosition() > 0) {
                    // Before the dates and rates load, or when none is offered, nothing is selected.
                    if (amount_spinner.getSelectedItemPosition() < 0 || amount_selection.isEmpty() || date_spinner.getSelectedItem() == null) {
                        new AlertDialog.Builder(OpenPaymentEntryActivity.this).setMessage("Please select date and amount").setPositiveButton("Dismiss", null).show();
                        return;
                    }

                    String offense = "";
                    String offense_index = "";
                    String discount_percentage = "0.00";
                    String discount_amount = "0.00";

                    // This lookup depends on amount_selection and the amount spinner's entries
                    // being built in the same order; for example, position 2 is the third map the
                    // rate handler added.
                    HashMap<String, String> selected_amount = amount_selection.get(amount_spinner.getSelectedItemPosition());
                    System.out.println(selected_amount);
                    String amount = selected_amount.get("amount");
                    String gst = selected_amount.get("gst");

                    // Compound rates carry a discount. With amount 100 and discount_percentage 50,
                    // d_percentage is 0.5 and d_amount is 50.0, so discount_amount becomes "50.0"
                    // and amount becomes "50.0", since String.valueOf uses no fixed decimals. A
                    // non-numeric value makes parseDouble throw. Other types keep the offense
                    // fields empty and the discount at "0.00".
                    if(type_spinner.getSelectedItem().toString().equals("Parking Offence Compound")){
                        offense = selected_amount.get("offense");
                        offense_index = selected_amount.get("offense_index");
                        discount_percentage = selected_amount.get("discount_percentage");
                        double original_amount = Double.parseDouble(amount);
                        double d_percentage = Double.parseDouble(discount_percentage) / 100;
                        double d_amount = original_amount * d_percentage;
                        discount_amount = String.valueOf(d_amount);
                        amount = String.valueOf(original_amount - d_amount);
                    }


                    // The notice number must be non-empty, but the vehicle number is sent as
                    // typed, even when it is empty.
                    if(txt_notice_no.getText().length() > 0){
                        if(city_spinner.getSelectedItemPosition() > 0) {
                            // Hands eleven values to the object OpenPaymentFragment.getInstance()
                            // returns; the amount passed here is already net of any discount.
                            OpenPaymentFragment.getInstance().AddOpenPaymentNotice(
                                    type_spinner.getSelectedItem().toString(),
                                    txt_notice_no.getText().toString(),
                                    city_spinner.getSelectedItem().toString(),
                                    date_spinner.getSelectedItem().toString(),
                                    amount,
                                    gst,
                                    txt_vehicle_no.getText().toString(),
                                    offense,
                                    offense_index,
                                    discount_percentage,
                                    discount_amount
                            );
                            // The keyboard is dismissed from the notice field's window before
                            // finish() closes the screen.
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txt_notice_no.getWindowToken(), 0);
                            finish();                        }

                        else{
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OpenPaymentEntryActivity.this);
                            alertDialogBuilder.setMessage("Please select city council");
                            alertDialogBuilder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                    else{

                        // The message depends on the type: Parking Offence Compound asks for a
                        // compound number and every other type for a notice number.
                        String empty_message = "";
                        if(type_spinner.getSelectedItem().toString().equals("Parking Offence Compound")){
                            empty_message = "Compound Number required.";
                        }
                        else{
                            empty_message = "Notice Number required.";
                        }

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OpenPaymentEntryActivity.this);
                        alertDialogBuilder.setMessage(empty_message);
                        alertDialogBuilder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
                else{

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OpenPaymentEntryActivity.this);
                    alertDialogBuilder.setMessage("Please select type");
                    alertDialogBuilder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });

        mydb = new DBHelper(this);
        ArrayList<String> tokens = mydb.getAllTokens();
        if (tokens.size() > 0) {
            token = tokens.get(0);
        }
        // Selecting index 1 from code goes through the item-selected listeners above, which start
        // the load; disabling both spinners afterwards fixes type and city at their only real
        // values.
        type_spinner.setSelection(1);
        type_spinner.setEnabled(false);

        city_spinner.setSelection(1);
        city_spinner.setEnabled(false);
    }

    /**
     * Shows the overlay and icon and starts the animation; the loading text view stays hidden.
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
     * Sets the notice field's hint, then starts the date and rate requests one after the other
     * without waiting. They finish in either order on their callbacks, and CheckLoadingProgress
     * waits for both before hiding the overlay.
     */
    private void LoadDataFromServer(String notice_type)
    {
        LoadingStart();

        // The hint depends on the type: Over Parking Notice gets Notice Number and every other
        // type gets Compound Number.
        if(notice_type == "Over Parking Notice"){
            txt_notice_no.setHint("Notice Number");
        }
        else{
            txt_notice_no.setHint("Compound Number");
        }

        // Each request sits in its own try block, so an exception while starting the date request
        // still lets the rate request be sent.
        try
        {
            getPayableDate(notice_type);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        try
        {
            getPayableRate(notice_type);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The overlay is hidden once both the date and rate requests have succeeded, or as soon as
     * either fails. Neither flag is ever reset.
     */
    private void CheckLoadingProgress(){
        if(getPayableDate_loaded && getPayableRate_loaded){
            LoadingEnd();
        }
    }

    /**
     * Chooses the date endpoint by type, with the first URL as the default for any type not
     * matched below. The array success handler turns the response into the date spinner's entries.
     */
    private void getPayableDate(String payable_type) throws JSONException
    {
        String url = "api/helpers/getOpPayableDate?token=" + token;

        if(payable_type == "Over Parking Notice"){
            url = "api/helpers/getOpPayableDate?token=" + token;
        }
        else if(payable_type == "Over Parking Compound"){
            url = "api/helpers/getOpCompoundPayableDate?token=" + token;
        }
        else if(payable_type == "Parking Offence Compound"){
            url = "api/helpers/getCompoundPayableDate?token=" + token;
        }
        MPSRestClient.get(url, null, new JsonHttpResponseHandler() {
            // A JSON object body is not used; only the array variant fills the dates and sets the
            // loaded flag.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                System.out.println(responseString);
                LoadingEnd();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OpenPaymentEntryActivity.this);
                alertDialogBuilder.setMessage(responseString);
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) { }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                System.out.println(errorResponse);
                LoadingEnd();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OpenPaymentEntryActivity.this);
                try {
                    if (errorResponse != null) {
                        alertDialogBuilder.setMessage(errorResponse.getString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) { }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                System.out.println(errorResponse);
                LoadingEnd();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray json_data)
            {
                try
                {
                    // Each array element becomes one spinner entry through toString, so a response
                    // of two date strings gives a two-entry date spinner in the same order.
                    final String[] spinnerArray = new String[json_data.length()];

                    for(int i = 0; i<json_data.length();i++) {
                        spinnerArray[i] = json_data.get(i).toString();
                    }

                    OpenPaymentAmountAdapater calendar_adapter = new OpenPaymentAmountAdapater(spinnerArray);
                    date_spinner.setAdapter(calendar_adapter);

                    // The flag is set only after the adapter is in place, so the overlay cannot
                    // hide before the dates are selectable.
                    getPayableDate_loaded = true;
                    CheckLoadingProgress();
                }
                catch (Exception ex)
                {
                }
            }
        });
    }

    /**
     * Chooses the rate endpoint by type and leaves the URL empty for any other type. payable_type
     * is final because the success handler reads it to decide how to parse each row.
     */
    private void getPayableRate(final String payable_type) throws JSONException
    {
        String url = "";

        if(payable_type == "Over Parking Notice"){
            url = "api/helpers/getOpRates?token=" + token;
        }
        else if(payable_type == "Parking Offence Compound"){
            url = "api/helpers/getOffenceArticles?token=" + token;
        }


        MPSRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                System.out.println(responseString);
                LoadingEnd();
                // Same as the date request: the raw text is shown and the overlay is hidden.
                new AlertDialog.Builder(OpenPaymentEntryActivity.this).setMessage(responseString).setPositiveButton("OK", null).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                System.out.println(errorResponse);
                LoadingEnd();
                // no response body, e.g. on a timeout
                new AlertDialog.Builder(OpenPaymentEntryActivity.this).setMessage(errorResponse != null ? errorResponse.optString("error") : "Loading rates failed, please retry.").setPositiveButton("OK", null).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                System.out.println(errorResponse);
                LoadingEnd();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray json_data)
            {
                try
                {
                    // Cleared first so that a reload does not append to the earlier maps and break
                    // their position alignment with the spinner.
                    amount_selection.clear();
                    System.out.println(json_data);

                    final String[] spinnerArray = new String[json_data.length()];
                    ArrayList<String> compoundListArray = new ArrayList<String>();

                    for(int i = 0; i<json_data.length();i++) {

                        // Notice rows are two-element arrays of amount then GST. A row of 10.00
                        // and 0.60 gives total 10.60, stored as "10.60" and shown as "RM 10.60"
                        // with the amount and GST on the line beneath.
                        if(payable_type == "Over Parking Notice"){
                            HashMap<String, String> amount_value = new HashMap<String, String>();
                            amount_value.put("amount", json_data.getJSONArray(i).get(0).toString());
                            amount_value.put("gst", json_data.getJSONArray(i).get(1).toString());

                            double total = Double.parseDouble(json_data.getJSONArray(i).get(0).toString()) + Double.parseDouble(json_data.getJSONArray(i).get(1).toString());
                            amount_value.put("total", String.format("%.2f", total));

                            amount_selection.add(amount_value);
                            spinnerArray[i] = String.format("RM %.2f", total) + "\n ( Amount : " + json_data.getJSONArray(i).get(0).toString() + " GST : " + json_data.getJSONArray(i).get(1).toString() +  ") ";

                            // The adapter is replaced after each row, and the one set on the last
                            // row holds every entry.
                            OpenPaymentAmountAdapater amount_adapter = new OpenPaymentAmountAdapater(spinnerArray);
                            amount_spinner.setAdapter(amount_adapter);
                        }
                        else if(payable_type == "Parking Offence Compound"){
                            HashMap<String, String> amount_value = new HashMap<String, String>();

                            JSONObject cjso = json_data.getJSONObject(i);

                            System.out.println(city_spinner.getSelectedItem().toString());
                            System.out.println("CITY :" + cjso.getString("City"));
                            // only offences of the selected city council are offered
                            if(cjso.getString("City").equals(city_spinner.getSelectedItem().toString())){
                                System.out.println("IN");
                                amount_value.put("amount", cjso.getString("Amount"));
                                // Compounds carry no GST, so gst is fixed at "0.00" for the pay
                                // step.
                                amount_value.put("gst", "0.00");
                                amount_value.put("offense", cjso.getString("aCode"));
                                amount_value.put("offense_index", cjso.getString("Offence_index"));
                                amount_value.put("descript", cjso.getString("Descript"));
                                amount_value.put("discount_percentage", cjso.getString("Dis_percent"));
                                amount_selection.add(amount_value);

                                // The label shows the undiscounted amount; the discount is
                                // subtracted only when pay is pressed.
                                double total = Double.parseDouble(cjso.getString("Amount"));
                                compoundListArray.add(String.format("RM %.2f", total) + "\n"
                                                        + cjso.getString("aCode") + " "
                                                        + cjso.getString("Descript"));
                            }

                            // If no row matches the city, this adapter is empty and
                            // amount_selection stays empty, which the pay check rejects. With an
                            // empty response the loop never runs and the old adapter stays, but
                            // amount_selection has already been cleared.
                            OpenPaymentAmountAdapater amount_adapter = new OpenPaymentAmountAdapater(compoundListArray.toArray(new String[0]));
                            amount_spinner.setAdapter(amount_adapter);
                        }
                    }

                    // Reached only when every row parses; an exception from any row goes to the
                    // catch below without setting the flag.
                    getPayableRate_loaded = true;
                    CheckLoadingProgress();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }
}
