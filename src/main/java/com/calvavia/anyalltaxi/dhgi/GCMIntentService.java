package com.calvavia.anyalltaxi.dhgi;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * The base class uses this sender id when registering for push messages.
	 */
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/** 앱 아이디 등록 성공 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The registration id is kept in the CalvaviaCustomer singleton for later use.
		CalvaviaCustomer.getInstance().setGcmRegistrationId(registrationId);
	}

	/** 앱 설치를 삭제 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		
	}

	/** Push 메시지 수신 */ 
	@Override
	protected void onMessage(Context context, Intent intent) {
		// action
		String action = intent.getAction();

		if ( "com.google.android.c2dm.intent.RECEIVE".equals(action) ) {
			
		}
	}

	/** 에러 발생 */
	@Override
	protected void onError(Context context, String errorId) {
		
	}
}
