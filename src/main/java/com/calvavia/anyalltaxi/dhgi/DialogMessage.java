/*
 * Shows a chat dialog over a list of ChatMessage entries owned by the caller, drawn by
 * MessageAdapter along with the caller's picture. Sending appends an entry built from true and the
 * typed text to that same list, redraws it, passes the text to CalvaviaCustomer.setMessage, clears
 * the field and calls the listener's onOk. Since the list is shared, the caller can add entries
 * itself and call notifyData to redraw the open dialog.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.graphics.Bitmap;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class DialogMessage extends DialogFragment {

	private Button bt_ok;
	private EditText et_message;
	private ListView listView;
	private MessageAdapter listAdapter;
	private Bitmap picture;
	/**
	 * Holds the caller's list itself, not a copy, and the adapter is given this same list, so
	 * additions on either side show up in one place.
	 */
	private ArrayList<ChatMessage> list_message = null;
	private DialogEventListener dialogListener;
	
	public DialogMessage() {
		
	}
	
	/**
	 * list_message must not be null: a dialog without one closes at once.
	 */
	public DialogMessage(DialogEventListener dialogListener, ArrayList<ChatMessage> list_message, Bitmap picture) {
		this.dialogListener = dialogListener;
		this.list_message = list_message;
		this.picture = picture;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Rebuilt by the system without the caller's list: it closes, and the caller opens a new one.
		if(list_message == null) {
			setShowsDialog(false);
			dismiss();
			return null;
		}
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);			
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Unlike the other dialogs here, this one may be closed with back or an outside touch.
		setCancelable(true);

		View v = inflater.inflate(R.layout.dialog_message, container, false);
		
		v.findViewById(R.id.bt_message_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		bt_ok = (Button)v.findViewById(R.id.bt_message_ok);
		bt_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		
		et_message = (EditText)v.findViewById(R.id.et_message);
		et_message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEND) {
		        	sendMessage();
		        }
		        // Returning false leaves the action unconsumed, so the keyboard's default handling
		        // still runs after sending.
		        return false;
		    }
		});

		listView = (ListView)v.findViewById(R.id.list_message);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		
		listAdapter = new MessageAdapter(getActivity().getApplicationContext(), list_message, picture);
        listView.setAdapter(listAdapter);
        
		return v;
	}
	
	private void sendMessage() {
		String message = et_message.getText().toString();
		// Only an empty field is refused; the text is sent as typed, without trimming.
		if(message.length() < 1) {
			Toast.makeText(getActivity().getApplicationContext(), R.string.message_error, Toast.LENGTH_SHORT).show();
			et_message.requestFocus();
			return;
		}
		
		// Appended and shown first, then handed to CalvaviaCustomer, then the field is cleared and
		// onOk fires.
		list_message.add(new ChatMessage(true, message));
		listAdapter.notifyDataSetChanged();

		CalvaviaCustomer.getInstance().setMessage(message);
		et_message.setText("");
		
        if(dialogListener != null)
        	dialogListener.onOk();
	}

	/**
	 * listAdapter exists only once onCreateView has built the view, so this must not be called
	 * before then or on a dialog that closed early.
	 */
	public void notifyData() {
		listAdapter.notifyDataSetChanged();
	}
}
