/*
 * Keeps a list of at most 15 places in a JSON file and shows it in a ListView, where a tapped row
 * opens a static map image under it. loadPlace rebuilds the rows from the file. addPlace moves or
 * inserts a place at the top, trims the list and writes it back through savePlace and
 * makeJsonString. A row tap toggles that row's map panel using the place's type, and fetches the
 * image once through GoogleStaticMap, whose StaticMapListener draws the bitmap into the row it was
 * started for. The host activity must implement OnHistoryCreatedListener and is told once the view
 * exists, because loadPlace, setMode and updateUi all need the adapter and views built in
 * onCreateView.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavia.anyalltaxi.dhgi.HistoryAdapter.HistoryViewHolder;
import com.obmevik.map.GoogleStaticMap;
import com.obmevik.map.GoogleStaticMapListener;
import com.obmevik.map.Place;
import com.obmevik.util.FileManager;
import com.obmevik.util.RecycleEx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentListHistory extends Fragment {
	private TextView		tv_result;
	
	private ListView		listView;
	private HistoryAdapter	listAdapter;

	/**
	 * Set by the owner. It picks the start or end variant in showActivityMap and decides what a
	 * map image tap does.
	 */
	public int	requestCode;
	private LinearLayout	linear_static_map;
	private ImageView		iv_static_map;
	/**
	 * Set by the owner before any map is fetched. addGoogleStaticMap scales both by
	 * STATIC_MAP_DEFAULT_ZOOM and truncates the result to int.
	 */
	public int				staticMapWidth, staticMapHeight;

	private ArrayList<Place> list_place = null;
	
	public boolean	gbSetMode;
	/**
	 * Index of the row whose map was last opened or fetched, or -1 for none. Deletions in
	 * btClickListener keep it aligned, and StaticMapListener scrolls by it.
	 */
	private int		gnSelectedPostion = -1;
	/**
	 * The last tapped place, null until a row is tapped. showActivityMap sends it, and each
	 * StaticMapListener copies it when created.
	 */
	private Place	selectedPlace;

	public interface OnHistoryCreatedListener {
		public void onHistoryCreated();
	}

	private OnHistoryCreatedListener onHistoryCreatedListener;
	private PlaceEventListener placeEventListener;
	
	public void setPlaceEventListener(PlaceEventListener placeEventListener) {
		this.placeEventListener = placeEventListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_history,
				container, false);

		listView = (ListView) view.findViewById(R.id.list_history);
		tv_result = (TextView) view.findViewById(R.id.tv_list_history);
		
		tv_result.setText(getString(R.string.history_result));
		tv_result.setTextColor(Color.GRAY);
		tv_result.setVisibility(View.GONE);
		
		list_place = new ArrayList<Place>();
		listAdapter = new HistoryAdapter(getActivity(), list_place,
				btClickListener, ivClickListener);
		listView.setAdapter(listAdapter);
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (placeEventListener != null) {
					placeEventListener.onSelectPlace(position);
				}
				
				HistoryViewHolder holder = (HistoryViewHolder) view.getTag();
				
				// Tapping a different row first closes the previously opened one. For a row off
				// screen, getViewByPosition returns a fresh view, so hiding its panel changes
				// nothing on screen and only the stored type changes.
				if (gnSelectedPostion != position && gnSelectedPostion >= 0) {
					// 맵 API로 불러온 지도가 있다면 지워준다.
	    			list_place.get(gnSelectedPostion).setType(11);
	    			View last_view = getViewByPosition(listView, gnSelectedPostion);
	    			if(last_view != null) {
		        		HistoryViewHolder last_holder = (HistoryViewHolder) last_view.getTag();
		            	last_holder.linear_static_map.setVisibility(View.GONE);
	        		}
				}
				
				gnSelectedPostion = position;
				selectedPlace = list_place.get(position);

				// The place's type drives a three-way toggle. Type 10 means the panel is open, so
				// it is closed and set to 11. Type 11 means a loaded map was closed, so it is
				// reopened without a fetch. Any other value means there is no map yet, so the row
				// is marked 10 and the map is fetched. For example, three taps on a new row fetch,
				// then close, then reopen.
				if (list_place.get(position).getType() == 10) {
					// 맵 API로 불러온 지도 지워준다.
					list_place.get(position).setType(11);
					holder.linear_static_map.setVisibility(View.GONE);
				} else if (list_place.get(position).getType() == 11) {
					
					linear_static_map  = holder.linear_static_map;
					iv_static_map = holder.iv_static_map;
					
					list_place.get(position).setType(10);
					holder.linear_static_map.setVisibility(View.VISIBLE);
					// Scrolls so the opened panel comes into view. For example, with 10 rows and a
					// scroll size of 2, tapping row 5 smooth-scrolls to row 7, while tapping row 8
					// or 9 selects the row itself.
					if (position < list_place.size() - Const.LIST_AUTO_SCROLL_SIZE) {
						listView.smoothScrollToPosition(position + Const.LIST_AUTO_SCROLL_SIZE);
					} else {
						listView.requestFocusFromTouch();
						listView.setSelection(position);
					}
				} else {
					// These row views must be set before addGoogleStaticMap, because the listener
					// it creates copies them at that moment.
					linear_static_map  = holder.linear_static_map;
					iv_static_map = holder.iv_static_map;
					
					// The row is marked open before the fetch, so a tap while it loads takes the
					// close branch.
					list_place.get(position).setType(10);
					addGoogleStaticMap();
				}
			}
		});
		
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here at attach time, with the
			// activity named in the message.
			onHistoryCreatedListener = (OnHistoryCreatedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHistoryCreatedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onActivityCreated runs after onCreateView, so the host can now call loadPlace, setMode
		// or updateUi on a built view.
		if (onHistoryCreatedListener != null) {
			onHistoryCreatedListener.onHistoryCreated();
		}
	}

	@Override
	public void onDestroy() {
		if (listAdapter != null) {
			listAdapter.recycle();
		}
		// This gets the activity's whole decor view, not just this fragment's view.
		RecycleEx.recursiveRecycle(getActivity().getWindow().getDecorView());
		
		super.onDestroy();
	}
	

	/**
	 * 리스트의 특정 position 번째 view 반환. (화면에 보이면 그 view, 아니면 어댑터로 새로 만든 view)
	 * @param listView
	 * @param position
	 * @return
	 */
	public View getViewByPosition(ListView listView, int position) {
		// Visible rows run from the first visible position across getChildCount children. For
		// example, a first visible position of 4 with 6 children covers rows 4 to 9. Position 7
		// then returns child 3, while position 12 gets a new view that the adapter builds without
		// a recycled view and that is not attached to the list.
		int firstListItemPosition = listView.getFirstVisiblePosition();
		int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;

		if (position < firstListItemPosition
				|| position > lastListItemPosition) {
			// This means the listview does not display this item right now
			return listView.getAdapter()
					.getView(position, null, listView);
		} else {
			final int childIndex = position - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}
	

	private void showActivityMap() {
		Intent intent = new Intent(getActivity(), ActivityMap.class);

		intent.putExtra("place", selectedPlace);
		intent.putExtra("addSearch", false);
		// Only the two place request codes start ActivityMap. Each maps to its map request code,
		// which is also sent as an extra, and any other value starts nothing.
		if (requestCode == Const.REQUEST_CODE_PLACE_START) {
			intent.putExtra("requestCode", Const.REQUEST_CODE_MAP_START);
			getActivity().startActivityForResult(intent, Const.REQUEST_CODE_MAP_START);
		} else if (requestCode == Const.REQUEST_CODE_PLACE_END) {
			intent.putExtra("requestCode", Const.REQUEST_CODE_MAP_END);
			getActivity().startActivityForResult(intent, Const.REQUEST_CODE_MAP_END);
		}
	}


	public int getItemCount() {
		return list_place.size();
	}
	
	public void setMode(boolean setMode) {
		gbSetMode = setMode;
		// The adapter keeps its own copy of the flag, so both are set before the rows are redrawn.
		listAdapter.gbSetMode = setMode;
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The empty-result text shows only while the list is empty. Nothing here calls this, so the
	 * owner must call it after loading or changing the list.
	 */
	public void updateUi() {
		if (list_place.size() == 0) {
			tv_result.setVisibility(View.VISIBLE);
		} else {
			tv_result.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * Expects the file to hold a String of the form {"list":[...]} whose entries carry name,
	 * newAddress, address, latitude and longitude. Each entry becomes a Place numbered by its
	 * index.
	 */
	public void loadPlace(String fileName) {
		// 기존 객체 제거
		listAdapter.clear();
		// The rows were emptied just above, so any failed read below leaves an empty list rather
		// than the old one.
		listAdapter.notifyDataSetInvalidated();

		try {
			String rawString = (String) FileManager.readObject(getActivity().getApplicationContext(), fileName);
            if (rawString != null) {
            	try {
	                JSONArray array = new JSONObject(rawString)
	                        .getJSONArray("list");
	                
	                Log.d("DEBUG","array.length() = "+array.length());
	
	                if (array.length() > 0) {
	                    for (int i = 0; i < array.length(); i++) {
	                    	JSONObject obj = array.getJSONObject(i);
	                    	
	                    	// Coordinates are read with getString and then parsed, which accepts
	                    	// the numbers makeJsonString writes, since getString turns a number
	                    	// into its text. A bad entry throws and ends the loop, and the entries
	                    	// before it are kept.
	                    	Place p = new Place(0, i, 
	                    			obj.getString("name"), obj.getString("newAddress"), obj.getString("address"),
	                    			Double.parseDouble(obj.getString("latitude")), Double.parseDouble(obj.getString("longitude")));
	                    	listAdapter.add(p);
	                    }
	                    listAdapter.notifyDataSetChanged();
	                }
            	} catch (Exception e) {
            		Log.e("DEBUG", Log.getStackTraceString(e));
            	}
            }
		} catch (FileNotFoundException e) {
			// 저장된 기록이 없으면 빈 리스트로 둔다.
		} catch (IOException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		} catch (ClassNotFoundException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
    }
	
	
	/**
	 * Two places count as the same when their names match. For example, with [A, B, C], adding B
	 * gives [B, A, C]. Adding A returns at once, keeping the stored A and writing nothing. Adding
	 * a new place to 15 entries drops the last one. Only the first match is removed.
	 */
	public void addPlace(String fileName, Place p) {
		// 기존 리스트에서 지워준다
		for ( int i=0; i<list_place.size(); i++) {
			Log.d("DEBUG", i + " = " + list_place.get(i).getName());
			if (list_place.get(i).getName().equals( p.getName() )) {
				// 이미 맨 위에 있으면 그대로 둔다
				if (i == 0) {
					return;
				}
				list_place.remove(i);
				break;
			}
		}
		list_place.add(0, p);
		// 15개를 넘는 검색리스트는 저장되지 않게
		while (list_place.size() > 15) {
			list_place.remove( list_place.size() - 1 );
		}
		savePlace( fileName );
	}
	
	
	/**
	 * Overwrites the file with the whole current list. A write error is only logged.
	 */
	public void savePlace(String fileName) {
		try {
			String rawString = makeJsonString();
			FileManager.writeObject(getActivity().getApplicationContext(), fileName, rawString);
		} catch (IOException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Builds {"list":[...]} with one object per place, in list order. If a put fails, the outer
	 * object stays empty and "{}" is returned. loadPlace later logs the missing list and shows no
	 * entries.
	 */
	private String makeJsonString() {
		JSONObject jsonObject = new JSONObject();
		JSONArray arrayJson = new JSONArray();

		try {
			for (int i = 0; i < list_place.size(); i++) {
				Place p = list_place.get(i);
				JSONObject json = new JSONObject();
				json.put("name", p.getName());
				json.put("newAddress", p.getNewAddress());
				json.put("address", p.getAddress());
				json.put("latitude", p.getLatitude());
				json.put("longitude", p.getLongitude());
				arrayJson.put(json);
			}
			jsonObject = new JSONObject()
					.put("list", arrayJson);
		} catch (JSONException e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
		return jsonObject.toString();
	}
	

	/**
	 * 구글 맵 Static API로 지도 이미지를 받아와서 표시.
	 */
	private class StaticMapListener implements GoogleStaticMapListener {
		// Each download keeps the place and row views of the tap that started it, so a result
		// that arrives after another row was tapped is stored on and drawn into its own row.
		private final Place				selectedPlace		= FragmentListHistory.this.selectedPlace;
		private final LinearLayout		linear_static_map	= FragmentListHistory.this.linear_static_map;
		private final ImageView			iv_static_map		= FragmentListHistory.this.iv_static_map;

		@Override
		public void onResult(Bitmap bitmap) {
			// The bitmap is kept on the captured place as well as shown in the row.
			selectedPlace.setStaticMap(bitmap);
			

			// The image view's previous bitmap is recycled before it is replaced, so that bitmap
			// must not be drawn anywhere else afterwards.
			Drawable d = iv_static_map.getDrawable();
			if (d instanceof BitmapDrawable) {  
			    Bitmap old = ((BitmapDrawable) d).getBitmap();  
			    old.recycle();  
			    d.setCallback(null);  
			}
			
			iv_static_map.setImageBitmap(bitmap);
			
			// A result that arrives after the screen was left has no activity; the map stays on
			// its place.
			if (getActivity() == null) {
				return;
			}
			// Visibility and scrolling are posted to the UI thread, with the same two-rows-ahead
			// rule based on gnSelectedPostion. A row closed while its map was loading stays closed.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					linear_static_map.setVisibility(selectedPlace.getType() == 10 ? View.VISIBLE : View.GONE);
					// gnSelectedPostion is read when this runs, not when the fetch began, so the
					// scroll follows the most recently tapped row.
					if (gnSelectedPostion < list_place.size() - Const.LIST_AUTO_SCROLL_SIZE) {
						listView.smoothScrollToPosition(gnSelectedPostion + Const.LIST_AUTO_SCROLL_SIZE);
					} else {
						listView.requestFocusFromTouch();
						listView.setSelection(gnSelectedPostion);
					}
				}
			});
		}

		@Override
		public void cancelled() {
		}

		@Override
		public void exceptionOccured(Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
			// No map came, so the next tap on the row fetches it again.
			selectedPlace.setType(0);
		}
	}
	
	/**
	 * Requests a map centred on selectedPlace. The listener created here takes that place and the
	 * current row views. The task arguments are strings, in the order latitude, longitude, zoom,
	 * width, height and colour.
	 */
	private void addGoogleStaticMap() {
		int zoom = Const.MAP_DEFAULT_ZOOM;

		int width = (int) (staticMapWidth * Const.STATIC_MAP_DEFAULT_ZOOM);
		int height = (int) (staticMapHeight * Const.STATIC_MAP_DEFAULT_ZOOM);

		GoogleStaticMap googleStaticMap = new GoogleStaticMap();
		googleStaticMap.setListener(new StaticMapListener());

		// AsyncTask를 이용해서 좌표, 줌, 크기, 색상을 전달
		googleStaticMap.execute("" + selectedPlace.getLatitude(),
						"" + selectedPlace.getLongitude(),
						"" + zoom, "" + width, "" + height,
						getString(R.string.string_color_hex));
	}
	
	

	final OnClickListener btClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The row tag holds the item position. In set mode the row is deleted and the new
			// count is reported; the size check skips stale positions. The open row's index moves
			// up with the rows below the deleted one, and is dropped when that row is deleted.
			int position = (int) v.getTag();

			if (gbSetMode == true) {
				if (list_place.size() > position) {
					list_place.remove(position);
					if (gnSelectedPostion == position) {
						gnSelectedPostion = -1;
					} else if (gnSelectedPostion > position) {
						gnSelectedPostion--;
					}
					listAdapter.notifyDataSetChanged();
					if (placeEventListener != null) {
						placeEventListener.onDeletedPlace(list_place.size());
					}
				}
			} else {
				if (placeEventListener != null) {
					// Outside set mode there is no size check, so the position from the tag is
					// used as it is.
					placeEventListener.onSelectedPlace(list_place.get(position));
				}
			}
		}
	};

	final OnClickListener ivClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// In the two map request modes, the tapped image's own place is reported. Otherwise
			// ActivityMap opens for selectedPlace, which is the last tapped row.
			if (requestCode == Const.REQUEST_CODE_MAP_START
					|| requestCode == Const.REQUEST_CODE_MAP_END) {
				int position = (int) v.getTag();
				
				if (placeEventListener != null) {
					placeEventListener.onSelectedStaticMap(list_place.get(position));
				}

			} else {
				showActivityMap();
			}
		}
	};
}
