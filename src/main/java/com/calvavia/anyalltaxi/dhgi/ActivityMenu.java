/*
 * Menu screen started with a CalvaviaCenter extra. It offers four actions: a phone-number dialog,
 * the call-history screen, a KakaoTalk share and dialing the center. The phone-number dialog opens
 * through DialogHandler, and confirming it returns RESULT_CODE_LOGIN to the caller and closes the
 * menu. The Kakao link and message builder are created once in onCreate, and a fresh builder
 * replaces the old one after each share.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;

import java.lang.ref.WeakReference;

@SuppressLint("HandlerLeak")
public class ActivityMenu extends FragmentActivity implements OnClickListener {
	private Button bt_phone_number, bt_history, bt_share;
	private DialogPhoneNumber dl_phone_number;
	private CalvaviaCenter center;

	private KakaoLink kakaoLink;
	private KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder;
	private String kakao_message = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_menu);

		// Null when the extra is missing; the call-center branch checks for that before dialing.
		center = getIntent().getParcelableExtra ("center");
		kakao_message = getString(R.string.app_name) + "를 추천합니다!!!";

		bt_phone_number = (Button) findViewById(R.id.bt_menu_phone_number);
		bt_history = (Button) findViewById(R.id.bt_menu_history);
		bt_share = (Button) findViewById(R.id.bt_menu_share);
		findViewById(R.id.bt_menu_call_center).setOnClickListener(this);
		bt_phone_number.setOnClickListener (this);
		bt_history.setOnClickListener(this);
		bt_share.setOnClickListener(this);
		initializeKakaoLink();
	}

	@Override
	public void onResume () {
		super.onResume();
	}

	@Override
	public void onPause () {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_menu_phone_number :
			// The request goes through the handler, so the dialog opens when the message is
			// handled on the main loop rather than during the click.
			dialogHandler.sendMessage (dialogHandler.obtainMessage (DialogHandler.DIALOG_PHONE_NUMBER));
			break;
		case R.id.bt_menu_history:
			showActivityCallHistory();
			break;
		case R.id.bt_menu_share:
			sendKakaoTalkLink();
			// The builder collects text and buttons on each send, so a new one replaces it; each
			// share then starts from an empty builder.
			kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
			break;
		case R.id.bt_menu_call_center:
			// Dials only when the center has a number of at least 8 characters; otherwise the tap
			// does nothing.
			if (center != null && center.phone_number != null && center.phone_number.length() >= 8) {
				Intent intent_call = new Intent (Intent.ACTION_CALL, Uri.parse("tel:" + center.phone_number));
				startActivity(intent_call);
			}
			break;
		default:
			break;
		}
	}

	private DialogEventListener dialogListener = new DialogEventListener() {
			@Override
			public void onOk() {
				// Confirming returns RESULT_CODE_LOGIN with the launching intent and closes the
				// menu; cancel and result callbacks are ignored.
				setResult (Const.RESULT_CODE_LOGIN, getIntent());
				finish();
			}
			@Override
			public void onCancel() {
			}
			@Override
			public void onResult(Object result) {
			}
		};

	private DialogHandler dialogHandler = new DialogHandler (this);

	/**
	 * The weak reference keeps a queued message from holding a destroyed activity; such messages
	 * are dropped.
	 */
	static class DialogHandler extends Handler {
		public static final int DIALOG_PHONE_NUMBER = 1;
		private final WeakReference<ActivityMenu> reference;
		public DialogHandler(ActivityMenu activity) {
			reference = new WeakReference<ActivityMenu>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			if (reference != null) {
				ActivityMenu activity = reference.get();
				if (activity == null) return;
				switch (msg.what) {
				case DIALOG_PHONE_NUMBER :
					activity.showDialogPhoneNumber();
					break;
				default:
					break;
				}
			}
		}
	}

	public void showDialogPhoneNumber () {
		if (dl_phone_number == null) {
			dl_phone_number = new DialogPhoneNumber (dialogListener, true);
		}
		// The isAdded check keeps repeated taps from showing the same dialog fragment twice.
		if (dl_phone_number.isAdded() == false)	{
			dl_phone_number.show(getSupportFragmentManager(), "phone_number");
		}
	}

	private void initializeKakaoLink() {
		try {
			kakaoLink = KakaoLink.getKakaoLink(getApplicationContext());
			kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
		} catch (KakaoParameterException e) {
			Log.e ("DEBUG", Log.getStackTraceString(e));
		}
	}

	private void sendKakaoTalkLink() {
		try {
			kakaoTalkLinkMessageBuilder.addText (kakao_message + "\n" + "\n" + getApplicationContext().getString(R.string.kakaolink_text));
			kakaoTalkLinkMessageBuilder.addAppButton (getApplicationContext().getString(R.string.kakaolink_appbutton));
			kakaoLink.sendMessage (kakaoTalkLinkMessageBuilder.build(), this);
		} catch (KakaoParameterException e) {
			Log.e ("DEBUG", Log.getStackTraceString(e));
		}
	}

	private void showActivityCallHistory() {
		Intent intent = new Intent (this, ActivityCallHistory.class);
		// Started for a result with REQUEST_CODE_CALL_HISTORY, but onActivityResult here only logs
		// the codes, so a RESULT_CODE_FINISH from that screen leaves the menu open.
		startActivityForResult (intent, Const.REQUEST_CODE_CALL_HISTORY);
		overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_exit);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("DEBUG", getClass().getName() + ".onActivityResult requestCode = " + requestCode);
		Log.d("DEBUG", getClass().getName() + ".onActivityResult resultCode = " + resultCode);
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is always consumed and closes the menu on key down.
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				finish();
			return true;
		default:
			break;
		}
		return super.onKeyDown (keyCode, event);
	}


}
