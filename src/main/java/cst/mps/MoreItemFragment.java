/*
 * Shows a fixed menu as a list. Each entry is a JSON object holding a title, a link and a drawable
 * resource id; onCreate builds all eleven into one array and hands it to MoreItemAdapter. A tap
 * looks up the entry at that position. "Log Out" asks for confirmation, then deletes every stored
 * token through DBHelper and starts LoginActivity. Any other entry with a non-empty title opens
 * WebViewActivity with its link and title. The entry with an empty title does nothing when tapped.
 */
package cst.mps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreItemFragment extends ListFragment {
    /**
     * Created in onCreate and used only by the log-out confirmation to clear stored tokens.
     */
    DBHelper mydb;
    /**
     * The list position of a row equals its index here, so onListItemClick can read the tapped
     * entry back with the click position.
     */
    JSONArray joA = new JSONArray();

    public MoreItemFragment() {

    }

    /**
     * Creates a new instance of this fragment with an empty argument bundle.
     *
     * @return A new instance of fragment MoreItemFragment.
     */
    public static MoreItemFragment newInstance(String param1, String param2) {
        MoreItemFragment fragment = new MoreItemFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }

        // Constructing the helper does not open the database; that happens later, inside
        // deleteToken.
        mydb = new DBHelper(getActivity());
        try {
            JSONObject jo1 = new JSONObject();
            jo1.put("title", "About MPS");
            jo1.put("link", "http://content.example/mps/pages/about-us-mps");
            // The icon is stored as an int resource id for the adapter to resolve, not as a loaded
            // image.
            jo1.put("icon", R.drawable.mps_logo_1);

            JSONObject jo2 = new JSONObject();
            jo2.put("title", "MPS Booth Location");
            jo2.put("link", "http://portal.example/page/booth-location");
            jo2.put("icon", R.drawable.booth_location);

            JSONObject jo3 = new JSONObject();
            jo3.put("title", "Partners");
            jo3.put("link", "http://content.example/mps/pages/partners-mps");
            jo3.put("icon", R.drawable.partners);

            JSONObject jo4 = new JSONObject();
            jo4.put("title", "How to use");
            jo4.put("link", "http://content.example/mps/pages/how-to-use-mps");
            jo4.put("icon", R.drawable.how_to_use);

            JSONObject jo5 = new JSONObject();
            jo5.put("title", "FAQ");
            jo5.put("link", "http://content.example/mps/pages/faq-mps");
            jo5.put("icon", R.drawable.faq);

            JSONObject jo6 = new JSONObject();
            jo6.put("title", "Term of use");
            jo6.put("link", "http://content.example/mps/pages/term-of-use-mps");
            jo6.put("icon", R.drawable.term_of_use);

            JSONObject jo7 = new JSONObject();
            jo7.put("title", "App Developer");
            jo7.put("link", "http://content.example/mps/pages/app_developer/");
            jo7.put("icon", R.drawable.app_developer);

            JSONObject jo8 = new JSONObject();
            jo8.put("title", "App Version");
            jo8.put("link", "http://content.example/mps/pages/app_version/");
            jo8.put("icon", R.drawable.app_version);

            JSONObject jo9 = new JSONObject();
            jo9.put("title", "Contact Us");
            jo9.put("link", "http://content.example/mps/pages/contact-us-mps");
            jo9.put("icon", R.drawable.email);

            JSONObject jo10 = new JSONObject();
            jo10.put("title", "");
            jo10.put("link", "");
            // Android's JSONObject.put with a null value removes the key, so this entry has no
            // "icon" at all, only an empty title and link.
            jo10.put("icon", null);

            JSONObject jo11 = new JSONObject();
            jo11.put("title", "Log Out");
            // The link is empty because this entry is handled by its title in onListItemClick
            // rather than opened as a page.
            jo11.put("link", "");
            jo11.put("icon", R.drawable.logout);

            joA.put(jo1);
            joA.put(jo2);
            joA.put(jo3);
            joA.put(jo4);
            joA.put(jo5);
            joA.put(jo6);
            joA.put(jo7);
            joA.put(jo8);
            joA.put(jo9);
            joA.put(jo10);
            joA.put(jo11);
        } catch (JSONException ex) {

        }

        // The adapter gets the same joA instance that click handling reads, so display order and
        // click indexes always agree.
        setListAdapter(new MoreItemAdapter(getActivity(), joA));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        String title = "";

        try {
            // If this lookup throws, title stays empty and the tap falls through both branches
            // below without any effect.
            title = joA.getJSONObject(position).getString("title");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The log-out entry is recognized by its title rather than by its position in the list.
        if (title == "Log Out") {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage("Are you sure you want to log out?");
            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Every token row is deleted before the login screen starts, so no
                            // stored token is left after confirming.
                            mydb.deleteToken();
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            // With CLEAR_TOP, if LoginActivity is already in the task, the
                            // activities above it are finished and that instance is brought
                            // forward.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });

            // A null listener just dismisses the dialog, so Cancel leaves the tokens untouched.
            alertDialogBuilder.setNegativeButton("Cancel", null);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (title.length() > 0) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            try {
                // The link and title go to the web view under the extras "url" and "title"; if
                // either read fails, the activity still starts without that extra.
                intent.putExtra("url", joA.getJSONObject(position).getString("link"));
                intent.putExtra("title", joA.getJSONObject(position).getString("title"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            startActivity(intent);
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String uri);
    }

}
