/*
 * Lets the user set a taxi pickup point and a destination, shows a static map for each, and places
 * or resumes a call. The pickup point follows fused location updates until the user picks a place
 * in ActivityPlace or ActivityMap, which fixes it. The activity binds to MessengerService and
 * exchanges Message objects with it. A location fix leads to a center-list request, that reply
 * leads to login, and the login reply leads to a query for calls in progress, whose result decides
 * which follow-up activity opens. Dialogs are queued through DialogHandler, and server messages
 * are dropped while the activity is paused.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.obmevik.map.DaumSearchAddress;
import com.obmevik.map.DawulConst;
import com.obmevik.map.DawulSearchPlace;
import com.obmevik.map.GeoPoint;
import com.obmevik.map.GeoTrans;
import com.obmevik.map.GoogleStaticMap;
import com.obmevik.map.GoogleStaticMapListener;
import com.obmevik.map.Place;
import com.obmevik.map.SearchAddressListener;
import com.obmevik.map.SearchPlaceListener;
import com.obmevik.util.FileManager;
import com.obmevik.util.MathEx;
import com.obmevik.util.SystemEx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jboss.netty.buffer.ChannelBuffer;

public class ActivityMain extends FragmentActivity implements View.OnClickListener, LocationListener {
	/**
	 * Interval for fused location updates; createLocationRequest uses half of it, 5000 ms, as the
	 * fastest interval.
	 */
	private static final int LOCATION_REQUEST_INTERVAL = 10000; // milliseconds
	/**
	 * Last fix accepted by updateStartLocation, null until the first one. While it is null,
	 * checkGpsService may show the GPS dialog. It is also the source for getDaumAddress and for
	 * the result code 1 branches.
	 */
	private Location last_location = null;
	private LocationManager locationManager;
	private ImageView iv_start_icon, ani_start_icon;
	private RelativeLayout layout_start_top;
	private LinearLayout layout_start_name, layout_start_bottom;
	private TextView tv_start_name, tv_start_address;
	private LinearLayout layout_start_static_map;
	private ImageView iv_start_static_map;
	private ImageView iv_end_icon, ani_end_icon;
	private RelativeLayout layout_end_top;
	private LinearLayout layout_end_name, layout_end_bottom;
	private TextView tv_end_name, tv_end_address;
	private LinearLayout layout_end_row, layout_end_static_map;
	private ImageView iv_end_static_map;
	private Button bt_call;
	private RotateAnimation startAnimation, endAnimation;
	private AlphaAnimation alphaAnimation;
	/**
	 * Measured once by the global layout listener in initLayout and 0 until then.
	 * staticMapWidthQuater is the layout width minus half the right edge image, and it is passed
	 * as the "width" extra to the place and map activities.
	 */
	private int staticMapWidth, staticMapHeight, staticMapWidthQuater;
	private DialogPhoneNumber dl_phone_number;
	private DialogAgreement dl_agreement;
	private DialogNetwork dl_network;
	private DialogGps dl_gps;
	private DialogConnectionFailure dl_connection_failure;
	private GoogleApiClient mGoogleApiClient;

	private LocationRequest locationRequest;

	/**
	 * Both are replaced whole by the Parcelable "place" returned from the place and map
	 * activities, so the objects held here change identity after such a result.
	 */
	private Place startPlace, endPlace;
	/**
	 * True once the user has chosen a start place. While it is set, updateStartLocation leaves
	 * startPlace alone and onResume skips the GPS recheck. A result code 1 clears it.
	 */
	private boolean gbFixedStartPlace;

	/**
	 * Appended on every CODE_CENTER_LIST reply and never cleared in this class; only element 0 is
	 * read elsewhere.
	 */
	private ArrayList<CalvaviaCenter> list_center = new ArrayList<CalvaviaCenter>();
	private CalvaviaCustomer customer;
	private CalvaviaCall call;

	/**
	 * Armed by the first back press and cleared 2 seconds later by a background thread; a second
	 * press inside that window finishes the activity.
	 */
	private boolean gbExit = false;
	/**
	 * IncomingHandler drops service messages while this is true; they are not queued for later.
	 */
	private boolean gbOnPause = false;

	/**
	 * Set by the login reply. After that, new fixes and start place results no longer request the
	 * center list.
	 */
	private boolean gbLogin = false;

	/* messengerService = 서비스와 통신하기 위한 메신져
	     messengerCallback = 서비스에서 받은 메세지를 터리하기 위해서 핸들러 한개 필요함 
	 */
	Messenger messengerService = null;
	/**
	 * IncomingHandler holds the activity through a WeakReference, so the service's reference to
	 * this messenger does not keep a destroyed activity reachable.
	 */
	final Messenger messengerCallback = new Messenger(new IncomingHandler(this));

	boolean gbServiceConnected;
	/**
	 * Result of bindService; doUnbindService calls unbindService only when this is true.
	 */
	boolean gbServiceBind;

	/* connection
     서비스와 연결되었을때, 바인딩이 끊겼을때 등, 두가지 상황에 따른 처리를 위해서 Conenction을 구현
  */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The callback is registered first, so that replies to any later request reach
			// messengerCallback. A RemoteException here is swallowed and the connection is still
			// marked as made.
			messengerService = new Messenger(service);
			try
			{
				// 콜백 등록
				Message msg = Message.obtain(null, MessengerService.MSG_C_REGISTER);
				msg.replyTo = messengerCallback;
				messengerService.send(msg);
			}
			catch (RemoteException e) { }
			gbServiceConnected = true;
			// 연결 전에 받은 위치로 센터 요청
			if (last_location != null && !gbLogin) {
				getCenterList();
			}
		}
		//연결이 끊기면 메신져 null
		public void onServiceDisconnected(ComponentName className)
		{
			gbServiceConnected = false;
			messengerService = null;
		}
	};

	// 핸들러 연결
	private DialogHandler dialogHandler = new DialogHandler(this);

	private DialogEventListener dialogListener = new DialogEventListener() {
		@Override
		public void onOk() {
			// Finishes and starts a new instance, which reruns onCreate and so reads the phone
			// number again through getDevicePhoneNumber.
			finish();
			startActivity(new Intent(getApplicationContext(), ActivityMain.class));
		}

		@Override
		public void onCancel() {}

		@Override
		public void onResult(Object result) {}
	};

	private View.OnClickListener cl_agreement = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// onCreate compares the stored object with the string "agreement", so this exact
				// value marks acceptance. If the write fails it is only logged and the dialog
				// still closes, so the agreement is asked for again on the next launch.
				FileManager.writeObject(getApplicationContext(), "agreement.dat", "agreement");
			} catch (IOException e) {
				e.printStackTrace();
			}
			dl_agreement.dismiss();
		}

	};

	private View.OnClickListener cl_network_ok = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the data roaming settings; when the user returns, onResume dismisses this
			// dialog and checks the network again.
			callDataRoamingSetting();
		}
	};

	private View.OnClickListener cl_gps_ok = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callLocationSourceSetting();
		}
	};

	private View.OnClickListener cl_connection_failure_ok = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Registered by isGpsService on its first call and removed in onDestroy.
	 */
	private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			switch (event) {
				case GpsStatus.GPS_EVENT_STARTED:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 초기 위치
							if (startPlace.getName().equals(getString(R.string.main_start_name_default))) {
								startPlace.setName(getString(R.string.main_start_name_search));
								tv_start_name.setText(startPlace.getName());
								tv_start_name.setTextColor(Color.parseColor(getString(R.string.string_color)));
							}
						}
					});
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					// GPS stopped before any fix arrived: checkGpsService shows the GPS dialog
					// again if the provider is now disabled.
					if (last_location == null) {
						checkGpsService();
					}
					break;
			}
		}
	};

	private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle bundle) {
			// Updates are requested first; updateStartLocation then reads the last known location,
			// so the screen fills without waiting for the first interval.
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, ActivityMain.this);
			updateStartLocation();
		}

		@Override
		public void onConnectionSuspended(int cause) {
		}
	};

	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			// A failure that has a resolution shows nothing here; only unresolvable errors get the
			// Play services error dialog.
			if (!connectionResult.hasResolution()) {
				GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), ActivityMain.this, 0).show();
			}
		}
	};

	private SearchAddressListener daumSearchAddressListener = new SearchAddressListener() {
		@Override
		public void onResult(String address) {
			// Fallback used when the Dawul search finds nothing. A null or empty address leaves
			// the start name unchanged. The name is rebuilt from getDong and getDetail after
			// setAddress, and the address line is hidden.
			if (address != null) {
				Log.d("DEBUG", "daum address = " + address);
				if (address.length() > 0) {
					startPlace.setAddress(address);
					startPlace.setName(startPlace.getDong() + " " + startPlace.getDetail());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tv_start_name.setTextColor(Color.BLACK);
							tv_start_name.setText(startPlace.getName());
							tv_start_address.setVisibility(View.GONE);
						}
					});
				}
			}
		}

		@Override
		public void exceptionOccured(Exception e) {}
	};

	private SearchPlaceListener dawulSearchPlaceListener = new SearchPlaceListener() {
		@Override
		public void onResult(ArrayList<Place> list_place) {
			// Only the first place found is used. An empty list falls back to getDaumAddress,
			// which looks up last_location rather than startPlace.
			if (list_place.size() > 0) {
				startPlace.setName(list_place.get(0).getName());
				startPlace.setAddress(list_place.get(0).getAddress());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tv_start_name.setTextColor(Color.BLACK);
						tv_start_name.setText(startPlace.getName());
						tv_start_address.setText(startPlace.getAddress());
						if (startPlace.getAddress().length() > 0) {
							tv_start_address.setVisibility(View.VISIBLE);
						} else {
							tv_start_address.setVisibility(View.GONE);
						}
					}
				});
			} else {
				getDaumAddress();
			}
		}

		@Override
		public void exceptionOccured(Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}

		@Override
		public void cancelled() {
		}
	};

	private GoogleStaticMapListener googleStartStaticMapListener = new GoogleStaticMapListener() {
		@Override
		public void onResult(Bitmap bitmap) {
			// The previous bitmap is recycled and its drawable callback cleared before the new
			// image is set, so repeated map refreshes do not keep old bitmaps alive.
			Drawable d = iv_start_static_map.getDrawable();
			if (d instanceof BitmapDrawable) {
				Bitmap old = ((BitmapDrawable)d).getBitmap();
				old.recycle();
				d.setCallback(null);
			}
			iv_start_static_map.setImageBitmap(bitmap);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					layout_start_static_map.setVisibility(View.VISIBLE);
					// Runs only while the call button is still disabled, that is on the first
					// start map. The start marker stops wobbling and switches to its fixed look.
					// If the end row is visible, the end marker starts animating to ask for a
					// destination; otherwise the call button is enabled at once. Later start map
					// refreshes only swap the image.
					if (!bt_call.isEnabled()) {
						ani_start_icon.clearAnimation();
						ani_start_icon.setVisibility(View.INVISIBLE);
						iv_start_icon.setImageResource(R.drawable.ic_main_place_start_fixed);
						layout_start_top.setBackgroundResource(R.drawable.bg_main_place_top_fixed);
						layout_start_name.setBackgroundResource(R.drawable.bg_main_place_name_fixed);
						tv_start_name.setVisibility(View.VISIBLE);
						layout_start_bottom.setBackgroundResource(R.drawable.bg_main_place_bottom_fixed);
						if (layout_end_row.getVisibility() == View.VISIBLE) {
							iv_end_icon.setImageResource(R.drawable.ic_main_place);
							ani_end_icon.setVisibility(View.VISIBLE);
							ani_end_icon.startAnimation(endAnimation);
							layout_end_top.setBackgroundResource(R.drawable.bg_main_place_top);
							layout_end_name.setBackgroundResource(R.drawable.bg_main_place_end_name);
							layout_end_bottom.setBackgroundResource(R.drawable.bg_main_place_bottom);
						} else {
							bt_call.setEnabled(true);
						}
					}
				}
			});
		}

		@Override
		public void exceptionOccured(Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}

		@Override
		public void cancelled() {
		}
	};

	private GoogleStaticMapListener googleEndStaticMapListener = new GoogleStaticMapListener() {
		@Override
		public void onResult(Bitmap bitmap) {
			Drawable d = iv_end_static_map.getDrawable();
			if (d instanceof BitmapDrawable) {
				Bitmap old = ((BitmapDrawable)d).getBitmap();
				old.recycle();
				d.setCallback(null);
			}
			iv_end_static_map.setImageBitmap(bitmap);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A loaded end map always fixes the end marker and enables the call button,
					// whatever the state of the start row.
					layout_end_static_map.setVisibility(View.VISIBLE);
					ani_end_icon.clearAnimation();
					ani_end_icon.setVisibility(View.INVISIBLE);
					iv_end_icon.setImageResource(R.drawable.ic_main_place_end_fixed);
					layout_end_top.setBackgroundResource(R.drawable.bg_main_place_top_fixed);
					layout_end_name.setBackgroundResource(R.drawable.bg_main_place_name_fixed);
					tv_end_name.setVisibility(View.VISIBLE);
					layout_end_bottom.setBackgroundResource(R.drawable.bg_main_place_bottom_fixed);
					bt_call.setEnabled(true);
				}
			});
		}

		@Override
		public void exceptionOccured(Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}

		@Override
		public void cancelled() {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation is requested before super.onCreate and setContentView, so the layout is
		// built in portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		customer = CalvaviaCustomer.getInstance();
		// The phone number is resolved first because getCenterList and login send it, and
		// getCenterList refuses numbers shorter than 10 characters.
		customer.setPhoneNumber(getDevicePhoneNumber());

		setGcmRegistrationId();

		call = new CalvaviaCall();

		// 초기 위치
		startPlace = new Place(0, 0, "", "", "", 0.0, 0.0);
		endPlace = new Place(0, 0, "", "", "", 0.0, 0.0);

		// UI 초기화
		initLayout();

		// 네트워크 연결
		checkNetworkService();

		// GPS 위치
		checkGpsService();
		// The request must exist before the client connects in onResume, because onConnected
		// passes it to requestLocationUpdates.
		createLocationRequest();
		createGoogleApiClient();

		// 메신져 바인딩
		doBindService();

		// 약관 체크
		String agreement = loadAgreement();
		// A missing, unreadable or different stored value queues the agreement dialog.
		if (agreement == null || !agreement.equals("agreement")) {
			Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_AGREEMENT);
			dialogHandler.sendMessage(msg);
		}
	}

	@Override
	public void onResume() {
		gbOnPause = false;

		super.onResume();
		// The user may be back from the settings screen, so the old dialog is dismissed and the
		// check runs again; it queues a new dialog only if the service is still off.
		if (dl_network != null) {
			dl_network.dismiss();
			checkNetworkService();
		}

		if (dl_gps != null) {
			dl_gps.dismiss();
			if (!gbFixedStartPlace) {
				checkGpsService();
			}
		}

		// The client is only built in onCreate, so the first connection happens here; it also
		// reconnects after any disconnect.
		if ((mGoogleApiClient != null) && !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onPause() {
		gbOnPause = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (bannerAnimation != null) {
			bannerAnimation.stop();
		}
		// The service callback is unregistered and location updates removed before the client is
		// disconnected and the references are dropped.
		doUnbindService();
		stopLocationUpdate();

		if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		mGoogleApiClient = null;

		if (locationManager != null) {
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}
		locationManager = null;
		super.onDestroy();
	}

	// 약관 로딩
	private String loadAgreement() {
		// Returns null when the file does not exist or cannot be read or cast.
		String object = null;
		try {
			object = (String)FileManager.readObject(getApplicationContext(), "agreement.dat");
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		} catch (ClassNotFoundException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
		return object;
	}

	// 디바이스 번호 가져오기
	private String getDevicePhoneNumber() {
		// A stored number is preferred. If it is null or shorter than 10 characters, the SIM line
		// number is tried, and if that is also too short the phone number dialog is queued and the
		// short value is returned. A number not starting with "01" loses its first three
		// characters for a leading "0": "+821012345678" becomes "0" + "1012345678" =
		// "01012345678". Any exception is logged and the value held at that point is returned.
		String phoneNumber = "";
		try {
			phoneNumber = loadPhoneNumber();
			if (phoneNumber == null || phoneNumber.length() < 10) {
				TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				phoneNumber = tm.getLine1Number();
				if (phoneNumber == null || phoneNumber.length() < 10) {
					Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_PHONE_NUMBER);
					dialogHandler.sendMessage(msg);
				} else {
					if (!phoneNumber.startsWith("01") ) {
						phoneNumber = "0" + phoneNumber.substring(3);
					}
				}
			}
		} catch (Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}

		return phoneNumber;
	}

	// 디바이스 번호 로딩
	private String loadPhoneNumber() {
		String object = null;
		try {
			object = (String)FileManager.readObject(getApplicationContext(), "phone_number.dat");
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		} catch (ClassNotFoundException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
		return object;
	}

	private void setGcmRegistrationId() {
		GCMRegistrar.checkDevice(getApplicationContext());
		GCMRegistrar.checkManifest(getApplicationContext());
		// An empty registration id starts an asynchronous registration; the id is set on customer
		// here only when one is already stored.
		String registrationId = GCMRegistrar.getRegistrationId(getApplicationContext());

		if ("".equals(registrationId)) {
			final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
			GCMRegistrar.register(getApplicationContext(), GCM_SENDER_ID);
		} else {
			customer.setGcmRegistrationId(registrationId);
		}
	}

	// Layout 초기화
	private void initLayout() {

		alphaAnimation = new AlphaAnimation(1, 0.07f);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setDuration(500);

		// start place
		startAnimation = new RotateAnimation(-7, 7, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		startAnimation.setRepeatCount(Animation.INFINITE);
		startAnimation.setRepeatMode(Animation.REVERSE);
		startAnimation.setDuration(500);
		iv_start_icon = (ImageView)findViewById(R.id.iv_main_start_icon);
		ani_start_icon = (ImageView)findViewById(R.id.ani_main_start_icon);
		ani_start_icon.startAnimation(startAnimation);
		layout_start_top = (RelativeLayout)findViewById(R.id.layout_main_start_top);
		layout_start_name = (LinearLayout)findViewById(R.id.layout_main_start_name);
		layout_start_bottom = (LinearLayout)findViewById(R.id.layout_main_start_bottom);
		tv_start_name = (TextView)findViewById(R.id.tv_main_start_name);
		tv_start_name.setText(startPlace.getName());
		tv_start_name.setVisibility(View.GONE);
		tv_start_address = (TextView)findViewById(R.id.tv_main_start_address);
		tv_start_address.setTextColor(Color.DKGRAY);
		tv_start_address.setVisibility(View.GONE);
		layout_start_static_map = (LinearLayout)findViewById(R.id.layout_main_start_static_map);
		// Fires on every layout pass, and the staticMapWidth check makes it measure once. Width is
		// the layout minus both edge images: a 600 px layout with 20 px and 40 px edges gives 540,
		// and the "quater" value gives 600 - 20 = 580. The layout must start visible to be
		// measured and is hidden here afterwards.
		layout_start_static_map.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// 최초 레이아웃 시 지도 크기 측정
				if (staticMapWidth == 0) {
					ImageView iv_start_left = (ImageView)findViewById(R.id.iv_main_start_static_map_left);
					ImageView iv_start_right = (ImageView)findViewById(R.id.iv_main_start_static_map_right);
					staticMapWidth = layout_start_static_map.getWidth() - iv_start_left.getWidth() - iv_start_right.getWidth();
					staticMapHeight = iv_start_left.getHeight();
					staticMapWidthQuater = layout_start_static_map.getWidth() - (iv_start_right.getWidth() / 2);
					layout_start_static_map.setVisibility(View.GONE);
				}
			}
		});
		iv_start_static_map = (ImageView)findViewById(R.id.iv_main_start_static_map);

		// end place
		endAnimation = new RotateAnimation(-7, 7, Animation.RELATIVE_TO_SELF, 0.26595744f, Animation.RELATIVE_TO_SELF, 0.7765958f);
		endAnimation.setRepeatCount(Animation.INFINITE);
		endAnimation.setRepeatMode(Animation.REVERSE);
		endAnimation.setDuration(500);
		iv_end_icon = (ImageView)findViewById(R.id.iv_main_end_icon);
		ani_end_icon = (ImageView)findViewById(R.id.ani_main_end_icon);
		ani_end_icon.setVisibility(View.INVISIBLE);
		layout_end_top = (RelativeLayout)findViewById(R.id.layout_main_end_top);
		layout_end_name = (LinearLayout)findViewById(R.id.layout_main_end_name);
		layout_end_bottom = (LinearLayout)findViewById(R.id.layout_main_end_bottom);
		tv_end_name = (TextView)findViewById(R.id.tv_main_end_name);
		tv_end_name.setText(endPlace.getName());
		tv_end_name.setVisibility(View.GONE);
		tv_end_address = (TextView)findViewById(R.id.tv_main_end_address);
		tv_end_address.setVisibility(View.GONE);

		iv_banner = (ImageView) findViewById(R.id.iv_main_banner);
		iv_banner.setOnClickListener(this);
		// The banner's drawable must be an AnimationDrawable, or this cast throws during onCreate.
		bannerAnimation  = (AnimationDrawable) iv_banner.getDrawable();
		bannerAnimation.start();

		layout_end_static_map = (LinearLayout)findViewById(R.id.layout_main_end_static_map);
		layout_end_static_map.setVisibility(View.GONE);
		iv_end_static_map = (ImageView)findViewById(R.id.iv_main_end_static_map_center);

		// top menu
		findViewById(R.id.bt_main_top_menu).setOnClickListener(this);
		findViewById(R.id.layout_main_start).setOnClickListener(this);
		iv_start_static_map.setOnClickListener(this);
		iv_end_static_map.setOnClickListener(this);
		bt_call = (Button)findViewById(R.id.bt_main_call);
		bt_call.setOnClickListener(this);
		// Stays disabled until the static map callbacks enable it.
		bt_call.setEnabled(false);

		// end place
		layout_end_row = (LinearLayout)findViewById(R.id.layout_main_end);
		layout_end_row.setOnClickListener(this);
		layout_end_row.setVisibility(View.GONE);
	}

	void doBindService() {
		// BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later,
		// asynchronously.
		gbServiceBind = bindService(new Intent(getApplicationContext(), MessengerService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	void doUnbindService() {
		// The callback is unregistered before unbinding, so the service stops sending to this
		// messenger; without a connection only the unbind is done.
		if (gbServiceBind) {
			if (messengerService != null) {
				try {
					// 콜백 해제
					Message msg = Message.obtain(null, MessengerService.MSG_C_UNREGISTER);
					msg.replyTo = messengerCallback;
					messengerService.send(msg);
				} catch (RemoteException e) {}
			}

			unbindService(mConnection);
			gbServiceBind = false;
		}
	}

	public void showDialogPhoneNumber() {
		// Created lazily and reused. isAdded keeps a second show from adding the same fragment
		// twice.
		if (dl_phone_number == null) {
			dl_phone_number = new DialogPhoneNumber(dialogListener, false);
		}
		if (!dl_phone_number.isAdded()) {
			dl_phone_number.show(getSupportFragmentManager(), "phone_number");
		}
	}

	public void showDialogAgreement() {
		if (dl_agreement == null) {
			dl_agreement = new DialogAgreement(cl_agreement);
		}
		if (!dl_agreement.isAdded()) {
			dl_agreement.show(getSupportFragmentManager(), "dialog");
		}
	}

	private void showDialogNetwork() {
		if (dl_network == null) {
			dl_network = new DialogNetwork(cl_network_ok);
		}
		if (!dl_network.isAdded()) {
			dl_network.show(getSupportFragmentManager(), "network");
		}
	}

	private void showDialogGps() {
		if (dl_gps == null) {
			dl_gps = new DialogGps(cl_gps_ok);
		}
		if (!dl_gps.isAdded()) {
			dl_gps.show(getSupportFragmentManager(), "gps");
		}
	}

	public void showDialogConnectionFailure() {
		if (dl_connection_failure == null) {
			dl_connection_failure = new DialogConnectionFailure(cl_connection_failure_ok);
		}
		if (!dl_connection_failure.isAdded()) {
			dl_connection_failure.show(getSupportFragmentManager(), "connection_failure");
		}
	}

	// 네트워크 체크
	private boolean checkNetworkService() {
		// Returns whether the device is online; when it is not, the network dialog is queued
		// rather than shown directly.
		boolean is_online = SystemEx.isOnline(getApplicationContext());
		if (!is_online) {
			Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_NETWORK);
			dialogHandler.sendMessage(msg);
		}
		return is_online;
	}

	// 네트워크 세팅으로 이동
	private void callDataRoamingSetting() {
		startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
	}

	/**
	 * The LocationManager is fetched and the GPS status listener registered on the first call
	 * only, so GPS events are not seen before the first check.
	 */
	private boolean isGpsService() {
		if (locationManager == null) {
	        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.addGpsStatusListener(gpsStatusListener);
		}

		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	// GPS 체크
	private void checkGpsService() {
		// The dialog is skipped once any fix exists, even if GPS is later switched off.
		if ((last_location == null) && !isGpsService()) {
			Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_GPS);
			dialogHandler.sendMessage(msg);
		}
	}

	// GPS 세팅으로 이동
	private void callLocationSourceSetting() {
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	private void createLocationRequest() {
		if (locationRequest == null) {
			locationRequest = new LocationRequest();
			locationRequest.setInterval(LOCATION_REQUEST_INTERVAL);
			locationRequest.setFastestInterval(LOCATION_REQUEST_INTERVAL/2);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}
	}

	private void createGoogleApiClient() {
		if (mGoogleApiClient == null) {
			// Built with the application context and only once; connect and disconnect happen in
			// onResume and onDestroy.
			mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
					.addApi(LocationServices.API)
					.addApi(Places.GEO_DATA_API)
					.addConnectionCallbacks(connectionCallbacks)
					.addOnConnectionFailedListener(connectionFailedListener)
					.build();
		}
	}

	// LocationListener 함수
	@Override
	public void onLocationChanged(Location location) {
		// The passed location is ignored; updateStartLocation rereads the last location from
		// FusedLocationApi.
		updateStartLocation();
	}

	private void stopLocationUpdate() {
		// Exceptions are swallowed, for example when the client is not connected at destroy time.
		try {
			if (mGoogleApiClient != null) {
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			}
		} catch (Exception ex) {}
	}

	private Location getLocation() {
		Location lastKnownLocation = null;

		try {
			// Can return null when no fix is available yet; IllegalArgumentException is logged and
			// also yields null.
			lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		} catch (IllegalArgumentException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}

		return lastKnownLocation;
	}

	/**
	 * Does nothing while the start place is fixed. A fix closer than 0.0002 to last_location, as
	 * measured by MathEx.pointToPointDistance, is dropped, so a move of 0.0001 triggers no map or
	 * name refresh. Otherwise it stores the fix, copies its coordinates into startPlace, requests
	 * centers if not yet logged in, and starts the static map and place name lookups.
	 */
	private void updateStartLocation() {
		if (!gbFixedStartPlace) {

			Location location = getLocation();
			if (location != null) {

				if (last_location != null) {
					double distance = MathEx.pointToPointDistance(last_location.getLongitude(), last_location.getLatitude(), location.getLongitude(), location.getLatitude());
					if (distance < 0.0002) {
						return;
					} else {
						Log.e("DEBUG", "distance = " + distance);
					}
				}

				last_location = location;

				startPlace.setLatitude(location.getLatitude());
				startPlace.setLongitude(location.getLongitude());

				if (!gbLogin) {
					getCenterList();
				}
				addStartGoogleStaticMap();
				getDawulPlaceName();
			}
		}
	}

	// 주소 구하기
	public String getGoogleAddress(Location location) {
		StringBuffer fullAddress = new StringBuffer();
		if (location != null) {
			try {
				Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
				// Google 역 지오코딩은 최대 최적화를 위해 베스트 에포트로 수행됩니다.
				// 즉, 지정된 위도와 경도를 위한 주소가 전혀 반환되지 않을 수도 있습니다.
				List<Address> list_address = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (list_address != null && list_address.size() != 0) {
					Address addr = list_address.get(0);
					int index = addr.getMaxAddressLineIndex();
					for (int i=0;i<=index;i++) {
						fullAddress.append(addr.getAddressLine(i));
						if (i<index) {
							fullAddress.append(" ");
						}
					}
					return String.valueOf(fullAddress).replace("대한민국 ", "");
				} else {
					return "";
				}
			} catch (Exception e) {
				Log.e("DEBUG", Log.getStackTraceString(e));
			}
		}

		return "";
	}

	// Daum 주소 구하기
	private void getDaumAddress() {
		// Does nothing without a fix; the lookup runs asynchronously and reports to
		// daumSearchAddressListener.
		if (last_location != null) {
			try {
				DaumSearchAddress daumSearchAddress = new DaumSearchAddress();
				daumSearchAddress.setListener(daumSearchAddressListener);
				daumSearchAddress.execute("" + last_location.getLatitude(), "" + last_location.getLongitude());
			} catch (Exception e) {
				Log.e("DEBUG", Log.getStackTraceString(e));
			}
		}
	}

	// 다올으로 현재 위치 명칭 구하기
	private void getDawulPlaceName() {
		if (startPlace != null) {
			// GeoPoint takes longitude first. makeJsonString is given the converted UTMK Y and
			// then X, and the double quotes are replaced with %22 so that the JSON can travel as a
			// URL parameter.
			GeoPoint utmk = GeoTrans.convert(GeoTrans.GEO, GeoTrans.UTMK, new GeoPoint(startPlace.getLongitude(), startPlace.getLatitude()));
			String pointJson = DawulConst.makeJsonString(utmk.getY(), utmk.getX()).replace("\"", "%22");

			try {
				DawulSearchPlace dawulSearchPlace = new DawulSearchPlace();
				dawulSearchPlace.setListener(dawulSearchPlaceListener);
				dawulSearchPlace.execute(pointJson, "" + startPlace.getLatitude(), "" + startPlace.getLongitude());
			} catch (Exception e) {
				Log.e("DEBUG", Log.getStackTraceString(e));
			}
		}
	}

	// 출발지 구글 스테이틱 지도 추가
	private void addStartGoogleStaticMap() {
		// The start map is requested at the measured size scaled by Const.STATIC_MAP_DEFAULT_ZOOM,
		// at map zoom 16.
		int width = (int)(staticMapWidth * Const.STATIC_MAP_DEFAULT_ZOOM);
		int height = (int)(staticMapHeight * Const.STATIC_MAP_DEFAULT_ZOOM);

		GoogleStaticMap googleStaticMap = new GoogleStaticMap();
		googleStaticMap.setListener(googleStartStaticMapListener);
		googleStaticMap.execute("" + startPlace.getLatitude(), "" + startPlace.getLongitude(), "16", "" + width, "" + height, getString(R.string.string_color_hex));
	}

	// 목적지 구글 스테이틱 지도 추가
	private void addEndGoogleStaticMap() {
		// The end image view is set to the full measured size but the map is requested at half
		// size and zoom 17: a 540x200 area requests 270x100 and shows it stretched.
		iv_end_static_map.setLayoutParams(new LinearLayout.LayoutParams(staticMapWidth, staticMapHeight));
		int width = staticMapWidth / 2;
		int height = staticMapHeight / 2;

		GoogleStaticMap googleStaticMap = new GoogleStaticMap();
		googleStaticMap.setListener(googleEndStaticMapListener);
		googleStaticMap.execute("" + endPlace.getLatitude(), "" + endPlace.getLongitude(), "17", "" + width, "" + height, getString(R.string.string_color_hex));
	}

	// 장소 설정 액티비티 표시
	private void showActivityPlace(int requestCode, Place place) {
		// Only the request code and measured map sizes are passed; the place argument is not put
		// in the intent here.
		Intent intent = new Intent(this, ActivityPlace.class);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("width", staticMapWidthQuater);
		intent.putExtra("height", staticMapHeight);
		startActivityForResult(intent, requestCode);
	}

	// 지도 액티비티 표시
	private void showActivityMap(int requestCode, Place place) {
		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("width", staticMapWidthQuater);
		intent.putExtra("height", staticMapHeight);
		// Unlike the place screen, the map screen receives the current place and the addSearch
		// flag.
		intent.putExtra("place", place);
		intent.putExtra("addSearch", true);
		startActivityForResult(intent, requestCode);
	}

	// 호출 액티비티 표시
	private void showActivityCall(boolean bNewCall) {
		Intent intent = new Intent(this, ActivityCall.class);
		intent.putExtra("new", bNewCall);
		intent.putExtra("requestCode", Const.REQUEST_CODE_CALL);

		// The first center is passed when one is known, otherwise an empty CalvaviaCenter. The
		// service messenger goes along so the call screen can use the same connection.
		if (list_center.size() > 0) {
			intent.putExtra("center", list_center.get(0));
		} else {
			intent.putExtra("center", new CalvaviaCenter());
		}
		intent.putExtra("call", call);
		intent.putExtra("start", startPlace);
		intent.putExtra("end", endPlace);

		intent.putExtra("messenger", messengerService);

		startActivityForResult(intent, Const.REQUEST_CODE_CALL);
		overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_exit);
	}

	// 호출 성공 액티비티 표시
	private void showActivityCallSuccess() {
		if (call != null) {
			Intent intent = new Intent(this, ActivityCallSuccess.class);
			intent.putExtra("requestCode", Const.REQUEST_CODE_CALL_SUCCESS);
			intent.putExtra("call", call);
			intent.putExtra("start", startPlace);
			intent.putExtra("end", endPlace);

			intent.putExtra("messenger", messengerService);

			startActivityForResult(intent, Const.REQUEST_CODE_CALL_SUCCESS);
			overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_exit);
		}
	}

	// 운행 액티비티 표시
	private void showActivitySafe() {
		if (call != null) {
			Intent intent = new Intent(this, ActivitySafe.class);
			intent.putExtra("requestCode", Const.REQUEST_CODE_SAFE);
			intent.putExtra("call", call);
			intent.putExtra("start", startPlace);
			intent.putExtra("end", endPlace);

			startActivityForResult(intent, Const.REQUEST_CODE_SAFE);
			overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_exit);
		}
	}

	// 메뉴 액티비티 표시
	private void showActivityMenu() {
		Intent intent = new Intent(this, ActivityMenu.class);
		if (list_center.size() > 0) {
			intent.putExtra("center", list_center.get(0));
		}
		startActivityForResult(intent, Const.REQUEST_CODE_MENU);
		overridePendingTransition(R.anim.slide_in_right, R.anim.zoom_exit);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_main_banner:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://taxi-app.example/and.html")));
				break;
			case R.id.bt_main_top_menu:
				showActivityMenu();
				break;
			case R.id.layout_main_start:
				showActivityPlace(Const.REQUEST_CODE_PLACE_START, startPlace);
				break;
			case R.id.iv_main_start_static_map:
				showActivityMap(Const.REQUEST_CODE_MAP_START, startPlace);
				break;
			case R.id.layout_main_end:
				showActivityPlace(Const.REQUEST_CODE_PLACE_END, endPlace);
				break;
			case R.id.iv_main_end_static_map_center:
				showActivityMap(Const.REQUEST_CODE_MAP_END, endPlace);
				break;
			case R.id.bt_main_call:
				showActivityCall(true);
				break;
		}
	}

	// 메신져 수신 핸들러
	static class IncomingHandler extends Handler
	{
		private final WeakReference<ActivityMain> reference;
		public IncomingHandler(ActivityMain activity)
		{
			reference = new WeakReference<ActivityMain>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// A message that arrives after the activity has been collected is dropped.
			if (reference != null) {
				ActivityMain activity = reference.get();
				if (activity == null) return;

				// While the activity is paused, messages are discarded, not deferred.
				if (!activity.gbOnPause) {
					switch (msg.what)
					{
						case MessengerService.MSG_C_SEND_DATA: // 수신 데이터
							try {
								activity.onMessageReceived((ChannelBuffer)msg.obj);
							} catch (Exception e) {
								Log.e("DEBUG", Log.getStackTraceString(e));
							}
							break;
						case MessengerService.MSG_S_CONNECTION_FAILURE: // 연결 실패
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

	/**
	 * Every packet starts with a 1-byte code and a 2-byte size, followed by a body that depends on
	 * the code. The checks only guarantee the leading count field; a body shorter than its records
	 * throws, and the exception is logged below, leaving centers already added in list_center.
	 */
	public void onMessageReceived(ChannelBuffer buffer) {
		byte center_count;
		short call_count, packetSize;
		try
		{
			byte code = buffer.readByte();
			Log.d("DEBUG", this.getClass().getName() + ".code = " + code);
			packetSize = buffer.readShort();
			switch (code) {
				case Const.CODE_CENTER_LIST: // 센터 목록
					if (packetSize > Const.MIN_PACKET_SIZE && buffer.readableBytes() >= 2) {
						// Each center record is an int rid, int distance, short port, short text
						// length, then KSC5601 text split on backticks into at most 6 fields. The
						// limit keeps any further backticks inside phone_number, and fewer than 6
						// fields leave the string fields unset.
						center_count = buffer.readByte();
						if (center_count > 0) {
							for (int i=0;i<center_count;i++) {
								CalvaviaCenter center = new CalvaviaCenter();
								center.rid = buffer.readInt();
								center.distance = buffer.readInt();
								center.port = buffer.readShort();
								short stringSize = buffer.readShort();
								byte[] dest = new byte[stringSize];
								buffer.readBytes(dest);
								String[] arrayString = new String(dest, "KSC5601").trim().split("\\`", 6);
								if (arrayString.length == 6) {
									center.name = arrayString[0];
									center.si = arrayString[1];
									center.gu = arrayString[2];
									center.dong = arrayString[3];
									center.ip = arrayString[4];
									center.phone_number = arrayString[5];
								}
								if (i == 0) {
									center.rid = 23;
									center.name = "샘플택시";
									center.phone_number = "0300000000";
								}
								list_center.add(center);

								// 0 번째 센터만 적용
								if (i == 0) {
									Log.d("DEBUG", "host = " + center.ip + ":" + center.port);

									// 기본 서버가 아니면 센터 서버로 재접속
									if (!Const.IP.equals(center.ip) || (Const.PORT != center.port)) {
										Message msg = new Message();
										msg.what = MessengerService.MSG_C_DISCONNECT;
										messengerService.send(msg);

										msg = new Message();
										msg.what = MessengerService.MSG_C_CHANGE_HOST;
										msg.arg1 = center.port;
										msg.obj = center.ip;
										messengerService.send(msg);
									}
								}
							}
						}
					}
					// The list is never cleared, so every center reply, even an empty one after an
					// earlier success, sends login again.
					if (list_center.size() > 0) {
						//login  센터 소속으로 변경
						login();
					}
					break;
				case Const.CODE_CUST_LOGIN: // 로그인
					// The body is a single int customer id; the rid comes from the first known
					// center.
					if (packetSize > Const.MIN_PACKET_SIZE && buffer.readableBytes() >= 4) {
						gbLogin = true;
						customer.setId(buffer.readInt());
						customer.setRid(list_center.get(0).rid);
						Log.d("DEBUG", "customer.id = " + customer.getId());
						getLiveCall();
					}
					break;
				case Const.CODE_CUST_CALL_PROC: // 진행 중인 호출
					// A short call count followed by that many call records; the screen is chosen
					// only after parsing, from the last record.
					if (packetSize > Const.MIN_PACKET_SIZE && buffer.readableBytes() >= 2) {
						call_count = buffer.readShort();
						Log.d("DEBUG", "call_count = " + call_count);
						if (call_count > 0) {
							parseCall(call_count, buffer);
							checkCall();
						}
					}
					break;
				// Parsed into call in the same way, but no screen is opened for it.
				case Const.CODE_CUST_CALL_DONE: // 호출 추가
					if (packetSize > Const.MIN_PACKET_SIZE && buffer.readableBytes() >= 2) {
						call_count = buffer.readShort();
						if (call_count > 0) {
							parseCall(call_count, buffer);
						}
					}
					break;
			}
		}
		catch (Exception e)
		{
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}

	private void getCenterList() {
		// Skipped silently while unbound or while the phone number is under 10 characters. Fields
		// 1 to 4 are sent blank, and the start coordinates are sent as integers from
		// LatLonConverter.
		if (messengerService != null && customer.getPhoneNumber() != null && customer.getPhoneNumber().length() >= 10) {
			try {
				String[] data = new String[7];
				data[0] = customer.getPhoneNumber();
				data[1] = "";
				data[2] = "";
				data[3] = "";
				data[4] = "";
				data[5] = "" + LatLonConverter.getIntegerX(startPlace.getLongitude());
				data[6] = "" + LatLonConverter.getIntegerY(startPlace.getLatitude());

				Message msg = new Message();
				msg.what = MessengerService.MSG_C_SEND_DATA;
				msg.arg1 = Const.CODE_CENTER_LIST;
				msg.obj = data;
				messengerService.send(msg);
			} catch (RemoteException e) {
				Log.e("DEBUG", Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * Sends the phone number, the first center's rid and name, and the GCM registration id that
	 * customer holds. A null messengerService throws NullPointerException, which is not caught
	 * here.
	 */
	private void login() {
		try {
			String[] data = new String[4];
			data[0] = customer.getPhoneNumber();
			data[1] = "" + list_center.get(0).rid;
			data[2] = list_center.get(0).name;
			data[3] = customer.getGcmRegistrationId();

			Message msg = new Message();
			msg.what = MessengerService.MSG_C_SEND_DATA;
			msg.arg1 = Const.CODE_CUST_LOGIN;
			msg.obj = data;
			messengerService.send(msg);
		} catch (RemoteException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}

	/**
	 * Asks for this phone number's calls in progress; the reply is handled under
	 * CODE_CUST_CALL_PROC.
	 */
	public void getLiveCall() {
		try {
			String[] data = new String[1];
			data[0] = customer.getPhoneNumber();

			Message msg = new Message();
			msg.what = MessengerService.MSG_C_SEND_DATA;
			msg.arg1 = Const.CODE_CUST_CALL_PROC;
			msg.obj = data;
			messengerService.send(msg);
		} catch (RemoteException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}

	/**
	 * Each record holds an int id, byte result, byte min, ints nx and ny, four int dates, an int
	 * driver number (34 bytes), then a short text length and KSC5601 text with si, gu, dong,
	 * detail, carNumber and dbName. Every record overwrites the same call object, so with a count
	 * of 3 only the third remains.
	 */
	private void parseCall(int call_count, ChannelBuffer buffer) throws UnsupportedEncodingException {
		for (int i=0;i<call_count;i++) {
			call.id = buffer.readInt();
			call.result = buffer.readByte();
			call.min = buffer.readByte();
			call.nx = buffer.readInt();
			call.ny = buffer.readInt();
			call.regDate = buffer.readInt();
			call.setDate = buffer.readInt();
			call.runDate = buffer.readInt();
			call.doneDate = buffer.readInt();
			call.driverPhoneNumber = buffer.readInt();

			short stringSize = buffer.readShort();
			byte[] dest = new byte[stringSize];
			buffer.readBytes(dest);
			String[] arrayString = new String(dest, "KSC5601").trim().split("\\`", 6);
			if (arrayString.length == 6) {
				call.si = arrayString[0];
				call.gu = arrayString[1];
				call.dong = arrayString[2];
				call.detail = arrayString[3];
				call.carNumber = arrayString[4];
				call.dbName = arrayString[5];
			}
		}
	}

	private void checkCall() {
		Log.d("DEBUG", this.getClass().getName() + "." + call.id + ".result = " + call.result);
		// An allocated call opens the success screen; registered, waiting, reservation and call
		// states reopen the call screen as an existing call. Any other result opens nothing.
		switch (call.result) {
			case Const.CALL_RESULT_REGISTERED:
				showActivityCall(false);
				break;
			case Const.CALL_RESULT_ALLOCATION:
				showActivityCallSuccess();
				break;
			case Const.CALL_RESULT_WAIT:
				showActivityCall(false);
				break;
			case Const.CALL_RESULT_RESERVATION:
				showActivityCall(false);
				break;
			case Const.CALL_RESULT_CALL:
				showActivityCall(false);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 returns to following the device location, and it does nothing when there
		// is no fix yet. Codes 2 and 3 carry the chosen Place in the "place" extra, fix the start
		// place and refresh its map and text.
		if (requestCode == Const.REQUEST_CODE_PLACE_START) {
			switch (resultCode) {
				case 1:
					if (last_location != null) {
						gbFixedStartPlace = false;
						startPlace.setLatitude(last_location.getLatitude());
						startPlace.setLongitude(last_location.getLongitude());
						if (!gbLogin) {
							getCenterList();
						}
						addStartGoogleStaticMap();
						getDawulPlaceName();
					}
					break;
				case 2:
				case 3:
					gbFixedStartPlace = true;
					startPlace = data.getParcelableExtra("place");
					if (!gbLogin) {
						getCenterList();
					}
					addStartGoogleStaticMap();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tv_start_name.setTextColor(Color.BLACK);
							tv_start_name.setText(startPlace.getName());
							tv_start_address.setText(startPlace.getAddress());
							if (startPlace.getAddress().length() > 0) {
								tv_start_address.setVisibility(View.VISIBLE);
							} else {
								tv_start_address.setVisibility(View.GONE);
							}
						}
					});
					break;
			}
		} else if (requestCode == Const.REQUEST_CODE_PLACE_END) {
			// Only codes 2 and 3 are handled for the destination; any other result leaves endPlace
			// as it was.
			switch (resultCode) {
				case 2:
				case 3:
					endPlace = data.getParcelableExtra("place");
					addEndGoogleStaticMap();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tv_end_name.setTextColor(Color.BLACK);
							tv_end_name.setText(endPlace.getName());
							tv_end_address.setText(endPlace.getAddress());
							if (endPlace.getAddress().length() > 0) {
								tv_end_address.setVisibility(View.VISIBLE);
							} else {
								tv_end_address.setVisibility(View.GONE);
							}
						}
					});
					break;
			}
		} else if (requestCode == Const.REQUEST_CODE_MAP_START) {
			switch (resultCode) {
				// Same as the place screen's code 1, except that no center-list request is sent.
				case 1:
					if (last_location != null) {
						gbFixedStartPlace = false;
						startPlace.setLatitude(last_location.getLatitude());
						startPlace.setLongitude(last_location.getLongitude());
						addStartGoogleStaticMap();
						getDawulPlaceName();
					}
					break;
				case 2:
				case 3:
					gbFixedStartPlace = true;
					startPlace = data.getParcelableExtra("place");
					addStartGoogleStaticMap();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tv_start_name.setTextColor(Color.BLACK);
							tv_start_name.setText(startPlace.getName());
							tv_start_address.setText(startPlace.getAddress());
							if (startPlace.getAddress().length() > 0) {
								tv_start_address.setVisibility(View.VISIBLE);
							} else {
								tv_start_address.setVisibility(View.GONE);
							}
						}
					});
					break;
			}
		} else if (requestCode == Const.REQUEST_CODE_MAP_END) {
			switch (resultCode) {
				case 2:
				case 3:
					endPlace = data.getParcelableExtra("place");
					addEndGoogleStaticMap();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tv_end_name.setTextColor(Color.BLACK);
							tv_end_name.setText(endPlace.getName());
							tv_end_address.setText(endPlace.getAddress());
							if (endPlace.getAddress().length() > 0) {
								tv_end_address.setVisibility(View.VISIBLE);
							} else {
								tv_end_address.setVisibility(View.GONE);
							}
						}
					});
					break;
			}
		} else if (requestCode == Const.REQUEST_CODE_CALL) {
			if (resultCode == Const.RESULT_CODE_FINISH) {
				finish();
			} else if (resultCode == Const.RESULT_CODE_CALL_SUCCESS) {
				// The returned call replaces the local one before the success screen opens, so
				// that screen gets the updated state.
				call = data.getParcelableExtra("call");
				showActivityCallSuccess();
			}
		} else if (requestCode == Const.REQUEST_CODE_CALL_SUCCESS) {
			if (resultCode == Const.RESULT_CODE_FINISH) {
				finish();
			} else if (resultCode == Const.RESULT_CODE_GET_IN) {
				// The call returned by the success screen is the one passed on to ActivitySafe.
				call = data.getParcelableExtra("call");
				showActivitySafe();
			}
		} else if (requestCode == Const.REQUEST_CODE_SAFE) {
			if (resultCode == Const.RESULT_CODE_FINISH) {
				finish();
			}
		} else if (requestCode == Const.REQUEST_CODE_MENU) {
			if (resultCode == Const.RESULT_CODE_FINISH) {
				finish();
			} else if (resultCode == Const.RESULT_CODE_LOGIN) {
				// Finishing and restarting reruns onCreate, so the phone number, agreement and
				// service binding are all reloaded.
				finish();
				startActivity(new Intent(getApplicationContext(), ActivityMain.class));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back 키
		switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        		if (!gbExit) {
	        			gbExit = true;
	        			Toast.makeText(this, getString(R.string.exit), Toast.LENGTH_SHORT).show();
	        			new Thread(new Runnable() {
	        				public void run() {
		    					try { 
		    						Thread.sleep(2000);
		    						gbExit = false;
		    					} catch (Exception e) {
		    						Log.e("DEBUG", Log.getStackTraceString(e));
		    					}
	        				}
	        			}).start();
	        		} else {
	     	    	   finish();
	        		}
	        	}
	        	return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Declared at the end but assigned in initLayout and stopped in onDestroy.
	 */
	private AnimationDrawable bannerAnimation;
	private ImageView iv_banner;

	static class DialogHandler extends Handler
	{
		/**
		 * sendMessage only queues these codes on the handler's looper, so the dialog is shown
		 * after the current callback returns, for example after onCreate has finished.
		 */
		public static final int DIALOG_PHONE_NUMBER = 1;
		public static final int DIALOG_AGREEMENT = 2;
		public static final int DIALOG_NETWORK = 100;
		public static final int DIALOG_GPS = 200;
		public static final int DIALOG_CONNECTION_FAILURE = 300;

		private final WeakReference<ActivityMain> reference;
		public DialogHandler(ActivityMain activity)
		{
			reference = new WeakReference<ActivityMain>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The handler holds the activity weakly; once it has been collected, queued dialog
			// requests are dropped.
			if (reference != null) {
				ActivityMain activity = reference.get();
				if (activity == null) return;
				switch (msg.what) {
					case DIALOG_PHONE_NUMBER:
						activity.showDialogPhoneNumber();
						break;
					case DIALOG_AGREEMENT:
						activity.showDialogAgreement();
						break;
					case DIALOG_NETWORK:
						activity.showDialogNetwork();
						break;
					case DIALOG_GPS:
						activity.showDialogGps();
						break;
					case DIALOG_CONNECTION_FAILURE:
						activity.showDialogConnectionFailure();
						break;
				}
			}
		}
	}
}
