/*
 * Shows a title-less dialog with a transparent background that offers two choices, bt_sms and
 * bt_kakao, plus a close button that dismisses it. Each choice is wired to the listener the caller
 * passed. A null listener, or an instance rebuilt through the no-argument constructor, leaves that
 * button without an action.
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

public class DialogSafeType extends DialogFragment {

	private Button 	bt_sms, bt_kakao;

	private OnClickListener cl_sms, cl_kakao;
	
	public DialogSafeType() {
		super();
	}
	
	public DialogSafeType(OnClickListener cl_sms, OnClickListener cl_kakao) {
		this.cl_sms = cl_sms;
		this.cl_kakao = cl_kakao;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Features are requested before the content view exists, as the window requires.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT) );
		
		View view = inflater.inflate(
				R.layout.dialog_safe_type, container);
		
		view.findViewById(R.id.bt_safe_type_close)
			.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					dismiss();
				}
				});
				
		bt_sms = (Button) view.findViewById(R.id.bt_safe_type_sms);
		if (cl_sms != null) {
			bt_sms.setOnClickListener(cl_sms);
		}
		
		bt_kakao = (Button) view.findViewById(R.id.bt_safe_type_kakao);
		if (cl_kakao != null) {
			bt_kakao.setOnClickListener(cl_kakao);
		}
		
		return view;
	}
}
