/*
 * Shows a non-cancelable GPS dialog whose close button only dismisses it and whose OK button runs
 * the click listener passed to the constructor, if any.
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

public class DialogGps extends DialogFragment {

	private Button bt_ok;
	
	private View.OnClickListener cl_ok;
	
	public DialogGps() {
		
	}
	
	public DialogGps(View.OnClickListener cl_ok) {
		this.cl_ok = cl_ok;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title bar is removed and the window made transparent, so only the inflated layout is
		// visible.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);			
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);

		View v = inflater.inflate(R.layout.dialog_gps, container);
		
		v.findViewById(R.id.bt_gps_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();	
			}
		});
		
		bt_ok = (Button)v.findViewById(R.id.bt_gps_ok);
		// With no listener, as after the no-argument constructor, OK does nothing.
		if(cl_ok != null) {
			bt_ok.setOnClickListener(cl_ok);
		}
		
		return v;
	}
}
