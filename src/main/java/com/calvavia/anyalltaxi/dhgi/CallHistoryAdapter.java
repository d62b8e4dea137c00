/*
 * Adapts a list of CalvaviaCall entries to rows of row_call_history, showing each call's date in
 * red and its HTML history text in dark grey. Row views are reused through a CallHistoryViewHolder
 * stored as the view's tag. Every row's button shares one click listener supplied by the caller
 * and carries its row position as its tag, so the listener can tell which call was pressed. Each
 * view returned is also tracked weakly, so recycle() can pass them all to RecycleEx.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obmevik.util.RecycleEx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallHistoryAdapter extends ArrayAdapter<CalvaviaCall> {
	private List<WeakReference<View>> mRecycleList = null;
	
	private final View.OnClickListener btClickListener;
	
	public CallHistoryAdapter(Context context, ArrayList<CalvaviaCall> list_call, View.OnClickListener onClickListener) {		
		// The layout id 0 goes unused because getView inflates the row layout itself.
		super(context, 0, list_call);
		
		mRecycleList = new ArrayList<WeakReference<View>>();
		
		btClickListener = onClickListener;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CalvaviaCall call = getItem(position);
		
		TextView tv_date = null;
		TextView tv_place = null;
		Button bt_call = null;
		
		try {
			if(convertView == null)	{
				CallHistoryViewHolder holder = new CallHistoryViewHolder();
				
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_call_history, parent, false);			
				
				if(call != null) {
					tv_date = (TextView)convertView.findViewById(R.id.tv_call_history_date);
					tv_place = (TextView)convertView.findViewById(R.id.tv_call_history_place);
					bt_call = (Button)convertView.findViewById(R.id.bt_call_history_call);
					// A non-focusable button lets the list row itself still receive item clicks.
					bt_call.setFocusable(false);
				
					holder.tv_date = tv_date;
					holder.tv_place = tv_place;
					holder.bt_call = bt_call;
					convertView.setTag(holder);
				}
			}
			else	{
				CallHistoryViewHolder holder = (CallHistoryViewHolder)convertView.getTag();
				
				tv_date = holder.tv_date;
				tv_place = holder.tv_place;
				bt_call = holder.bt_call;
			}
			
			if(call != null) {
				tv_date.setTextColor(Color.RED);
				tv_date.setText(call.date);
				tv_place.setTextColor(Color.DKGRAY);
				tv_place.setText(Html.fromHtml(call.history));
			}			
		}
		catch(Exception e) {
			Log.e("DEBUG", Log.getStackTraceString(e));
		}
		
		if(bt_call != null) {
			bt_call.setTag(position);
			bt_call.setOnClickListener(btClickListener);
		}
		
		// One entry is added per getView call, so a reused view can be listed more than once.
		mRecycleList.add(new WeakReference<View>(convertView));
		
		return convertView;
	}
	
	/**
	 * Entries whose views have already been collected yield null from ref.get().
	 */
	public void recycle() {
		for(WeakReference<View> ref : mRecycleList) {
			RecycleEx.recursiveRecycle(ref.get());
		}
	}
	
	public class CallHistoryViewHolder {
		public TextView tv_date;	
		public TextView tv_place;
		public Button bt_call;		
	}
}
