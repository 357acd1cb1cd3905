/*
 * Decides at launch whether the login form is needed. onCreate asks DBHelper for stored tokens
 * and, if there are any, hands straight to MainActivity without inflating a layout. Otherwise the
 * button's listener checks that both fields are filled before login posts them through
 * MPSRestClient. The token in the JSON reply is written with insertToken, which lets the next
 * launch skip the form. Every outcome that does not open the main screen ends in showMessage's
 * dialog, and openMain finishes this activity so Back does not return to the form.
 */
package cst.mps;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * The launcher. A stored token goes straight to the main screen; otherwise the email and password
 * are posted to the portal and the token it returns is stored for every other screen to read.
 */
public class LoginActivity extends ActionBarActivity {
    EditText txt_email;
    EditText txt_password;
    Button btn_login;
    DBHelper mydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field because the login callback later writes the token through this same
        // instance.
        mydb = new DBHelper(this);
        if (mydb.getAllTokens().size() > 0) {
            openMain();
            // Returning here skips setContentView, so the views are never looked up while the
            // activity finishes.
            return;
        }

        setContentView(R.layout.activity_login);
        txt_email = (EditText) findViewById(R.id.txt_email);
        txt_password = (EditText) findViewById(R.id.txt_password);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (txt_email.getText().length() == 0 || txt_password.getText().length() == 0) {
                    showMessage("Please enter your email and password.");
                    return;
                }
                login(txt_email.getText().toString(), txt_password.getText().toString());
            }
        });
    }

    private void login(String email, String password) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);

        MPSRestClient.post("api/user/login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optString gives an empty string when the reply has no token key, and the check
                // below treats that as a failed login instead of storing it.
                String token = response.optString("token");
                if (token.length() == 0) {
                    showMessage("Log in failed, please retry.");
                    return;
                }
                // Written before openMain, so MainActivity and the screens after it can read the
                // token from the database.
                mydb.insertToken(token);
                openMain();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // no response body, e.g. on a timeout
                showMessage(errorResponse != null ? errorResponse.optString("error") : "Log in failed, please retry.");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showMessage(responseString);
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
