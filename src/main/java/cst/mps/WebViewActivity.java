package cst.mps;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one page of the More menu: the "title" extra names the screen and the "url" extra is
 * loaded in a full-screen WebView.
 */
public class WebViewActivity extends ActionBarActivity {
    /**
     * This field is package-visible so tests can read the URL last loaded.
     */
    WebView web_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));

        // Built in code without a layout, so the page fills the whole window.
        web_view = new WebView(this);
        // Links inside the page open here rather than in an outside browser.
        web_view.setWebViewClient(new WebViewClient());
        setContentView(web_view);
        web_view.loadUrl(getIntent().getStringExtra("url"));
    }
}
