/*
 * Asks for the customer's phone number, prefilled from CalvaviaCustomer, and accepts it only when
 * it has at least 11 characters and starts with "01". A changed number is saved to the
 * phone-number file through FileManager, stored in CalvaviaCustomer and reported through onOk; an
 * unchanged one just closes the dialog without calling the listener. The close button dismisses
 * the dialog only when it was built as cancelable; otherwise it finishes the host activity with
 * RESULT_CODE_FINISH.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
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
import android.widget.Toast;

import com.obmevik.util.FileManager;

import java.io.IOException;

public class DialogPhoneNumber extends DialogFragment {

	private Button bt_ok;
	private EditText et_phone_number;

	private DialogEventListener dialogListener;
	/**
	 * Stays false after the no-argument constructor, so a rebuilt dialog's close button finishes
	 * the activity.
	 */
	private boolean gbCancelable = false;

	public DialogPhoneNumber() {

	}

	public DialogPhoneNumber(DialogEventListener dialogListener, boolean bCancelable) {
		this.dialogListener = dialogListener;
		gbCancelable = bCancelable;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);			
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Always non-cancelable; gbCancelable only chooses what the close button does.
		setCancelable(false);

		View v = inflater.inflate(R.layout.dialog_phone_number, container, false);

        v.findViewById(R.id.bt_phone_number_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(gbCancelable) {
					dismiss();
				} else {
					Intent intent = getActivity().getIntent();
					getActivity().setResult(Const.RESULT_CODE_FINISH, intent);
					getActivity().finish();
				}
			}
		});

		bt_ok = (Button)v.findViewById(R.id.bt_phone_number_ok);
		bt_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPhoneNumber();				
			}
		});
		
		et_phone_number = (EditText)v.findViewById(R.id.et_phone_number);
		et_phone_number.setText(CalvaviaCustomer.getInstance().getPhoneNumber());
		et_phone_number.requestFocus();
		et_phone_number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	checkPhoneNumber();	
		        }
		        return false;
		    }
		});
		
		return v;
	}
	
	private void checkPhoneNumber() {
		// Only length and prefix are checked: "01012345678" (11 characters) passes, while
		// "0101234567" (10) or "02123456789" (prefix "02") shows the error toast and leaves the
		// dialog open.
		if(et_phone_number.getText().toString().length() < 11 || !et_phone_number.getText().toString().startsWith("01")) {
			Toast.makeText(getActivity().getApplicationContext(), R.string.phone_number_error, Toast.LENGTH_SHORT).show();
			return;
    	}
		
		try {
			String phoneNumber = et_phone_number.getText().toString();
			
			// An unchanged number needs no write and fires no onOk.
			if(phoneNumber.equals(CalvaviaCustomer.getInstance().getPhoneNumber())) {
				dismiss();
			} else {
				// The file is written before the singleton is updated; if writing throws, the
				// catch below only logs it, the number in CalvaviaCustomer stays as it was and the
				// dialog stays open.
				FileManager.writeObject(getActivity().getApplicationContext(), Const.FILE_NAME_PHONE_NUMBER, phoneNumber);
				CalvaviaCustomer.getInstance().setPhoneNumber(phoneNumber);
				dismiss();
				
    	        if(dialogListener != null)
    	        	dialogListener.onOk();
			}
		} catch (IOException e) {
			Log.e(Const.TAG, Log.getStackTraceString(e));
		}
	}
}
