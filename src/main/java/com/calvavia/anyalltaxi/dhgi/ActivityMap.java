/*
 * Runs a portrait map screen where the user picks a start or end place, chosen by the requestCode
 * extra, and returns it to the caller through setResult, with a different result code for the GPS
 * button, the map center and a list pick. Dragging the map copies the map center into centerPlace
 * and looks up its name through DawulSearchPlace, falling back to DaumSearchAddress when that
 * returns nothing. A bound MessengerService carries nearby-car requests out and car lists back,
 * and each car list becomes map markers that getSearchCar clears before every new request. The
 * search, history and search-result fragments are swapped with hide and show transactions. Picked
 * places are saved to start.dat or end.dat according to the request code.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavia.anyalltaxi.dhgi.FragmentListHistory.OnHistoryCreatedListener;
import com.calvavia.anyalltaxi.dhgi.FragmentMap.OnMapCameraChangeListener;
import com.calvavia.anyalltaxi.dhgi.FragmentMap.OnMapCreatedListener;
import com.calvavia.anyalltaxi.dhgi.FragmentMap.OnMapTouchListener;
import com.calvavia.anyalltaxi.dhgi.FragmentSearch.OnCustomEventListener;
import com.calvavia.anyalltaxi.dhgi.FragmentSearch.OnSearchPlaceResultListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obmevik.map.DaumSearchAddress;
import com.obmevik.map.DawulConst;
import com.obmevik.map.DawulSearchPlace;
import com.obmevik.map.GeoPoint;
import com.obmevik.map.GeoTrans;
import com.obmevik.map.Place;
import com.obmevik.map.SearchAddressListener;
import com.obmevik.map.SearchPlaceListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Registered as the click listener for its own buttons and as the map-created and history-created
 * callback of its fragments.
 */
public class ActivityMap extends FragmentActivity implements OnClickListener, OnMapCreatedListener, OnHistoryCreatedListener {
	/**
	 * Set in onPause and cleared in onResume; IncomingHandler drops service messages while it is
	 * true rather than queueing them.
	 */
	private boolean gbOnPause = false;
	private DialogConnectionFailure dl_connection_failure;
	private DialogPlaceNameAdd dl_place_name_add;
	private Button bt_top_set, bt_set, bt_place_add;
	private Button bt_set_gps;
	private LinearLayout layout_place_info;
	private ImageView iv_top_title;
	private TextView tv_place_name, tv_place_address;
	private int requestCode;
	private Place centerPlace;
	private FragmentMap fragmentMap;
	private FragmentSearch fragmentSearch;
	private FragmentListHistory fragmentListHistory;
	private FragmentListSearch fragmentListSearch;
	/**
	 * True while the history list is in edit mode; the top set button and the back key use it to
	 * choose between entering and leaving that mode.
	 */
	private boolean gbSetMode = false;
	Messenger messengerService = null;
	boolean gbServiceConnected, gbServiceBind;
	/**
	 * Sent as replyTo on register and unregister so the service can deliver data and
	 * connection-failure messages back to IncomingHandler.
	 */
	final Messenger messengerCallback = new Messenger(new IncomingHandler(this));
	/**
	 * Width and height come from the caller's extras; the two list fragments get the full width
	 * and a third of the height, so a height of 900 gives them 300.
	 */
	private int staticMapWidth;
	private int staticMapHeight;
	/**
	 * When false, onCreate hides the search fragment.
	 */
	private boolean addSearch;
    /**
     * These two flags pair a finger lift with a camera change: whichever arrives second triggers
     * one place lookup and one car search and resets both. A tap that never moves the camera
     * leaves gbOnMapTouchUp set until the next camera change.
     */
    private boolean gbOnMapTouchUp;
    private boolean gbOnMapCameraChanged;
    
    /**
     * Holds the activity weakly so queued service messages do not keep a destroyed activity alive;
     * a cleared reference ends handling.
     */
    static class IncomingHandler extends Handler
	{
		private final WeakReference<ActivityMap> reference;
		
		public IncomingHandler(ActivityMap activity)
		{
			reference = new WeakReference<ActivityMap>(activity);
		}
	
