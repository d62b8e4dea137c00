/*
 * Shows the pickup place, the last four characters of the car number and the departure time of the
 * CalvaviaCall passed in the "call" intent extra, and lets the user send the same text by SMS or
 * by KakaoTalk link. The send button posts a message to DialogHandler, which opens a dialog for
 * choosing the channel. Choosing SMS reloads up to three recent contacts from safe.dat and opens a
 * contact dialog. Picking one of those contacts or one from the phone book opens a messaging app
 * prefilled with safe_message and moves that contact to the front of the saved list. safe_message
 * is built once in onCreate and is used by both send paths.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;
import com.obmevik.util.FileManager;
import com.obmevik.util.StringEx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySafe extends FragmentActivity implements View.OnClickListener {
	
	private CalvaviaCall call;
	
	private TextView tv_contents;	
	/**
	 * Set by the first back press and cleared by a background thread 2 seconds later; a back press
	 * while it is set finishes the activity.
	 */
	private boolean bExit = false;
	
	/**
	 * Up to three recent recipients, most recent first; created and filled by loadSafe, so it
	 * stays null until the SMS option has been chosen once.
	 */
	private ArrayList<Phone> list_phone;
	
	// Kakao Talk Link API
	private KakaoLink kakaoLink;
	/**
	 * Replaced with a new builder after every KakaoTalk send, so each message starts from a
	 * builder that has not been used yet.
	 */
	private KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder;
	
	/**
	 * Plain-text copy of the on-screen contents, with \n where the screen text has <BR>; used as
	 * the SMS body and as the KakaoTalk text.
	 */
	private String safe_message = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		
		// Keep screen on
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_safe);
		
		// The launching intent must carry a CalvaviaCall under "call"; without it the lines below
		// throw on the null call.
		call = getIntent().getParcelableExtra("call");
		
		Calendar calendar = Calendar.getInstance();
		// runDate is in seconds; the long literal 1000L keeps the product out of int arithmetic,
		// where a value such as 1,500,000,000 × 1000 would overflow.
		calendar.setTimeInMillis(call.runDate * 1000L);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		
		// Default place text joins the four address parts with spaces; it is replaced below when
		// detail holds a bracketed part.
		String detail = call.si + " " + call.gu + " " + call.dong + " " + call.detail;
		String detail2 = "";
		// A bracketed part is split off, so detail "12-3(front gate)" gives "12-3" in detail and
		// "(front gate)", brackets included, in detail2. Without an opening bracket before a
		// closing one nothing is split.
		int posOpen = call.detail.indexOf('(');
		int posClose = call.detail.indexOf(')');
		if(posOpen >= 0 && posOpen < posClose) {
			detail = call.si + " " + call.gu + " " + call.dong + " " + call.detail.substring(0, posOpen);
			detail2 = call.detail.substring(posOpen, posClose + 1);
		}
		
		String car_number = call.carNumber;
		// Only the last four characters are shown, e.g. "AB123456" becomes "3456"; a number of
		// four characters or fewer is used whole.
		if(call.carNumber.length() > 4) car_number = call.carNumber.substring(call.carNumber.length() - 4);
		
		String contents = detail;
		// HTML for the TextView: the bracketed part goes on its own line in the
		// string_color_orenge colour.
		if(detail2.length() > 0) contents += "<FONT color=" + getString(R.string.string_color_orenge) + "><BR>" + detail2 + "</FONT>";
		contents += " 에서<BR>" + StringEx.addSpace(car_number) + " 택시를 탔습니다.";
		contents += "<BR>" + "<BR>출발 시간 : " + hour + "시" + minute + "분" + second + "초";
		
		// Same content again as plain text with newlines instead of HTML tags, for the SMS body
		// and the KakaoTalk text.
		safe_message = "[" + getString(R.string.app_name) + "-안심 귀가]\n" + detail;
		if(detail2.length() > 0) safe_message += "\n" + detail2;
		safe_message += " 에서\n" + StringEx.addSpace(car_number) + " 택시를 탔습니다." + "\n" + "\n출발 시간 : " + hour + "시" + minute + "분" + second + "초";
		
		findViewById(R.id.bt_safe_send).setOnClickListener(this);
		
		tv_contents = (TextView)findViewById(R.id.tv_safe_contents);
		tv_contents.setText(Html.fromHtml(contents));
		
		// A KakaoParameterException during setup is only logged.
		initializeKakaoLink();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private DialogSafeType dl_safe_type;
	
	/**
	 * Creates the channel dialog once and reuses it; the isAdded check keeps a second posted
	 * message from showing it twice.
	 */
	public void showDialogSafeType() {
		if(dl_safe_type == null) dl_safe_type = new DialogSafeType(cl_safe_type_sms, cl_safe_type_kakao);
		if(!dl_safe_type.isAdded()) dl_safe_type.show(getSupportFragmentManager(), "safe_type");
	}

	/**
	 * SMS channel: loadSafe refills the same list_phone object each time, and that object is the
	 * list handed to DialogSafeSelect when it is first built.
	 */
	private View.OnClickListener cl_safe_type_sms = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(dl_safe_type != null) {
				dl_safe_type.dismiss();
			}
			
			loadSafe();
			
			// The next dialog is shown through the handler, so it opens on a later pass of the
			// message loop rather than inside this click.
			dialogHandler.sendMessage(dialogHandler.obtainMessage(DialogHandler.DIALOG_SAFE_SELECT));
		}
	};
	
	private View.OnClickListener cl_safe_type_kakao = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendKakaoTalkLink();
			kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
		}
	};
	
	private DialogSafeSelect dl_safe_select;
	
	/**
	 * list_phone must be loaded before the first call, because it is passed to the dialog only
	 * when the dialog is created.
	 */
	public void showDialogSafeSelect() {
		if(dl_safe_select == null) dl_safe_select = new DialogSafeSelect(dialogListener, cl_safe_select_phone_book, cl_safe_select_send_1, cl_safe_select_send_2, cl_safe_select_send_3, list_phone);
		if(!dl_safe_select.isAdded()) dl_safe_select.show(getSupportFragmentManager(), "safe_select");
	}
	
	private View.OnClickListener cl_safe_select_phone_book = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(dl_safe_select != null) {
				dl_safe_select.dismiss();
			}
			// The picked contact comes back in onActivityResult under REQ_PHONE_BOOK.
			showActivityPhoneBook();
		}
	};
	
	private View.OnClickListener cl_safe_select_send_1 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each of the three send buttons maps to one list slot; a slot with no saved contact
			// does nothing, e.g. button 3 when only two numbers are saved.
			if(list_phone.size() > 0) sendSms(list_phone.get(0));
		}
	};
	
	private View.OnClickListener cl_safe_select_send_2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(list_phone.size() > 1) sendSms(list_phone.get(1));
		}
	};
	
	private View.OnClickListener cl_safe_select_send_3 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(list_phone.size() > 2) sendSms(list_phone.get(2));
		}
	};
	
	/**
	 * Turns the DIALOG_* codes into calls on the activity. It holds the activity only through a
	 * WeakReference, so pending messages do not keep it alive; once the activity has been
	 * collected, a message is dropped.
	 */
	static class DialogHandler extends Handler {
		public static final int DIALOG_SAFE_TYPE = 1;
		public static final int DIALOG_SAFE_SELECT = 2;
		
		private final WeakReference<ActivitySafe> reference;
		
		public DialogHandler(ActivitySafe activity) {
			this.reference = new WeakReference<ActivitySafe>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(reference != null) {
				ActivitySafe activity = reference.get();
				if(activity == null) return;
				
				switch(msg.what) {
					case DIALOG_SAFE_TYPE:
								activity.showDialogSafeType();
								break;
								
					case DIALOG_SAFE_SELECT:
								activity.showDialogSafeSelect();
								break;
						
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Created while the activity is constructed, so the Handler binds to the looper of the thread
	 * constructing the activity.
	 */
	private DialogHandler dialogHandler = new DialogHandler(this);
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.bt_safe_send:
									// Only the send button is registered with this listener.
									dialogHandler.sendMessage(dialogHandler.obtainMessage(DialogHandler.DIALOG_SAFE_TYPE));
									
									break;
		}
	}
	
	/**
	 * Initialize Kakao Talk Link API
	 */
	private void initializeKakaoLink() {
		try {
			kakaoLink = KakaoLink.getKakaoLink(getApplicationContext());
			kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
		} catch (KakaoParameterException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Send Kakao Talk Link message
	 */
	private void sendKakaoTalkLink() {
		try {
			// The message text is safe_message, a blank line, then the kakaolink_text resource;
			// the app button label comes from kakaolink_appbutton.
			kakaoTalkLinkMessageBuilder.addText(safe_message + "\n" + "\n" + getApplicationContext().getString(R.string.kakaolink_text));
			kakaoTalkLinkMessageBuilder.addAppButton(getApplicationContext().getString(R.string.kakaolink_appbutton));
			kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), this);
		} catch (KakaoParameterException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Rebuilds list_phone from safe.dat, read as a String of JSON in the form
	 * {"list":[{"name":..,"number":..}]} as written by saveSafe. A missing file is the first-run
	 * case and leaves the list empty without logging. A malformed entry stops parsing, and the
	 * entries read before it are kept.
	 */
	public void loadSafe() {
		if(list_phone == null) list_phone = new ArrayList<Phone>();
		// The list object is cleared rather than replaced, so anything holding the same reference
		// sees the reloaded entries.
		list_phone.clear();
		
		try {
			// Load saved phone list
			String safe_object = (String)FileManager.readObject(getApplicationContext(), "safe.dat");
			if(safe_object != null) {
				try {
					JSONObject jsonObject = new JSONObject(safe_object);					
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					if(BuildConfig.DEBUG) Log.d("DEBUG", "array.length() = " + jsonArray.length());
					if(jsonArray.length() > 0) {
						for(int i = 0; i < jsonArray.length(); i++) {
							JSONObject phone_object = jsonArray.getJSONObject(i);
							Phone phone = new Phone(phone_object.getString("name"), phone_object.getString("number"));
							list_phone.add(phone);
						}
					}
				} catch (Exception e) {
					Log.e("DEBUG", Log.getStackTraceString(e));
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		} catch (ClassNotFoundException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Writes list_phone as JSON to safe.dat; an IOException is only logged, and the in-memory
	 * order has already changed.
	 */
	public void saveSafe() {
		try {
			String safe_object = makeJsonString();
			
			FileManager.writeObject(getApplicationContext(), "safe.dat", safe_object);
		} catch (IOException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * If building fails, the initial empty object is returned as "{}"; loadSafe then finds no
	 * "list" key and ends with an empty list.
	 */
	private String makeJsonString() {
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		
		try {
			for(int i = 0; i < list_phone.size(); i++) {
				Phone phone = list_phone.get(i);
				
				JSONObject obj = new JSONObject();
				obj.put("name", phone.name);
				obj.put("number", phone.number);
				jsonArray.put(obj);
			}
			
			jsonObject = new JSONObject().put("list", jsonArray);
		} catch (JSONException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
		
		return jsonObject.toString();
	}
	
	/**
	 * Keeps list_phone as a most-recent-first history of at most three numbers, matched by number
	 * only, and saves it after each change. Example: with [A, B, C], sending to C gives [C, A, B];
	 * sending to a new D gives [D, A, B, C], trimmed to [D, A, B]. Sending to A leaves the list as
	 * it is and skips saving. list_phone must already be loaded.
	 */
	public void addHistory(Phone phone) {
		for(int i = 0; i < list_phone.size(); i++) {
			if(BuildConfig.DEBUG) Log.d("DEBUG", i + " = " + list_phone.get(i).number);
			if(list_phone.get(i).number.equals(phone.number)) {
				if(i == 0) {
					// already at the beginning
					return;
				}
				else {
					// in the middle: move it to the front
					list_phone.remove(i);
					// Stops after removing the match, since the later indices have shifted.
					break;
				}
			}
		}
		
		// The new Phone object is the one stored, so a new name for a number already further down
		// the list replaces the old entry.
		list_phone.add(0, phone);
		
		while(list_phone.size() > 3) list_phone.remove(list_phone.size() - 1);
		
		saveSafe();
	}
	
	private final int REQ_PHONE_BOOK = Const.REQUEST_CODE_PHONEBOOK;
	
	private void showActivityPhoneBook() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		startActivityForResult(intent, REQ_PHONE_BOOK);
	}
	
	private void sendSms(Phone phone) {
		// History is updated before the messaging app opens, so the contact is saved even if the
		// message is never sent.
		addHistory(phone);
		
		// ACTION_SENDTO with an sms: URI and the sms_body extra opens a messaging app with
		// recipient and text filled in; the sending itself happens there.
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + phone.number));
		sendIntent.putExtra("sms_body", safe_message);
		startActivityForResult(sendIntent, REQ_SMS);
	}
	
	private final int REQ_SMS = Const.REQUEST_CODE_SMS;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(BuildConfig.DEBUG) Log.d("DEBUG", getClass().getName() + ".onActivityResult requestCode = " + requestCode);
		if(BuildConfig.DEBUG) Log.d("DEBUG", getClass().getName() + ".onActivityResult resultCode = " + resultCode);
		
		if(requestCode == REQ_PHONE_BOOK) {
			switch(resultCode) {
				case RESULT_OK:
							String name = "";
							String phone = "";
							
							Uri contactData = data.getData();			
							// Reads the display name and number of the picked phone row; only the
							// first cursor row is used.
							Cursor cursor = getContentResolver().query(contactData, new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
							cursor.moveToFirst();
							name = cursor.getString(0);
							phone = cursor.getString(1);		
							
							Phone select_phone = new Phone(name, phone);
							
							if(BuildConfig.DEBUG) Log.d("DEBUG", "name = " + select_phone.name);
							if(BuildConfig.DEBUG) Log.d("DEBUG", "phone = " + select_phone.number);
				            
				            cursor.close();
				            
				            // Numbers under ten characters are dropped without feedback; the count
				            // includes separators, so "010-1234-5678" (13) passes while "1234567"
				            // (7) does not.
				            if(select_phone.number.length() >= 10) sendSms(select_phone);
						    
							break;
							
				case RESULT_CANCELED:
							break;		
			}
		}
		else if(requestCode == REQ_SMS) {
			// The SMS result is only logged; no state changes.
			if(resultCode == RESULT_OK) {
				if(BuildConfig.DEBUG) Log.d("DEBUG", "sms completed");
			}
		}
	}
	
	private DialogEventListener dialogListener = new DialogEventListener() {        
		@Override
        public void onOk() { }
        
        @Override
        public void onCancel() {
			// Cancelling the contact dialog reopens the channel-choice dialog.
			dialogHandler.sendMessage(dialogHandler.obtainMessage(DialogHandler.DIALOG_SAFE_TYPE));
        }
        
        @Override
        public void onResult(Object obj) { }
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys handled here are consumed; all other keys get the default handling.
        boolean bReturn = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
			
                                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                            if (!bExit) {
                                                bExit = true;
                                                Toast.makeText(this, getString(R.string.exit), Toast.LENGTH_SHORT).show();

                                                // Waits 2000 ms on its own thread, then clears
                                                // bExit, so a later back press starts the sequence
                                                // again.
                                                Thread clearExit = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            Thread.sleep(2000);

                                                            bExit = false;
                                                        }
                                                        catch(Exception e) {
                                                            Log.e("DEBUG", Log.getStackTraceString(e));
                                                        }
                                                    }
                                                });
						
                                            clearExit.start();
					
                                            return bReturn;
                                        }
                                        else {
                                            // Second back press inside the window: hands
                                            // Const.RESULT_CODE_FINISH and the launching intent
                                            // back to the caller, then closes.
                                            setResult(Const.RESULT_CODE_FINISH, getIntent());
                                            
                                            finish();
                                        }
                                        }
                                            
                                        break;
								
            default:
                    bReturn = super.onKeyDown(keyCode, event);
        }
        
        return bReturn;
    }
}
