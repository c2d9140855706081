/*
 * Builds a screen with a toolbar whose up arrow closes it and a WebView that loads the address
 * from the launching intent. Links clicked inside the page stay in the view rather than going to
 * another app, and with no extra the view stays blank.
 */
package com.welnovel.canua.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welnovel.canua.R;

/**
 * Shows the page named by the String extra "string_params": a file:///android_asset/… page or a
 * web address.
 */
public class HtmlViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.webView);
        // A plain WebViewClient makes the WebView follow links itself; without any client, a
        // clicked link would be handed to another app such as the browser.
        webView.setWebViewClient(new WebViewClient());
        String address = getIntent().getStringExtra("string_params");
        if (address != null) {
            webView.loadUrl(address);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow reports android.R.id.home; finishing returns to whichever
            // screen started this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
