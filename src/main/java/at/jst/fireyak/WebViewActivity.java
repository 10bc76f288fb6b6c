/*
 * Loads the uwz_url page into a WebView with JavaScript on and a plain WebViewClient, so followed
 * links stay in the view. Without a connection, only a toast is shown and nothing is loaded.
 */
package at.jst.fireyak;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import at.jst.fireyak.helper.Network.CheckConnection;

/**
 * Shows the weather warnings page (uwz_url); links open inside the view.
 */
public class WebViewActivity extends AppCompatActivity {

    CheckConnection networking = new CheckConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        WebView webView = (WebView) findViewById(R.id.webview_uwz);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The connection is checked once, at creation; the page is not retried later.
        if (networking.isAvailable(this)) {
            webView.loadUrl(getString(R.string.uwz_url));
        } else {
            Toast.makeText(getBaseContext(), "Keine Internetverbindung!", Toast.LENGTH_LONG).show();
        }
    }
}
