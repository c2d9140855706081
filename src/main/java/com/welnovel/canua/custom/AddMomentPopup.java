/*
 * Shows a popup that fills the activity window and offers four ways to add a moment: a text note,
 * picking a photo, taking a picture, or cancelling. The constructor builds the popup and shows it
 * at once. Each choice except cancel calls the AddMomentListener passed in, and every button
 * dismisses the popup afterwards. The note button stays disabled until the note field is first
 * touched, which also clears the text the layout put there.
 */
package com.welnovel.canua.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.welnovel.canua.R;

public class AddMomentPopup extends PopupWindow {
    private Button insertNoteButton;
    /**
     * Becomes true on the first touch of the note field, so the field is cleared and the insert
     * button enabled only once; later touches keep the typed text.
     */
    private boolean noteEdited;
    private EditText noteInput;
    private AddMomentListener listener;
    /**
     * Holds this popup for the click listeners; it is assigned at the end of the constructor,
     * before any click can arrive.
     */
    private AddMomentPopup popup;

    public AddMomentPopup(androidx.appcompat.app.AppCompatActivity ctx, Context appContext, AddMomentListener l) {
        this.listener = l;

        LayoutInflater layoutInflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.content_add_moment_to_track, null);

        noteInput = (EditText) contentView.findViewById(R.id.editNote);
        noteEdited = false;

        // The listener uses insertNoteButton, which is assigned further down; this works because
        // touches only arrive after the constructor has finished.
        noteInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               if ( event.getAction() == MotionEvent.ACTION_DOWN
                   && ! noteEdited ) {
                   noteEdited = true;
                   noteInput.setText("");
                   insertNoteButton.setEnabled(true);
               }
               // Returning false leaves the touch to the EditText, so focus and cursor handling
               // still take place.
               return false;
            }
        });

        insertNoteButton = (Button) contentView.findViewById(R.id.insertNoteButton);
        // Disabled until the first touch clears the field, so the layout's initial text cannot be
        // submitted as a note.
        insertNoteButton.setEnabled(false);

        setupButtons(contentView);

        setContentView(contentView);

        setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View rootView = ctx.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();

        // The popup takes the current size of the activity's decor view so that it covers the
        // whole activity window.
        int width = ctx.getWindow().getDecorView().getWidth();
        int height = ctx.getWindow().getDecorView().getHeight();

        setWidth(width);
        setHeight(height);
        // Focusable so the EditText inside the popup can receive keyboard input.
        setFocusable(true);

        showAtLocation(rootView, Gravity.CENTER, 0, 0);

        popup = this;
    }

    private void setupButtons(View contentView) {
        // note callback
        insertNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed on as typed, including an empty string.
                String note = noteInput.getText().toString();
                listener.onNoteAdded(note);
                popup.dismiss();
            }
        });

        final Button selectPhotoButton = (Button) contentView.findViewById(R.id.selectPhotoButton);
        selectPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelectPhoto();
                popup.dismiss();
            }
        });

        Button takePictureButton = (Button) contentView.findViewById(R.id.takePictureButton);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTakePicture();
                popup.dismiss();
            }
        });

        Button cancelButton = (Button) contentView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();  // close without any callback
            }
        });
    }

    /**
     * Callbacks the host implements; the cancel button calls none of them.
     */
    public interface AddMomentListener {
        void onSelectPhoto();

        void onNoteAdded(String note);

        void onTakePicture();
    }
}
