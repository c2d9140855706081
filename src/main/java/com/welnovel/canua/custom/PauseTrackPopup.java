/*
 * Asks the user whether to continue or stop a paused tracking session, in a full-window popup that
 * the constructor itself shows. Each button first reports the choice to the PauseListener passed
 * in and then dismisses the popup.
 */
package com.welnovel.canua.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovel.canua.R;

public class PauseTrackPopup extends PopupWindow {

	/**
	 * Receives the user's choice, and each callback runs before the popup is dismissed.
	 */
	public interface PauseListener {
		void onContinueTracking();
		void onStopTracking();
	}

	private Button continueButton;
	private Button stopButton;
	private PauseTrackPopup popup;
	private PauseListener listener;
	
	/**
	 * listener must not be null, because both button handlers call it without a check.
	 */
	public PauseTrackPopup(AppCompatActivity activity, Context context, PauseListener listener) {
		super();
		this.listener = listener;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.pause_track_continue_popup, null);
		continueButton = (Button) popupView.findViewById(R.id.continueTrackingButton);
		continueButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				PauseTrackPopup.this.listener.onContinueTracking();
				popup.dismiss();
			}
			 
		});
		stopButton = (Button) popupView.findViewById(R.id.stopTrackingButton);
		stopButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				PauseTrackPopup.this.listener.onStopTracking();
				popup.dismiss();
			}
			 
		});
		setContentView(popupView);
		setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		 
		View v = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();

		 //get window height and width
		 int height = activity.getWindow().getDecorView().getHeight();
		 setWidth(activity.getWindow().getDecorView().getWidth());
		 setHeight(height);
		 // Focusable, so the popup takes input focus from the activity while it is shown.
		 setFocusable(true);
		 showAtLocation(v, Gravity.CENTER, 0, 0);
		 // Clicks can only arrive after showAtLocation, so assigning popup here still leaves it
		 // set before either handler runs.
		 popup = this;
	}


}
