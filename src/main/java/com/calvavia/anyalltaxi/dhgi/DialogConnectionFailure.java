/*
 * Shows a non-cancelable connection-failure dialog: the OK button runs the caller's listener, and
 * the close button ends the host activity with RESULT_CODE_FINISH.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.Intent;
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

public class DialogConnectionFailure extends DialogFragment {

	private Button bt_ok;
	
	private View.OnClickListener cl_ok;
	
	public DialogConnectionFailure() {
		
	}
	
	public DialogConnectionFailure(View.OnClickListener cl_ok) {
		this.cl_ok = cl_ok;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);			
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);

		View v = inflater.inflate(R.layout.dialog_connection_failure, container, false);
		
		v.findViewById(R.id.bt_connection_failure_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity's own starting intent is returned unchanged as result data; if the
				// activity was started for a result, its caller receives RESULT_CODE_FINISH (99)
				// in onActivityResult.
				Intent intent = getActivity().getIntent();
				getActivity().setResult(Const.RESULT_CODE_FINISH, intent);
				// The dialog is not dismissed first; it goes away along with the finishing
				// activity.
				getActivity().finish();
			}
		});
		
		bt_ok = (Button)v.findViewById(R.id.bt_connection_failure_ok);
		if(cl_ok != null) {
			bt_ok.setOnClickListener(cl_ok);
		}
		
		return v;
	}
}