		@Override
		public void handleMessage(Message msg)
		{
			if(reference != null)
			{
				ActivityMap activity = reference.get();
				if(activity == null) return;
				// Messages arriving while paused are discarded, not queued, so a car list received
				// in the background is lost.
				if(activity.gbOnPause == false)
				{
					switch(msg.what)
					{
						case MessengerService.MSG_C_SEND_DATA:	//서버 데이터 수신
							try {
								// The service is expected to put a ChannelBuffer in obj; a
								// different type throws ClassCastException, which is logged here.
								ChannelBuffer data = (ChannelBuffer)msg.obj;
								activity.onMessageReceived(data);
							} catch(Exception e) {
								Log.e("DEBUG", Log.getStackTraceString(e));
							}
							break;
						case MessengerService.MSG_S_CONNECTION_FAILURE:	//서버 연결 끊김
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
	 * On connect, registers messengerCallback with the service and immediately asks for nearby
	 * cars around centerPlace; a RemoteException on register is ignored and the connection is
	 * still marked as up.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			messengerService = new Messenger(service);
			try {
				Message msg = Message.obtain(null, MessengerService.MSG_C_REGISTER);
				msg.replyTo = messengerCallback;
				messengerService.send(msg);
			} catch(RemoteException e) {}
			gbServiceConnected = true;
			getSearchCar();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			gbServiceConnected = false;
			messengerService = null;
		}
	};
	
	/**
	 * Binds through the application context; gbServiceBind records whether bindService accepted
	 * the request, so doUnbindService only unbinds a binding that was made.
	 */
	void doBindService()
	{
		Context context = getApplicationContext();
		Intent intent = new Intent(context, MessengerService.class);
		gbServiceBind = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Tells the service to drop the callback before unbinding, but only when messengerService is
	 * set; called from onDestroy.
	 */
	void doUnbindService()
	{
		if(gbServiceBind)
		{
			if(messengerService != null)
			{
				try {
					Message msg = Message.obtain(null, MessengerService.MSG_C_UNREGISTER);
					msg.replyTo = messengerCallback;
					messengerService.send(msg);
				} catch(RemoteException e) {}
			}
			unbindService(mConnection);
			gbServiceBind = false;
		}
	}
	
	/**
	 * Defers showing the name dialog to a later message on the handler's looper instead of showing
	 * it inside the click callback.
	 */
	static class DialogHandler extends Handler
	{
		public static final int DIALOG_PLACE_NAME_ADD = 1;
		private final WeakReference<ActivityMap> reference;

		public DialogHandler(ActivityMap activity)
		{
			reference = new WeakReference<ActivityMap>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if(reference != null)
			{
				ActivityMap activity = reference.get();
				if(activity == null) return;
				switch(msg.what)
				{
					case DIALOG_PLACE_NAME_ADD:
						activity.showDialogPlaceNameAdd();
						break;
				}
			}
		}
	}

	private DialogHandler dialogHandler = new DialogHandler(this);

	/**
	 * Creates the dialog once and reuses it; the isAdded check keeps repeated failure messages
	 * from showing a second copy.
	 */
	public void showDialogConnectionFailure()
	{
		if(dl_connection_failure == null)
			dl_connection_failure = new DialogConnectionFailure(cl_connection_failure_ok);
		if(dl_connection_failure.isAdded() == false)
			dl_connection_failure.show(getSupportFragmentManager(), "connection_failure");
	}
    
    /**
     * The dialog receives centerPlace's name only when it is first created, and later openings
     * reuse that same instance. centerPlace must be non-null here.
     */
    public void showDialogPlaceNameAdd()
    {
		if(dl_place_name_add == null)
			dl_place_name_add = new DialogPlaceNameAdd(dialogListener, centerPlace.getName());
		if(dl_place_name_add.isAdded() == false)
			dl_place_name_add.show(getSupportFragmentManager(), "place_name_add");
    }
    
	/**
	 * Returns RESULT_CODE_FINISH with the original intent so the caller can tell a connection loss
	 * apart from a place pick.
	 */
	private OnClickListener cl_connection_failure_ok = new OnClickListener()
	{
        @Override
        public void onClick(View v)
        {
        	Intent intent = getIntent();
			setResult(Const.RESULT_CODE_FINISH, intent);
			finish();
        }
    };

    private DialogEventListener dialogListener = new DialogEventListener()
    {
		@Override
		public void onOk()
		{
			// A new ActivityMap is started after finish(), with the extras from the original caller.
			finish();
			startActivity(new Intent(getApplicationContext(), ActivityMap.class).putExtras(getIntent()));
		}

		@Override
		public void onCancel()
		{
			
		}

		// Keeps only the part of the name before the first ", " and appends the new label. For
		// example, "Station, Gate 3" with "Exit 2" becomes "Station, Exit 2", and an empty label
		// gives just "Station".
		@Override
		public void onResult(Object obj)
		{
			String addName = ((String) obj);
			//전에 추가한 이름이 있으면 삭제
			int index = centerPlace.getName().indexOf(", ");
			if(index >= 0)
				centerPlace.setName(centerPlace.getName().substring(0, index));
			if(addName.length() > 0)
				centerPlace.setName(centerPlace.getName() + ", " + addName);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					setPlaceName(centerPlace.getName());
				}
			});
		}
    };

    
    /**
     * Orientation is requested before super.onCreate, and the screen stays on while this activity
     * is shown.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_map);
		
        bt_top_set = (Button) findViewById(R.id.bt_map_top_set);
        bt_top_set.setOnClickListener(this);
        bt_top_set.setVisibility(View.GONE);
        bt_set_gps = (Button) findViewById(R.id.bt_map_set_gps);
        bt_set_gps.setVisibility(View.GONE);
        bt_place_add = (Button) findViewById(R.id.bt_map_place_name_add);
        bt_place_add.setOnClickListener(this);
		bt_set = (Button) findViewById(R.id.bt_map_set);
		bt_set.setOnClickListener(this);
		iv_top_title = (ImageView) findViewById(R.id.iv_map_top_title);
		tv_place_name = (TextView) findViewById(R.id.tv_map_place_name);
		tv_place_address = (TextView) findViewById(R.id.tv_map_place_address);
		layout_place_info = (LinearLayout) findViewById(R.id.layout_map_place_info);

		fragmentSearch = (FragmentSearch) getSupportFragmentManager().findFragmentById(R.id.fragment_search);
		fragmentSearch.setOnSearchPlaceResultListener(onSearchPlaceResultListener);
		fragmentSearch.setOnCustomEventListener(onCustomEventListener);

		fragmentMap = (FragmentMap) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
		fragmentMap.setOnMapTouchListener(onMapTouchListener);
        fragmentMap.setOnMapCameraChangeListener(onMapCameraChangeListener);
		
		fragmentListHistory = (FragmentListHistory) getSupportFragmentManager().findFragmentById(R.id.fragment_map_list_history);
		fragmentListHistory.setPlaceEventListener(placeEventListener);
		
		fragmentListSearch = (FragmentListSearch) getSupportFragmentManager().findFragmentById(R.id.fragment_map_list_search);
		fragmentListSearch.setPlaceEventListener(placeEventListener);

		// The launching intent must carry extras with requestCode, width, height, place and
		// addSearch; without extras getExtras() returns null and this line throws.
		requestCode = getIntent().getExtras().getInt("requestCode");
		staticMapWidth = getIntent().getExtras().getInt("width");
		staticMapHeight = getIntent().getExtras().getInt("height");
		centerPlace = getIntent().getParcelableExtra("place");
		addSearch = getIntent().getExtras().getBoolean("addSearch");
		
		fragmentSearch.requestCode = requestCode;

		fragmentListHistory.requestCode = requestCode;
        fragmentListHistory.staticMapWidth = staticMapWidth;
        fragmentListHistory.staticMapHeight = staticMapHeight/3;
        
        fragmentListSearch.requestCode = requestCode;
        fragmentListSearch.staticMapWidth = staticMapWidth;
        fragmentListSearch.staticMapHeight = staticMapHeight/3;

        if(addSearch == false) {
	        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    	transaction.hide(fragmentSearch);
	    	transaction.commit();
        }
        
        // Only the start screen listens to the GPS button; the end screen swaps the set button and
        // title images instead.
        if(requestCode == Const.REQUEST_CODE_MAP_START) {			//출발지
        	bt_set_gps.setOnClickListener(this);
        } else if(requestCode == Const.REQUEST_CODE_MAP_END) {	//도착지
        	bt_set.setBackgroundResource(R.drawable.bt_map_end_selector);
        	iv_top_title.setImageResource(R.drawable.bg_place_top_title_end);
        }
		
		// Both lists start hidden so the map and place panel show first; binding comes last, and
		// its connect callback sends the first car search.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    	transaction.hide(fragmentListHistory);
    	transaction.hide(fragmentListSearch);
    	transaction.commit();
		
		doBindService();
	}
    
	@Override
    public void onResume()
    {
		gbOnPause = false;
		super.onResume();
    }
	
	@Override
	public void onPause()
	{
		gbOnPause = true;
		super.onPause();
	}

	@Override
    protected void onDestroy()
    {
		doUnbindService();
		super.onDestroy();
    }
    
	@Override
	public void onClick(View v)
	{
		// Result codes tell the caller how the place was chosen: 1 for the current GPS location
		// with no place extra, 3 for the map center, and 2 for a list pick in onSelectedPlace.
		switch(v.getId())
		{
			case R.id.bt_map_top_set:			//기록 열기, 삭제
				if(gbSetMode == false)
					settingMode();
				else
					settingModeExit();
				break;
			case R.id.bt_map_set_gps:			//현재위치로 출발지 설정
			{
				Intent intent = getIntent();
				setResult(1, intent);
				finish();
			}
				break;
			case R.id.bt_map_place_name_add:	//사용자가 이름을 추가할수 있도록 다이얼로그 표시
			{
				Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_PLACE_NAME_ADD);
				dialogHandler.sendMessage(msg);
			}
				break;
			case R.id.bt_map_set:				//장소 설정(배차, 도착지 선택)
			{	
				// The chosen center is saved to the history file that matches the request code
				// before it is returned.
				if(requestCode == Const.REQUEST_CODE_MAP_START)
					fragmentListHistory.addPlace("start.dat", centerPlace);
				else if(requestCode == Const.REQUEST_CODE_MAP_END)
					fragmentListHistory.addPlace("end.dat", centerPlace);

				Intent intent = getIntent();
				intent.putExtra("place", centerPlace);
				setResult(3, intent);
				finish();
			}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Enters history edit mode: the search box is hidden and cleared, the top button shows its
	 * exit image, and the GPS button is hidden.
	 */
	private void settingMode()
	{
		gbSetMode = true;

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    	transaction.hide(fragmentSearch);
    	transaction.commit();
    	
		bt_top_set.setBackgroundResource(R.drawable.bt_place_top_set_exit_selector);
		fragmentListHistory.setMode(true);
		fragmentSearch.hideSoftKeyboard();
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				fragmentSearch.setEditText("");
				bt_set_gps.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Undoes settingMode; the top button is also hidden when editing left no history, and the GPS
	 * button returns only on the start screen.
	 */
	private void settingModeExit()
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    	transaction.show(fragmentSearch);
    	transaction.commit();
		
		bt_top_set.setBackgroundResource(R.drawable.bt_place_top_set_selector);
		if(fragmentListHistory.getItemCount() == 0)
			bt_top_set.setVisibility(View.GONE);

		fragmentListHistory.setMode(false);

		if(requestCode == Const.REQUEST_CODE_MAP_START)
			bt_set_gps.setVisibility(View.VISIBLE);

		gbSetMode = false;
	}
    
