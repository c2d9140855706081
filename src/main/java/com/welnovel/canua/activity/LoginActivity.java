/*
 * Shows the web page named by the "uri" extra in a WebView, with the "barTitle" extra in the
 * toolbar, and turns navigations inside that page into a login through the shared UserProfile.
 * onResume finds and sets up the WebView and loads the page, onPause pauses it and clears the
 * field, and onDestroy looks the view up again by id to destroy it. LoginWebViewClient passes each
 * intercepted URL to UserProfile.login, whose callback sets RESULT_OK and finishes the activity.
 */
package com.welnovel.canua.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welnovel.canua.R;
import com.welnovel.canua.model.UserProfile;

public class LoginActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shows the up arrow, and the toolbar's inner layout is centred so the title text set in
        // onResume sits in the middle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        LinearLayout linearLayout = (LinearLayout) toolbar.findViewById(R.id.linearInToolbar);
        linearLayout.setGravity(Gravity.CENTER);

    }

    /**
     * The WebView is paused on every pause and destroyed with the activity. onResume sets it up
     * again and reloads the uri, so each resume starts the page over.
     */
    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        this.webView = null;
    }

    @Override
    protected void onDestroy() {
        ((WebView) findViewById(R.id.webView)).destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.webView = (WebView) findViewById(R.id.webView);
        this.webView.onResume();
        this.webView.setWebViewClient(new LoginWebViewClient());

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebContentsDebuggingEnabled(false);

        this.webView.setBackgroundColor(Color.TRANSPARENT);

        Intent intent = getIntent();
        String urlString = intent.getStringExtra("uri");

        this.webView.loadUrl(urlString);

        String barTitle = intent.getStringExtra("barTitle");
        TextView textView = (TextView) findViewById(R.id.barTitle);
        textView.setText(barTitle);
    }

    /**
     * Does nothing while paused, since onPause sets webView to null.
     */
    public void webviewReload(View view) {
        if (webView != null) {
            webView.reload();
            Log.d("LoginActivity", "reloaded");
        }
    }

    class LoginWebViewClient extends WebViewClient {

        /**
         * Every path returns true, so the WebView never loads a URL on its own; a URL the profile
         * does not handle is loaded explicitly with loadUrl.
         */
        public boolean handleUrl(WebView view, Uri uri) {
            UserProfile profile = UserProfile.sharedInstance();
            // login runs before the token check below, so that check sees any token this URL
            // produced; the callback sets RESULT_OK and finishes this activity.
            profile.login(uri, new UserProfile.LoginCallback() {
                @Override
                public void onLoggedIn() {
                    setResult(RESULT_OK);
                    finish();
                }
            });

            // Once a token is present the tour list is opened, but this activity is not finished
            // on this path.
            if (profile.hasAccessToken()) {
                Intent intent = new Intent(LoginActivity.this, TourenActivity.class);
                LoginActivity.this.startActivity(intent);
                return true;
            }

            if (profile.isUrlHandled()) {
                return true;
            } else {
                view.loadUrl(uri.toString());
                return true;
            }
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            // Both overloads pass into handleUrl, so the newer request-based callback and the
            // older string-based one behave the same.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            return handleUrl(view, Uri.parse(urlString));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged; the page stays as the WebView left it.
            Log.d("LoginActivity", "onReceivedError code:" + errorCode);
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Never load pages whose certificate failed validation
            handler.cancel();
        }
    }

}
