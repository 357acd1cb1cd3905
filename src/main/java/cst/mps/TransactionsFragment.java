/*
 * Shows the account's transactions in a list, filtered as all, payment or reload, and fetches them
 * page by page from the REST API with the stored token. The radio buttons start a fresh load of a
 * filter. The scroll listener asks for the next page of the shown filter once the last row comes
 * into view. getTransactions chooses between a fresh load and an appended page from
 * current_display_mode and current_page. Its reply handler then replaces or extends the list and
 * copies the server's pagination back into current_page and total_page.
 */
package cst.mps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsFragment extends Fragment {

    RadioButton btn_transaction_all;
    RadioButton btn_transaction_payment;
    RadioButton btn_transaction_reload;
    ListView lv_transactions;
    DBHelper mydb ;
    TransactionsAdapter adapter;
    /**
     * Sent as a query parameter on every request; it stays empty until onCreateView reads a stored
     * token.
     */
    String token = "";
    /**
     * Page size, sent as the last path segment of the request url.
     */
    int record_limit = 10;
    /**
     * Page last reported by the server; the scroll listener advances it while it is below
     * total_page.
     */
    int current_page = 0 ;
    int total_page = 0;
    /**
     * Filter currently shown; an empty string makes the next getTransactions call load afresh
     * instead of appending.
     */
    String current_display_mode  = "";
    /**
     * Set by getTransactions and read by its reply handler to choose between replacing the list
     * and appending to it.
     */
    Boolean new_load = true;
    JSONArray transaction_array = new JSONArray();
    /**
     * The lastItem value at which paging was last attempted; it keeps repeated scroll callbacks at
     * the same bottom position from requesting again.
     */
    private int preLast;

    private AnimationDrawable loadingViewAnim = null;
    private TextView loadigText = null;
    private ImageView loadigIcon =null;
    private LinearLayout loadingLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transactions, container,false);

        loadingLayout = (LinearLayout) v.findViewById(R.id.loading_layout);
        loadingLayout.setVisibility(View.GONE);
        loadigText = (TextView) v.findViewById(R.id.textView111);
        loadigText.setVisibility(View.GONE);
        loadigIcon = (ImageView) v.findViewById(R.id.imageView111);
        loadigIcon.setVisibility(View.GONE);
        // The animation is the icon's background, started and stopped by LoadingStart and
        // LoadingEnd; the loading text is never made visible here.
        loadigIcon.setBackgroundResource(R.anim.loading_animation);
        loadingViewAnim = (AnimationDrawable) loadigIcon.getBackground();


        btn_transaction_all = (RadioButton) v.findViewById(R.id.btn_transaction_all);
        btn_transaction_all.setOnClickListener(new RadioButton.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The filter shown loads afresh too, rather than as its next page.
                    current_display_mode = "";
                    getTransactions("all");
                }
                catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
        btn_transaction_payment= (RadioButton) v.findViewById(R.id.btn_transaction_payment);
        btn_transaction_payment.setOnClickListener(new RadioButton.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The filter shown loads afresh too, rather than as its next page.
                    current_display_mode = "";
                    getTransactions("payment");
                }
                catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
        btn_transaction_reload= (RadioButton) v.findViewById(R.id.btn_transaction_reload);
        btn_transaction_reload.setOnClickListener(new RadioButton.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The filter shown loads afresh too, rather than as its next page.
                    current_display_mode = "";
                    getTransactions("reload");
                }
                catch(JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        lv_transactions = (ListView) v.findViewById(R.id.lv_transactions);

        lv_transactions.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // lastItem equals totalItemCount once the final row is at least partly on screen,
                // e.g. rows 5 to 9 of 10 visible gives 5 + 5 = 10.
                final int lastItem = firstVisibleItem + visibleItemCount;

                if(lastItem == totalItemCount){
                    if(preLast!=lastItem){ //to avoid multiple calls for last item
                        try  {
                            // The page is advanced before the call, so getTransactions sees the
                            // same filter and builds its url with page=current_page. For example,
                            // after the server reports page 1 of 3, reaching the bottom requests
                            // page 2.
                            if (current_page < total_page) {
                                current_page = current_page + 1;
                                getTransactions(current_display_mode);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Recorded even when no page remains, so this bottom position is not tried
                        // again until the list length changes.
                        preLast = lastItem;
                    }
                }
            }
        });


        // Only the first stored token is used; with none, no request is made and the list stays
        // empty.
        mydb = new DBHelper(getActivity());
        ArrayList<String> tokens = mydb.getAllTokens();
        mydb.close();

        if (tokens.size() > 0) {

            token = tokens.get(0);
            try {
                getTransactions("all");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }



        }



        return v;
    }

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
     * Starts the loading animation and sends one GET request; the handler below ends the animation
     * on every success or failure variant.
     */
    private void getTransactions(String payment_type) throws JSONException {
        LoadingStart();
        System.out.println(payment_type + " page : " + current_page);
        // Both urls are built up front; the first omits the page parameter and is used for page 0.
        String new_load_url = "api/account/getTransaction/" + payment_type + "/" + record_limit + "?token=" + token;
        String next_url = "api/account/getTransaction/" + payment_type + "/" + record_limit + "?page=" + current_page +"&token=" + token;
        // Asking again for the filter already shown means the next page, so current_page is kept
        // and the rows will be appended. Any other filter resets to page 0 for a fresh load.
        if (current_display_mode == payment_type) {
            new_load = false;
        } else {
            current_page = 0 ;
            new_load = true;
        }
        current_display_mode = payment_type;
        String url = "";
        if (current_page == 0) {
            url = new_load_url;
        } else {
            url = next_url;
        }

        System.out.println("URL :" + url);

        MPSRestClient.get(url, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A late reply for a filter no longer shown is dropped.
                if (!payment_type.equals(current_display_mode)) {
                    return;
                }

                try {
                    LoadingEnd();
                    // A fresh load replaces the array and adapter, and resets preLast so that
                    // reaching the bottom of the new list can trigger paging again.
                    if(new_load) {
                        transaction_array = response.getJSONArray("data");
                        preLast = 0;
                        adapter = new TransactionsAdapter(getActivity().getApplicationContext(), transaction_array);
                        lv_transactions.setAdapter(adapter);
                    }
                    else {
                        // Next-page rows are appended to the same array the adapter holds, so
                        // notifyDataSetChanged is enough to show them.
                        JSONArray newArray = response.getJSONArray("data");

                        for (int i = 0; i < newArray.length(); i++) {
                            transaction_array.put(newArray.getJSONObject(i));
                        }
                        adapter.notifyDataSetChanged();
                    }
                    System.out.println("Transactions : " +transaction_array.length());

                        // The server's pagination, sent as strings, becomes the current_page and
                        // total_page the next scroll checks against. Any exception, such as a
                        // missing key, is swallowed and leaves them as they were.
                        total_page = Integer.parseInt(response.getJSONObject("meta").getJSONObject("pagination").getString("total_pages"));
                        current_page = Integer.parseInt(response.getJSONObject("meta").getJSONObject("pagination").getString("current_page"));

                } catch (Exception e) { }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LoadingEnd();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setMessage(responseString);
                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LoadingEnd();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                try {
                    // A body without "error", or no body (e.g. on a timeout), leaves the dialog with
                    // no message but it is still shown.
                    if (errorResponse != null)
                        alertDialogBuilder.setMessage(errorResponse.getString("error"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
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
            public void onSuccess(int statusCode, Header[] headers, JSONArray json_data) {
                try {
                    LoadingEnd();

                }
                catch (Exception ex) {
                }
            }

        });


    }
}
