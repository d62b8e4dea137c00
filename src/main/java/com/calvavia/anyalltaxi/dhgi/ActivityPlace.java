/*
 * Lets the user pick a start or end place, chosen by the "requestCode" extra, using three
 * fragments: a search box, a list of recent places stored in "start.dat" or "end.dat", and a list
 * of search results. Fragment transactions switch which list shows as a search starts, returns
 * results or is cleared, or as the back key is pressed. A setting mode hides the search box and
 * lets the history list delete entries, and the file is rewritten after each deletion. A chosen
 * place, picked from a list or returned by a map screen, is added to history, put in the launch
 * intent as "place", and returned with result 2, or 3 for a GPS result. The current-location
 * button returns result 1 with no place.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obmevik.map.Place;

import java.util.ArrayList;

public class ActivityPlace extends FragmentActivity implements View.OnClickListener,
		FragmentListHistory.OnHistoryCreatedListener {
	/**
	 * Which side is being chosen. It is copied into all three fragments and compared with the
	 * start and end codes to pick the history file and button layout. Any other value loads no
	 * history and skips saving.
	 */
	private int requestCode;
	private int staticMapWidth;
	private int staticMapHeight;
	/**
	 * True while the history list is in delete mode. While it is set, the top button and the back
	 * key both lead to settingModeExit instead of their normal action.
	 */
	private boolean gbSetMode = false;
	private FragmentSearch fragmentSearch;
	private FragmentListHistory fragmentListHistory;
	private FragmentListSearch fragmentListSearch;
	private ImageView iv_top_title;
	private Button bt_top_set;
	private Button bt_set_gps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_place);

		// 검색 프레그먼트
		fragmentSearch = (FragmentSearch) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_search);
		fragmentSearch.setOnSearchPlaceResultListener(onSearchPlaceResultListener);
		fragmentSearch.setOnCustomEventListener(onCustomEventListener);

		// 컨트롤 프래그먼트 (검색, 삭제 등)
		fragmentListHistory = (FragmentListHistory) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_place_list_history);
		fragmentListHistory.setPlaceEventListener(placeEventListener);

		fragmentListSearch = (FragmentListSearch) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_place_list_search);
		fragmentListSearch.setPlaceEventListener(placeEventListener);

		// 호출 분기, 지도 정보
		requestCode = getIntent().getExtras().getInt("requestCode");
		staticMapWidth = getIntent().getExtras().getInt("width");
		staticMapHeight = getIntent().getExtras().getInt("height");
		fragmentSearch.requestCode = requestCode;

		fragmentListHistory.requestCode = requestCode;
		fragmentListHistory.staticMapWidth = staticMapWidth;
		// The lists get a third of the passed height, so 900 becomes 300. Integer division drops
		// the remainder, so 901 also gives 300.
		fragmentListHistory.staticMapHeight = staticMapHeight / 3;

		fragmentListSearch.requestCode = requestCode;
		fragmentListSearch.staticMapWidth = staticMapWidth;
		fragmentListSearch.staticMapHeight = staticMapHeight / 3;

		// 목록 설정 모드
		bt_top_set = (Button) findViewById(R.id.bt_place_top_set);
		bt_top_set.setOnClickListener(this);

		// 현재 위치로 설정 버튼
		bt_set_gps = (Button) findViewById(R.id.bt_place_set_gps);
		iv_top_title = (ImageView) findViewById(R.id.iv_place_top_title);

		// 호출 분기
		if (requestCode == Const.REQUEST_CODE_PLACE_START) {
			bt_set_gps.setOnClickListener(this);
		} else if (requestCode == Const.REQUEST_CODE_PLACE_END) {
			bt_set_gps.setVisibility(View.GONE);
			iv_top_title.setImageResource(R.drawable.bg_place_top_title_end);
		}

		// 검색 결과 목록은 처음에 숨긴다.
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// The result list stays hidden until onResult shows it.
		transaction.hide(fragmentListSearch);
		transaction.commit();
	}

	@Override
	public void onHistoryCreated() {
		// Runs when the history fragment is ready. It loads the file for this side and then
		// refreshes the list.
		if (requestCode == Const.REQUEST_CODE_PLACE_START) {
			fragmentListHistory.loadPlace("start.dat");
			fragmentListHistory.updateUi();
		} else if (requestCode == Const.REQUEST_CODE_PLACE_END) {
			fragmentListHistory.loadPlace("end.dat");
			fragmentListHistory.updateUi();
		}

		// With no recent places there is nothing to delete, so the set button is hidden.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 최근 항목이 없을 경우 설정 버튼 숨김
				if (fragmentListHistory.getItemCount() == 0) {
					bt_top_set.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_place_top_set: {
			if (gbSetMode) {
				settingModeExit();
			} else {
				settingMode();
			}
			break;
		}
		case R.id.bt_place_set_gps: {
			// Result 1 asks the caller to use the current location. The launch intent goes back
			// unchanged, with no place in it.
			setResult(1, getIntent());
			finish();
			break;
		}
		}
	}

	private void settingMode() {
		// The flag is set first, so the next press of the set button or of the back key leaves the
		// mode.
		gbSetMode = true;

		// Fragment 를 숨겨 삭제 상태 진행
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.hide(fragmentSearch);
		transaction.commit();

		// 삭제 버튼 상태
		bt_top_set.setBackgroundResource(R.drawable.bt_place_top_set_exit_selector);

		fragmentListHistory.setMode(true);

		// 키보드 숨김
		fragmentSearch.hideSoftKeyboard();

		// Clears the search text and hides the current-location button while deleting.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fragmentSearch.setEditText("");
				// GPS 현재위치 설정 버튼 Visible 처리
				bt_set_gps.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Undoes settingMode. It is reached from the set button, the back key, or deleting the last
	 * history item. When history is then empty, the set button stays hidden instead of coming
	 * back.
	 */
	private void settingModeExit() {
		// Fragment 를 노출하여 검색 상태 처리
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.show(fragmentSearch);
		transaction.commit();

		// 삭제 버튼 상태
		bt_top_set.setBackgroundResource(R.drawable.bt_place_top_set_selector);

		// 남은 목록이 없다면 설정 버튼 숨김
		if (fragmentListHistory.getItemCount() == 0) {
			bt_top_set.setVisibility(View.GONE);
		}

		fragmentListHistory.setMode(false);

		// GPS 현재위치 설정 버튼 Visible 처리
		if (requestCode == Const.REQUEST_CODE_PLACE_START) {
			bt_set_gps.setVisibility(View.VISIBLE);
		}

		gbSetMode = false;
	}

	/**
	 * Shared by the history list and the search result list.
	 */
	private PlaceEventListener placeEventListener = new PlaceEventListener() {

		@Override
		public void onSelectedStaticMap(Place place) {
		}

		@Override
		public void onSelectedPlace(Place place) {
			Log.e("DEBUG", "place.getName() = " + place.getName());

			// 최근 목록에 저장
			if (requestCode == Const.REQUEST_CODE_PLACE_START) {
				fragmentListHistory.addPlace("start.dat", place);
			} else if (requestCode == Const.REQUEST_CODE_PLACE_END) {
				fragmentListHistory.addPlace("end.dat", place);
			}

			Intent intent = getIntent();
			intent.putExtra("place", place);
			// Result 2 means a place was chosen, carried in the "place" extra.
			setResult(2, intent);
			finish();
		}

		@Override
		public void onSelectPlace(int position) {
			// 키보드를 숨긴다.
			if (fragmentSearch != null) {
				fragmentSearch.hideSoftKeyboard();
			}
		}

		@Override
		public void onDeletedPlace(int itemCount) {
			// 최근 목록에서 삭제가 된 상태이기 때문에 저장을 한다.
			if (requestCode == Const.REQUEST_CODE_PLACE_START) {
				fragmentListHistory.savePlace("start.dat");
			} else if (requestCode == Const.REQUEST_CODE_PLACE_END) {
				fragmentListHistory.savePlace("end.dat");
			}

			// Deleting the last item leaves setting mode, and settingModeExit then keeps the set
			// button hidden because the count is 0.
			if (itemCount == 0) {
				settingModeExit();
				fragmentListHistory.updateUi();
			}
		}
	};

	// 검색 프레그먼트 Listener
	private FragmentSearch.OnSearchPlaceResultListener onSearchPlaceResultListener = new FragmentSearch.OnSearchPlaceResultListener() {

		// Shows the result list and hands it the new places.
		@Override
		public void onResult(ArrayList<Place> list_place) {
			// 검색 결과 목록을 노출한다.
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			// A plain commit throws once the activity's state is saved, while this one does not.
			transaction.show(fragmentListSearch);
			// 화면이 멈춘 뒤에 결과가 올 수 있다.
			transaction.commitAllowingStateLoss();

			// 리스트 갱신
			fragmentListSearch.changeList(list_place);
		}
	};

	private FragmentSearch.OnCustomEventListener onCustomEventListener = new FragmentSearch.OnCustomEventListener() {
		@Override
		public void onEnter() {
		}

		@Override
		public void onEmpty() {
			// 검색 결과 목록을 숨기고, 최근 목록을 노출한다.
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			// Each change is added only when needed, so an empty box when the lists are already in
			// place makes an empty transaction.
			if (fragmentListSearch.isVisible()) {
				transaction.hide(fragmentListSearch);
			}
			if (fragmentListHistory.isHidden()) {
				transaction.show(fragmentListHistory);
			}
			transaction.commit();

			// 마지막 검색어는 초기화 한다.
			fragmentSearch.resetLastKeyword();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 최근 항목이 있을 경우 설정 모드 노출
					if (fragmentListHistory.getItemCount() > 0) {
						bt_top_set.setVisibility(View.VISIBLE);
					}

					if (requestCode == Const.REQUEST_CODE_PLACE_START) {
						bt_set_gps.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		@Override
		public void onSearchStart() {
			// Hides history and disables the search box until onSearchCompleted enables it again.
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.hide(fragmentListHistory);
			transaction.commit();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragmentSearch.setEnable(false);
					// GPS 현재위치 설정 버튼 Visible 처리
					if (bt_top_set.getVisibility() == View.VISIBLE) {
						bt_top_set.setVisibility(View.GONE);
					}
					if (bt_set_gps.getVisibility() == View.VISIBLE) {
						bt_set_gps.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onSearchCompleted() {
			// Re-enables input and the GPS button on the start side. The set button stays hidden
			// until the box is cleared or the back key returns to history.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragmentSearch.setEnable(true);
					// GPS 현재위치 설정 버튼 노출
					if (requestCode == Const.REQUEST_CODE_PLACE_START) {
						bt_set_gps.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	};

	// 장소명 입력 / 선택 시 Callback
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Here requestCode is the parameter, which shadows the field. It tells which launched
		// screen is answering: a map for each side, or speech input.
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("DEBUG", getClass().getName()
				+ ".onActivityResult requestCode = " + requestCode);
		Log.d("DEBUG", getClass().getName()
				+ ".onActivityResult resultCode = " + resultCode);

		// 출발지 설정
		if (requestCode == Const.REQUEST_CODE_MAP_START) {

			// OK
			if (resultCode == 1) {
				// A map result of 1 is passed on as 2, the same as a list pick. data must be
				// non-null and carry a "place" extra.
				Place place = data.getParcelableExtra("place");

				fragmentListHistory.addPlace("start.dat", place);

				Intent intent = getIntent();
				intent.putExtra("place", place);
				setResult(2, intent);
				finish();
			}
			// GPS
			else if (resultCode == 3) {
				// A GPS result is saved to history and passed on unchanged as 3.
				Place place = data.getParcelableExtra("place");
				fragmentListHistory.addPlace("start.dat", place);

				Intent intent = getIntent();
				intent.putExtra("place", place);
				setResult(3, intent);
				finish();
			}
		}
		// 도착지 설정
		else if (requestCode == Const.REQUEST_CODE_MAP_END) {

			// OK
			if (resultCode == 1) {
				// Same as the start side, but it uses the end history file.
				Place place = data.getParcelableExtra("place");
				fragmentListHistory.addPlace("end.dat", place);

				Intent intent = getIntent();
				intent.putExtra("place", place);
				setResult(2, intent);
				finish();
			}
			// GPS
			else if (resultCode == 3) {
				Place place = data.getParcelableExtra("place");
				fragmentListHistory.addPlace("end.dat", place);

				Intent intent = getIntent();
				intent.putExtra("place", place);
				setResult(3, intent);
				finish();
			}
		}
		// 음성 입력
		else if (requestCode == Const.REQUEST_CODE_SPEECH) {
			// 오류
			String s = "";

			// RESULT_OK is -1 and none of the listed error codes equal it. A cancel (0) or an
			// unlisted code matches no case, so s stays empty.
			switch (resultCode) {
			case RESULT_OK:
				ArrayList<String> list_result = data
						.getStringArrayListExtra("android.speech.extra.RESULTS");
				// The first recognized phrase is searched and the method returns. An empty list
				// falls through with no message.
				if (list_result.size() > 0) {
					fragmentSearch.searchPlace(list_result.get(0));
					return;
				}
				break;

			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			case SpeechRecognizer.ERROR_NETWORK:
				s = "네트워크 오류가 발생했습니다.";
				break;

			case SpeechRecognizer.ERROR_AUDIO:
				s = "오디오 입력 중 오류가 발생했습니다.";
				break;

			case SpeechRecognizer.ERROR_SERVER:
				s = "서버에서 오류가 발생했습니다.";
				break;

			case SpeechRecognizer.ERROR_CLIENT:
				s = "단말에서 오류가 발생했습니다.";
				break;

			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				s = "입력 시간이 초과되었습니다.";
				break;

			case SpeechRecognizer.ERROR_NO_MATCH:
				s = "일치하는 항목이 없습니다.";
				break;

			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				s = "음성인식 서비스가 과부하 되었습니다.";
				break;

			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				s = "권한이 없습니다.";
				break;
			}

			// No toast is shown when s is empty, as after a cancel.
			if (s.length() > 0) {
				Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back is handled in steps. It first leaves setting mode, then goes from search results
		// back to history, and only then closes. Returning true consumes the key. Other keys go to
		// the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (gbSetMode) {
					settingModeExit();
				} else if (fragmentListSearch.isVisible()) {
					// 최근 목록을 보여주고, 검색어 목록을 숨긴다.
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					transaction.hide(fragmentListSearch);
					transaction.show(fragmentListHistory);
					transaction.commit();

					// 마지막 검색어는 초기화 한다.
					fragmentSearch.resetLastKeyword();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 입력박스 문자 초기화
							fragmentSearch.setEditText("");
							// 최근 항목이 있을 경우 설정 버튼 노출
							if (fragmentListHistory.getItemCount() > 0) {
								bt_top_set.setVisibility(View.VISIBLE);
							}

							if (requestCode == Const.REQUEST_CODE_PLACE_START) {
								bt_set_gps.setVisibility(View.VISIBLE);
							}
						}
					});
				} else {
					// setResult is never called on this path, so the caller gets the default
					// canceled result.
					finish();
				}
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
