/*
 * Shows a title-less dialog with a transparent background. It lists up to three phone entries,
 * each with a send button, plus a phone-book button and a close button. The caller supplies the
 * phones and every click listener through the long constructor. onCreateView fills one fixed row
 * per list entry and hides the rows that have no entry. Closing through dismiss and cancelling
 * both end in the caller's DialogEventListener.onCancel, so the caller learns the dialog is gone
 * either way.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogSafeSelect extends DialogFragment {
	private LinearLayout layout_1, layout_2, layout_3;
	private TextView	tv_name_1, tv_name_2, tv_name_3,
						tv_number_1, tv_number_2, tv_number_3;
	private Button 	bt_phone_book, bt_send_1, bt_send_2, bt_send_3;
	private ArrayList<Phone> list_phone;

	private OnClickListener cl_phone_book, cl_send_1, cl_send_2, cl_send_3;
	private DialogEventListener dialogListener;
	
	/**
	 * The system needs this public no-argument form to recreate the fragment. An instance built
	 * this way has no phones or listeners, so onCreateView closes it.
	 */
	public DialogSafeSelect() {
		super();
	}
	
	/**
	 * Any listener may be null, which leaves its button without an action. The list must be
	 * non-null for the dialog to show, and only its first three entries are used.
	 */
	public DialogSafeSelect(DialogEventListener dialogListener, 
			OnClickListener cl_phone_book, OnClickListener cl_send_1,
			OnClickListener cl_send_2, OnClickListener cl_send_3,
			ArrayList<Phone> list_phone) {
		this.dialogListener = dialogListener;
		this.cl_phone_book = cl_phone_book;
		this.cl_send_1 = cl_send_1;
		this.cl_send_2 = cl_send_2;
		this.cl_send_3 = cl_send_3;
		this.list_phone = list_phone;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Rebuilt by the system without the caller's phones: it closes, and the caller opens a new
		// one.
		if (list_phone == null) {
			setShowsDialog(false);
			dismiss();
			return null;
		}

		// Window features must be requested before the dialog gets its content, so this runs
		// before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT) );
		
		View view = inflater.inflate(
				R.layout.dialog_safe_select, container);
		
		view.findViewById(R.id.bt_safe_select_close)
			.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					dismiss();
				}
				});
				
		bt_phone_book = (Button) view.findViewById(R.id.bt_safe_select_phone_book);
		if (cl_phone_book != null) {
			bt_phone_book.setOnClickListener(cl_phone_book);
		}
        
        // All three rows follow the same rule: row n is filled from index n-1 when the list has
        // more than n-1 entries, and otherwise its whole layout is hidden. For example, two phones
        // fill rows 1 and 2 and hide row 3, and a fourth phone is never shown.
        if (list_phone.size() > 0) {
			tv_name_1 = (TextView) view.findViewById(R.id.tv_safe_select_name_1);
			tv_number_1 = (TextView) view.findViewById(R.id.tv_safe_select_number_1);
			tv_name_1.setText(list_phone.get(0).name);
			tv_number_1.setText(list_phone.get(0).number);
			tv_name_1.setTextColor(Color.DKGRAY);
			tv_number_1.setTextColor(Color.GRAY);
			
			bt_send_1 = (Button) view.findViewById(R.id.bt_safe_select_send_1);
			// Each row has its own listener and no position is passed along, so the caller tells
			// rows apart by which listener fired.
			if (cl_send_1 != null) {
				bt_send_1.setOnClickListener(cl_send_1);
			}
        }
        else {
        	layout_1 = (LinearLayout) view.findViewById(R.id.layout_safe_select_1);
        	layout_1.setVisibility(View.GONE);
        }

        if (list_phone.size() > 1) {
			tv_name_2 = (TextView) view.findViewById(R.id.tv_safe_select_name_2);
			tv_number_2 = (TextView) view.findViewById(R.id.tv_safe_select_number_2);
			tv_name_2.setText(list_phone.get(1).name);
			tv_number_2.setText(list_phone.get(1).number);
			tv_name_2.setTextColor(Color.DKGRAY);
			tv_number_2.setTextColor(Color.GRAY);
			
			bt_send_2 = (Button) view.findViewById(R.id.bt_safe_select_send_2);
			if (cl_send_2 != null) {
				bt_send_2.setOnClickListener(cl_send_2);
			}
        }
        else {
        	layout_2 = (LinearLayout) view.findViewById(R.id.layout_safe_select_2);
        	layout_2.setVisibility(View.GONE);
        }

        if (list_phone.size() > 2) {
			tv_name_3 = (TextView) view.findViewById(R.id.tv_safe_select_name_3);
			tv_number_3 = (TextView) view.findViewById(R.id.tv_safe_select_number_3);
			tv_name_3.setText(list_phone.get(2).name);
			tv_number_3.setText(list_phone.get(2).number);
			tv_name_3.setTextColor(Color.DKGRAY);
			tv_number_3.setTextColor(Color.GRAY);
			
			bt_send_3 = (Button) view.findViewById(R.id.bt_safe_select_send_3);
			if (cl_send_3 != null) {
				bt_send_3.setOnClickListener(cl_send_3);
			}
        }
        else {
        	layout_3 = (LinearLayout) view.findViewById(R.id.layout_safe_select_3);
        	layout_3.setVisibility(View.GONE);
        }
		
		return view;
	}
	
	
	/**
	 * Runs the normal dismissal first, then reports to the listener. The close button and the
	 * null-list path both come through here.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		Log.e("DEBUG", "dismiss()");
		if (dialogListener != null) {
			dialogListener.onCancel();
		}
	}

	/**
	 * Runs when the dialog is cancelled, for example by the back key, and reports through the same
	 * onCancel as dismiss.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Log.e("DEBUG", "onCancel()");
		if (dialogListener != null) {
			dialogListener.onCancel();
		}
	}
}
