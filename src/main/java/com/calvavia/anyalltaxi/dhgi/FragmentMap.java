/*
 * Hosts a Google map whose centre is marked by a fixed icon, and wraps the map view in a
 * TouchableWrapper so that finger down and finger up on the map can be seen. Pressing lifts the
 * icon and grows its shadow, and lifting the finger drops them. The first lift swaps the help text
 * for a button that returns to the base location, which is the first one passed to setLocation.
 * Each camera move stores the new centre for getLocation and tells the host. The host activity
 * must implement OnMapCreatedListener, and the fragment passes its lifecycle calls on to the
 * MapView.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obmevik.map.TouchableWrapper;

/**
 * 
 * ClassName FragmentMap
 * Description 구글지도화면 Fragment클라스
 *
 */
public class FragmentMap extends Fragment implements View.OnClickListener {
	/**
	 * 지도화면 중심에 놓이는 위치아이콘과 둥근그림자
	 */
	private ImageView iv_marker; // 아이콘
	private ImageView iv_marker_shadow; // 둥근그림자
	
	
	private ScaleAnimation scaleAnimation; // 둥근그림자애니메이션
	private TranslateAnimation translateAnimation; // 아이콘을 위로 들어올리는 애니메이션
	
	private Button bt_move_base; // 기지위치로 돌아가는 단추
	private TextView tv_help; // 도움말 보여주는 텍스트뷰
	
	/**
	 * Set only by the first setLocation call; the base button moves the camera back here.
	 */
	private LatLng baseLatlng = null; // 기지위치정보, 기지로 돌아갈때 리용됨
	/**
	 * Updated on every camera move; it is null until the first one.
	 */
	private LatLng latlng = null; // 지도화면 중심점주소
	
	private GoogleMap googleMap; // 구글지도객체
	MapView mMapView;
	
	/**
	 * 인터페이스
	 * ClassName OnMapCreatedListener
	 * Description 액티비티 생성이 끝난 시점에 호출
	 *
	 */
	public interface OnMapCreatedListener {
		/**
		 * Called from onActivityCreated; onAttach requires the activity to implement it.
		 */
		public void onMapCreated();
	}
	private OnMapCreatedListener onMapCreatedListener;

	/**
	 * 인터페이스
	 * ClassName OnMapTouchListener
	 * Description 구글지도화면 터치 이벤트 콜백메쏘드
	 *
	 */
	public interface OnMapTouchListener {
		public void onTouchDown(); // 구글지도화면을 누를때
		public void onTouchUp(); // 구글지도화면에서 손을 뗄때
	}
	private OnMapTouchListener onMapTouchListener;
	public void setOnMapTouchListener(OnMapTouchListener onMapTouchListener) {
		this.onMapTouchListener = onMapTouchListener;
	}
	
	/**
	 * 인터페이스
	 * ClassName OnMapCameraChangeListener
	 * Description 지도화면의 카메라가 움직일때 호출
	 *
	 */
	public interface OnMapCameraChangeListener {
		public void onMapCameraChange();
	}
	private OnMapCameraChangeListener onMapCameraChangeListener;
	public void setOnMapCameraChangeListener(OnMapCameraChangeListener onMapCameraChangeListener) {
		this.onMapCameraChangeListener = onMapCameraChangeListener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map, container, false);
		// 구글지도를 위한 Map View
		mMapView = (MapView) view.findViewById(R.id.map);
		
