/*
 * A bound service that relays between client activities and a shared network Client. Activities
 * register a reply Messenger, send a code with string fields to be framed by Packet and queued,
 * and get back every received ChannelBuffer and each connection failure. Requests are handled by
 * IncomingHandler on the thread that owns its looper. Each queued packet starts its own sending
 * thread, and the queue is guarded by its own lock.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.obmevik.netty.Client;
import com.obmevik.netty.ClientEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jboss.netty.buffer.ChannelBuffer;

public class MessengerService extends Service {
	
	static final int MSG_C_REGISTER					= 1;		// 시스템 -> 서비스
	static final int MSG_C_UNREGISTER				= 2;		// 시스템 -> 서비스
	/**
	 * Used in both directions: inbound it carries the code in arg1 and a String[] in obj, and
	 * outbound it carries the received ChannelBuffer in obj.
	 */
	static final int MSG_C_SEND_DATA				= 11;		// 시스템 -> 서비스 -> 액티비티 -> 서비스
	
	/**
	 * Carries the port in arg1 and the host string in obj.
	 */
	static final int MSG_C_CHANGE_HOST				= 100;		// 액티비티 -> 서비스
	static final int MSG_C_DISCONNECT				= 99;		// 액티비티 -> 서비스
	
	static final int MSG_S_CONNECTION_FAILURE		= 101;		// 서비스 -> 액티비티

    	
	/**
	 * Reply messengers of registered clients. A client whose send throws RemoteException is
	 * removed while broadcasting.
	 */
	public ArrayList<Messenger> list_client = new ArrayList<Messenger>();		
	
	/**
	 * Framed packets waiting to be sent, oldest first. Add and remove happen while holding the
	 * queue's lock.
	 */
	public ArrayList<ChannelBuffer> queue = new ArrayList<ChannelBuffer>();	
	
	final Messenger mMessenger = new Messenger(new IncomingHandler(this));
	
	public Client client = null;
	
	private ClientEventListener clientEventListener = new ClientEventListener() {
		@Override
		public void onRetryConnection() {
			Toast.makeText(MessengerService.this.getApplicationContext(), R.string.please_wait, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onConnectionFailure() {
			// Walks backward so that removing index i does not shift the entries not yet visited.
			for (int i = list_client.size() - 1;  i >= 0; i--) {
				try {
					list_client.get(i).send(Message.obtain(null, MessengerService.MSG_S_CONNECTION_FAILURE));
				} catch (RemoteException e) {
					list_client.remove(i);
				}
			}
		}

		@Override
		public void onMessageReceived(ChannelBuffer message) {
			for (int i = list_client.size() - 1;  i >= 0; i--) {
				try {
					list_client.get(i).send(Message.obtain(null, MessengerService.MSG_C_SEND_DATA, message));
				} catch (RemoteException e) {
					list_client.remove(i);
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		
		client = Client.getInstance();
		client.initialize(Const.IP, Const.PORT, 3000, clientEventListener);
	}

	@Override
	public void onDestroy() {
		disconnect();
		
		super.onDestroy();
	}

	/**
	 * Holds the service weakly, so a message still pending does not keep a destroyed service
	 * alive.
	 */
	static class IncomingHandler extends Handler {
		
		private final WeakReference<MessengerService> reference;
		
		public IncomingHandler (MessengerService service) {
			reference = new WeakReference<MessengerService>(service);
		}
		
        @Override
        public void handleMessage(Message msg) {
        	if (reference != null) {
        		MessengerService service = reference.get();
        		if (service == null) return;
		        switch (msg.what) {
		        	// Registering the same messenger twice adds it twice, and then it gets each
		        	// broadcast twice.
		        	case MSG_C_REGISTER : 	service.list_client.add(msg.replyTo); 		break;
		        	case MSG_C_UNREGISTER : service.list_client.remove(msg.replyTo); 	break;
		        	case MSG_C_DISCONNECT : service.disconnect(); 						break;
		        	case MSG_C_CHANGE_HOST: {
		        		try {
		        			int port = msg.arg1;
			        		String ip = (String) msg.obj;
			        		
							service.changeHost(ip, port);
						} catch (Exception e) {
							Log.e("DEBUG", Log.getStackTraceString(e));
						}
		        		
		    			break;
		        	}
		        	case MSG_C_SEND_DATA : {
		        		try {
		        			int code = msg.arg1;
			        		String[] data = (String[])msg.obj;
			        		
							service.addMessage(code, data);
						} catch (Exception e) {
							Log.e("DEBUG", Log.getStackTraceString(e));
						}
		        		
		    			break;
		        	}
		            default : super.handleMessage(msg);
		        }
        	}
        }
    }	
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void disconnect () {
		// Runs on a new thread so the network disconnect does not block the caller.
		new Thread(new Runnable () {
			@Override
			public void run() {
				try {
					if (client != null) {
						client.disconnect();
					}
				} catch (Exception e) {
					Log.e("DEBUG", Log.getStackTraceString(e));
				}
			}
		}).start();
	}
	
	private void changeHost (String ip, int port) {
		if (client != null) {
			client.changeHost(ip, port);
		}
	}
	
	/**
	 * Frames the packet on the handler thread, then starts one flush, so each added message has
	 * its own sending thread.
	 */
	private void addMessage (final int code, final String[] data) throws Exception {
		synchronized (queue) {
			queue.add(Packet.generate(code, data));
		}
		flush();
	}
	
	private void flush () throws Exception {
		new Thread(new Runnable () {
			@Override
			public void run() {
				try {
					// If connect returns false or throws, the packet stays queued until a later
					// flush.
					if (queue.size() > 0 && client.connect(Const.CONECTION_RETRY_COUNT, 0)) {
						synchronized (queue) {
							// Checks the size again under the lock, because another flush thread
							// may have taken the last packet after the unlocked check.
							if (queue.size() > 0) {
								client.send(queue.remove(0));
							}
						}
					}
				} catch (Exception e) {
					Log.e("DEBUG", Log.getStackTraceString(e));
				}
			}
		}).start();
	}
}
