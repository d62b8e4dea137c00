/*
 * Shows a non-cancelable call-failure dialog with three buttons: close dismisses it and finishes
 * the host activity, while exit and retry run the listeners given to the constructor, each only if
 * non-null.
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

public class DialogCallFailure extends DialogFragment {

	private Button bt_exit, bt_retry;
	
	private View.OnClickListener cl_exit, cl_retry;
	
	public DialogCallFailure() {
		
	}
	
	public DialogCallFailure(View.OnClickListener cl_exit, View.OnClickListener cl_retry) {
		this.cl_exit = cl_exit;
		this.cl_retry = cl_retry;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);			
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back and outside touches are ignored, so the user must pick one of the three buttons.
		setCancelable(false);

		View v = inflater.inflate(R.layout.dialog_call_failure, container, false);
		
		v.findViewById(R.id.bt_call_failure_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing here ends the whole screen, not just the dialog.
				dismiss();
				getActivity().finish();
			}
		});
		
		bt_exit = (Button)v.findViewById(R.id.bt_call_failure_exit);
		// The exit and retry listeners are set independently, so either may be null and its button
		// then does nothing.
		if(cl_exit != null) {
			bt_exit.setOnClickListener(cl_exit);
		}
		
		bt_retry = (Button)v.findViewById(R.id.bt_call_failure_retry);
		if(cl_retry != null) {
			bt_retry.setOnClickListener(cl_retry);
		}
		
		return v;
	}
}
