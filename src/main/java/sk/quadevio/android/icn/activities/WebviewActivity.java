package sk.quadevio.android.icn.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import sk.quadevio.android.icn.MyUtils;
import sk.quadevio.android.icn.R;

public class WebviewActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        WebView webView = findViewById(R.id.webview);
        webView.setInitialScale(100);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The "number" extra fills %cislo and the device IMEI fills %imei in the configured URL
        // template.
        String cislo = getIntent().getStringExtra("number");

        webView.loadUrl(MyUtils.getWebviewUrl().replace("%cislo", cislo).replace("%imei", MyUtils.getIMEI()));
    }
}
