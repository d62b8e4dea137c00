/*
 * Shows a search bar fragment with a text field, a voice button and a search button, and runs an
 * asynchronous place lookup whose result list goes to the registered result listener. The keyboard
 * search action, the search button and the public searchPlace(String) each set keyword and then
 * call the private searchPlace. That method hides the keyboard, skips empty or repeated keywords,
 * starts the button animation and runs the lookup. The lookup callbacks and each early exit end in
 * searchCompleted. The view fields are assigned only in onCreateView, so the public view helpers
 * work only after it has run.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.obmevik.map.NaverSearchPlace;
import com.obmevik.map.Place;
import com.obmevik.map.SearchPlaceListener;

import java.util.ArrayList;

public class FragmentSearch extends Fragment {

	public interface OnSearchPlaceResultListener {
		void onResult (ArrayList<Place> list_place);
	}
	
	public interface OnCustomEventListener {
		// touch down on the edittext
		void onEnter ();
		
		// text is empty
		void onEmpty ();
		
		// search start
		void onSearchStart ();
		
		// search completed
		void onSearchCompleted ();
	}
	
	/**
	 * Text of the last search that was sent out. A new search with equal text is skipped until
	 * resetLastKeyword or a failed or cancelled lookup sets this back to empty.
	 */
	private String last_keyword = "";
	/**
	 * Text to search, taken from the field or from searchPlace(String) just before each search.
	 */
	public String keyword = "";
	
	/**
	 * Picks the voice prompt: REQUEST_CODE_PLACE_START or REQUEST_CODE_MAP_START selects the
	 * search_mike_start string, and any other value selects search_mike_end.
	 */
	public int requestCode;
	
	/**
	 * Built in onCreateView and played on the search button while a lookup runs.
	 */
	private RotateAnimation rotateAnimation;
	
	/**
	 * Both listeners may be null, and every call site checks for that before calling.
	 */
	private OnSearchPlaceResultListener onSearchPlaceResultListener;
	private OnCustomEventListener onCustomEventListener;
	
	// Listener
	public void setOnSearchPlaceResultListener (OnSearchPlaceResultListener onSearchResultListener) {
		this.onSearchPlaceResultListener = onSearchResultListener;
	}
	
	public void setOnCustomEventListener (OnCustomEventListener onCustomEventListener) {
		this.onCustomEventListener = onCustomEventListener;
	}
	
	private EditText et_search;
	private Button bt_mike;
	private Button bt_search;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		et_search = (EditText) view.findViewById(R.id.et_search_place);
		et_search.setHint(getString(R.string.search_hint));
		et_search.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search. Returning false leaves the
				// editor's default handling of the action in place.
				if ( actionId == EditorInfo.IME_ACTION_SEARCH ) {
						keyword = et_search.getText().toString();
						searchPlace();
				}
				return false;
			}
		});
		et_search.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {	
					// A touch-down reports onEnter before the field takes focus. Because onTouch
					// returns false, the EditText still gets the touch.
					case MotionEvent.ACTION_DOWN : {
						if (onCustomEventListener != null) {
							onCustomEventListener.onEnter();
						}
						break;	
					}
					
					case MotionEvent.ACTION_UP : {
						// Calls performClick on release, since this listener sees the touch before
						// the view's own click handling.
						v.performClick();
						break;
					}
				}
				return false;
			}
		});
		et_search.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Fires when delete is pressed on a field that is already empty. The key action is
				// not checked, so both the down and the up event of one press can report onEmpty.
				if (keyCode == KeyEvent.KEYCODE_DEL && et_search.getText().toString().length() == 0) {
					if (onCustomEventListener != null) {
						onCustomEventListener.onEmpty();
					}
				}
				return false;
			}
		});
		
		bt_mike = (Button) view.findViewById(R.id.bt_search_mike);
		bt_mike.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				// The activity, not this fragment, starts recognition, so the result comes back to
				// the host activity's onActivityResult with REQUEST_CODE_SPEECH. The language is
				// fixed to Korean.
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getPackageName());
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
				if (requestCode == Const.REQUEST_CODE_PLACE_START || requestCode == Const.REQUEST_CODE_MAP_START) {
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.search_mike_start));
				} else {
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.search_mike_end));
				}
				getActivity().startActivityForResult(intent, Const.REQUEST_CODE_SPEECH);
			}
		});
		
		bt_search = (Button) view.findViewById(R.id.bt_search_search);
		bt_search.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				keyword = et_search.getText().toString();
				searchPlace();
			}
		});
		
		// Rocks between 0 and 30 degrees about a pivot at 59.2% of the width and 60.7% of the
		// height, reversing every 300 ms with no end until searchCompleted clears it.
		rotateAnimation = new RotateAnimation(0, 30, Animation.RELATIVE_TO_SELF, 0.592F, Animation.RELATIVE_TO_SELF, 0.607F);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.REVERSE);
		rotateAnimation.setDuration(300);
		
		return view;
	}

	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard only while the input method is accepting text. It uses the field's
		// window token, so the view must be attached.
		if (imm.isAcceptingText()) {
			imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
		}
	}
	
	public void resetLastKeyword () {
		last_keyword = "";
	}
	
	/**
	 * Enables or disables the field and both buttons together.
	 */
	public void setEnable (boolean enable) {
		et_search.setEnabled(enable);
		bt_mike.setEnabled(enable);
		bt_search.setEnabled(enable);
	}
	
	public String getEditText () {
		return et_search.getText().toString();
	}
	
	public void setEditText (String text) {
		et_search.setText(text);
	}
	
	/**
	 * Runs on the UI thread because it touches a view and may be called from search callbacks. It
	 * is the single place that stops the button animation, and does nothing once the fragment has
	 * left its activity.
	 */
	private void searchCompleted () {
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable () {
			@Override
			public void run() {
				if (onCustomEventListener != null) {
					onCustomEventListener.onSearchCompleted();
				}
				bt_search.clearAnimation();
			}
		});
	}
	
	private void searchPlace () {		
		hideSoftKeyboard();
		
		// A null or empty keyword shows the hint as a toast and refocuses the field. A repeated
		// keyword skips the lookup and reports only onSearchCompleted, without onSearchStart.
		if (keyword != null && !"".equals(keyword)) {
			if (last_keyword.equals(keyword)) {
				searchCompleted();
			} else {
				// Recorded before the lookup starts, so asking again for the same text while the
				// first lookup runs does nothing new.
				last_keyword = keyword;
				
				if (onCustomEventListener != null) {
					onCustomEventListener.onSearchStart();
				}
				bt_search.startAnimation(rotateAnimation);
				
				NaverSearchPlace naverSearchPlace = new NaverSearchPlace();
				naverSearchPlace.setListener(naverSearchPlaceListener);
				// The query is read from the field, not from keyword.
				naverSearchPlace.execute(et_search.getText().toString());
			}
		} else {
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
			et_search.requestFocus();
			searchCompleted();
		}
	}
	
	/**
	 * Searches for the given text and also writes that text into the field.
	 */
	public void searchPlace (String keyword) {
		this.keyword = keyword;
		
		// On the UI thread runOnUiThread runs setText at once, so the field already holds the
		// keyword when the lookup reads it.
		getActivity().runOnUiThread(new Runnable () {
			@Override
			public void run() {
				et_search.setText(FragmentSearch.this.keyword);
			}
		});
		
		searchPlace();
	}
	
	/**
	 * Each outcome (result, exception or cancel) ends in searchCompleted, so the button animation
	 * never keeps running after a search. A failed or cancelled search clears the last keyword, so
	 * the same keyword can be searched again.
	 */
	private SearchPlaceListener naverSearchPlaceListener = new SearchPlaceListener () {
		@Override
		public void onResult(ArrayList<Place> list_place) {
			// If the fragment has left its activity, the results are dropped, but completion still
			// runs.
			if (onSearchPlaceResultListener != null && getActivity() != null) {
				onSearchPlaceResultListener.onResult(list_place);
			}
			
			searchCompleted();
		}
		
		@Override
		public void exceptionOccured(Exception e) {
			resetLastKeyword();
			searchCompleted();
			
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	
		@Override
		public void cancelled() {
			resetLastKeyword();
			searchCompleted();
		}
	};
}
