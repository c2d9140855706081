/*
 * Shows a full-window warning that there is no external power, and the constructor displays it at
 * once. A checkbox shows the stored preference for hiding this warning and writes each change
 * straight back to SharedPrefs. The OK button only dismisses the popup. Callers get no result, so
 * any later decision must read the preference again.
 */
package com.welnovel.canua.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovel.canua.R;
import com.welnovel.canua.model.SharedPrefs;

public class NoExternalPowerPopup extends PopupWindow {

	private NoExternalPowerPopup popup;

	private Button okButton;
	private CheckBox hideWarningCheckBox;

	public NoExternalPowerPopup(AppCompatActivity activity, Context context) {
		super();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_warn_no_external_power, null);

		hideWarningCheckBox = (CheckBox) popupView.findViewById(R.id.hideWarningCheckBox);
		// The stored value is set before the listener is attached, so setting up the box does not
		// trigger a write.
		hideWarningCheckBox.setChecked(SharedPrefs.getInstance().isHideNoExternalPowerWarning());
		hideWarningCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				SharedPrefs.getInstance().setHideNoExternalPowerWarning(isChecked);
			}
		});

		okButton = (Button) popupView.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		popup = this;
		setContentView(popupView);
		setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		View v = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();

		//get window height and width
		 int height = activity.getWindow().getDecorView().getHeight();
		 // Width and height come from the decor view's current size, so the activity window must
		 // already be laid out; before layout both are 0.
		 setWidth(activity.getWindow().getDecorView().getWidth());
		 setHeight(height);
		 setFocusable(true);
		 showAtLocation(v, Gravity.CENTER, 0, 0);
		 popup = this;
	}

}
