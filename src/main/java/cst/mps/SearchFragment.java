/*
 * Lets the user enter a vehicle registration number and opens the search result screen with it and
 * the over-parking compound rate. The rate is fetched once in onCreateView, and only when a stored
 * token exists. It arrives asynchronously, so a search made before the reply, after an unusable
 * reply, or with no token passes 0.00.
 */
package cst.mps;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {
    EditText txt_registration_no;
    Button btn_search;

    DBHelper mydb;
    String token ="";

    private AnimationDrawable loadingViewAnim = null;
    private TextView loadigText = null;
    private ImageView loadigIcon = null;
    private LinearLayout loadingLayout = null;

    /**
     * Parsed from the server's opCompoundRate; stays 0.00 until a usable reply arrives.
     */
    double over_parking_compound_rate = 0.00;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        txt_registration_no = (EditText)v.findViewById(R.id.txt_registration_no);

        loadingLayout = (LinearLayout)v.findViewById(R.id.loading_layout);
        loadingLayout.setVisibility(View.GONE);
        loadigText = (TextView)v.findViewById(R.id.textView111);
        loadigText.setVisibility(View.GONE);
        loadigIcon=(ImageView) v.findViewById(R.id.imageView111);
        loadigIcon.setVisibility(View.GONE);

        loadigIcon.setBackgroundResource(R.anim.loading_animation);
        loadingViewAnim = (AnimationDrawable) loadigIcon.getBackground();


        // Only the first stored token is used; without one the rate is never requested.
        mydb = new DBHelper(getActivity());
        ArrayList<String>  tokens = mydb.getAllTokens();
        if (tokens.size() > 0) {
            token = tokens.get(0);
            try{
                getOverParkingCompoundRate();
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
        }

        btn_search = (Button)v.findViewById(R.id.btn_search);
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // An empty field does nothing; no other check is made on the entered text.
            if(txt_registration_no.getText().length() > 0)
            {
                Intent intent = new Intent(getActivity(),SearchResultActivity.class);
                // Concatenating with an empty string turns the field's text into a plain String
                // extra.
                intent.putExtra("car_registration_no",""+txt_registration_no.getText());
                // Passed as a double extra, whatever value the rate request has produced so far.
                intent.putExtra("over_parking_compound_rate",over_parking_compound_rate);
                startActivity(intent);
            }
            }
        });

        return v;
    }
    /**
     * Shows the loading layout and icon and runs the animation while the rate request is pending.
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
     * Shows the loading indicator and requests the rate. Each overridden reply handler hides the
     * indicator again, whether or not a rate was read.
     */
    private void getOverParkingCompoundRate() throws  JSONException {
        LoadingStart();

        final JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    // The rate is read as a string at the top level of the reply object, then
                    // parsed.
                    String rate = response.getString("opCompoundRate");
                    over_parking_compound_rate = Double.parseDouble(rate);
                    LoadingEnd();
                }
                catch (Exception ex){
                    // A missing key or a non-numeric rate keeps the previous value, which is 0.00
                    // on first load.
                    LoadingEnd();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LoadingEnd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LoadingEnd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                System.out.println(errorResponse);
                LoadingEnd();
            }

            // An array reply carries no rate that is read, so it only ends the loading.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray json_data) {
                LoadingEnd();

            }

        };

        // Asynchronous GET with the token as a query parameter.
        MPSRestClient.get("api/op/getOpCompoundRate/?token=" + token, null, responseHandler);

    }
}
