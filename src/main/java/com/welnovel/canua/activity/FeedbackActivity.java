/*
 * Collects a feedback form (theme, details, name, email), prefilled from intent extras. When the
 * action_user menu item is tapped and validation passes, it posts the form with Retrofit to a
 * contact-form endpoint. The result code tells the caller the outcome. 100 is set at creation, so
 * leaving without sending reports 100. 101 follows a successful response, and 102 follows an
 * unsuccessful response or a network failure; the activity finishes in both of those cases.
 * Besides the user's fields, the post carries device details, a fixed app version and, when known,
 * river ids.
 */
package com.welnovel.canua.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import com.welnovel.canua.app.TCCApplication;
import com.welnovel.canua.R;
import com.welnovel.canua.model.ApiClient;
import com.welnovel.canua.model.Place;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class FeedbackActivity extends AppCompatActivity {


    private EditText themeEdit;
    private EditText detailEdit;
    private EditText nameEdit;
    private EditText emailEdit;

    /**
     * Comes from the "formular" extra. buildFormData sends "KanuApp" when this is null or empty.
     */
    private String formularName;

    private Place river;
    /**
     * Zero means no river is known, and buildFormData then leaves out "wh_id".
     */
    private Integer riverId = 0;


    /**
     * Builds a new client on every send. The BASIC level logs request and response lines without
     * headers or bodies.
     */
    private static OkHttpClient createHttpClient(){

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder builder;
        builder = new OkHttpClient.Builder().addInterceptor(loggingInterceptor);

        OkHttpClient okHttpClient = builder.build();

        return okHttpClient;
    }



    /**
     * Must run after the EditTexts are bound in onCreate. A serialized Place in "riverObject"
     * takes precedence over the "riverId" extra, replacing it with the place's warehouse id.
     */
    private void loadExtras(){

        Intent i = getIntent();

        this.themeEdit.setText(i.getStringExtra("Question"));
        this.emailEdit.setText(i.getStringExtra("Email"));
        this.nameEdit.setText(i.getStringExtra("UserName"));

        this.formularName = i.getStringExtra("formular");

        this.riverId = i.getIntExtra("riverId", 0);

        this.river = (Place) i.getSerializableExtra("riverObject");

        if (this.river != null){
            this.riverId = this.river.getWarehouseId();
        }
    }


    /**
     * Theme and email must be non-empty, and the email only needs to contain '@'. Details and name
     * are optional. For example, "a@" passes, while "abc" or an empty theme fails.
     */
    private boolean isFormValid(){

        String emailToText = emailEdit.getText().toString();

        if (themeEdit.getText().toString().equals("") || emailToText.equals("")){

            return false;
        } else {
            if (!emailToText.contains("@")) {

                return false;
            }
        }

        return true;
    }



    private Map<String, String> buildFormData(){

        // LinkedHashMap keeps insertion order, so the fields are posted in the order they are put
        // here.
        Map<String, String> fields = new LinkedHashMap<String, String>();

        String formularString = formularName;

        if (formularString == null || formularString.equals("")){
            formularString = "KanuApp";
        }

        fields.put("formular", formularString);
        fields.put("question", themeEdit.getText().toString());
        fields.put("details", detailEdit.getText().toString());
        fields.put("name", nameEdit.getText().toString());
        fields.put("email", emailEdit.getText().toString());

        fields.put("Device-systemVersion", String.valueOf("Android " + Build.VERSION.RELEASE));
        fields.put("Device-sdkVersionCode", String.valueOf(Build.VERSION.SDK_INT));
        fields.put("Device-buildType", String.valueOf(Build.TYPE));
        fields.put("Device-device", String.valueOf(Build.DEVICE));
        fields.put("Device-model", String.valueOf(Build.MODEL));
        fields.put("Device-identifierForVendor",      String.valueOf(Build.MANUFACTURER));

        // Produces the fixed text "App: 1.8.3(61)".
        fields.put("AppInfo", String.format("App: %s(%d)", "1.8.3", 61));

        if (this.river != null){
            // "obj_id" is sent only when a Place object was passed in.
            fields.put("obj_id", String.valueOf(this.river.getPlaceId()));
        }

        if (this.riverId != 0){
            fields.put("wh_id", this.riverId.toString());
        }

        return fields;
    }


    // contact-form URL
    String baseUrl = TCCApplication.serverUrl("https://www.canoe-app.example/");

    /**
     * The request is enqueued asynchronously, and Retrofit on Android delivers the callbacks on
     * the main thread. Each outcome sets the result code before finish(), so the caller sees 101
     * or 102.
     */
    public void sendFeedback() {

        OkHttpClient httpClient = FeedbackActivity.createHttpClient();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).client(httpClient).build();

        ApiClient.RiverService service = retrofit.create(ApiClient.RiverService.class);

        Call<Void> call = service.postMessage(buildFormData());

        call.enqueue(new Callback<Void>(){

            @Override
            public void onResponse(Call<Void> call, Response<Void> response){

                Intent resultIntent = new Intent();

                // isSuccessful is true only for HTTP status codes 200 to 299. Anything else is
                // logged and reported as 102.
                if (response.isSuccessful()){

                    setResult(101, resultIntent);
                } else {

                    String logText = "Sending feedback failed: " + response.toString();
                    Log.e("FeedbackActivity", logText);

                    setResult(102, resultIntent);

                }

                finish();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t){

                Intent resultIntent = new Intent();

                setResult(102, resultIntent);

                finish();
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        Intent resultIntent = new Intent();

        // Set before anything else, so backing out of the screen without sending reports 100 to
        // the caller.
        setResult(100, resultIntent);

        setContentView(R.layout.feedback_activity);

        this.themeEdit = (EditText)findViewById(R.id.theme_edit);
        this.detailEdit = (EditText)findViewById(R.id.detail_edit);
        this.nameEdit = (EditText)findViewById(R.id.name_edit);
        this.emailEdit = (EditText)findViewById(R.id.email_edit);

        final Toolbar toolbar = findViewById(R.id.my_toolbar);

        setSupportActionBar(toolbar);

        ActionBar ac = getSupportActionBar();
        ac.setDisplayHomeAsUpEnabled(true);

        // The navigation arrow goes straight to onBackPressed, which keeps result 100 unless a
        // send has already finished.
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                onBackPressed();
            }
        });

        loadExtras();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_feedback, menu);

        // Clears the activity title so the toolbar shows only its own contents and menu.
        setTitle("");

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // Handle item selection
        switch (item.getItemId()){

            case R.id.action_user:

                // On invalid input only a dialog is shown. The OK button does nothing beyond the
                // default dismiss, and no request is sent.
                if (!isFormValid()){

                    // Show dialog
                    AlertDialog.Builder alertDialogBuilderr= new AlertDialog.Builder(this);
                    alertDialogBuilderr.setMessage(R.string.error_field_required_message)
                            .setTitle(R.string.error_field_required_title).setPositiveButton("OK", new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int id){

                            // Remove the alert from the screen
                        }
                    }).create().show();

                } else {

                    // Send the form data
                    sendFeedback();
                }

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onShareClicked(View view){

    }
}
