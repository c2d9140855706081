package com.welnovel.canua.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welnovel.canua.R;
import com.welnovel.canua.model.UserProfile;

public class AddAuthenticatorActivity extends AppCompatActivity {

    private WebView webView;

    public static int authRequestCode = 34267;

    class AuthWebViewClient extends WebViewClient {

        /**
         * Returning true tells the WebView not to load the callback URL itself. Login then runs
         * asynchronously, and the result is set only inside onLoggedIn. Any other URL returns
         * false, so the WebView loads it normally.
         */
        public boolean handleLoginUri(WebView view, Uri requestUri){


            // Is this the login callback URL (contains "tourapp-login://")?
            // --> Then log in with it and close this activity

            if (requestUri.toString().contains("tourapp-login://")){

                UserProfile.sharedInstance().login(requestUri, new UserProfile.LoginCallback(){

                    @Override
                    public void onLoggedIn(){

                        Intent resultIntent = new Intent();

                        // The name is read only after login completes, so it reflects the newly
                        // logged-in profile.
                        resultIntent.putExtra("efbName", UserProfile.sharedInstance().getEfbName());

                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }

                });

                return true;
            }

            return false;
        }


        /**
         * Used on API 24 and later, where a request object is passed. Both overloads go through
         * handleLoginUri, so callback detection is the same on every version.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){

            return handleLoginUri(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){

            return handleLoginUri(view, Uri.parse(url));
        }


        /**
         * Load errors are only logged, and the WebView keeps showing whatever it has.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            Log.d("AddAuthenticator", "onReceivedError code:" + errorCode);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Never load pages with an invalid certificate
            handler.cancel();
        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar myToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(myToolbar);

        ActionBar ac = getSupportActionBar();
        // The Up arrow enabled here is handled in onOptionsItemSelected through android.R.id.home.
        ac.setDisplayHomeAsUpEnabled(true);

        LinearLayout linearLayout = myToolbar.findViewById(R.id.linearInToolbar);
        linearLayout.setGravity(Gravity.CENTER);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause(){
        super.onPause();

        webView.onPause();
        // Clearing the field makes webviewReload a no-op while paused. onResume looks the view up
        // again.
        webView = null;
    }

    /**
     * The WebView is found through findViewById because the field is already null after onPause.
     */
    @Override
    protected void onDestroy(){
        ((WebView) findViewById(R.id.webView)).destroy();
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onResume(){
        super.onResume();

        webView = findViewById(R.id.webView);
        webView.onResume();
        // The client and settings are applied again on every resume, along with a fresh page load.
        webView.setWebViewClient(new AuthWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // This is a static, process-wide switch that turns off remote debugging for every WebView.
        WebView.setWebContentsDebuggingEnabled(false);

        webView.setBackgroundColor(Color.TRANSPARENT);

        // Add access token to callback uri

        Intent intent = getIntent();

        String uriString = intent.getStringExtra("uri") + "?access_token=" + UserProfile.sharedInstance().getAccessToken();

        webView.loadUrl(uriString);

        String barTitle = intent.getStringExtra("barTitle");

        TextView txtView = findViewById(R.id.barTitle);

        txtView.setText(barTitle);
    }

    /**
     * Takes a View so it can be bound as a click handler from a layout. It does nothing while the
     * WebView is paused.
     */
    public void webviewReload(View v){

        if (webView != null){
            webView.reload();
            Log.d("AddAuthenticator", "reloaded");
        }

    }
}
