/*
 * Shows an accepted taxi call to the customer and tracks it until the driver arrives or the call
 * ends. The activity binds to MessengerService and registers its own Messenger for replies. It
 * then sends each request as an MSG_C_SEND_DATA message, with arg1 choosing the request code and a
 * String[] as the body. Replies come back through IncomingHandler to onMessageReceived, which
 * reads a leading code byte and dispatches on it. Driver info bodies too large for one buffer are
 * collected and merged before parsing. After driver info arrives, a background loop polls the car
 * position, and call-state replies decide whether to keep polling, return the call to the caller,
 * or show a cancel notice.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obmevik.map.Place;
import com.obmevik.util.Hangul;
import com.obmevik.util.StringEx;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Handles clicks on its own buttons and banner. Also receives FragmentMap's map-ready callback,
 * which places the customer marker.
 */
public class ActivityCallSuccess extends FragmentActivity implements OnClickListener,
		FragmentMap.OnMapCreatedListener {
	/**
	 * Starts as the Parcelable "call" extra, and every call-state reply replaces it with a new
	 * object from parseCall. Its string fields are filled only when that reply splits into six
	 * parts.
	 */
	private CalvaviaCall call;
	private Place startPlace;
	private TextView tv_car_info;
	private TextView tv_driver_name;
	private TextView tv_time;
	private boolean bExit = false;
	/**
	 * True between onPause and onResume; while it is set, IncomingHandler drops every service
	 * reply.
	 */
	private boolean gbOnPause = false;
    /**
     * Holds the return value of bindService, so doUnbindService unbinds only a binding that
     * succeeded.
     */
    boolean gbServiceBind;
    /**
     * Set and cleared only by mConnection's callbacks.
     */
    boolean gbServiceConnected;
    /**
     * Read by the polling thread started in refreshCar and cleared on the main thread in
     * onDestroy; volatile lets the loop see the change.
     */
    private volatile boolean gbRefreshCar = false;
    /**
     * Keeps getLiveCallWithDelay from starting a second delayed request while one is still
     * pending.
     */
    private boolean gbRefreshCall = false;
    private String driverName = "";
	private Marker marker_car = null;
	/**
	 * Used as longitude in markers and LatLng, while carY is used as latitude.
	 */
	private double carX;
	private double carY;
	private FragmentMap fragmentMap;
	private ImageView iv_banner;
	private AnimationDrawable bannerAnimation;
	private DialogMessage dl_message;
	private DialogCallCancel dl_call_cancel;
	private DialogCallCancelConfirm dl_call_cancel_confirm;
	private DialogConnectionFailure dl_connection_failure;
	private ImageView iv_picture;
	/**
	 * Raw image bytes from the driver info reply. They are decoded to a Bitmap for the picture
	 * view, and for DialogMessage when that dialog is first built.
	 */
	private byte[] picture = null;
	/**
	 * Shared with DialogMessage: received messages are appended here and the dialog is then
	 * refreshed with notifyData.
	 */
	private ArrayList<ChatMessage> list_message = new ArrayList<ChatMessage>();
	Messenger messengerService = null;
	/**
	 * Passed as replyTo on register and unregister, so the service has an address for its replies.
	 */
	final Messenger messengerCallback = new Messenger(
			new IncomingHandler(this));
	private String car_color;
	private String car_model;
	private String driver_name;
    /**
     * On connect, registers the callback first and only then requests driver info, so the reply
     * has a registered receiver. A RemoteException on register is swallowed, and the connection is
     * still marked as connected.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            messengerService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, MessengerService.MSG_C_REGISTER);
                msg.replyTo = messengerCallback;
                messengerService.send(msg);
            } catch (RemoteException e) {
            }
            gbServiceConnected = true;
            getDriverInfo();
        }

        public void onServiceDisconnected(ComponentName className) {
            gbServiceConnected = false;
            messengerService = null;
        }
    };
    /**
     * Created while the activity is constructed, so it handles messages on that thread's looper.
     */
    private DialogHandler dialogHandler = new DialogHandler(this);
    // 접속 실패 확인 버튼 클릭
 	private OnClickListener cl_connection_failure_ok = new OnClickListener() {
 		public void onClick(View v) {
 			Intent intent = getIntent();
 			setResult(Const.RESULT_CODE_FINISH, intent);
 			overridePendingTransition(R.anim.zoom_enter,R.anim.slide_out_right);
 			finish();
 		}
 	};
 	
	// 호출 취소 승인 : 예 클릭
  	private OnClickListener cl_call_cancel_confirm_yes = new OnClickListener() {
		public void onClick(View v) {
			cancelCall();
			dl_call_cancel_confirm.dismiss();
  			Intent intent = getIntent();
			setResult(1, intent);
			overridePendingTransition(R.anim.zoom_enter,R.anim.slide_out_right);
			finish();
		}
  	};
  	
	// 호출 취소 다이얼로그 확인 버튼 클릭
  	private OnClickListener cl_call_cancel_ok = new OnClickListener() {
		public void onClick(View v) {
			dl_call_cancel.dismiss();
  			Intent intent = getIntent();
			setResult(1, intent);
			overridePendingTransition(R.anim.zoom_enter,R.anim.slide_out_right);
			finish();
		}
  	};
  	
	/**
	 * onOk takes the text to send from CalvaviaCustomer's getMessage rather than from the callback
	 * arguments.
	 */
	private DialogEventListener dialogListener = new DialogEventListener() {
		@Override
		public void onOk() {
			sendMessage(CalvaviaCustomer.getInstance().getMessage());
		}
		
		@Override
		public void onResult(Object obj) {}
		
		@Override
		public void onCancel() {
		}
	};
	private FragmentMap.OnMapTouchListener onMapTouchListener = new FragmentMap.OnMapTouchListener() {
        @Override
        public void onTouchUp() {

        }

        @Override
        public void onTouchDown() {

        }
    };
	private FragmentMap.OnMapCameraChangeListener onMapCameraChangeListener = new FragmentMap.OnMapCameraChangeListener() {
        @Override
        public void onMapCameraChange() {
			
		}
    };
	/**
	 * Reassembly state for a driver info body that spans several buffers. wait is true while
	 * pieces are being collected, bodySize holds the announced body length, and list_buffer holds
	 * copies of the pieces received so far.
	 */
	private boolean wait = false;
	private int bodySize = 0;
	private ArrayList<ChannelBuffer> list_buffer = new ArrayList<ChannelBuffer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation is fixed before super.onCreate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_call_success);
		// The "call" extra must be present, because its carNumber is read a few lines below.
		call = this.getIntent().getParcelableExtra("call");
		startPlace = this.getIntent().getParcelableExtra("start");
		iv_picture = (ImageView)findViewById(R.id.iv_input_picture);
		iv_banner = (ImageView)findViewById(R.id.iv_main_banner);
		iv_banner.setOnClickListener(this);
		bannerAnimation = (AnimationDrawable)iv_banner.getDrawable();
		bannerAnimation.start();
		fragmentMap = (FragmentMap) getSupportFragmentManager().findFragmentById(R.id.fragment_map_call_success);
		fragmentMap.setOnMapTouchListener(onMapTouchListener);
		fragmentMap.setOnMapCameraChangeListener(onMapCameraChangeListener);
		findViewById(R.id.bt_call_success_top_cancel).setOnClickListener(this);
		findViewById(R.id.bt_call_success_message).setOnClickListener(this);
		findViewById(R.id.bt_call_success_call).setOnClickListener(this);
		tv_car_info = (TextView)findViewById(R.id.tv_call_success_car_info);
		String carNumber = call.carNumber;
		// Only the last four characters are shown; for example, "AB1234" becomes "1234". Numbers
		// of four or fewer characters are shown whole.
		if(call.carNumber.length() > 4) {
			carNumber = call.carNumber.substring((call.carNumber.length() - 4));
		}
		tv_car_info.setText("차량번호 : " + StringEx.addSpace(carNumber));
		tv_driver_name = (TextView)findViewById(R.id.tv_call_success_driver_name);
		tv_time = (TextView)findViewById(R.id.tv_call_success_time);
		// Binding comes last so the views exist before the connection callback sends getDriverInfo
		// and its reply updates them.
		doBindService();
	}

	@Override
	public void onResume() {
		// Replies are dropped while paused, so the call's state is asked for again.
		if(gbOnPause && gbServiceConnected) {
			getLiveCall();
		}
		// The flag is cleared right after the request is sent, and the reply arrives later through
		// the handler, so the reply is not dropped.
		gbOnPause = false;
		super.onResume();
	}
	
	@Override
	public void onPause() {
		gbOnPause = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(bannerAnimation != null) {
			bannerAnimation.stop();
		}
		// Ends the polling loop in refreshCar after its current sleep. Unbinding then sends the
		// unregister message.
		gbRefreshCar = false;
        doUnbindService();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The cancel and message buttons go through DialogHandler, while the call button dials
		// directly.
		switch(v.getId()) {
		case R.id.bt_call_success_top_cancel:
			Message msgCancelConfirm = dialogHandler.obtainMessage(DialogHandler.DIALOG_CALL_CANCEL_CONFIRM);
		    dialogHandler.sendMessage(msgCancelConfirm);
			break;
		case R.id.bt_call_success_message:
			Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_MESSAGE);
		    dialogHandler.sendMessage(msg);
			break;
		case R.id.bt_call_success_call:
			// A "0" is put in front of the numeric driverPhoneNumber, because a leading zero
			// cannot be kept in a number; for example, 1012345678 becomes "tel:01012345678".
			Intent intent_call= new Intent(Intent.ACTION_CALL, Uri.parse("tel:0"+ call.driverPhoneNumber));  
			startActivity(intent_call);
			break;
		}
	}

    void doBindService() {
        // BIND_AUTO_CREATE starts the service if needed. The result only says whether the bind was
        // accepted; the connection itself arrives later in mConnection.
        gbServiceBind = bindService(new Intent(getApplicationContext(), MessengerService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    void doUnbindService() {
        // Unregisters only if a connection was made, and always unbinds a successful binding, then
        // clears the flag so a second call does nothing.
        if (gbServiceBind) {
            if (messengerService != null) {
                try {
                    Message msg = Message.obtain(null, MessengerService.MSG_C_UNREGISTER);
                    msg.replyTo = messengerCallback;
                    messengerService.send(msg);
                } catch (RemoteException e) {
                }
            }
            unbindService(mConnection);
            gbServiceBind = false;
        }
    }
	
	/**
	 * Each dialog is created once and reused. The isAdded check stops the same fragment being
	 * shown twice when several messages ask for it.
	 */
	public void showDialogConnectionFailure() {
		if(dl_connection_failure == null) {
			dl_connection_failure = new DialogConnectionFailure(cl_connection_failure_ok);
		}
		if(!dl_connection_failure.isAdded()) {
			dl_connection_failure.show(this.getSupportFragmentManager(), "connection_failure");
			
		}
	}
	
	private void showDialogCallCancelConfirm() {
		if(dl_call_cancel_confirm == null) {
			dl_call_cancel_confirm = new DialogCallCancelConfirm(cl_call_cancel_confirm_yes);
		}
		if(!dl_call_cancel_confirm.isAdded()) {
			dl_call_cancel_confirm.show(this.getSupportFragmentManager(), "call_cancel_confirm");
		}
	}
	
	private void showDialogCallCancel() {
		if(dl_call_cancel == null) {
			dl_call_cancel = new DialogCallCancel(cl_call_cancel_ok);
		}
		if(!dl_call_cancel.isAdded()) {
			dl_call_cancel.show(this.getSupportFragmentManager(), "call_cancel");
		}
	}

	/**
	 * The picture is decoded only when the dialog is first built. Later calls only refresh the
	 * existing dialog with notifyData before showing it if it is not already added.
	 */
	public void showDialogMessage() {
		if(dl_message == null) {
			Bitmap bitmap = null;
			if(picture != null) {
				bitmap = byteArrayToBitmap(picture);
			}
			dl_message = new DialogMessage(dialogListener, list_message, bitmap);
		} else {
			dl_message.notifyData();
		}
		if(!dl_message.isAdded()) {
			dl_message.show(this.getSupportFragmentManager(), "dialog");
		}
	}
	
	/**
	 * Runs in one of two modes. While wait is true, the buffer is treated as the next piece of a
	 * pending driver info body. Otherwise its first byte is a code that picks the parser. Any
	 * exception is logged and the packet is dropped.
	 */
	public void onMessageReceived(ChannelBuffer buffer) {
    	try {
    		if(wait == true) {
    			int len = 0;
    			for(ChannelBuffer part: list_buffer) {
    				len = len + part.readableBytes();
    			}
    			// Completes once the stored pieces plus this buffer reach bodySize. For example,
    			// with bodySize 5000, 4096 stored bytes and 1200 new bytes, the total of 5296 is
    			// at least 5000, so all 5296 bytes are merged and parsed.
    			if(buffer.readableBytes() + len >= bodySize) {
    				Log.d("DEBUG", "completed! len = " + (buffer.readableBytes() + len) + "/" + bodySize);
    				// The buffer is allocated at the exact total size. Each writeBytes consumes
    				// the source's readable bytes in arrival order.
    				ChannelBuffer merge_buffer = ChannelBuffers.buffer(buffer.readableBytes() + len);
    				for(ChannelBuffer part: list_buffer) {
    					merge_buffer.writeBytes(part);
    				}
    				merge_buffer.writeBytes(buffer);
    		    	parseDriverInfo(merge_buffer);
    				wait = false;
    				bodySize = 0;
    			} else {
    				Log.d("DEBUG", "need more! len = " + (buffer.readableBytes() + len) + "/" + bodySize);
    				// A copy keeps the stored piece independent of the buffer the caller passed
    				// in.
    				list_buffer.add(buffer.copy());
    			}
    		} else {
	    		byte code = buffer.readByte();
				Log.d("DEBUG", getClass().getName() + ".code = " + code);
			    switch(code) {
			    case Const.CODE_CUST_CALL_PROC:
			    	// A short follows the code and must exceed MIN_PACKET_SIZE, and at least two
			    	// more bytes must remain for the call count, before any record is read.
			    	if(buffer.readShort() > Const.MIN_PACKET_SIZE) {
			    		if(buffer.readableBytes() >= 2) {
				    		short call_count = buffer.readShort();
				    		Log.d("DEBUG", "call_count = " + call_count);
				    		if(call_count > 0) {
				    			parseCall(call_count, buffer);
				    			// Only this in-progress reply runs checkCall; the done reply below
				    			// just replaces call.
				    			checkCall();
				    		} 
			    		}
			    	} 
			        break;
			    case Const.CODE_CUST_CALL_DONE:
			    	if(buffer.readShort() > Const.MIN_PACKET_SIZE) {
			    		if(buffer.readableBytes() >= 2) {
				    		short call_count = buffer.readShort();
				    		Log.d("DEBUG", "call_count = " + call_count);
				    		if(call_count > 0) {
				    			parseCall(call_count, buffer);
				    			
				    		} 
			    		}
			    	} 
			        break;
			    // The body is backtick-separated text in KSC5601. It must split into exactly three
			    // fields: driver name, x and y. For example, "A`126.9`37.5" gives carX 126.9 and
			    // carY 37.5.
			    case Const.CODE_CAR_INFO:
			    	if(buffer.readShort() > Const.MIN_PACKET_SIZE) {
			    		if(buffer.readableBytes() >= 2) {
				    		short stringSize = buffer.readShort();
				    		byte[] dest = new byte[stringSize];
				    		buffer.readBytes(dest);
				        	String[] arrayString =  new String(dest, "KSC5601").trim().split("\\`",6);
				        	if(arrayString.length == 3) {
				        		driverName = arrayString[0];
				        		carX = Double.parseDouble(arrayString[1]);
				        		carY = Double.parseDouble(arrayString[2]);
				        		runOnUiThread(new Runnable() {
				    				@Override
				    				public void run() {
						        		if(driverName != null) {
						        			tv_driver_name.setText(driverName + " 기사님");
						        		}
						        		// The car position is converted to the integer coordinates
						        		// that call.nx and call.ny use, and then measured against
						        		// the customer.
						        		long distance = CalvaviaCall.getDistance(LatLonConverter.getIntegerX(carX), LatLonConverter.getIntegerY(carY), call.nx, call.ny);
						        		// The cast truncates, and the +1 keeps the estimate at 1
						        		// minute or more for any non-negative distance; for
						        		// example, a distance of 0 shows 1 minute.
						        		int time = (int)((distance) / Const.METER_PER_MIN + 1);
						        		tv_time.setText("약 " + time + "분 후 도착 예정입니다.");
										// The previous car marker is removed so only one car
										// marker stays on the map.
										if(marker_car != null) {
											marker_car.remove();
										}
										marker_car = fragmentMap.addMarker("기사님", carY, carX, R.drawable.ic_call_success_car);
										
										// The camera is centred halfway between the customer and
										// the car.
										double midLat = (LatLonConverter.getDoubleY(call.ny) + carY) / 2;
										double midLng = (LatLonConverter.getDoubleX(call.nx) + carX) / 2;
										// 지도 줌
								    	int zoom = 18;
								    	if(distance > 20000) {
								    		zoom = 10;
								    	} else if(distance > 10000) {
								    		zoom = 11;
								    	} else if(distance > 2500) {
								    		zoom = 12;
								    	} else if(distance > 1600) {
								    		zoom = 13;
								    	} else if(distance > 1000) {
								    		zoom = 14;
								    	} else if(distance > 500) {
								    		zoom = 15;
								    	} else if(distance > 200) {
								    		zoom = 16;
								    	} else if(distance > 100) {
								    		zoom = 17;
								    	}
								    	fragmentMap.setLocation(new LatLng(midLat, midLng), zoom);
				    				}
				        		});
				        	}
			    		}
			    	}
			        break;
			    case Const.CODE_DRIVER_INFO:
			    	// A 4-byte body size follows the code. Zero means there is no driver info, but
			    	// car polling is still started.
			    	bodySize = buffer.readInt();
			    	if(bodySize == 0) {
			    		Log.d("DEBUG", "No driver information.");
			    		refreshCar();
			    	} else {
			    		Log.d("DEBUG", "buffer.readableBytes() / bodySize = " + 
		    				buffer.readableBytes() + "/" + bodySize);
			    		// If the whole body is already in this buffer it is parsed at once.
			    		// Otherwise collection starts from an empty list with this buffer as the
			    		// first piece.
			    		if(bodySize <= buffer.readableBytes()) {
			    			parseDriverInfo(buffer);
			    		} else {
			    			list_buffer.clear();
			    			wait = true;
    						list_buffer.add(buffer.copy());
			    		}
			    	}
			    	break;
			    case Const.CODE_RECEIVE_MESSAGE:
			    	// This code has no length short. A string size and KSC5601 text follow; the
			    	// text is trimmed, appended to list_message, and the message dialog is then
			    	// shown or refreshed.
			    	if(buffer.readableBytes() >= 2) {
			    		short stringSize = buffer.readShort();
			    		Log.d("DEBUG", "stringSize = " + stringSize);
			    		byte[] dest = new byte[stringSize];
			    		buffer.readBytes(dest);
			    		String message = new String(dest, "KSC5601");
			    		message = message.trim();
		    			Log.d("DEBUG", "message = " + message);
			    		list_message.add(new ChatMessage(false, message));
			    		Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_MESSAGE);
					    dialogHandler.sendMessage(msg);
			    	}
			        break;
			    } // end switch
    		}
		}catch(Exception e) {
    		Log.e("DEBUG", Log.getStackTraceString(e));
    	}
	}
	
	/**
	 * Reads three fields in order, each as a signed length byte followed by KSC5601 text: name,
	 * model and color. A field is read only when its length is 1 to 127. Then a 4-byte picture
	 * size and the picture bytes follow. Car polling starts at the end whether or not a picture
	 * was read.
	 */
	private void parseDriverInfo(ChannelBuffer buffer) throws Exception {
		
		byte name_size = buffer.readByte();
		if(name_size > 0) {
			byte[] name = new byte[name_size];
			buffer.readBytes(name);
			driver_name = new String(name, "KSC5601");
			Log.d("DEBUG", "driver_name = " + driver_name);
		}
		
		byte model_size = buffer.readByte();
		if(model_size > 0) {
			byte[] model = new byte[model_size];
			buffer.readBytes(model);
			car_model = new String(model, "KSC5601");
			Log.d("DEBUG", "car_model = " + car_model);
		}
		
		byte color_size = buffer.readByte();
		if(color_size > 0) {
			byte[] color = new byte[color_size];
			buffer.readBytes(color);
			car_color = new String(color, "KSC5601");
			Log.d("DEBUG", "car_color = " + car_color);
		}
		int picture_size = buffer.readInt(); 
		Log.d("DEBUG", "buffer.readableBytes() / picture_size = " + buffer.readableBytes() + "/" + picture_size);
		// The picture is read, and the views updated, only when all of its announced bytes are
		// present.
		if(picture_size >= 0 && buffer.readableBytes() >= picture_size) {
			picture = new byte[picture_size];
			buffer.readBytes(picture);
			Log.d("DEBUG", "picture.length = " + picture.length);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String carNumber = call.carNumber;
					if(call.carNumber.length() > 4) {
						carNumber = call.carNumber.substring((call.carNumber.length() - 4));
					}
					// Builds "color model number"; for example, white, sedan and "AB1234" give
					// "white sedan 1234". If the color is missing the text starts with a space.
					String info = "";
					if(car_color != null && car_color.length() > 0) {
						info += car_color;
					}
					if(car_model != null && car_model.length() > 0) {
						info +=  " " + car_model + " ";
					}
					tv_car_info.setText(info + carNumber);
					Bitmap bitmap = byteArrayToBitmap(picture);
					Log.d("DEBUG", "bitmap = " + bitmap);
					// decodeByteArray returns null for bytes it cannot decode, and then the
					// current image is left in place.
					if(bitmap != null) {
						iv_picture.setImageBitmap(bitmap);
					}
				}
			});
		}
		refreshCar();
	}

	private Bitmap byteArrayToBitmap( byte[] byteArray) {

	      return BitmapFactory.decodeByteArray( byteArray, 0, byteArray.length ) ;
	 }
	
	/**
	 * Sends the customer phone and the full car number under CODE_CAR_INFO. It is called
	 * repeatedly from the polling thread, and Messenger.send may be called from any thread.
	 */
	public void getCarInfo() {
		try {
			String[] body = new String[2];
			body[0] = CalvaviaCustomer.getInstance().getPhoneNumber();
			body[1] = call.carNumber;
			Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            msg.arg1 = Const.CODE_CAR_INFO;
            msg.obj = body;
            messengerService.send(msg);
		} catch (RemoteException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}
	
	public void getDriverInfo() {
		try {
			String[] body = new String[2];
			body[0] = CalvaviaCustomer.getInstance().getPhoneNumber();
			// The driver number gets a "0" in front here, as in the dial intent.
			body[1] = "0" + call.driverPhoneNumber;
			Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            msg.arg1 = Const.CODE_DRIVER_INFO;
            msg.obj = body;
            messengerService.send(msg);
		} catch (RemoteException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}
	
    public void sendMessage(String message) {
    	try {
    		String[] body = new String[3];
			body[0] = CalvaviaCustomer.getInstance().getPhoneNumber();
			// Unlike getDriverInfo, the driver number is sent without a leading "0".
			body[1] = call.driverPhoneNumber + "";
			body[2] = message;
			Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            msg.arg1 = Const.CODE_SEND_MESSAGE;
            msg.obj = body;
            messengerService.send(msg);
		} catch (RemoteException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
    }

    /**
     * The body holds the customer phone, the call id and the customer id, all as strings.
     */
    public void cancelCall() {
    	try {
			String[] body = new String[3];
			body[0] = CalvaviaCustomer.getInstance().getPhoneNumber();
			body[1] = call.id + "";
			body[2] = CalvaviaCustomer.getInstance().getId() + "";
			Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            msg.arg1 = Const.CODE_CUST_CALL_CANCEL;
            msg.obj = body;
            messengerService.send(msg);
		} catch (RemoteException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
    }
    
    /**
     * Asks for the customer's live call. The reply takes the CODE_CUST_CALL_PROC branch, which
     * runs checkCall.
     */
    public void getLiveCall() {
    	try {
			String[] body = new String[1];
			body[0] = CalvaviaCustomer.getInstance().getPhoneNumber();
			Message msg = new Message();
            msg.what = MessengerService.MSG_C_SEND_DATA;
            msg.arg1 = Const.CODE_CUST_CALL_PROC;
            msg.obj = body;
            messengerService.send(msg);
		} catch (RemoteException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
    }
    
    /**
     * Record layout: int id, byte result, byte min, int nx and ny, four int dates, int driver
     * phone, then a short string size and KSC5601 text. One record is read into a fresh
     * CalvaviaCall.
     */
    private void parseCall(int call_count, ChannelBuffer buffer) throws UnsupportedEncodingException {
    	call = null;
		call = new CalvaviaCall();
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
    	String[] arrayString =  new String(dest, "KSC5601").trim().split("\\`",6);
    	// Exactly six backtick fields are needed, and the limit of 6 leaves any extra backticks
    	// inside the last field; for example, "si`gu`dong`detail`AB1234`db" fills all six.
    	if(arrayString.length == 6) {
    		call.si = arrayString[0];
    		call.gu = arrayString[1];
    		call.dong = arrayString[2];
    		call.detail = arrayString[3];
    		call.carNumber = arrayString[4];
    		call.dbName = arrayString[5];
    	} 
    }
    
    // 1 : 다시 조회, 2 : 결과 반환 후 종료, 4 : 호출 취소 다이얼로그
    private void checkCall() {
    	// For an allocated call, it asks again after a delay. For a call being driven, it returns
    	// the call with RESULT_CODE_GET_IN and finishes. For a cancelled call, it shows the cancel
    	// notice. Any other result ends the call-state polling.
    	if(call != null) {
    		Log.d("DEBUG", getClass().getName() + "." + call.id + ".result = " + call.result);
			switch(call.result) {
    		case Const.CALL_RESULT_ALLOCATION:
    			getLiveCallWithDelay();
    			break;
    		case Const.CALL_RESULT_DRIVE:
    			Intent intent = getIntent();
    			intent.putExtra("call", call);
    			setResult(Const.RESULT_CODE_GET_IN, intent);
    			finish();
    			break;
    		case Const.CALL_RESULT_CANCEL:
    			Message msg = dialogHandler.obtainMessage(DialogHandler.DIALOG_CALL_CANCEL);
    		    dialogHandler.sendMessage(msg);
    			break;
    		}
    	} 
    }
	
    /**
     * A one-shot thread sleeps one second and then resends the request. The flag is cleared before
     * sending, so the next allocated reply can schedule another round.
     */
    private void getLiveCallWithDelay() {
		if(gbRefreshCall == false) {
			gbRefreshCall = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					gbRefreshCall = false;
					getLiveCall();
				}
			}).start();
		}
	}
	
	/**
	 * The flag allows only one polling thread. The first car request is sent at once, then one
	 * every INTERVAL_REFRESH_CAR until onDestroy clears the flag.
	 */
	private void refreshCar() {
		if(gbRefreshCar) {
			return;
		}
		gbRefreshCar = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(gbRefreshCar) {
					getCarInfo();
					try {
						Thread.sleep(Const.INTERVAL_REFRESH_CAR);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
	}
	
	@Override 
    public void onMapCreated() {
		// startPlace is only checked for null. The marker and camera use the call's nx and ny.
		if(startPlace != null) {
			//고객 위치 표시
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 // 출발 설명
			    	if(call.dong.length() > 0) {
				    	String placeName = call.dong;
				    	// If detail contains a space, the place name becomes detail from that
				    	// space onward, leading space included; for example, "Main St 12" gives "
				    	// St 12".
				    	int start = call.detail.indexOf(' ');
				    	if(start >= 0) {
				    		placeName = call.detail.substring(start);
				    	}
			    		// Hangul.getSuffix picks one of the two particle forms from the last
			    		// character of the name.
			    		String suffix = Hangul.getSuffix(placeName.charAt(placeName.length() - 1), "로", "으로");
			    		String text = "<FONT color=" + getString(R.string.string_color) + ">" + placeName + "</FONT>" + suffix + " 기사님이 이동 중 입니다.";
			    		fragmentMap.setHelp(Html.fromHtml(text));
			    		fragmentMap.animateHelp();
			    	} else {
			    		fragmentMap.hideHelp();
			    	}
			    	fragmentMap.hideCenterIcon();
			    	fragmentMap.addMarker("나", LatLonConverter.getDoubleY(call.ny), LatLonConverter.getDoubleX(call.nx), R.drawable.ic_call_success_customer);
			    	fragmentMap.setLocation(new LatLng(LatLonConverter.getDoubleY(call.ny), LatLonConverter.getDoubleX(call.nx)), Const.MAP_DEFAULT_ZOOM);
				} 
			});
		} 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("DEBUG", getClass().getName() + ".onActivityResult requestCode = " + requestCode);
		Log.d("DEBUG", getClass().getName() + ".onActivityResult resultCode = " + resultCode);
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// The back key needs two presses within two seconds to leave with RESULT_CODE_FINISH. Both
		// presses are consumed by returning true, and other keys go to super.
		boolean result = true;
		switch(keyCode){ 
		case KeyEvent.KEYCODE_BACK: { 
			if(event.getAction() == KeyEvent.ACTION_DOWN) { 
				if(bExit == false) { 
					bExit = true;
					Toast.makeText(ActivityCallSuccess.this, getString(R.string.exit) , Toast.LENGTH_SHORT).show(); 
					
					// Resets bExit after 2000 ms, so a later press again only shows the toast.
					new Thread(new Runnable() { 
						@Override 
						public void run() { 
							//2초 안에 다시 뒤로가기 버튼을 누르지 않으면 취소시킴 
							try {
								Thread.sleep(2000); 
								bExit = false;
							} catch (Exception e) { 
								Log.e("DEBUG", Log.getStackTraceString(e));
							}
						} 
					}).start(); 
				} else  {
					Intent intent = getIntent();
					setResult(Const.RESULT_CODE_FINISH, intent);
					//종료 
					finish();
				} 
			} 
		} break; 
		default:  
			result = super.onKeyDown(keyCode, event);
			break; 
		} 
		return result; 
	}
	
	// 서비스 메시지 핸들러
	static class IncomingHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected even while messages are still queued for
		 * this handler.
		 */
		private final WeakReference<ActivityCallSuccess> reference;

		public IncomingHandler(ActivityCallSuccess activity) {
			reference = new WeakReference<ActivityCallSuccess>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if(reference != null){
				ActivityCallSuccess activity = reference.get();
				// Messages that arrive while paused are dropped, not queued; onResume asks for the
				// call state again to make up for them.
				if(activity != null && activity.gbOnPause == false) {
					switch (msg.what) {
					case MessengerService.MSG_C_SEND_DATA:
						try {
							ChannelBuffer buffer = (ChannelBuffer)msg.obj;
							activity.onMessageReceived(buffer);
						} catch (Exception e) {
							Log.e("DEBUG", Log.getStackTraceString(e));
						}
						break;
					case MessengerService.MSG_S_CONNECTION_FAILURE:
						activity.showDialogConnectionFailure();
						break;
					default:
						super.handleMessage(msg);
					}
				}
			}
		}
	}
	
	// Dialog 핸들러
	static class DialogHandler extends Handler {
		/**
		 * Routes dialog requests from clicks and replies onto this handler's looper, holding the
		 * activity only weakly; unknown codes are ignored.
		 */
		private final WeakReference<ActivityCallSuccess> reference;
		public static final int DIALOG_CALL_CANCEL_CONFIRM = 100; // 호출 취소 확인
		public static final int DIALOG_CALL_CANCEL = 200; // 호출 취소 알림
		public static final int DIALOG_MESSAGE = 300; // 메세지
		
		public DialogHandler(ActivityCallSuccess activity) {
			reference = new WeakReference<ActivityCallSuccess>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if(reference != null){
				ActivityCallSuccess activity = reference.get();
				if(activity == null) return;
				switch (msg.what) {
				case DIALOG_CALL_CANCEL_CONFIRM:
					activity.showDialogCallCancelConfirm();
					break;
				case DIALOG_CALL_CANCEL:
					activity.showDialogCallCancel();
					break;
				case DIALOG_MESSAGE:
					activity.showDialogMessage();
					break;
				default:
				}
			}
		}
	}
}