		// MapView needs its lifecycle calls passed on; it is created and resumed here at once, and
		// the overrides below forward the later ones.
		mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        
        // Google Play Service 환경설정
        try {
			MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (Exception e) {
			// If the map cannot be initialised, the plain inflated view is returned: googleMap
			// stays null, and the wrapper, base button, help view and animations are never set up.
			return view;
		}
        
        googleMap = mMapView.getMap();
        googleMap.getUiSettings().setZoomControlsEnabled(true); // 크기조절 단추 현시
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// The camera target is the point under the screen centre, where the centre icon
				// sits.
				latlng = cameraPosition.target;
				if(onMapCameraChangeListener != null)
					onMapCameraChangeListener.onMapCameraChange();
			}
		});
        
        // 구글지도화면 위에 놓이기때문에 TouchableWrapper를 작성해야 한다.
        // TouchableWrapper는 화면자리의 MotionEvent를 검출하기 위한 사용자의 View
        bt_move_base = (Button) view.findViewById(R.id.bt_map_move_base);
        bt_move_base.setOnClickListener(this);
        bt_move_base.setVisibility(View.GONE);
        
        tv_help = (TextView) view.findViewById(R.id.tv_map_help);
		
		iv_marker_shadow = (ImageView) view.findViewById(R.id.iv_map_marker_shadow);
		iv_marker = (ImageView) view.findViewById(R.id.iv_map_marker);
		TouchableWrapper touchableWrapper = new TouchableWrapper(getActivity());
		touchableWrapper.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		
		// The wrapper is returned instead of the inflated view, so every touch on the map passes
		// through it first.
		touchableWrapper.addView(view); // 사용자 View추가
		
		TouchableWrapper.OnTouchListener onTouchListener = new TouchableWrapper.OnTouchListener() {
			
			@Override
			public void onTouchUp(MotionEvent ev) {
				iv_marker_shadow.clearAnimation();
				iv_marker.clearAnimation();
				// Only the first lift while the help is visible hides it and shows the base
				// button; onClick switches them back.
				if(tv_help.getVisibility() == View.VISIBLE) {
					tv_help.setVisibility(View.GONE);
					bt_move_base.setVisibility(View.VISIBLE);
				}
				if(onMapTouchListener != null) {
					onMapTouchListener.onTouchUp();
				}
			}
			
			@Override
			public void onTouchDown(MotionEvent ev) {
				// The animations are built further down in this method, before any touch can
				// arrive.
				iv_marker_shadow.startAnimation(scaleAnimation);
				iv_marker.startAnimation(translateAnimation);
				if(onMapTouchListener != null) {
					onMapTouchListener.onTouchDown();
				}
			}
		};
		
		touchableWrapper.setOnTouchListener(onTouchListener);
		
		scaleAnimation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(500);
		// Fill-after keeps the shadow at double size, grown around its own centre, until
		// clearAnimation runs on touch up.
		scaleAnimation.setFillAfter(true);
		
		translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -0.12666667f);
		translateAnimation.setDuration(500);
		translateAnimation.setFillAfter(true);
		
		return touchableWrapper;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// An activity that does not implement the interface fails at attach time with a
			// message that names it.
			onMapCreatedListener = (OnMapCreatedListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMapCreatedListener!!!");
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(onMapCreatedListener != null)
			onMapCreatedListener.onMapCreated();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.bt_map_move_base: // 기지위치버턴 클릭
			Log.d("DEBUG", "bt_map_move_base!");
			tv_help.setVisibility(View.VISIBLE);
			bt_move_base.setVisibility(View.GONE);
			// Moving the camera fires the camera listener, so latlng and the host follow;
			// onTouchUp then lets the host react as it would after a drag.
			setLocation(baseLatlng, Const.MAP_DEFAULT_ZOOM);
			if(onMapTouchListener != null)
				onMapTouchListener.onTouchUp();
			break;
		}
	}
	
	@Override
	public void onResume() {
        super.onResume();
        mMapView.onResume();
    }
	
	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}
	
	/**
	 * 지도화면 안의 중심아이콘을 완료로 변경
	 */
	public void changeCenterIconForEnd() {
		iv_marker.setImageResource(R.drawable.ani_map_center_end);
	}
	
	/**
	 * 중심아이콘 감추기
	 */
	public void hideCenterIcon() {
		// Only VISIBLE is turned into GONE, so an INVISIBLE view stays as it is; showCenterIcon
		// likewise only turns GONE into VISIBLE.
		if(iv_marker.getVisibility() == View.VISIBLE)
			iv_marker.setVisibility(View.GONE);
		
		if(iv_marker_shadow.getVisibility() == View.VISIBLE)
			iv_marker_shadow.setVisibility(View.GONE);
	}
	
	/**
	 * 중심아이콘 현시하기
	 */
	public void showCenterIcon() {
		if(iv_marker.getVisibility() == View.GONE)
			iv_marker.setVisibility(View.VISIBLE);
		
		if(iv_marker_shadow.getVisibility() == View.GONE)
			iv_marker_shadow.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * 구글지도테스트
	 */
	public void mapTest() {
		// Fixed test point, shown with a rose default marker at zoom 16.
		double lat = 37.56647;
		double lon = 126.977963;
		MarkerOptions markerOptions = new MarkerOptions()
			.position(new LatLng(lat, lon))
			.title("marker");
		markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
		googleMap.addMarker(markerOptions);
		
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 16.0f));
	}
	
	/**
	 * 구글지도화면의 해당 주소에 마크추가
	 * @param title 마크의 타이틀
	 * @param lat 위도
	 * @param lon 경도
	 * @param drawableId 마크 아이콘 리소스Id
	 * @return 백 Marker객체 리용시 해당 마크를 삭제할수 있다.
	 */
	public Marker addMarker(String title, double lat, double lon, int drawableId) {
		MarkerOptions markerOptions = new MarkerOptions()
				.position(new LatLng(lat, lon))
				.title(title);
		markerOptions.icon(BitmapDescriptorFactory.fromResource(drawableId));
		return googleMap.addMarker(markerOptions);
	}
	
	/**
	 * 구글지도화면의 주소를 위도경도와 Zoom값에 의해 바꾼다.
	 * 처음 설정된 위치는 기지위치로 보관된다.
	 * @param latlng 바꾸고자 하는 LatLng객체
	 * @param zoom 바꾸고자 하는 Zoom해상도
	 */
	public void setLocation(LatLng latlng, int zoom) {
		// Only the first call fixes the base; later moves, including moves back to the base, leave
		// it unchanged.
		if(baseLatlng == null)
			baseLatlng = latlng;
		// The camera jumps without animation, and the int zoom widens to the float the factory
		// takes.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
	}
	
	/**
	 * 현재 구글지도화면의 중심주소 얻기
	 * @return 리용중 화면의 중심주소
	 */
	public LatLng getLocation() {
		return latlng;
	}
	
	/**
	 * 도움말 설정
	 * @param str 도움말
	 */
	public void setHelp(String str) {
		tv_help.setText(str);
	}
	
	/**
	 * Same as the String overload, for text that carries styling.
	 */
	public void setHelp(CharSequence cs) {
		tv_help.setText(cs);
	}
	
	/**
	 * 도움말 감추기
	 */
	public void hideHelp() {
		tv_help.setVisibility(View.GONE);
	}
	
	
	public void animateHelp() {
		// Moves 10 pixels down and back: a repeat count of 3 with reverse gives four 100 ms passes
		// (down, up, down, up), so the text ends where it started after 400 ms.
		TranslateAnimation ani = new TranslateAnimation(0.0f, 0.0f, 0.0f, 10.0f);
		ani.setRepeatCount(3);
		ani.setRepeatMode(Animation.REVERSE);
		ani.setDuration(100);
		tv_help.startAnimation(ani);
	}
}
