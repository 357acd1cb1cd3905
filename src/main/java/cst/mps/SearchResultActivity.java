/*
 * Shows the parking offence compounds owed by one car registration number, loads them page by page
 * from a REST API, and pays for the rows the user ticks out of the user's credit. onCreate reads
 * the intent extras and the first stored token, then asks for the credit balance and the first
 * page in parallel, and scrolling to the end of the list asks for the next page. Each reply is
 * turned into row objects by getParkingOffenseCompound through AddPayableNotice, and
 * dataLoadProgress sorts that page and appends it to the array the list adapter shows.
 * CalculateTotalSelected keeps three selection lists and a running total that enable or disable
 * the pay button. paySelectedNotice posts those lists, and on a good reply it resets paging and
 * selection and reloads from the first page.
 */
package cst.mps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends ActionBarActivity {
    /**
     * Holds the most recently created instance and is set in onCreate; getInstance hands it out to
     * code that has no direct reference to the activity.
     */
    private static SearchResultActivity sActivity;
    SearchResultAdapater adapter;
    Button btn_pay_now, btn_select;
    TextView txt_available_credit, txt_selected_amount;
    ListView lv_result;
    View loadingFooter;
    ImageView loadingFooterImage;
    public String car_registration_no;
    DBHelper mydb;
    /**
     * Number of list rows counted when the scroll listener last requested a page; the scroll
     * listener compares it with the current count so one position at the bottom does not start a
     * request on every scroll callback.
     */
    private int preLast;
    /**
     * Notice numbers ticked for payment; paySelectedNotice sends them as "oplist".
     */
    ArrayList<String> selected_over_parking_notices = new ArrayList<String>();
    /**
     * Coupon numbers ticked for payment; each is expanded through all_coupon_related_notices into
     * a "coplist" entry.
     */
    ArrayList<String> selected_over_parking_notices_compound = new ArrayList<String>();
    /**
     * Compound numbers of ticked offence rows; paySelectedNotice sends them as "compoundlist".
     */
    ArrayList<String> selected_parking_offense_compound = new ArrayList<String>();

    private AnimationDrawable loadingViewAnim = null;
    private TextView loadigText = null;
    private ImageView loadigIcon = null;
    private LinearLayout loadingLayout = null;
    private AnimationDrawable footerLoading = null;

    /**
     * Rows per page, sent as the paginate query parameter on every page request.
     */
    int record_limit = 10;
    /**
     * Zero means no page has been loaded yet, which selects the URL without a page parameter;
     * after a reply it holds the server's current_page.
     */
    int current_page = 0;
    int total_page = 0;
    int total_record = 0;
    /**
     * True while the next reply should replace the shown rows and show the full-screen loader; it
     * turns false once the server reports more pages than the current one.
     */
    Boolean new_load = true;

    /**
     * All rows shown so far, in page order; the adapter is built on this same array, so rows
     * appended here appear after notifyDataSetChanged.
     */
    JSONArray sortedJsonArray = new JSONArray();

    String token = "";
    Double selected_total_amount = 0.0;
    Double available_credit = 0.0;

    /**
     * Rows of the page being loaded; getPayable and the success handler reset it, AddPayableNotice
     * fills it, and dataLoadProgress moves its rows into sortedJsonArray.
     */
    JSONArray payable_notices = new JSONArray();
    /**
     * Maps coupon numbers to arrays of notice objects; getOverParkingNoticeCompondDetail reads it
     * when building the coupon part of a payment.
     */
    JSONObject all_coupon_related_notices = new JSONObject();
    Double over_parking_compound_rate = 0.0;

    /**
     * Set by every reply handler of the page request before dataLoadProgress runs;
     * dataLoadProgress does nothing while it is false and clears it after showing a page.
     */
    Boolean compound_finish_loaded = false;

    /**
     * Message for the next empty-result dialog; dataLoadProgress shows it in place of "No result
     * found." and then clears it so it is shown only once.
     */
    String timeout_message = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        setContentView(R.layout.activity_search_result);
        // The screen width is read so the loading footer can be stretched to the full width of the
        // list.
        DisplayMetrics displaymetrics = new DisplayMetrics();

        getWindow().getWindowManager().getDefaultDisplay()
                .getMetrics(displaymetrics);
        int screen_width = displaymetrics.widthPixels;

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated once and reused: it is added before each next-page request and
        // removed when that page has been shown.
        loadingFooter = inflater.inflate(R.layout.loading_footer, null, false);
        loadingFooter.setMinimumWidth(screen_width);

        loadingFooterImage = (ImageView) loadingFooter.findViewById(R.id.imageView111);
        loadingFooterImage.setBackgroundResource(R.anim.loading_animation);
        footerLoading = (AnimationDrawable) loadingFooterImage.getBackground();
        // The footer animation is started once here and keeps running; only the footer's
        // attachment to the list changes later.
        footerLoading.start();

        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        // The full-screen loader starts hidden, and LoadingStart shows it only for a new load or a
        // payment.
        loadingLayout.setVisibility(View.GONE);

        loadigText = (TextView) findViewById(R.id.textView111);
        loadigText.setVisibility(View.GONE);

        loadigIcon = (ImageView) findViewById(R.id.imageView111);
        loadigIcon.setVisibility(View.GONE);
        loadigIcon.setBackgroundResource(R.anim.loading_animation);
        loadingViewAnim = (AnimationDrawable) loadigIcon.getBackground();

        // The car_registration_no extra must be present, because the next line calls toUpperCase
        // on it.
        car_registration_no = getIntent().getStringExtra("car_registration_no");
        setTitle("Result for " + car_registration_no.toUpperCase());
        // Falls back to 0 when the extra is missing.
        over_parking_compound_rate = getIntent().getDoubleExtra("over_parking_compound_rate", 0);

        txt_available_credit = (TextView) findViewById(R.id.txt_available_balance);
        txt_selected_amount = (TextView) findViewById(R.id.txt_selected_amount);
        lv_result = (ListView) findViewById(R.id.result_list_view);
        lv_result.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // lastItem is one past the last visible row; for example firstVisibleItem 4 and
                // visibleItemCount 6 give 10, which equals totalItemCount when a list of 10 rows
                // is scrolled to its end.
                int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    if (preLast != lastItem - 1) { // to avoid multiple calls
                        // for last item
                        System.out.println(preLast + ":" + lastItem);
                        try {

                            // Requests only while the server has reported more pages. If the first
                            // reply gave current_page 1 and total_pages 3, this raises
                            // current_page to 2 and the next URL asks for page=2; once the reply
                            // for page 3 arrives, the condition stays false.
                            if (current_page < total_page) {
                                current_page++;
                                // The footer is added before the request so the user sees progress
                                // below the last row; dataLoadProgress removes it when the page
                                // arrives.
                                lv_result.addFooterView(loadingFooter);
                                getPayable();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Records this position so further scroll callbacks at the same bottom row
                        // do not request again.
                        preLast = lastItem;
                    }

                }
            }
        });

        btn_pay_now = (Button) findViewById(R.id.btn_pay_now);

        // The button starts disabled with the same text and style that CalculateTotalSelected uses
        // when nothing is ticked.
        btn_pay_now.setText("SELECT TO PAY");
        btn_pay_now.setTextColor(Color.parseColor("#FFFFFF"));
        btn_pay_now.setBackgroundResource(R.drawable.round_button_warning);
        btn_pay_now.setEnabled(false);

        btn_pay_now.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks the three selection lists rather than the total, so a selection whose
                // amounts add up to zero can still be paid.
                if (selected_over_parking_notices.size() > 0 || selected_over_parking_notices_compound.size() > 0 || selected_parking_offense_compound.size() > 0) {
                    new AlertDialog.Builder(SearchResultActivity.this)
                            .setTitle("Confirmation")
                            .setMessage("You going to pay for notices with total of RM " + txt_selected_amount.getText() + "?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        // paySelectedNotice builds the request from the selection
                                        // lists as they are when the user confirms, not as they
                                        // were when the dialog opened.
                                        paySelectedNotice();
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }

                                }})
                            .setNegativeButton(android.R.string.no, null).show();
                } else {
                    new AlertDialog.Builder(SearchResultActivity.this)
                            .setTitle("Error")
                            .setMessage("No notice(s) selected.")
                            .setIcon(android.R.drawable.ic_dialog_alert)

                            .setNegativeButton(android.R.string.no, null).show();
                }
            }
        });


        mydb = new DBHelper(this);
        // Only the first stored token is used. With no token, neither request is made and the
        // screen stays empty with no message.
        ArrayList<String> tokens = mydb.getAllTokens();
        if (tokens.size() > 0) {

            token = tokens.get(0);
            try {
                // Both requests run at the same time, so the list can arrive before the credit
                // balance or after it.
                if(isNetworkAvailable()){
                    getCreditBalance();
                    getPayable();
                }
                else
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("No Network Connection");
                    alertDialogBuilder.setMessage("Please check your network setting and try again.");
                    alertDialogBuilder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Closing the dialog also closes the activity, since nothing can be
                            // loaded without a network.
                            finish();
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }



    /**
     * Starts loading one page of parking offence compounds. Every request starts from an empty
     * page, so a failed one adds no rows. On a new load the full-screen loading view is shown;
     * later pages keep the list view and rely on the footer instead.
     */
    private void getPayable() {
        try {
            payable_notices = new JSONArray();
            if (new_load) {
                // For later pages the loader stays hidden and the footer added by the scroll
                // listener shows progress instead.
                LoadingStart();
            }

            getParkingOffenseCompound();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Hides the loader if the request could not even be started, since no reply handler
            // will run to hide it.
            LoadingEnd();
        }

    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    /**
     * Shows the full-screen loader; every call is matched by LoadingEnd in dataLoadProgress or in
     * a payment reply handler.
     */
    private void LoadingStart() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadigIcon.setVisibility(View.VISIBLE);
        loadingViewAnim.start();
    }

    private void LoadingEnd() {
        loadingLayout.setVisibility(View.GONE);
        loadigIcon.setVisibility(View.GONE);
        loadingViewAnim.stop();
    }


    /**
     * Appends one row object to payable_notices, the buffer for the page being loaded. The keys
     * written here are the ones the adapter and dataLoadProgress receive; dataLoadProgress sorts
     * on "id".
     */
    public void AddPayableNotice(String id, String notice_type, String notice_no, String city, String notice_date, String amount, String gst, String coupon_no, String compound_no, String offense_note, String discount_percentage, String discount_amount) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("id", id);
            jso.put("notice_type", notice_type);
            jso.put("notice_no", notice_no);
            jso.put("city", city);
            jso.put("notice_date", notice_date);
            jso.put("notice_amount", amount);
            jso.put("gst", gst);
            jso.put("coupon_no", coupon_no);
            jso.put("compound_no", compound_no);
            jso.put("offernse", offense_note);
            jso.put("discount_percentage", discount_percentage);
            jso.put("discount_amount", discount_amount);

            // A JSONException above drops only this row, because the catch below is empty and the
            // rest of the page is still added.
            payable_notices.put(jso);
        } catch (JSONException ex) {

        }
    }

    public static SearchResultActivity getInstance() {
        return sActivity;
    }

    /**
     * Fetches the user's credit balance with the stored token, shows it, and stores it in
     * available_credit, which CalculateTotalSelected uses to decide whether the pay button is
     * enabled.
     */
    private void getCreditBalance() throws JSONException {

        MPSRestClient.get("api/user/getCurrentUserDetail?token=" + token, null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            String balance = response.getJSONObject("data")
                                    .getString("user_credit");
                            txt_available_credit.setText("RM " + balance);
                            // Until this reply arrives, available_credit stays 0.0, so any
                            // non-zero selection shows INSUFFICIENT AMOUNT.
                            available_credit = Double.parseDouble(balance);
                        } catch (JSONException e) {

                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        // The plain-text error body is shown as it is, in a dialog that only
                        // closes itself.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SearchResultActivity.this);
                        alertDialogBuilder.setMessage(responseString);
                        alertDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface arg0, int arg1) {
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SearchResultActivity.this);
                        // If the error object has no "error" key, the dialog is shown with no
                        // message.
                        try {
                            // no response body, e.g. on a timeout
                            if (errorResponse != null)
                                alertDialogBuilder.setMessage(errorResponse
                                        .getString("error"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        alertDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface arg0, int arg1) {
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        System.out.println(errorResponse);
                    }


                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray json_data) {
                        try {
                            System.out.println("<ARRAY CREDIT>" + json_data);
                            JSONObject object = (JSONObject) json_data
                                    .get(0);
                        } catch (JSONException e) {
                        }

                    }
                });
    }

    /**
     * Adds or removes one row's amount from the running total and adds or removes its key in the
     * selection list for its type: "notice" uses notice_no, "compound" uses coupon_no and
     * "offense" uses compound_no. Any other type changes only the total. It then sets the pay
     * button from the rounded total and the known credit.
     */
    public void CalculateTotalSelected(boolean blnChecked, double total_amount, String notice_type, String notice_no, String coupon_no, String compound_no) {
        if (blnChecked) {

            // The running total is kept unrounded; only the shown value and the credit check use
            // the rounded figure.
            selected_total_amount = selected_total_amount + total_amount;
            if (notice_type.equals("notice"))
                selected_over_parking_notices.add(notice_no);
            else if (notice_type.equals("compound"))
                selected_over_parking_notices_compound.add(coupon_no);
            else if (notice_type.equals("offense"))
                selected_parking_offense_compound.add(compound_no);
        } else {
            selected_total_amount = selected_total_amount - total_amount;
            if (notice_type.equals("notice"))
                selected_over_parking_notices.remove(notice_no);
            else if (notice_type.equals("compound"))
                selected_over_parking_notices_compound.remove(coupon_no);
            else if (notice_type.equals("offense"))
                selected_parking_offense_compound.remove(compound_no);
        }

        // round to the nearest 0.05
        double round_to_5cents = (double) ((long) (selected_total_amount * 20 + 0.5)) / 20;
        // For example, a total of 12.37 gives 247.4 + 0.5 = 247.9, which is cut to 247, or RM
        // 12.35; a total of 12.38 gives 248.1, cut to 248, or RM 12.40.
        txt_selected_amount.setText(String.format("RM %.2f", round_to_5cents));

        if (selected_over_parking_notices.size() > 0 || selected_over_parking_notices_compound.size() > 0 || selected_parking_offense_compound.size() > 0) {
            // The rounded total is compared, so with a credit of 50.00 a raw total of 50.02 rounds
            // to 50.00 and is still payable.
            if ((available_credit - round_to_5cents) >= 0) {

                btn_pay_now.setText("PAY NOW");
                btn_pay_now.setTextColor(Color.parseColor("#FFFFFF"));
                btn_pay_now.setBackgroundResource(R.drawable.round_button_green);
                btn_pay_now.setEnabled(true);
                txt_selected_amount.setTextColor(Color.parseColor("#FFFFFF"));

            } else {
                btn_pay_now.setText("INSUFFICIENT AMOUNT");
                btn_pay_now.setTextColor(Color.parseColor("#FFFFFF"));
                btn_pay_now.setBackgroundResource(R.drawable.round_button_error);
                btn_pay_now.setEnabled(false);
                txt_selected_amount.setTextColor(Color.parseColor("#FF0000"));
            }

        } else {
            // Nothing is ticked, so the button goes back to the disabled state set in onCreate.
            btn_pay_now.setText("SELECT TO PAY");
            btn_pay_now.setTextColor(Color.parseColor("#FFFFFF"));
            btn_pay_now.setBackgroundResource(R.drawable.round_button_warning);
            btn_pay_now.setEnabled(false);
            txt_selected_amount.setTextColor(Color.parseColor("#FFFFFF"));
        }

    }

    /**
     * Runs after each page reply. It shows the page, or, when the page came back empty, a message
     * whose OK closes the activity; that also happens when a later page comes back empty or fails.
     */
    private void dataLoadProgress() {

        if (compound_finish_loaded) {

            LoadingEnd();

            // payable_notices is emptied before each request, so it is empty here after any
            // failed, empty or unreadable reply.
            if (payable_notices.length() == 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                if(timeout_message.length()>0)
                {

                    alertDialogBuilder.setMessage(timeout_message);

                }
                else
                {
                    alertDialogBuilder.setMessage("No result found.");

                }

                // Cleared here so that a later empty result shows "No result found." instead of an
                // old timeout message.
                timeout_message = "";
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } else {

                if (new_load) {
                    // A fresh array is seen only by a new adapter, so the reload after payment
                    // also sets adapter to null, which lets the else branch below bind this array.
                    sortedJsonArray = new JSONArray();

                }

                List<JSONObject> jsonList = new ArrayList<JSONObject>();
                for (int i = 0; i < payable_notices.length(); i++) {

                    try {
                        jsonList.add(payable_notices.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // Sorts this page only, by comparing "id" as strings; pages are not merged.
                // Collections.sort is stable, so rows with equal ids keep the server's order, and
                // rows added by getParkingOffenseCompound all carry id "3".
                Collections.sort(jsonList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        String valA = new String();
                        String valB = new String();

                        try {
                            // If a row lacks "id", the empty strings remain and that row compares
                            // equal to any other row missing an id.
                            valA = (String) a.get("id");
                            valB = (String) b.get("id");
                        } catch (JSONException e) {
                        }

                        return valA.compareTo(valB);
                    }
                });

                for (int i = 0; i < payable_notices.length(); i++) {
                    sortedJsonArray.put(jsonList.get(i));
                }

                // An existing adapter already holds sortedJsonArray, so a notification is enough
                // for the appended rows to appear.
                if (adapter != null) {
                    System.out.println("Notify");
                    //not first time load
                    adapter.notifyDataSetChanged();

                    //hide loading footer
                    lv_result.removeFooterView(loadingFooter);

                } else {
                    System.out.println("New Adapater");
                    adapter = new SearchResultAdapater(getApplicationContext(), sortedJsonArray, total_record);
                    lv_result.setAdapter(adapter);
                }

                // For example, 20 rows loaded out of 35 gives "Result for ABC123 ( 20 / 35 )".
                setTitle("Result for " + car_registration_no.toUpperCase() + " ( " + sortedJsonArray.length() + " / " + total_record + " )");

                // Cleared so a repeated call has no effect until the next reply sets it again.
                compound_finish_loaded = false;
            }

        }
    }

    /**
     * Requests one page of offence compounds for the car. When current_page is 0 the URL has no
     * page parameter, and otherwise it asks for page current_page. Every reply handler marks
     * loading as finished and calls dataLoadProgress, so the loader is hidden whatever the reply
     * is.
     */
    private void getParkingOffenseCompound() throws JSONException {
        String new_load_url = "api/pa/getCompound/" + car_registration_no  + "?paginate=" + record_limit  + "&token=" + token;
        String next_url = "api/pa/getCompound/" + car_registration_no  + "?paginate=" + record_limit + "&page=" + current_page + "&token=" + token;

        String url = current_page == 0? new_load_url: next_url;

        MPSRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    System.out.println("<POC Object>" + response);
                    // Pagination is read first, so a reply without meta.pagination goes straight
                    // to the catch with no rows added.
                    JSONObject pageObject = response.getJSONObject("meta").getJSONObject("pagination");
                    System.out.println("<Paging Object>" + pageObject);

                    // Cleared again so this reply's rows are the only ones in the page buffer.
                    payable_notices = new JSONArray();
                    JSONArray jsa = response.getJSONArray("data");
                    for (int i = 0; i < jsa.length(); i++) {
                        JSONObject jso = jsa.getJSONObject(i);
                        // Offence rows have no notice or coupon number, so those fields are empty
                        // strings and GST is fixed at "0.00".
                        String notice_no = "";
                        String city = jso.getString("city");
                        String notice_date = jso.getString("compound_date");
                        String amount = jso.getString("compound_amount");
                        String gst = "0.00";
                        String coupon_no = "";
                        String offense_note = jso.getString("offence");
                        String compound_no = jso.getString("compound_no");
                        String discount_percentage = jso.getString("discount_percentage");
                        String discount_amount = jso.getString("discount_amount");

                        // Type "offense" makes CalculateTotalSelected file a ticked row under its
                        // compound_no.
                        AddPayableNotice("3", "offense", notice_no, city,
                                notice_date, amount, gst, coupon_no, compound_no, offense_note, discount_percentage, discount_amount);
                    }

                    // The server's paging numbers replace the local ones, including the
                    // current_page that the scroll listener raised.
                    total_page = Integer.parseInt(pageObject.getString("total_pages"));

                    current_page = Integer.parseInt(pageObject.getString("current_page"));

                    total_record = Integer.parseInt(pageObject.getString("total"));

                    // When the reply is already the last page, new_load is left as it was; for a
                    // single-page result it stays true.
                    if (current_page < total_page) {
                        new_load = false;
                    }

                    compound_finish_loaded = true;
                    dataLoadProgress();

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    // A missing field stops the loop, but the rows added before it are still
                    // shown, because the page is marked finished anyway.
                    compound_finish_loaded = true;
                    dataLoadProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString,
                        throwable);
                compound_finish_loaded = true;
                System.out.println(responseString.toString());
                dataLoadProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable,
                        errorResponse);
                compound_finish_loaded = true;
                // payable_notices is empty after a failure, so dataLoadProgress shows this message
                // and closes the activity.
                timeout_message = "Searching time out, please retry.";
                dataLoadProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable,
                        errorResponse);
                System.out.println(errorResponse);
                compound_finish_loaded = true;
                dataLoadProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONArray json_data) {
                try {
                    System.out.println("<OP Array>" + json_data);

                    // An array reply is bound to the list directly, replacing the adapter, and
                    // then dataLoadProgress runs with payable_notices still empty.
                    adapter = new SearchResultAdapater(SearchResultActivity.this, json_data, total_record);
                    lv_result.setAdapter(adapter);
                    compound_finish_loaded = true;
                    dataLoadProgress();
                } catch (Exception e) {
                }
            }

        });

    }


    /**
     * Builds one object per ticked coupon from all_coupon_related_notices. Each object takes
     * vehicle_no and coupon_no from the first related notice and joins all the notice numbers with
     * commas, so notices N1 and N2 give "N1,N2". A coupon with no entry or an empty entry still
     * adds an empty object, so the result always has one element per input coupon.
     */
    private JSONArray getOverParkingNoticeCompondDetail(ArrayList<String> coupon_list) {
        JSONArray jsA = new JSONArray();

        for (int i = 0; i < coupon_list.size(); i++) {
            JSONObject jso = new JSONObject();

            try {

                JSONArray jsDetail = all_coupon_related_notices.getJSONArray(coupon_list.get(i));
                System.out.println("<DETAIL>" + jsDetail);
                if (jsDetail.length() > 0) {
                    jso.put("vehicle_no", jsDetail.getJSONObject(0).getString("vehicle_no"));
                    jso.put("coupon_no", jsDetail.getJSONObject(0).getString("coupon_no"));

                    ArrayList<String> notice_list = new ArrayList<String>();
                    for (int p = 0; p < jsDetail.length(); p++) {
                        notice_list.add(jsDetail.getJSONObject(p).getString("notice_no"));
                    }

                    jso.put("oplist", TextUtils.join(",", notice_list));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            jsA.put(jso);
        }

        return jsA;

    }


    /**
     * Pairs each ticked notice number with the searched car number, one object per notice, for the
     * "oplist" part of the payment.
     */
    private JSONArray prepareOverParkingNoticeForPayment(ArrayList<String> notice_list, String car_registration_no) {
        JSONArray jsA = new JSONArray();

        for (int i = 0; i < notice_list.size(); i++) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("vehicle_no", car_registration_no);
                jso.put("notice_no", notice_list.get(i));
                jsA.put(jso);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        }

        System.out.println(jsA);
        return jsA;
    }

    /**
     * Pairs each ticked compound number with the searched car number, one object per compound, for
     * the "compoundlist" part of the payment.
     */
    private JSONArray prepareParkingOffenceCompoundForPayment(ArrayList<String> notice_list, String car_registration_no) {
        JSONArray jsA = new JSONArray();

        for (int i = 0; i < notice_list.size(); i++) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("vehicle_no", car_registration_no);
                jso.put("compound_no", notice_list.get(i));
                jsA.put(jso);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        }


        return jsA;
    }

    /**
     * Posts all three selection lists in one multiCheckout request. The loader shown here is
     * hidden by whichever reply handler runs. A good reply resets paging, the adapter and the
     * selection, and reloads both the list and the credit balance.
     */
    private void paySelectedNotice() throws JSONException {

        LoadingStart();
        JSONObject jparam = new JSONObject();
        jparam.put("oplist", prepareOverParkingNoticeForPayment(selected_over_parking_notices, car_registration_no));

        jparam.put("compoundlist", prepareParkingOffenceCompoundForPayment(selected_parking_offense_compound, car_registration_no));
        jparam.put("coplist", getOverParkingNoticeCompondDetail(selected_over_parking_notices_compound));

        System.out.println("JPARAM -> " + jparam);
        MPSRestClient.jpost(this.getApplicationContext(), "api/cart/multiCheckout?token=" + token, jparam, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                System.out.println(responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {

                    LoadingEnd();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SearchResultActivity.this);
                    // If the reply lacks "success", getString throws and the empty catch skips the
                    // dialog, the reload and the selection reset; the loader has already been
                    // hidden.
                    alertDialogBuilder.setMessage(response
                            .getString("success"));

                    alertDialogBuilder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface arg0,
                                        int arg1) {
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    // Reloads the list and credit after payment so paid items drop out and the new
                    // balance gates the next selection. The reload starts over from the first
                    // page in a fresh list and adapter, so no paid or checked row stays.
                    new_load = true;
                    current_page = 0;
                    sortedJsonArray = new JSONArray();
                    adapter = null;
                    getPayable();
                    getCreditBalance();
                    // Fresh lists replace the old selection, because the rows ticked before
                    // payment are gone from the reloaded list.
                    selected_over_parking_notices = new ArrayList<String>();
                    selected_parking_offense_compound = new ArrayList<String>();
                    selected_over_parking_notices_compound = new ArrayList<String>();
                    selected_total_amount = 0.0;
                    // The pay button keeps the state it had before payment until the next tick
                    // runs CalculateTotalSelected.
                    txt_selected_amount.setText(String.format("RM %.2f", selected_total_amount));

                } catch (Exception ex) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString,
                        throwable);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        SearchResultActivity.this);
                alertDialogBuilder.setMessage(responseString);
                LoadingEnd();
                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface arg0,
                                    int arg1) {
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable,
                        errorResponse);

                LoadingEnd();
                System.out.println("Error" + errorResponse);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        SearchResultActivity.this);
                try {
                    // no response body, e.g. on a timeout
                    if (errorResponse != null)
                        alertDialogBuilder.setMessage(errorResponse
                                .getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface arg0,
                                    int arg1) {
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable,
                        errorResponse);
                System.out.println(errorResponse);
                // This failure reply only hides the loader, with no dialog shown.
                LoadingEnd();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONArray json_data) {
                LoadingEnd();
                try {
                    System.out.println("Array : " + json_data);

                    // Reloads from the first page in a fresh list and adapter, as a JSON object
                    // reply does.
                    new_load = true;
                    current_page = 0;
                    sortedJsonArray = new JSONArray();
                    adapter = null;
                    getPayable();
                    getCreditBalance();
                    selected_over_parking_notices = new ArrayList<String>();
                    selected_parking_offense_compound = new ArrayList<String>();
                    selected_over_parking_notices_compound = new ArrayList<String>();
                    selected_total_amount = 0.0;
                    txt_selected_amount.setText(String.format("RM %.2f", selected_total_amount));

                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * True only when there is an active network and it reports being connected; with no active
     * network, getActiveNetworkInfo returns null and the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
