/*
 * Shows the page named by the "STREAM" intent extra in a WebView with JavaScript enabled.
 */
package cl.sellania.newradioomega;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebviewActivity extends AppCompatActivity {
    String url_def = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        WebView nav = findViewById(R.id.navegador);
        // A plain WebViewClient keeps followed links inside this view instead of passing them to
        // another app.
        nav.setWebViewClient(new WebViewClient());
        nav.getSettings().setJavaScriptEnabled(true);
        url_def = getIntent().getStringExtra("STREAM");
        // The extra may hold several "|"-separated parts; only the first is loaded.
        String [] split = url_def.split("\\|");
        // With no "|" present, split yields one element, so the whole extra is loaded.
        if (split.length > 1) {
            nav.loadUrl(split[0]);
        } else {
            nav.loadUrl(url_def);
        }
    }
}
