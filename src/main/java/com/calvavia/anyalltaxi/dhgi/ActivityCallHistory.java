/*
 * Shows the signed-in customer's finished calls in a paged list, fetched through a bound
 * MessengerService. onCreate builds the list with a hidden header and footer, then binds to the
 * service. Once the service connects, the activity registers its callback Messenger and requests
 * the first page. Replies arrive at IncomingHandler, which passes the buffer to onMessageReceived;
 * that parses each call record into the adapter and decides whether the header, the footer or the
 * empty-result text shows. The more button moves limit_start forward and sends the next request,
 * and onDestroy unregisters and unbinds.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.jboss.netty.buffer.ChannelBuffer;

@SuppressLint("HandlerLeak")
public class ActivityCallHistory extends FragmentActivity implements OnClickListener {

	private ListView listView;
	private View view_header, view_footer;
	private Button bt_more;
	/**
	 * Backing list shared with listAdapter: parseCall adds rows through the adapter, and
	 * btClickListener reads them back by row position.
	 */
	private ArrayList<CalvaviaCall> list_call = null;
	private CallHistoryAdapter listAdapter;
	private TextView tv_result;
	private DialogConnectionFailure dl_connection_failure;

	/**
	 * Set while paused; IncomingHandler still handles replies then, but drops the connection
	 * failure, whose dialog could not be shown in the background.
	 */
	private boolean gbOnPause = false;
	/**
	 * Total number of finished calls reported in every reply; it is compared with limit_start to
	 * decide whether more pages exist.
	 */
	private short total_call_size = 0;
	/**
	 * Offset of the page last requested; it moves up by LIMIT_SIZE on each more-button press and
	 * is sent as the second request field.
	 */
	private int limit_start = 0;
	private static final int LIMIT_SIZE = 10;

	// ---------1. connection-------------------------------------------------
	boolean gbServiceBind;
	boolean gbServiceConnected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_call_history);

		listView = (ListView) findViewById(R.id.list_call_history);
		view_header = getLayoutInflater().inflate(R.layout.list_call_history_header, null);
		view_footer = getLayoutInflater().inflate(R.layout.list_call_history_footer, null);
		// Header and footer are attached before setAdapter and stay hidden until the first reply
		// shows whether there are any results.
		listView.addHeaderView(view_header);
		listView.addFooterView(view_footer);
		view_header.setVisibility(View.GONE);
		view_footer.setVisibility(View.GONE);


		list_call = new ArrayList<CalvaviaCall>();
		// The adapter receives btClickListener for each row's call button, and that listener reads
		// the row position from the button's tag.
		listAdapter = new CallHistoryAdapter (getApplicationContext(), list_call, btClickListener);
		listView.setAdapter(listAdapter);
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));

		bt_more = (Button) findViewById(R.id.bt_call_history_more);
		bt_more.setOnClickListener(this);

		tv_result = (TextView) findViewById(R.id.tv_call_histoty_result);
		tv_result.setText(getString(R.string.search_result));
		tv_result.setTextColor(Color.GRAY);
		tv_result.setVisibility(View.GONE);

		// ----------2. bind--------------------------
		doBindService();
	}

	@Override
	public void onResume () {
		gbOnPause = false;
		super.onResume();
	}

	@Override
	public void onPause () {
		gbOnPause = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		doUnbindService();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_call_history_more:
			// The footer is hidden while the next page loads, and onMessageReceived shows it again
			// only if more calls remain.
			view_footer.setVisibility(View.GONE);
			// With a total of 25, presses move limit_start from 0 to 10 to 20; once limit_start
			// reaches the total, presses send nothing.
			if (limit_start < total_call_size) {
				limit_start += LIMIT_SIZE;
				getCallHistory();
			}
			break;
		default:
			break;
		}
	}

	// -------------3. connection----------------------------------------------------------------
	Messenger messengerService = null;
	/**
	 * Sent as replyTo on register and unregister so the service can address its replies to
	 * IncomingHandler.
	 */
	final Messenger messengerCallback = new Messenger(new IncomingHandler(this));

	/**
	 * Static with a weak reference so queued messages do not keep a destroyed activity alive;
	 * messages are dropped once it is collected.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<ActivityCallHistory> reference;

		public IncomingHandler(ActivityCallHistory activity) {
			reference = new WeakReference<ActivityCallHistory>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			if (reference != null) {
				ActivityCallHistory activity = reference.get();
				if (activity != null && (activity.gbOnPause == false || msg.what == MessengerService.MSG_C_SEND_DATA)) {
					switch (msg.what) {
					case MessengerService.MSG_C_SEND_DATA:
						try {
							// The service passes the raw reply buffer in obj; any failure while
							// parsing it is only logged.
							ChannelBuffer buffer = (ChannelBuffer) msg.obj;
							activity.onMessageReceived (buffer);
						}
						catch (Exception e) {
							Log.e ("DEBUG", Log.getStackTraceString(e));
						}
						break;
					case MessengerService.MSG_S_CONNECTION_FAILURE:
						activity.showDialogConnectionFailure();
						break;
					default:
						super.handleMessage(msg);
						break;
					}
				}
			}
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// getCallHistory needs messengerService, so the first page is requested here, only
			// after the callback has been registered.
			messengerService = new Messenger(service);
			try {
				Message msg = Message.obtain (null, MessengerService.MSG_C_REGISTER);
				msg.replyTo = messengerCallback;
				messengerService.send(msg);
			} catch (RemoteException e) {
			}
			gbServiceConnected = true;
			getCallHistory();
		}

		public void onServiceDisconnected(ComponentName className) {
			gbServiceConnected = false;
			messengerService = null;
		}
	};

	void doBindService() {
		gbServiceBind = bindService(new Intent(getApplicationContext(), MessengerService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	void doUnbindService() {
		// Unbinding happens only if bindService succeeded, and the unregister message is sent
		// first while the service Messenger is still set.
		if (gbServiceBind) {
			if (messengerService != null) {
				try {
					Message msg = Message.obtain (null, MessengerService.MSG_C_UNREGISTER);
					msg.replyTo = messengerCallback;
					messengerService.send (msg);
				} catch (RemoteException e) {
				}
			}
			unbindService(mConnection);
			gbServiceBind = false;
		}
	}

	private View.OnClickListener cl_connection_failure_ok = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Pressing OK in the failure dialog returns RESULT_CODE_FINISH with the launching
			// intent, then closes this screen.
			Intent intent = getIntent();
			setResult (Const.RESULT_CODE_FINISH, intent);
			finish();
		}
	};

	public void showDialogConnectionFailure () {
		// The dialog instance is reused, and the isAdded check keeps repeated failure messages
		// from showing a second copy.
		if (dl_connection_failure == null)
			dl_connection_failure = new DialogConnectionFailure (cl_connection_failure_ok);
		if (dl_connection_failure.isAdded() == false)
			dl_connection_failure.show(getSupportFragmentManager(), "connection_failure");
	}

	public void onMessageReceived (ChannelBuffer buffer)	{
		try {
			// Every reply starts with one code byte and a short packet size before its payload.
			byte code = buffer.readByte ();
			short packetSize = buffer.readShort ();
			switch (code) {
			case Const.CODE_CUST_CALL_DONE:
				// The payload is a short total count, a short count of records in this page, then
				// the records themselves.
				if (packetSize > Const.MIN_PACKET_SIZE && buffer.readableBytes () >= 2) {
					total_call_size = buffer.readShort ();
					short call_count = buffer.readShort ();
					if (call_count > 0) {
						parseCall (call_count, buffer);
						listAdapter.notifyDataSetChanged();
					}

					// With no calls at all, the header and footer are removed for good and the
					// result text is shown in their place.
					if (total_call_size == 0) {
						listView.removeHeaderView(view_header);
						listView.removeFooterView(view_footer);
						tv_result.setVisibility(View.VISIBLE);
					}
					else {
						view_header.setVisibility (View.VISIBLE);

						// With a total of 25: at offset 0 or 10 the footer shows (0+10 < 25, 10+10
						// < 25); at offset 20 it is removed, since 20+10 >= 25.
						if (limit_start + LIMIT_SIZE < total_call_size)
							view_footer.setVisibility (View.VISIBLE);
						else
							listView.removeFooterView(view_footer);
					}
				}
				break;
			default:
				break;
			}
		}
		catch (Exception e) {
			Log.e ("DEBUG", Log.getStackTraceString (e));
		}
	}

	/**
	 * Each record holds an int id, a byte result, a byte min, int nx and ny, four int timestamps
	 * in seconds, an int phone number, then a short length followed by that many bytes of text
	 * separated by backticks.
	 */
	private void parseCall (int call_count, ChannelBuffer buffer) throws UnsupportedEncodingException {
		for (int i=0;i<call_count; i++) {
			CalvaviaCall call = new CalvaviaCall();
			call.id = buffer.readInt();
			call.result = buffer.readByte();
			call.min = buffer.readByte();
			call.nx = buffer.readInt ();
			call.ny = buffer.readInt();
			call.regDate = buffer.readInt();
			call.setDate = buffer.readInt();
			call.runDate = buffer.readInt();
			call.doneDate = buffer.readInt();
			call.driverPhoneNumber = buffer.readInt();

			short stringSize = buffer.readShort();
			byte[] dest = new byte[stringSize];
			buffer.readBytes (dest);
			// The split limit of 6 lets the last field keep any further backticks; if there are
			// fewer than six fields, none of the text fields are assigned.
			String[] arrayString = new String (dest, "KSC5601").trim().split ("\\`", 6);
			if (arrayString.length == 6) {
				call.si = arrayString[0];
				call.gu = arrayString[1];
				call.dong = arrayString[2];
				call.detail = arrayString[3];
				call.carNumber = arrayString[4];
				call.dbName = arrayString[5];
			}

			Calendar calendar = Calendar.getInstance();
			// setDate is used when it is positive, otherwise regDate; multiplying by 1000L turns
			// seconds into milliseconds as a long, so the result does not overflow int.
			if (call.setDate > 0)
				calendar.setTimeInMillis (call.setDate * 1000L);
			else
				calendar.setTimeInMillis (call.regDate * 1000L);

			// The month from Calendar is zero-based, hence the +1; month and day are not
			// zero-padded.
			call.date = calendar.get(Calendar.YEAR) + "."
					+ (calendar.get(Calendar.MONTH)+1) + "."
					+ calendar.get(Calendar.DAY_OF_MONTH);

			String name = "";
			String address = call.si + " "
					+ call.gu + " "
					+ call.dong + " "
					+ call.detail;

			// A name in parentheses is split off the detail: for "12-3 (Office)", start is 5 and
			// end is 12, so the name is "Office" and the address ends with "12-3 ".
			int start = call.detail.indexOf('(');
			int end = call.detail.indexOf(')');
			if (start >= 0 && start < end) {
				name = call.detail.substring(start+1, end);
				address = call.si + " "
						+ call.gu + " "
						+ call.dong + " "
						+ call.detail.substring(0, start);
			}

			// Builds HTML markup: a fixed label, the time in gray as H:MM (minute 5 gives "9:05"),
			// two spaces, then either the name in orange with the address on the next line, or the
			// address alone.
			call.history = "출발 " + "<FONT color=" + getString(R.string.string_color_gray) + ">"
					+ calendar.get(Calendar.HOUR_OF_DAY) + ":"
					+ String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE))
					+ "</FONT>&nbsp; &nbsp; ";

			if (name.length() > 0) {
				call.history += "<FONT color=" + getString(R.string.string_color_orenge) + ">" + name + "</FONT>";
				call.history += "<BR>" + address;
			}
			else
				call.history += address;
			listAdapter.add (call);
		}
	}

	public void getCallHistory () {
		try {
			String[] data = new String[3];
			// Request fields are the phone number, the offset and the page size as strings; the
			// request code goes in arg1, and onMessageReceived handles the reply under the same
			// code.
			data[0] = CalvaviaCustomer.getInstance ().getPhoneNumber();
			data[1] = "" + limit_start;
			data[2] = "" + LIMIT_SIZE;

			Message msg = new Message ();
			msg.what = MessengerService.MSG_C_SEND_DATA;
			msg.arg1 = Const.CODE_CUST_CALL_DONE;
			msg.obj = data;
			messengerService.send (msg);
		}
		catch (RemoteException e) {
			Log.e ("DEBUG", Log.getStackTraceString (e));
		}
	}

	private View.OnClickListener btClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The phone number is stored as an int, so a leading zero is added back: 212345678
			// dials "tel:0212345678". Zero or negative values dial nothing.
			int position = (Integer) v.getTag();
			if (list_call.get (position).driverPhoneNumber > 0) {
				Intent intent_call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "0" + list_call.get (position).driverPhoneNumber));
				startActivity (intent_call);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		// The transition is set before super.finish so it applies to the closing screen, including
		// the Back key and dialog-OK exits, which both call finish.
		overridePendingTransition (R.anim.zoom_enter, R.anim.slide_out_right);
		super.finish();
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is always consumed and routed through finish so the exit animation plays.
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
