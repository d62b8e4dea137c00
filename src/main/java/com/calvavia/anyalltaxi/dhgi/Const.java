/*
 * Holds the app's shared constants: the call-center host and port, map and car-search settings,
 * names of local data files, timing intervals, activity request and result codes, and the byte
 * values and codes of the packet protocol. Every field is static final, so the values are fixed
 * once the class is loaded and other classes only read them.
 */
package com.calvavia.anyalltaxi.dhgi;

public class Const {
	public static final String TAG = "DEBUG";
	public static final boolean D = false;

	/**
	 * The call center's address; the system properties anyalltaxi.server.ip and
	 * anyalltaxi.server.port point it elsewhere (the tests point it at this machine).
	 */
	public static final String IP = System.getProperty("anyalltaxi.server.ip", "203.0.113.10");
	/**
	 * Integer.getInteger falls back to 5002 when the property is absent or not a valid integer. IP
	 * and PORT are both read once, when this class is first loaded, so setting the properties
	 * afterwards has no effect.
	 */
	public static final int PORT = Integer.getInteger("anyalltaxi.server.port", 5002);
	
	public static final int CONECTION_RETRY_COUNT = 2;
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	
	public static final int MAP_DEFAULT_ZOOM = 16;
	public static final float STATIC_MAP_DEFAULT_ZOOM = 0.3f;
	public static final int SEARCH_CAR_RADIUS = 2000;

	public static final String FILE_NAME_PHONE_NUMBER = "phone_number.dat";
	public static final String FILE_NAME_HISTORY_START = "start.dat";
	public static final String FILE_NAME_HISTORY_END = "end.dat";
	public static final String FILE_NAME_AGREEMENT = "agreement.dat";
	public static final String FILE_NAME_SAFE = "safe.dat";

	/**
	 * The L on the first factor makes the whole product long; as int, 1000*60*60*24*30 =
	 * 2,592,000,000 would already overflow. The result is 15,552,000,000 ms, six 30-day months,
	 * about 180 days.
	 */
	public static final long INTERVAL_COMPLETED_CALL_SEARCH = 1000L * 60 * 60 * 24 * 30 * 6;
	public static final long INTERVAL_REFRESH_CAR = 1000L * 10;

	/**
	 * The request codes are all distinct; REQUEST_CODE_SAFE is 13, so numerically it falls between
	 * CALL_SUCCESS and MENU even though it is listed later.
	 */
	public static final int REQUEST_CODE_PLACE_START = 1;
	public static final int REQUEST_CODE_PLACE_END = 2;
	public static final int REQUEST_CODE_MAP_START = 3;
	public static final int REQUEST_CODE_MAP_END = 4;
	public static final int REQUEST_CODE_CALL = 11;
	public static final int REQUEST_CODE_CALL_SUCCESS = 12;
	public static final int REQUEST_CODE_MENU = 14;
	public static final int REQUEST_CODE_CALL_HISTORY = 15;
	public static final int REQUEST_CODE_SAFE = 13;
	public static final int REQUEST_CODE_SPEECH = 51;
	public static final int REQUEST_CODE_PHONEBOOK = 61;
	public static final int REQUEST_CODE_SMS = 71;

	/**
	 * RESULT_CODE_FINISH (99) is the code the connection-failure and phone-number dialogs set
	 * before finishing their activity.
	 */
	public static final int RESULT_CODE_MAIN = 1;
	public static final int RESULT_CODE_CALL_SUCCESS = 10;
	public static final int RESULT_CODE_GET_IN = 11;
	public static final int RESULT_CODE_LOGIN = 100;
	public static final int RESULT_CODE_FINISH = 99;

	/**
	 * DialogPlaceNameAdd prefills its field with the text after the first occurrence of this
	 * two-character separator.
	 */
	public static final String PLACE_NAME_DELIMITER = ", ";

	//packet protocol
	public final static byte STX = 0x02;
	/**
	 * STX and ETX are the ASCII start-of-text and end-of-text bytes; DELIMITER is the ASCII
	 * file-separator byte.
	 */
	public final static byte ETX = 0x03;
	public final static byte LRC = 0x20;
	public final static byte DELIMITER = 0x1c;	//구분자
	public final static int MIN_PACKET_SIZE = 3;
	
	// 콜 등록
	public final static int CALL_ACCEPT_MAX_WAIT_TIME = 30; // 초
	
	// 콜 결과
	/**
	 * 배차 않됨
	 */
	public final static byte CALL_RESULT_ALLOCATION = 1;
	/**
	 * 배차 성공
	 */
	public final static byte CALL_RESULT_DRIVE = 2;
	/**
	 * 운행 완료
	 */
	public final static byte CALL_RESULT_COMPLETION = 3;
	/**
	 * 취소 성공
	 */
	public final static byte CALL_RESULT_CANCEL = 4;
	/**
	 * 대기시간 초과
	 */
	public final static byte CALL_RESULT_WAIT = 5;
	/**
	 * 예약 성공
	 */
	public final static byte CALL_RESULT_RESERVATION = 6;
	/**
	 * 콜 전송
	 */
	public final static byte CALL_RESULT_CALL = 7;
	/**
	 * 이미 콜을 받은 상태로 새로운 콜을 받을 수 없을때
	 */
	public final static byte CALL_RESULT_REJECTION = 8;
	/**
	 * 콜을 등록한 상태
	 */
	public final static byte CALL_RESULT_REGISTERED = 0;
	
	// 패킷 코드
	public final static byte CODE_CUST_LOGIN = 21;
	public final static byte CODE_SAVE_CALL = 22;
	public final static byte CODE_CUST_CALL_PROC = 23;
	public final static byte CODE_CUST_CALL_DONE = 24;
	public final static byte CODE_CENTER_LIST = 25;
	public final static byte CODE_POI_LIST = 26;
	public final static byte CODE_SEARCH_CAR = 27;
	public final static byte CODE_CUST_CALL_CANCEL = 28;
	public final static byte CODE_CAR_INFO = 31;
	public final static byte CODE_DRIVER_INFO = 32;
	public final static byte CODE_SEND_MESSAGE = 35;
	public final static byte CODE_RECEIVE_MESSAGE = 36;

	/**
	 * 단일 항목이 LIST에 표현되기 위해 List 목록에 자동 스크롤 처리 되는 아이템 최소 개수. 
	 */
	public static final int LIST_AUTO_SCROLL_SIZE = 2;
	
	public static final int METER_PER_MIN = 300;
}