    /**
     * While a finger is down, the search box and set button are disabled so the set button cannot
     * be pressed for a center that is still moving.
     */
    private OnMapTouchListener onMapTouchListener = new OnMapTouchListener() {

        @Override
        public void onTouchDown() {
            fragmentSearch.setEnable(false);
            bt_set.setEnabled(false);
        }

        @Override
        public void onTouchUp() {
            fragmentSearch.setEnable(true);
            bt_set.setEnabled(true);
            gbOnMapTouchUp = true;
            if(gbOnMapCameraChanged) {
                gbOnMapTouchUp = false;
                gbOnMapCameraChanged = false;
                getDawulPlaceName();
                getSearchCar();
            }
        }
    };
    
    private OnMapCameraChangeListener onMapCameraChangeListener = new OnMapCameraChangeListener() {
        
        @Override
        public void onMapCameraChange() {
            // Example: a lift followed by a camera change runs the lookup here; a camera change
            // followed by a lift runs it in onTouchUp.
            gbOnMapCameraChanged = true;
            if(gbOnMapTouchUp) {
                gbOnMapCameraChanged = false;
                gbOnMapTouchUp = false;
                getDawulPlaceName();
                getSearchCar();
            }
        }
    };
    
    /**
     * Also called from onSelectedStaticMap to recenter on a new place, and does nothing when
     * centerPlace is null. The end screen switches the center icon before the camera moves.
     */
    @Override
    public void onMapCreated()
    {
    	if(centerPlace != null) {
    		Log.d("DEBUG", "map place name = " + centerPlace.getName());
    		runOnUiThread(new Runnable() {
                @Override
        		public void run()
        		{
        			if(requestCode == Const.REQUEST_CODE_MAP_END)
        				fragmentMap.changeCenterIconForEnd();
        			
        			fragmentMap.setLocation(new LatLng(centerPlace.getLatitude(), centerPlace.getLongitude()), Const.MAP_DEFAULT_ZOOM);
        			
        			if(requestCode == Const.REQUEST_CODE_MAP_START)
        				fragmentMap.setHelp(getString(R.string.map_help_start));
        			else if(requestCode == Const.REQUEST_CODE_MAP_END)
        				fragmentMap.setHelp(getString(R.string.map_help_end));
        			fragmentMap.animateHelp();
        			
        			setPlaceName(centerPlace.getName());
        			setPlaceAddress(centerPlace.getAddress());
        		}
    		});
    	}
    }
    
