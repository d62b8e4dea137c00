/*
 * Shows the waiting screen for a taxi call and drives that call through a bound messenger service
 * until it is dispatched, fails or is cancelled. On creation it reads the call data from the
 * launching intent, starts two animations and binds the service. Once connected, it registers a
 * reply messenger and, for a new call, sends the save request. Server packets come back through
 * IncomingHandler to onMessageReceived, which parses the call status into the shared call object.
 * checkCall then finishes with a result, shows the failure dialog, or schedules another status
 * request a second later; dialogs are always shown through DialogHandler.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmevik.map.Place;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.jboss.netty.buffer.ChannelBuffer;

public class ActivityCall extends FragmentActivity implements View.OnClickListener
{
	/**
	 * Supplies the center phone number, code and name that saveCall packs into the save request.
	 */
	private CalvaviaCenter center;
	/**
	 * Comes from the launching intent and is overwritten in place by parseCall each time a status
	 * packet arrives, so checkCall and cancelCall always see the latest server state.
	 */
	private CalvaviaCall call;
	private AnimationDrawable ani;
	private Place startPlace;

	/**
	 * Arms the two-press back exit; it stays true for two seconds after the first press.
	 */
	private boolean bExit = false;
	/**
	 * Decides two things: whether onServiceConnected sends saveCall, and whether the start label
	 * comes from startPlace or from call.detail.
	 */
	private boolean gbNewCall;
	/**
	 * Keeps the accept-listener loop running; a status reply, onDestroy or the loop's own timeout
	 * clears it.
	 */
	private boolean bCallAcceptListener = false;
	/**
	 * Holds the result of bindService, so unbinding is skipped when binding failed.
	 */
	boolean gbServiceBind;
	boolean gbServiceConnected;
    /**
     * While true, IncomingHandler drops every server message and the accept-listener loop returns
     * early.
     */
    private boolean gbOnPause = false;
    private boolean gbWasPaused = false;
	
    private ImageView iv_bee, iv_loading;
	private TextView tv_start_name;
	private DialogConnectionFailure dl_connection_failure;
	private DialogCallCancelConfirm dl_call_cancel_confirm;
	private DialogCallFailure dl_call_failure;
	private DialogCallCancel dl_call_cancel;
	private TranslateAnimation translateAnimation;

	Messenger messengerService = null;
	/**
	 * Passed as replyTo on register and unregister, so the service can send packets and failures
	 * back to IncomingHandler.
	 */
	final Messenger messengerCallback = new Messenger(new IncomingHandler(this));

	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			messengerService = new Messenger(service);

			try
			{
				// register this client with the service
				Message msg = Message.obtain(null, MessengerService.MSG_C_REGISTER);
				msg.replyTo = messengerCallback;
				messengerService.send(msg);
			}
			catch (RemoteException e)
			{
			}

			// saveCall dereferences messengerService, so a new call can only be saved once this
			// point is reached; the save runs on every connection, so a reconnect sends it again.
			gbServiceConnected = true;

			if (gbNewCall)
			{
				saveCall();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			gbServiceConnected = false;
			messengerService = null;
		}
	};
	
	private DialogHandler dialogHandler = new DialogHandler(this);
	private View.OnClickListener cl_connection_failure_ok = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Intent intent = getIntent();
			// Hands back the original intent with RESULT_CODE_FINISH, the same result a double
			// back press gives.
			setResult(Const.RESULT_CODE_FINISH, intent);
			finish();
		}
	};
	
	private View.OnClickListener cl_call_cancel_confirm_yes = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// The cancel request is sent and the screen closes at once; no reply to it is awaited.
			cancelCall();
			dl_call_cancel_confirm.dismiss();
			finish();			
		}
	};
	
	private View.OnClickListener cl_call_faliure_exit = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener cl_call_faliure_retry = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Resends the same request built from startPlace and the center, and the ordinary
			// status flow resumes when the server replies.
			saveCall();
			dl_call_failure.dismiss();
		}
	};
	
	private View.OnClickListener cl_call_cancel_ok = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			dl_call_cancel.dismiss();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Portrait is requested before super.onCreate so the window starts in that orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_call);
		
		gbNewCall = getIntent().getExtras().getBoolean("new");
		center = getIntent().getParcelableExtra("center");
		call = getIntent().getParcelableExtra("call");
		startPlace = getIntent().getParcelableExtra("start");
		
		findViewById(R.id.bt_call_top_cancel).setOnClickListener(this);
		
		tv_start_name = (TextView) findViewById(R.id.tv_call_start_name);
		tv_start_name.setTextColor(Color.BLACK);
		// For an existing call the label is the text between the first '(' and the first ')' of
		// detail, the format saveCall writes in field 9: "Tower (Gate 3)" gives "Gate 3". If ')'
		// is missing or at index 0, the label is left as is.
		if(gbNewCall)
			tv_start_name.setText(startPlace.getName());
		else{
			int start = call.detail.indexOf('(');
			int end = call.detail.indexOf(')');
			if(end > 0)
				tv_start_name.setText(call.detail.substring(start+1, end));
		}
		
		iv_bee = (ImageView) findViewById(R.id.iv_call_bee);
		iv_loading = (ImageView) findViewById(R.id.iv_call_loading);
		
		// Moves the bee up by 7% of its own height and back in 500 ms cycles, reversing forever.
		translateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -0.07f);
		translateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
		translateAnimation.setRepeatMode(TranslateAnimation.REVERSE);
		translateAnimation.setDuration(500);
		translateAnimation.setFillAfter(true);
		iv_bee.startAnimation(translateAnimation);
		
		// The cast requires the layout's image drawable to be an AnimationDrawable.
		ani = (AnimationDrawable) iv_loading.getDrawable();
		ani.start();
		
		// Binding comes last, so every view and field that onServiceConnected and the replies use
		// already exists.
		doBindService();
	}

    public void onResume() {
    	gbOnPause = false;
    	// gbWasPaused is set only in onPause, so the first resume after onCreate does not poll.
    	// Server replies are dropped while paused, so polling restarts here.
    	if(gbWasPaused) {
    		checkCall();
    	    gbWasPaused = false;
    	}
    	super.onResume();
    }
    
    @Override
    public void onPause() {
    	// gbWasPaused records that replies may have been lost, so onResume polls once on return.
    	gbOnPause = true;
    	gbWasPaused = true;
    	super.onPause();
    }
    
	@Override
	protected void onDestroy()
	{
		if (ani != null)
		{
			ani.stop();
		}
		
		// Clearing the flag ends the accept-listener loop at its next tick, so it sends no request
		// after destruction.
		bCallAcceptListener = false;
		doUnbindService();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.bt_call_top_cancel:
            // The dialog is posted through the handler, so it appears on a later message-loop
            // turn.
            Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_CALL_CANCEL_CONFIRM);
        	dialogHandler.sendMessage(msg);
			break;
		}
	}

	void doBindService()
	{
		gbServiceBind = bindService(new Intent(getApplicationContext(), MessengerService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindService()
	{
		if (gbServiceBind)
		{
			// Unregistering needs a live messenger; if the service never connected or has
			// disconnected, only unbindService runs.
			if (messengerService != null)
			{
				try
				{
					// unregister this client from the service
					Message msg = Message.obtain(null, MessengerService.MSG_C_UNREGISTER);
					msg.replyTo = messengerCallback;
					messengerService.send(msg);
				}
				catch (RemoteException e)
				{
				}
			}

			// Detach our existing connection.
			unbindService(mConnection);
			gbServiceBind = false;
		}
	}
	
	public void showDialogConnectionFailure(){
		// One dialog instance is created lazily and reused; the isAdded check stops a second copy
		// when the same event repeats, such as several connection failures in a row.
		if(dl_connection_failure == null){
			dl_connection_failure = new DialogConnectionFailure(cl_connection_failure_ok);
		}
		if(!dl_connection_failure.isAdded()){
			dl_connection_failure.show(getSupportFragmentManager(), "connection_failure");
		}
	}
	
	private void showDialogCallCancelConfirm(){
		if(dl_call_cancel_confirm == null){
			dl_call_cancel_confirm = new DialogCallCancelConfirm(cl_call_cancel_confirm_yes);
		}
		if(!dl_call_cancel_confirm.isAdded()){
			dl_call_cancel_confirm.show(getSupportFragmentManager(), "call_cancel_confirm");
		}
	}
	
	private void showDialogCallFailure(){
		if(dl_call_failure == null){
			dl_call_failure = new DialogCallFailure(cl_call_faliure_exit, cl_call_faliure_retry);
		}
		if(!dl_call_failure.isAdded()){
			dl_call_failure.show(getSupportFragmentManager(), "call_failure");
		}
	}
	
	private void showDialogCallCancel(){
		if(dl_call_cancel == null){
			dl_call_cancel = new DialogCallCancel(cl_call_cancel_ok);
		}
		if(!dl_call_cancel.isAdded()){
			dl_call_cancel.show(getSupportFragmentManager(), "call_cancel");
		}
	}
	
    public void onMessageReceived(ChannelBuffer buffer)
    {
		try
		{
			// Each packet starts with a one-byte code and a two-byte size, followed by the body.
			byte code = buffer.readByte();

			Log.d("DEBUG", getClass().getName() + ".code = " + code);

			short packetSize = buffer.readShort();

			switch (code)
			{
			case Const.CODE_CUST_CALL_PROC:
				// A body is read only when the size is above the minimum and at least two bytes
				// remain for the record count.
				if(packetSize > Const.MIN_PACKET_SIZE && buffer.readableBytes() >= 2){
					// A status reply stops any running accept-listener countdown.
					bCallAcceptListener = false;
					
					short call_count = buffer.readShort();
					
					Log.d("DEBUG", "call_count = " + call_count);

					if (call_count > 0)
					{
						// Only the first record is parsed whatever the count; checkCall then picks
						// the next step from its result.
						parseCall(1, buffer);
						checkCall();
					}					
				}				
				break;
			// A done packet updates the call but does not call checkCall, so no further poll
			// follows it.
			case Const.CODE_CUST_CALL_DONE:
				if(packetSize > Const.MIN_PACKET_SIZE && buffer.readableBytes() >= 2){
					short call_count = buffer.readShort();
					if (call_count > 0)
					{
						parseCall(call_count, buffer);
					}					
				}				
				break;
			}
		}
		catch (Exception e)
		{
			// Any read failure, such as a buffer running out, is logged and the packet is dropped.
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
    }	

    public void saveCall()
    {
		try
		{
			// The seventeen fields are positional. The position goes as strings in slots 10 and 11
			// and as integers in slots 14 and 15, both from LatLonConverter. Slot 9 joins detail
			// and name as "detail (name)", which onCreate parses back.
			String[] body = new String[] { CalvaviaCustomer.getInstance().getPhoneNumber(), // 0 전화번호
					"0", // 1 음성 전화번호
					"0", // 2 카드?
					center.phone_number, // 3 AP 전화번호
					center.rid + "", // 4 지국코드
					center.name, // 5 지국명
					startPlace.getSi(), // 6 시/도
					startPlace.getGu(), // 7 구/군
					startPlace.getDong(), // 8 동
					startPlace.getDetail() + " (" + startPlace.getName() + ")", // 9 건물/아파트명
					LatLonConverter.getStringX(startPlace.getLongitude()), // 10 x좌표/위도
					LatLonConverter.getStringY(startPlace.getLatitude()), // 11 y좌표/경도
					"0", // 12 수정여부 0:0, 1:1
					CalvaviaCustomer.getInstance().getId() + "", // 13 회원가입 고유번호
					LatLonConverter.getIntegerX(startPlace.getLongitude()) + "", // 14 x좌표/위도
					LatLonConverter.getIntegerY(startPlace.getLatitude()) + "", // 15 y좌표/경도
					"0" // 16 호출기 사용 0:핸드폰, 1:호출기
			};

			Message msg = new Message();
			msg.what = MessengerService.MSG_C_SEND_DATA;
			msg.arg1 = Const.CODE_SAVE_CALL;
			msg.obj = body;
			// Requires a connected service, since messengerService is null before
			// onServiceConnected and after a disconnect.
			messengerService.send(msg);
		}
		catch (RemoteException e)
		{
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
    }

    public void cancelCall()
    {
		try
		{
			// call.id is the id last parsed from the server, or the one from the intent for an
			// existing call.
			String[] body = new String[] { CalvaviaCustomer.getInstance().getPhoneNumber(), // 0
																							// 전화번호
					call.id + "", // 1
					CalvaviaCustomer.getInstance().getId() + "" // 2 회원가입 고유번호
			};

			Message msg = new Message();
			msg.what = MessengerService.MSG_C_SEND_DATA;
			msg.arg1 = Const.CODE_CUST_CALL_CANCEL;
			msg.obj = body;
			messengerService.send(msg);
		}
		catch (RemoteException e)
		{
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
    }

    private void getLiveCall()
    {
		try
		{
			// The server answers with a CODE_CUST_CALL_PROC packet, which onMessageReceived passes
			// back into checkCall.
			String[] body = new String[] { CalvaviaCustomer.getInstance().getPhoneNumber() // 0
																							// 전화번호
			};

			Message msg = new Message();
			msg.what = MessengerService.MSG_C_SEND_DATA;
			msg.arg1 = Const.CODE_CUST_CALL_PROC;
			msg.obj = body;
			messengerService.send(msg);
		}
		catch (RemoteException e)
		{
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
    }


	private void parseCall(int call_count, ChannelBuffer buffer) throws UnsupportedEncodingException
	{
		// The fixed part is read in this order: int id, byte result, byte min, two int
		// coordinates, four int timestamps and an int driver phone, 34 bytes in all, followed by a
		// two-byte string length and the string.
		call.id = buffer.readInt(); // 0
		call.result = buffer.readByte(); // 1
		call.min = buffer.readByte(); // 2
		call.nx = buffer.readInt(); // 3
		call.ny = buffer.readInt(); // 4
		call.regDate = buffer.readInt(); // 5
		call.setDate = buffer.readInt(); // 6
		call.runDate = buffer.readInt(); // 7
		call.doneDate = buffer.readInt(); // 8
		call.driverPhoneNumber = buffer.readInt(); // 9

		short stringSize = buffer.readShort();

		byte[] dest = new byte[stringSize];
		buffer.readBytes(dest);

		// The string is decoded as KSC5601, trimmed and split on backticks with a limit of 6, so
		// any further backticks stay inside the last field.
		String[] arrayString = new String(dest, "KSC5601").trim().split("\\`", 6);

		// "a`b`c`d`e`f" fills all six fields, while "a`b`c" gives three parts, so the address
		// fields keep their earlier values.
		if (arrayString.length == 6)
		{
			call.si = arrayString[0]; // 0
			call.gu = arrayString[1]; // 1
			call.dong = arrayString[2]; // 2
			call.detail = arrayString[3]; // 3;
			call.carNumber = arrayString[4]; // 4
			call.dbName = arrayString[5]; // 5
		}
	}
	
	private void checkCall(){
		if(call != null){
			Log.d("DEBUG", getClass().getName() + "." + call.id + ".result = " + call.result);
			// Registered, wait, call and rejection all poll again after a second; allocation
			// returns the call with RESULT_CODE_CALL_SUCCESS; cancel offers retry or exit. Any
			// other result stops polling.
			switch(call.result){
			case Const.CALL_RESULT_REGISTERED:
				getLiveCallWithDelay();
				break;
			case Const.CALL_RESULT_ALLOCATION://배차완료
				Intent intent = getIntent();
				intent.putExtra("call", call);
				setResult(Const.RESULT_CODE_CALL_SUCCESS, intent);
				finish();
				break;
			case Const.CALL_RESULT_CANCEL: //배차실패 재호출
				Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_CALL_FAILURE);
	        	dialogHandler.sendMessage(msg);				
				break;
			case Const.CALL_RESULT_WAIT:
				getLiveCallWithDelay();
				break;
			case Const.CALL_RESULT_CALL:
				getLiveCallWithDelay();
				break;
			case Const.CALL_RESULT_REJECTION:
				getLiveCallWithDelay();
				break;
			}
		}
	}
	
	private void getLiveCallWithDelay(){
    	// Each poll runs on a new thread, so the one-second sleep stays off the UI thread. A new
    	// poll starts only after the previous reply reaches checkCall, so one request is in flight
    	// at a time.
    	Thread s = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
				getLiveCall();
			}
		});
    	s.start();
	}
	
	@SuppressWarnings("unused")
	private void callAcceptListener()
	{
		bCallAcceptListener = true;

		Thread s = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Counts up to CALL_ACCEPT_MAX_WAIT_TIME one-second ticks and stops early when the
				// flag is cleared; a pause returns at once without sending anything.
				for (int i = 0; bCallAcceptListener && i < Const.CALL_ACCEPT_MAX_WAIT_TIME; i++)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
					
				    if (gbOnPause) return;
				}

				// The wait ran out with no status reply, so one status request is sent.
				if (bCallAcceptListener)
				{
					bCallAcceptListener = false;
					
					getLiveCall();
				}
			}
		});

		s.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish()
	{
		// Every exit path goes through here, so all of them share this transition.
		overridePendingTransition(R.anim.zoom_enter, R.anim.slide_out_right);
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				// The first press shows a toast and arms bExit; a second press within two seconds
				// finishes with RESULT_CODE_FINISH.
				if (!bExit)
				{
					bExit = true;

					Toast.makeText(this, getString(R.string.exit), Toast.LENGTH_SHORT).show();

					Thread s = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								Thread.sleep(2000);
								// The reset runs only if the sleep completes, since an interrupt
								// skips it.
								bExit = false;
							}
							catch (Exception e)
							{
								Log.e("DEBUG", Log.getStackTraceString(e));
							}
						}
					});

					s.start();
				}
				else
				{
					Intent intent = getIntent();
					setResult(Const.RESULT_CODE_FINISH, intent);
					finish();
				}
			}
		}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}

		// The back key is consumed in every case, so the default back behaviour never finishes the
		// screen.
		return true;
	}
	
    static class DialogHandler extends Handler {
    	public static final int DIALOG_CALL_CANCEL_CONFIRM = 100;
    	public static final int DIALOG_CALL_FAILURE = 200;
    	public static final int DIALOG_CALL_CANCEL = 300;
        /**
         * The weak reference lets a destroyed activity be collected while messages are still
         * queued; such messages are then dropped.
         */
        private final WeakReference<ActivityCall> reference;

        public DialogHandler(ActivityCall activity) {
            reference = new WeakReference<ActivityCall>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	if(reference != null){
        		ActivityCall activity = reference.get();
        		if(activity == null) return;
        		switch(msg.what){
        		case DIALOG_CALL_CANCEL_CONFIRM: //콜 취소 확인
        			activity.showDialogCallCancelConfirm();
        			break;
        		case DIALOG_CALL_FAILURE: //배차실패
        			activity.showDialogCallFailure();
        			break;
        		case DIALOG_CALL_CANCEL: //콜취소화면 보여줌
        			activity.showDialogCallCancel();
        			break;
        		}
        	}
        }
    }

	static class IncomingHandler extends Handler
	{
		private final WeakReference<ActivityCall> reference;

		public IncomingHandler(ActivityCall activity)
		{
			reference = new WeakReference<ActivityCall>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (reference != null)
			{
				ActivityCall activity = reference.get();
				if (activity == null) return;
				
			    // Packets that arrive while paused are discarded, not queued; onResume polls again
			    // to make up for them.
			    if(activity.gbOnPause) return;
			    	
				switch (msg.what)
				{
				case MessengerService.MSG_C_SEND_DATA: // packet received from the server
				{
					try
					{
						ChannelBuffer cb = (ChannelBuffer) msg.obj;
						activity.onMessageReceived(cb);
					}
					catch (Exception e)
					{
						Log.e("DEBUG", Log.getStackTraceString(e));
					}
				}
					break;
				case MessengerService.MSG_S_CONNECTION_FAILURE: //네트워크 오류 시 기본형 다이얼로그 사용
					// The dialog's OK button finishes the screen with RESULT_CODE_FINISH.
					activity.showDialogConnectionFailure();
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}
	}

}
