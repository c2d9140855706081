/*
 * Counts down 60 seconds on a screen that lets the user decide what happens to an interrupted
 * track, then closes itself with a result code. onStart records the start time and schedules a
 * Timer that refreshes the text every second. Reaching zero returns result 2, the same as the
 * continue button, while store returns 1 and cancel returns 0. The timer is cancelled in onStop
 * and by each button, and each button also finishes the activity.
 */
package com.welnovel.canua.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovel.canua.R;
import com.welnovel.canua.model.SharedPrefs;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A dialog to let us decide whether we leave the auto-recovery alone or let the user do something
 * different here.
 */
public class RecoverTrackAfterCrashActivity extends AppCompatActivity {
    private TextView recoveryTextView;
    private long startTimeSeconds; // System.currentTimeMillis() / 1000L
    private Timer countdownTimer;
    private String recoveryTemplate;

    /**
     * Runs both on the main thread from onStart and on the Timer thread, so the text update is
     * always posted to the main looper.
     */
    private void updateRecoveryText() {
        try {
            // seconds left of the 60 second countdown
            final long diffSeconds = ((System.currentTimeMillis() / 1000) - startTimeSeconds);
            final int remaining = (60 - (int) (diffSeconds));
            final String text = String.format(recoveryTemplate, remaining);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    recoveryTextView.setText(text);
                }
            });
            // When the countdown reaches zero, the timer is stopped and the activity finishes with
            // the same result code as the continue button.
            if (remaining <= 0) {
                countdownTimer.cancel();
                countdownTimer.purge();
                setResult(2); // continue after 1m
                finish();
            }
        } catch (Exception e) {
            // A template that does not accept the int, or any other failure, is logged and that
            // tick is skipped.
            Log.e("RecoverTrackAfterCrash", "updateRecoveryText crashed??? Template broken? " + e.toString());
        }
    }

    public void cancelTrackButtonClicked(View view) {
        countdownTimer.cancel();
        countdownTimer.purge();
        setResult(0); // no track storing, no recovering
        finish();
    }

    public void continueTrackButtonClicked(View view) {
        countdownTimer.cancel();
        countdownTimer.purge();
        setResult(2); // continue the track
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_track_after_crash);
        recoveryTextView = (TextView) findViewById(R.id.autoRecoveryTextView);
        recoveryTemplate = getResources().getString(R.string.ExplanationTrackAutoRecovery);
        // Clears the stored flag for hiding the no-external-power warning each time this screen is
        // created.
        SharedPrefs.getInstance().setHideNoExternalPowerWarning(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The start time is reset on every start, so leaving the screen and coming back restarts
        // the countdown at 60.
        this.startTimeSeconds = System.currentTimeMillis() / 1000L;
        updateRecoveryText();
        countdownTimer = new Timer();
        // The first tick comes after one second and then every second; the direct call above fills
        // in the text immediately.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateRecoveryText();
            }
        }, 1000, 1000);
    }

    @Override
    public void onStop() {
        try {
            // The timer is recreated in onStart, so here it is cancelled and dropped.
            countdownTimer.cancel();
            countdownTimer.purge();
        } catch (Exception e) {
            Log.e("RecoverTrackAfterCrash", "onStop(): Maybe overreleasing timer??? RTFM");
        }
        countdownTimer = null;
        super.onStop();
    }

    public void storeTrackButtonClicked(View view) {
        countdownTimer.cancel();
        countdownTimer.purge();
        setResult(1); // store the track
        finish();
    }
}
