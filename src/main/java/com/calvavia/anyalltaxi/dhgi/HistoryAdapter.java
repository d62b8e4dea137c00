/*
 * Binds Place items to history rows, each with a name, an optional address, a right-hand button
 * and an optional static map image. Rows reuse views through a HistoryViewHolder kept in the view
 * tag. The two click listeners are shared by all rows and find their row from the Integer position
 * stored as the tag of the clicked button or image. Each row view that is returned is held weakly,
 * so recycle can pass the views that are still alive to RecycleEx.recursiveRecycle.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmevik.map.Place;
import com.obmevik.util.RecycleEx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends ArrayAdapter<Place> {
	/**
	 * Shared by every row. The handler reads the row position from the clicked view's Integer tag.
	 */
	private final OnClickListener btClickListener;
	private final OnClickListener ivClickListener;
	/**
	 * Gets one entry per getView call, reused views included, so the same view can appear more
	 * than once.
	 */
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

	public HistoryAdapter(Context context, ArrayList<Place> list_place, OnClickListener btClickListener, OnClickListener ivClickListener) {
		super(context, 0, list_place);

		this.btClickListener = btClickListener;
		this.ivClickListener = ivClickListener;
	}

	/**
	 * When true, each row's right button uses the close selector, otherwise the select selector.
	 * It takes effect the next time a row is bound.
	 */
	public boolean gbSetMode;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		Place p = getItem(position);
		TextView tv_name = null;
		TextView tv_address = null;
		Button bt_right = null;
		LinearLayout linear_static_map = null;
		ImageView iv_static_map = null;
		
		try {
			HistoryViewHolder holder;
			// Check if an existing view is being reused, otherwise inflate the view
			if ( convertView == null ) {
				holder = new HistoryViewHolder();
				
				// Inflated with attachToRoot false, because the list view attaches the row itself.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_history, parent, false);

				// The holder and its tag are stored only when the item is non-null.
				if ( p != null ) {
					tv_name = (TextView) convertView.findViewById(R.id.tv_history_name);
					tv_address = (TextView) convertView.findViewById(R.id.tv_history_address);
					bt_right = (Button) convertView.findViewById(R.id.bt_history_row_right);
					bt_right.setFocusable(false);
					linear_static_map = (LinearLayout) convertView.findViewById(R.id.layout_history_static_map);
					iv_static_map = (ImageView) convertView.findViewById(R.id.iv_history_static_map_center);
					
					holder.tv_name = tv_name;
					holder.tv_address = tv_address;
					holder.bt_right = bt_right;
					holder.linear_static_map = linear_static_map;
					holder.iv_static_map = iv_static_map;
					
					convertView.setTag(holder);
				}
			} else {
				holder = (HistoryViewHolder) convertView.getTag();

				tv_name = holder.tv_name;
				tv_address = holder.tv_address;
				bt_right = holder.bt_right;
				linear_static_map = holder.linear_static_map;
				iv_static_map = holder.iv_static_map;
			}
			
			if ( p != null ) {
				tv_name.setTextColor(Color.GRAY);
				tv_name.setText(p.getName());
				// An empty address hides the address line. A null address throws, is caught below,
				// and leaves the row partly bound.
				if ( p.getAddress().length() > 0 ) {
					tv_address.setText(p.getAddress());
					tv_address.setVisibility(View.VISIBLE);
				} else {			
					tv_address.setVisibility(View.GONE);
				}
				
				// A reused view drops the image of the place it showed before. A recycled bitmap
				// is skipped because drawing one throws, so the image stays empty.
				iv_static_map.setImageDrawable(null);
				// Type 10 shows the map panel with its image, type 11 loads the image but keeps
				// the panel hidden, and any other type hides the panel.
				if ( p.getType() == 10 ) {
					if ( p.getStaticMap() != null && p.getStaticMap().isRecycled() == false ) {
						iv_static_map.setImageBitmap(p.getStaticMap());
					}
					linear_static_map.setVisibility(View.VISIBLE);
				} else if ( p.getType() == 11 ) {
					if ( p.getStaticMap() != null && p.getStaticMap().isRecycled() == false ) {
						iv_static_map.setImageBitmap(p.getStaticMap());
					}
					linear_static_map.setVisibility(View.GONE);

				} else {
					linear_static_map.setVisibility(View.GONE);
				}
				
				if ( gbSetMode ) {
					bt_right.setBackgroundResource(R.drawable.bt_dialog_close_selector);
				} else {
					bt_right.setBackgroundResource(R.drawable.bt_place_row_select_selector);
				}
			}
		} catch ( Exception ex ) {
			Log.e("DEBUG", Log.getStackTraceString(ex));
		}

		
		// Tags are rewritten on every bind, so a reused row reports its current position and not
		// the one it held before.
		bt_right.setTag(Integer.valueOf(position));
		bt_right.setOnClickListener(btClickListener);
		
		iv_static_map.setTag(Integer.valueOf(position));
		iv_static_map.setOnClickListener(ivClickListener);
		
		
		// Held weakly so the adapter does not keep rows alive after the list drops them.
		mRecycleList.add(new WeakReference<View>(convertView));
		return convertView;
	}	

	public void recycle () {
		for ( WeakReference<View> ref : mRecycleList ) {
			RecycleEx.recursiveRecycle(ref.get());
		}
	}
	
	public class HistoryViewHolder {				
		public TextView tv_name;
		public TextView tv_address;
		public Button bt_right;
		public LinearLayout linear_static_map;
		public ImageView iv_static_map;
	}
}