    /**
     * Loads the history file for the current request code; any other code leaves the list
     * unloaded.
     */
    @Override
	public void onHistoryCreated() {
		if(requestCode == Const.REQUEST_CODE_MAP_START) {
			fragmentListHistory.loadPlace("start.dat");
			fragmentListHistory.updateUi();
		} else if(requestCode == Const.REQUEST_CODE_MAP_END) {
			fragmentListHistory.loadPlace("end.dat");
			fragmentListHistory.updateUi();
		}
	}
	
	/**
	 * Fallback result: a non-empty address replaces centerPlace's address, and the name is rebuilt
	 * from its dong and detail parts. Null or empty results and errors leave the panel as it was.
	 */
	private SearchAddressListener daumSearchAddressListener = new SearchAddressListener() {
		@Override
		public void onResult(final String address) {
			if(address != null) {
				Log.d("DEBUG", "daum address = " + address);
				if(address.length() > 0) {
		        	centerPlace.setAddress(address);
		        	centerPlace.setName(centerPlace.getDong() + " " + centerPlace.getDetail());
		        	
		        	runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setPlaceName(centerPlace.getName());
                            setPlaceAddress(centerPlace.getAddress());
                        }
		            });
				}
			}
		}
		
		@Override
		public void exceptionOccured(Exception e)
		{
		}
	};
    
    /**
     * Reverse-looks up the center coordinates, passed as decimal strings, after the Dawul lookup
     * has found nothing.
     */
    private void getDaumAddress() {
        if(centerPlace != null) {
            try {
                DaumSearchAddress daumSearchAddress = new DaumSearchAddress();
                daumSearchAddress.setListener(daumSearchAddressListener);
                daumSearchAddress.execute("" + centerPlace.getLatitude(), "" + centerPlace.getLongitude());
            } catch(Exception e) {
                Log.e("DEBUG", Log.getStackTraceString(e));
            }
        }
    }
    
    /**
     * Takes the first place found as the center's name and address; an empty list hands off to
     * getDaumAddress.
     */
    private SearchPlaceListener dawulSearchPlaceListener = new SearchPlaceListener() {
		@Override
		public void onResult(ArrayList<Place> list_place)
		{
			if(list_place.size() > 0) {
				centerPlace.setName(list_place.get(0).getName());
				centerPlace.setAddress(list_place.get(0).getAddress());
				
				runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPlaceName(centerPlace.getName());
                        setPlaceAddress(centerPlace.getAddress());
                    }
				});
			} else {
			    getDaumAddress();
			}
		}
		
		@Override
		public void exceptionOccured(Exception e)
		{
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
		
		@Override
		public void cancelled() {
			
		}
	};
	
	/**
	 * Copies the map's current center into centerPlace before the lookup, so the name it returns
	 * belongs to the same coordinates that getSearchCar sends right after.
	 */
	private void getDawulPlaceName() {
	    LatLng latlng = fragmentMap.getLocation();
        centerPlace.setLatitude(latlng.latitude);
        centerPlace.setLongitude(latlng.longitude);
	    
		if(centerPlace != null) {
		    //경위도 좌표를 UTM-K 좌표로 변환
		    GeoPoint utmk = GeoTrans.convert(GeoTrans.GEO, GeoTrans.UTMK, new GeoPoint(centerPlace.getLongitude(), centerPlace.getLatitude()));
		    
		    // The UTM-K Y value is passed before X, and double quotes are percent-encoded as %22.
		    String dawul = DawulConst.makeJsonString(utmk.getY(), utmk.getX()).replace("\"", "%22");
		    
            try {
                DawulSearchPlace dawulSearchPlace = new DawulSearchPlace();
                dawulSearchPlace.setListener(dawulSearchPlaceListener);
                // The coordinates also go along as decimal strings, in addition to the JSON query.
                dawulSearchPlace.execute(dawul, "" + centerPlace.getLatitude(), "" + centerPlace.getLongitude());
            } catch(Exception e) {
                Log.e("DEBUG", Log.getStackTraceString(e));
            }
		}
	}

	/**
	 * Switches to the result list: the set button, map and place panel are hidden, the search list
	 * is shown, and then it is filled with the new places.
	 */
	private OnSearchPlaceResultListener onSearchPlaceResultListener = new OnSearchPlaceResultListener()
	{
		@Override
		public void onResult(ArrayList<Place> list_place)
		{
			if(bt_set.getVisibility() == View.VISIBLE)
				bt_set.setVisibility(View.GONE);
			
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if(fragmentMap.isVisible())
			{
				layout_place_info.setVisibility(View.GONE);
				transaction.hide(fragmentMap);
			}
			if(fragmentListSearch.isHidden())
				transaction.show(fragmentListSearch);
			// The result may come after the screen has stopped.
			transaction.commitAllowingStateLoss();
			
			fragmentListSearch.changeList(list_place);
		}
	};
	
	private OnCustomEventListener onCustomEventListener = new OnCustomEventListener()
	{
		@Override
		public void onEnter()
		{
			// Enter only returns to the history view when the box is empty; with text in the box
			// nothing happens here.
			if(fragmentSearch.getEditText().length() == 0) {
				if(bt_set.getVisibility() == View.VISIBLE)
					bt_set.setVisibility(View.GONE);
				
				// 현재 mapFragment, listHistoryFragment, listSearchFragment를 표시하고 있다는 가정 하에...
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				if(fragmentMap.isVisible())
				{
					layout_place_info.setVisibility(View.GONE);
					transaction.hide(fragmentMap);
				}
				if(fragmentListSearch.isVisible())
					transaction.hide(fragmentListSearch);
				if(fragmentListHistory.isHidden())
					transaction.show(fragmentListHistory);
				transaction.commit();
				fragmentSearch.resetLastKeyword();
				
				runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(fragmentListHistory.getItemCount() > 0)
                            bt_top_set.setVisibility(View.VISIBLE);
                        if(requestCode == Const.REQUEST_CODE_MAP_START)
                            bt_set_gps.setVisibility(View.VISIBLE);
                    }
                });
			}
		}
		
		// Performs the same view switch as an empty Enter, but leaves the set button's visibility
		// alone.
		@Override
		public void onEmpty()
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if(fragmentMap.isVisible())
			{
				layout_place_info.setVisibility(View.GONE);
				transaction.hide(fragmentMap);
			}
			if(fragmentListSearch.isVisible())
				transaction.hide(fragmentListSearch);
			if(fragmentListHistory.isHidden())
				transaction.show(fragmentListHistory);
			transaction.commit();
			fragmentSearch.resetLastKeyword();
			
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(fragmentListHistory.getItemCount() > 0)
                        bt_top_set.setVisibility(View.VISIBLE);
                    if(requestCode == Const.REQUEST_CODE_MAP_START)
                        bt_set_gps.setVisibility(View.VISIBLE); 
                }
            });
		}
		
		// History hides and the search input stays disabled until onSearchCompleted enables it
		// again; the top and GPS buttons hide meanwhile.
		@Override
		public void onSearchStart()
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(fragmentListHistory);
			transaction.commit();
			
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragmentSearch.setEnable(false);
                    
                    if(bt_top_set.getVisibility() == View.VISIBLE)
                        bt_top_set.setVisibility(View.GONE);
                    if(bt_set_gps.getVisibility() == View.VISIBLE)
                        bt_set_gps.setVisibility(View.GONE);
                }
            });
		}

		@Override
		public void onSearchCompleted()
		{
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragmentSearch.setEnable(true);
                    if(requestCode == Const.REQUEST_CODE_MAP_START)
                        bt_set_gps.setVisibility(View.VISIBLE);
                }
            });
		}
	};
	
	private PlaceEventListener placeEventListener = new PlaceEventListener()
	{
		@Override
		public void onSelectPlace(int position)
		{
			if(fragmentSearch != null)
				fragmentSearch.hideSoftKeyboard();
		}

		// A list pick is saved to history and returned at once with result code 2, without going
		// through the map.
		@Override
		public void onSelectedPlace(Place place)
		{
			Log.e("DEBUG", "place.getName() = " + place.getName());
			if(requestCode == Const.REQUEST_CODE_MAP_START)
				fragmentListHistory.addPlace("start.dat", place);
			else if(requestCode == Const.REQUEST_CODE_MAP_END)
				fragmentListHistory.addPlace("end.dat", place);
			Intent intent = getIntent();
			intent.putExtra("place", place);
			setResult(2, intent);
			finish();
		}

		@Override
		public void onSelectedStaticMap(Place place)
		{
			fragmentSearch.hideSoftKeyboard();
			
			// Parcel을 거쳐 장소를 복사
			Parcel parcelPlace = Parcel.obtain();
			// setDataPosition(0) rewinds after writing so createFromParcel reads from the start of
			// the data; the Parcel is then recycled back to the pool.
			place.writeToParcel(parcelPlace, 0);
			parcelPlace.setDataPosition(0);
			centerPlace = Place.CREATOR.createFromParcel(parcelPlace);
			parcelPlace.recycle();

			// Recenters the map and panel on the new place, then closes whichever list was
			// showing.
			onMapCreated();

			if (fragmentListHistory.isVisible()) {
				closeFragmentListHistory();
			} else if (fragmentListSearch.isVisible()) {
				closeFragmentListSearch();
			}
		}

		// History is saved after every delete; deleting the last item leaves edit mode and
		// refreshes the list.
		@Override
		public void onDeletedPlace(int itemCount)
		{
			if(requestCode == Const.REQUEST_CODE_MAP_START)
				fragmentListHistory.savePlace("start.dat");
			else if(requestCode == Const.REQUEST_CODE_MAP_END)
				fragmentListHistory.savePlace("end.dat");
			if(itemCount == 0) {
				settingModeExit();
				fragmentListHistory.updateUi();
			}
		}
	};
	
	/**
	 * Returns from history to the map: the set button and map come back, the search text clears,
	 * and the top and GPS buttons hide.
	 */
	private void closeFragmentListHistory()
	{
		if(bt_set.getVisibility() == View.GONE)
			bt_set.setVisibility(View.VISIBLE);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.hide(fragmentListHistory);
		if(fragmentMap.isHidden())
		{
			layout_place_info.setVisibility(View.VISIBLE);
			transaction.show(fragmentMap);
		}
		transaction.commit();
		
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragmentSearch.setEditText("");
                bt_top_set.setVisibility(View.GONE);
                bt_set_gps.setVisibility(View.GONE);
            }
        });
	}
	
	/**
	 * Works like closing history but for the result list; it also resets the search keyword and
	 * leaves the top button as it is.
	 */
	private void closeFragmentListSearch()
	{
		if(bt_set.getVisibility() == View.GONE)
			bt_set.setVisibility(View.VISIBLE);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.hide(fragmentListSearch);
		if(fragmentMap.isHidden())
		{
			layout_place_info.setVisibility(View.VISIBLE);
			transaction.show(fragmentMap);
		}
		transaction.commit();
		fragmentSearch.resetLastKeyword();
		
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragmentSearch.setEditText("");
                bt_set_gps.setVisibility(View.GONE);
            }
        });
	}
	
	public void setPlaceName(String placeName)
	{
		tv_place_name.setText(placeName);
	}
	
	public void setPlaceAddress(String placeAddress)
	{
		tv_place_address.setText(placeAddress);
	}

	/**
	 * Packet layout read here: one command byte, a short length, then for CODE_SEARCH_CAR a short
	 * count followed by three ints per car. A read past the end throws and is logged.
	 */
	public void onMessageReceived(ChannelBuffer data)
	{
		try {
			byte cmd = data.readByte();
			short len = data.readShort();
			
			switch(cmd)
			{
				case Const.CODE_SEARCH_CAR:	//주변 택시 목록
					if(len > Const.MIN_PACKET_SIZE && data.readableBytes() >= Short.SIZE/8 ) {
						// Example: a count of 5 needs at least 60 readable bytes, and with fewer
						// no car is read; a negative count skips the loop.
						short count = data.readShort();
						//차량마다 ID, X, Y 각 4바이트
						if(data.readableBytes() >= count * (Integer.SIZE/8) * 3) {
							for(int i=0;i<count;i++)
							{
								CalvaviaCar calvavia_car = new CalvaviaCar(data.readInt(), data.readInt(), data.readInt());
								list_car.add(calvavia_car);
								String id = calvavia_car.id + "";
								String taxi_id = "";
								if(id.length() > 4)
									taxi_id = id.substring(id.length() - 4);
								
								// Car coordinates are in thousandths of an arc second, the inverse
								// of getX and getY; a y of 135,000,000 gives latitude 37.5.
								Marker markerTaxi = fragmentMap.addMarker(
										"" + calvavia_car.id, 
										((double) calvavia_car.y/3600) / 1000, 	//latitude = y	(위도)
										((double) calvavia_car.x/3600) / 1000, 	//longitude = x	(경도)
										R.drawable.ic_call_success_car);
								list_marker.add(markerTaxi);
							}
						}
					}
					break;
				default:
					break;
			}
		} catch(Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Cars and markers from the latest search; getSearchCar removes the markers from the map and
	 * clears both lists before each request.
	 */
	private ArrayList<CalvaviaCar> list_car = new ArrayList<CalvaviaCar>();
	private ArrayList<Marker> list_marker = new ArrayList<Marker>();
	
	public void getSearchCar()
	{
	    for(int i=0;i<list_marker.size();i++) {
	        list_marker.get(i).remove();
	    }
		list_marker.clear();
		list_car.clear();
		try {
			//주변 택시 검색 요청
			String datas[]= new String[5];
			// The five fields are sent as strings in msg.obj, with the command code in arg1.
			datas[0] = CalvaviaCustomer.getInstance().getPhoneNumber();	//PHONE NUMBER
			datas[1] = CalvaviaCustomer.getInstance().getRid() + "";		//RID
			datas[2] = "" + getX(centerPlace.getLongitude());			//CUSTOMER X
			datas[3] = "" + getY(centerPlace.getLatitude());			//CUSTOMER Y
			datas[4] = "" + Const.SEARCH_CAR_RADIUS;					//NEARBY DISTANCE
			
			Message msg = new Message();
			msg.what = MessengerService.MSG_C_SEND_DATA;
			msg.arg1 = Const.CODE_SEARCH_CAR;
			msg.obj = datas;
			// Sent only while messengerService is set; onServiceConnected asks again when it comes.
			if(messengerService != null)
				messengerService.send(msg);
		} catch (RemoteException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Converts degrees to thousandths of an arc second, adding 0.5 before truncation to round a
	 * positive value. For example, 127.0 gives 457,200,000, and 180 degrees gives 648,000,000,
	 * which is inside int range.
	 */
	public int getX(double lon) {
		return (int)(lon*3600*1000 + 0.5);
	}
	
	public int getY(double lat) {
		return (int)(lat*3600*1000 + 0.5);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("DEBUG", this.getClass().getName() + ".onActivityResult requestCode = " + requestCode);
        Log.d("DEBUG", this.getClass().getName() + ".onActivityResult resultCode = " + resultCode);
    
        // Voice search result: the first candidate starts a place search and returns early, so no
        // toast is shown. The recognizer activity's error codes are matched against resultCode.
        if(requestCode == Const.REQUEST_CODE_SPEECH) {		//음성 검색 결과
            String str = "";
            switch(resultCode) {
                case RESULT_OK:
                {
                    // data must be non-null on RESULT_OK; an empty result list falls through to
                    // the end with no toast.
                    ArrayList<String> list_result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if(list_result.size() > 0) {
                        fragmentSearch.searchPlace(list_result.get(0));
                        return;
                    }
                }
                break;
                case RecognizerIntent.RESULT_NETWORK_ERROR:
                    str = "네트워크 오류가 발생했습니다.";
                    break;
                case RecognizerIntent.RESULT_AUDIO_ERROR:
                    str = "오디오 입력 중 오류가 발생했습니다.";
                    break;
                case RecognizerIntent.RESULT_SERVER_ERROR:
                    str = "서버에서 오류가 발생했습니다.";
                    break;
                case RecognizerIntent.RESULT_CLIENT_ERROR:
                    str = "단말에서 오류가 발생했습니다.";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    str = "입력 시간이 초과되었습니다.";
                    break;
                case RecognizerIntent.RESULT_NO_MATCH:
                    str = "일치하는 항목이 없습니다.";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    str = "음성인식 서비스가 과부하 되었습니다.";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    str = "권한이 없습니다.";
                    break;
                // Any other code, including RESULT_CANCELED, leaves str empty so no toast is
                // shown.
                default:
                    break;
            }
            
            if(str.length() > 0)
                Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Back steps out one level per press: edit mode first, then an open list, and only then the
	 * activity finishes. Back always returns true so the default handling does not also finish the
	 * activity; other keys go to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bReturn = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if(gbSetMode)
					settingModeExit();
				else
					if (fragmentListHistory.isVisible()) {
						closeFragmentListHistory();
					} else if (fragmentListSearch.isVisible()) {
						closeFragmentListSearch();
					} else {
					finish();
				}
			}
			break;
		default:
			bReturn = super.onKeyDown(keyCode, event);
			break;
		}
		return bReturn;
	}
    
}
