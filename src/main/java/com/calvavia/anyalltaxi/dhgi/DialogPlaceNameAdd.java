/*
 * Lets the user enter a name for a place and hands it back as a String through the listener's
 * onResult. It is opened with an existing place name; when that name contains the ", " delimiter,
 * the text after its first occurrence prefills the field. Both the OK button and the keyboard's
 * done action close the dialog and report whatever the field holds, even an empty string.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class DialogPlaceNameAdd extends DialogFragment {

	private Button bt_ok;
	private EditText et_place_name_add;
	
	private DialogEventListener dialogListener;
	private String placeName;
	
	public DialogPlaceNameAdd() {
		
	}
	
	/**
	 * placeName must not be null: a dialog without one closes at once.
	 */
	public DialogPlaceNameAdd(DialogEventListener dialogListener, String placeName) {
		this.dialogListener = dialogListener;
		this.placeName = placeName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Rebuilt by the system without its name and listener: it closes, and the caller opens a
		// new one.
		if(placeName == null) {
			setShowsDialog(false);
			dismiss();
			return null;
		}
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);			
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);

		View v = inflater.inflate(R.layout.dialog_place_name_add, container, false);
		
		v.findViewById(R.id.bt_place_name_add_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		bt_ok = (Button)v.findViewById(R.id.bt_place_name_add_ok);
		bt_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPlace();				
			}
		});
		
		et_place_name_add = (EditText)v.findViewById(R.id.et_place_name_add);
		et_place_name_add.requestFocus();
		et_place_name_add.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	checkPlace();	
		        }
		        return false;
		    }
		});
		
		// Example: "Main Street, Cafe" has the delimiter at index 11, so substring(13) prefills
		// "Cafe"; with "A, B, C" only the first one counts, giving "B, C"; a name without it
		// leaves the field empty.
		int delimiterIndex=placeName.indexOf(Const.PLACE_NAME_DELIMITER);
		if (delimiterIndex >= 0) {
			et_place_name_add.setText(placeName.substring(delimiterIndex+Const.PLACE_NAME_DELIMITER.length()));
			// Puts the cursor after the prefilled text so typing appends to it.
			et_place_name_add.setSelection(et_place_name_add.getText().length());
		}
		
		return v;
	}
	
	private void checkPlace() {
		// This local hides the field of the same name; the text from the edit box is what gets
		// returned, not the original name.
		String placeName = et_place_name_add.getText().toString();
				
		// dismiss is called before onResult, so the listener runs with the dialog already closing.
		dismiss();
        if(dialogListener != null) 
        	dialogListener.onResult(placeName);
	}
}
