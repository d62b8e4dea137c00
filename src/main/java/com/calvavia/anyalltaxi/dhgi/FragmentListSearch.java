/*
 * Shows the places a search found as a list, and a tap on a row opens or closes a panel under it
 * that holds a small static map. Each map is fetched once for its place and then kept on the
 * Place. The Place type holds the state of each row: 10 means open, 11 means closed with its map
 * kept, and any other value means no map yet. onItemClick writes the tapped place and its row
 * views into shared fields, and each StaticMapListener copies them when its download starts. Taps
 * on a row's button or map image go to the PlaceEventListener or open ActivityMap, depending on
 * the requestCode the host set.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmevik.map.GoogleStaticMap;
import com.obmevik.map.GoogleStaticMapListener;
import com.obmevik.map.Place;
import com.obmevik.util.RecycleEx;

import java.util.ArrayList;

public class FragmentListSearch extends Fragment {
	private ListView listView;
	private HistoryAdapter listAdapter;
	private TextView tv_result;
	private ImageView iv_static_map;
	private LinearLayout linear_static_map;
	
	private ArrayList<Place> list_place = new ArrayList<Place>();
	private PlaceEventListener placeEventListener;
	
	/**
	 * Index of the row whose panel was last toggled; -1 means none, and changeList sets it back to
	 * -1.
	 */
	private int gnSelectedPostion = -1;
	/**
	 * Place of the last tapped row; addGoogleStaticMap and showActivityMap read it, so onItemClick
	 * must set it first.
	 */
	private Place selectedPlace;
	/**
	 * Set by the host; it decides what a tap on the map image does and which map request code
	 * showActivityMap sends.
	 */
	public int requestCode;
	
	/**
	 * Full size in pixels, set by the host before any map fetch; addGoogleStaticMap scales it
	 * down.
	 */
	public int staticMapWidth;
	public int staticMapHeight;
	
	public void setPlaceEventListener(PlaceEventListener placeEventListener) {
		this.placeEventListener = placeEventListener;
	}
	
	private final View.OnClickListener btClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is unboxed as an Integer row position, and the place is looked up in
			// list_place by that index.
			int pos = (Integer)v.getTag();
			if(placeEventListener != null)
				placeEventListener.onSelectedPlace(list_place.get(pos));
		}
	};
	
	/**
	 * 정적지도 클릭시 처리하는 이벤트리스너
	 * requestCode가 3, 4가 아니면 지도화면으로 넘어간다.
	 */
	final View.OnClickListener ivClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(requestCode == Const.REQUEST_CODE_MAP_START || 
					requestCode == Const.REQUEST_CODE_MAP_END) {
				// Only these two codes report the tapped row's place; any other code opens
				// ActivityMap for selectedPlace, the last row tapped, not the tag position.
				int pos = (Integer)v.getTag();
				if(placeEventListener != null)
					placeEventListener.onSelectedStaticMap(list_place.get(pos));
			}
			else
				showActivityMap();
		}
	};
	
	/**
	 * 구글정적지도 이미지를 받아 선택된 항목에 표시하는 리스너
	 */
	private class StaticMapListener implements GoogleStaticMapListener {
		// Each download keeps the place and row views of the click that started it, so a result
		// that arrives after another row was clicked is stored on and shown in its own row.
		private final Place selectedPlace = FragmentListSearch.this.selectedPlace;
		private final ImageView iv_static_map = FragmentListSearch.this.iv_static_map;
		private final LinearLayout linear_static_map = FragmentListSearch.this.linear_static_map;
		
		@Override
		public void onResult(Bitmap bmp) {
			// Storing the bitmap on the Place lets a later tap on a closed row open it again
			// without another download.
			selectedPlace.setStaticMap(bmp);
			
			// 메모리 회수
			Drawable drawable = iv_static_map.getDrawable();
			// The bitmap shown before is recycled, since the view is about to take the new one.
			if(drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				bitmap.recycle();
				drawable.setCallback(null);
			}
			
			iv_static_map.setImageBitmap(bmp);
			
			// A result that arrives after the screen was left has no activity; the map stays on
			// its place.
			if(getActivity() == null)
				return;
			// 리스트뷰 스크롤
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A row closed while its map was loading stays closed.
					linear_static_map.setVisibility(selectedPlace.getType() == 10 ? View.VISIBLE : View.GONE);
					// If the scroll size were 2 with 10 places, row 3 is below 8, so the list
					// glides to row 5 and the opened panel comes into view; row 9 is not below 8,
					// so it is selected directly.
					if(gnSelectedPostion < list_place.size() - Const.LIST_AUTO_SCROLL_SIZE)
						listView.smoothScrollToPosition(gnSelectedPostion + Const.LIST_AUTO_SCROLL_SIZE);
					else {
						listView.requestFocusFromTouch();
						listView.setSelection(gnSelectedPostion);
					}
				}
			});
			
		}
		
		@Override
		public void exceptionOccured(Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
			// No map came, so the next click on the row fetches it again.
			selectedPlace.setType(0);
		}
		
		@Override
		public void cancelled() {
			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_search, container, false);
		listView = (ListView) view.findViewById(R.id.list_search);
		tv_result = (TextView) view.findViewById(R.id.tv_list_search);
		tv_result.setText(getString(R.string.search_result));
		tv_result.setTextColor(Color.GRAY);
		tv_result.setVisibility(View.GONE);
		

		// The adapter gets both tap listeners so it can attach them to each row's button and map
		// image.
		listAdapter = new HistoryAdapter(getActivity(), list_place, btClickListener, ivClickListener);
		listView.setAdapter(listAdapter);
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			

			/**
			 * 해당 아이템 선택시 처리하는 이벤트리스너
			 * 
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener hears of every tap before the row's panel is toggled.
				if(placeEventListener != null)
					placeEventListener.onSelectPlace(position);
				
				HistoryAdapter.HistoryViewHolder holder = (HistoryAdapter.HistoryViewHolder)view.getTag();
				
				// A tap on another row first marks the earlier row closed with 11; a tap on the
				// same row only toggles it.
				if(gnSelectedPostion != position && gnSelectedPostion >= 0) {
					// 이전에 선택한 항목의 구글정적지도 닫기
					
					list_place.get(gnSelectedPostion).setType(11);
					// For a row that is off screen, this is a view the adapter builds afresh, not
					// one that is on screen.
					View last_view = getViewByPosition(listView, gnSelectedPostion);
					if(last_view != null){
						HistoryAdapter.HistoryViewHolder last_holder = (HistoryAdapter.HistoryViewHolder)last_view.getTag();
						last_holder.linear_static_map.setVisibility(View.GONE);
					}
				}
				gnSelectedPostion = position;
				selectedPlace = list_place.get(position);
				if(list_place.get(position).getType() == 10) {
					// 현재 그 항목의 정적지도가 열려있은 경우
					list_place.get(position).setType(11);
					holder.linear_static_map.setVisibility(View.GONE);
				} else if(list_place.get(position).getType() == 11) {
					// 현재 그 항목의 정적지도가 닫혀있은 경우
					linear_static_map = holder.linear_static_map;
					iv_static_map = holder.iv_static_map;
					
					list_place.get(position).setType(10);
					holder.linear_static_map.setVisibility(View.VISIBLE);
					
					// 리스트뷰 스크롤
					if(position < list_place.size() - Const.LIST_AUTO_SCROLL_SIZE)
						listView.smoothScrollToPosition(position + Const.LIST_AUTO_SCROLL_SIZE);
					else {
						listView.requestFocusFromTouch();
						listView.setSelection(position);
					}
				} else {
					// 구글정적지도가 존재하지 않은 경우
					// 구글정적지도 얻고 열기
					linear_static_map = holder.linear_static_map;
					iv_static_map = holder.iv_static_map;
					list_place.get(position).setType(10);
					
					addGoogleStaticMap();
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		if(listAdapter != null) {
			listAdapter.recycle();
		}
		// 뷰안의 모든 자원을 회수한다.
		RecycleEx.recursiveRecycle(getActivity().getWindow().getDecorView());
		
		super.onDestroy();
	}
	
	/**
	 * 위치에 해당하는 항목 view를 얻는다. 화면에 보이지 않으면 아답터에서 새로 만든다.
	 */
	public View getViewByPosition(ListView listView, int pos) {
	    // Visible rows are children 0 to childCount-1, counted from the first visible position;
	    // with rows 4 to 9 on screen, position 6 is child 2.
	    final int firstListItemPosition = listView.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	    if (pos < firstListItemPosition || pos > lastListItemPosition ) {
	        return listView.getAdapter().getView(pos, null, listView);
	    } else {
	        final int childIndex = pos - firstListItemPosition;
	        return listView.getChildAt(childIndex);
	    }
	}
	
	/**
	 * 검색결과 목록을 바꾼다.
	 * @param list_place
	 */
	public void changeList(ArrayList<Place> list_place) {
		// The old rows are dropped first, then the new ones are added one by one and announced
		// with a single change notice.
		listAdapter.clear();
		listAdapter.notifyDataSetInvalidated();
		// The new places have no selected row yet.
		gnSelectedPostion = -1;
		
		for(int i = 0; i < list_place.size(); i++) {
			listAdapter.add(list_place.get(i));
		}
		listAdapter.notifyDataSetChanged();
		// An empty result shows the result text instead of a blank list.
		if(list_place.size() == 0)
			tv_result.setVisibility(View.VISIBLE);
		else
			tv_result.setVisibility(View.GONE);
	}
	
	private void showActivityMap() {
		Intent intent = new Intent(getActivity(), ActivityMap.class);
		intent.putExtra("place", selectedPlace);
		intent.putExtra("addSearch", false);
		// Only the two place codes lead to a map request; any other code starts nothing.
		if(requestCode == Const.REQUEST_CODE_PLACE_START) {
			intent.putExtra("requestCode", Const.REQUEST_CODE_MAP_START);
			getActivity().startActivityForResult(intent, Const.REQUEST_CODE_MAP_START);
		}else if(requestCode == Const.REQUEST_CODE_PLACE_END) {
			intent.putExtra("requestCode", Const.REQUEST_CODE_MAP_END);
			getActivity().startActivityForResult(intent, Const.REQUEST_CODE_MAP_END);
		}
	}
	
	private void addGoogleStaticMap() {
		// The cast drops the fraction, so 1081 scaled by 0.3 gives 324.
		int width = (int)(staticMapWidth *  Const.STATIC_MAP_DEFAULT_ZOOM); // 30%를 차지
		int height = (int)(staticMapHeight *  Const.STATIC_MAP_DEFAULT_ZOOM); // 30%를 차지
		GoogleStaticMap googleStaticMap = new GoogleStaticMap();			
		googleStaticMap.setListener(new StaticMapListener());	
		// Coordinates, zoom, size and a colour string reach the downloader as text, in that order;
		// the new listener has already copied selectedPlace and the row views.
		googleStaticMap.execute("" + selectedPlace.getLatitude(), "" + selectedPlace.getLongitude(), "" + Const.MAP_DEFAULT_ZOOM, "" + width, "" + height, getString(R.string.string_color_hex));
		
	}
}
