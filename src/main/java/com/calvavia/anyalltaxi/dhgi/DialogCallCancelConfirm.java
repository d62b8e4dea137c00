/*
 * Shows a non-cancelable yes/no confirmation for cancelling a call: the close and no buttons both
 * just dismiss it, and the yes button runs the click listener passed to the constructor, if there
 * is one.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

public class DialogCallCancelConfirm extends DialogFragment {

	private Button bt_ok;
	
	private View.OnClickListener cl_ok;
	
	public DialogCallCancelConfirm() {
		
	}
	
	public DialogCallCancelConfirm(View.OnClickListener cl_ok) {
		this.cl_ok = cl_ok;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);			
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back presses and touches outside the window do not close it, so only the buttons do.
		setCancelable(false);

		View v = inflater.inflate(R.layout.dialog_call_cancel_confirm, container, false);
		
		v.findViewById(R.id.bt_call_cancel_confirm_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();			
			}
		});
		
		bt_ok = (Button)v.findViewById(R.id.bt_call_cancel_confirm_yes);
		// Nothing here dismisses the dialog when yes is pressed; only the supplied listener runs.
		if(cl_ok != null) {
			bt_ok.setOnClickListener(cl_ok);
		}
		
		v.findViewById(R.id.bt_call_cancel_confirm_no).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();			
			}
		});
		
		return v;
	}
}
