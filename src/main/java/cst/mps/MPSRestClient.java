/*
 * Sends asynchronous HTTP GETs, form POSTs and JSON POSTs through one static AsyncHttpClient
 * shared by every caller, with each path appended to a single base URL. Every method sets the
 * Accept header and a 60-second timeout on that shared client before sending, so these settings
 * stay in place for all later requests too. Results go only to the response handler the caller
 * passes in.
 */
package cst.mps;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import org.json.JSONObject;

public class MPSRestClient {
    // The "mps.base.url" system property points the app at another portal, such as the stand-in.
    private static final String BASE_URL = System.getProperty("mps.base.url", "https://portal.example/");

    /**
     * This one instance serves every request, so any header or parameter set on it by one method
     * also applies to requests sent later by the others.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.addHeader("Accept", "application/x.cponline.v1+json");
        client.setTimeout(60000);
        // Circular redirects are enabled only here, but the setting remains on the shared client
        // and so also affects later POSTs.
        client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
        client.get(BASE_URL + url, params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.addHeader("Accept", "application/x.cponline.v1+json");
        client.setTimeout(60000);
        client.post(BASE_URL + url, params, responseHandler);
    }

    public static void jpost(Context ctx, String url, JSONObject params, AsyncHttpResponseHandler responseHandler) {
        try {
            client.addHeader("Accept", "application/x.cponline.v1+json");
            client.setTimeout(60000);

            // The JSON object is serialized to text and sent as UTF-8 bytes. If that step throws,
            // the catch below logs it, no request is sent and the handler is never called.
            ByteArrayEntity entity = new ByteArrayEntity(params.toString().getBytes("UTF-8"));

            client.post(ctx, BASE_URL + url, entity, "application/json", responseHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
