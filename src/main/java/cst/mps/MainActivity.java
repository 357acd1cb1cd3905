/*
 * Hosts the tab screens. Each of four buttons builds a new fragment, and showFragment swaps it
 * into main_container with replace, so only one tab's fragment is attached at a time. The first
 * launch shows SearchFragment. The commit runs later on the main Looper, which is why the tests
 * idle it before looking up the shown fragment.
 */
package cst.mps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

/**
 * The main screen: a row of four tab buttons, each putting its fragment into the one container.
 * Search shows first.
 */
public class MainActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_tab_search).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFragment(new SearchFragment());
            }
        });
        findViewById(R.id.btn_tab_open_payment).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFragment(new OpenPaymentFragment());
            }
        });
        findViewById(R.id.btn_tab_transactions).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFragment(new TransactionsFragment());
            }
        });
        findViewById(R.id.btn_tab_more).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFragment(new MoreItemFragment());
            }
        });

        // A restored activity gets its fragment back from the FragmentManager.
        if (savedInstanceState == null) {
            showFragment(new SearchFragment());
        }
    }

    /**
     * A fresh instance on every tap means a tab keeps nothing from the fragment it showed before.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .commit();
    }
}
