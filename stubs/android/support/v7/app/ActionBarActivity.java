// Stand-in for appcompat-v7's ActionBarActivity, which no registry here serves. The screens call
// only what support-v4's FragmentActivity already has; the action bar comes from the app's theme.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Unlike appcompat's ActionBarActivity, this stub adds nothing to FragmentActivity.
 */
public class ActionBarActivity extends FragmentActivity {
}
