/*
 * Shows a non-cancelable dialog for cancelling a call: the close button only dismisses it, while
 * the OK button runs the click listener the caller passed to the constructor.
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

public class DialogCallCancel extends DialogFragment {

	private Button bt_ok;
	
	private View.OnClickListener cl_ok;
	
	public DialogCallCancel() {
		
	}
	
	public DialogCallCancel(View.OnClickListener cl_ok) {
		this.cl_ok = cl_ok;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// requestFeature must come before the dialog's content is set, which is why it sits at the
		// top of onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);			
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);

		View v = inflater.inflate(R.layout.dialog_call_cancel, container, false);
		
		v.findViewById(R.id.bt_call_cancel_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();			
			}
		});
		
		bt_ok = (Button)v.findViewById(R.id.bt_call_cancel_ok);
		// Without a listener, as after the no-argument constructor, the OK button does nothing.
		if(cl_ok != null) {
			bt_ok.setOnClickListener(cl_ok);
		}
		
		return v;
	}
}
