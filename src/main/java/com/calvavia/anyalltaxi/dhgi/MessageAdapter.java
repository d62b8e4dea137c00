/*
 * Binds ChatMessage items to chat bubble rows. The item's me flag decides whether a row is
 * right-aligned with the right icon, or left-aligned with the left icon, which shows the picture
 * passed to the constructor. Rows reuse views through a MessageViewHolder that caches only the
 * text view. Each returned row is held weakly, so recycle can pass the rows that are still alive
 * to RecycleEx.recursiveRecycle.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmevik.util.RecycleEx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<ChatMessage> {
	
	/**
	 * Image shown in the left icon of messages where me is false. It may be null, and then the
	 * icon keeps its layout image.
	 */
	private Bitmap picture;
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

	public MessageAdapter(Context context, ArrayList<ChatMessage> list_message, Bitmap bitmap) {
		super(context, 0, list_message);
		picture = bitmap;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		ChatMessage chat = getItem(position);
		TextView tv_message = null;
		// These layouts are looked up again on each bind, since the holder caches only the text
		// view.
		LinearLayout layout_row;
		LinearLayout layout_message;
		
		try {
			MessageViewHolder holder;
			// Check if an existing view is being reused, otherwise inflate the view
			if ( convertView == null ) {
				holder = new MessageViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_message, parent, false);

				if ( chat != null ) {
					tv_message = (TextView) convertView.findViewById(R.id.tv_message);
							
					holder.tv_message = tv_message;
					
					convertView.setTag(holder);
				}
			} else {
				holder = (MessageViewHolder) convertView.getTag();
				
				tv_message = holder.tv_message;
			}

			if ( chat != null ) {
				layout_row = (LinearLayout) convertView.findViewById(R.id.layout_row);
				layout_message = (LinearLayout) convertView.findViewById(R.id.layout_message);

				// Every visual property is set on both branches, so a reused row never keeps the
				// alignment or icons of the message it showed before.
				if ( chat.me ) {
					layout_row.setGravity(Gravity.RIGHT);
					layout_message.setGravity(Gravity.RIGHT);
					tv_message.setBackgroundResource(R.drawable.bg_dialog_message_right);
					convertView.findViewById(R.id.iv_message_left).setVisibility(View.GONE);
					convertView.findViewById(R.id.iv_message_right).setVisibility(View.VISIBLE);
				} else {
					layout_row.setGravity(Gravity.LEFT);
					layout_message.setGravity(Gravity.LEFT);
					tv_message.setBackgroundResource(R.drawable.bg_dialog_message_left);
					ImageView iv_message_left = (ImageView) convertView.findViewById(R.id.iv_message_left);
					iv_message_left.setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.iv_message_right).setVisibility(View.GONE);
					
					if ( picture != null ) {
						iv_message_left.setImageBitmap(picture);
					}
				}
				tv_message.setTextColor(Color.DKGRAY);
				tv_message.setText(chat.message);
			}
		} catch ( Exception ex ) {
			Log.e("DEBUG", Log.getStackTraceString(ex));
		}
		
		// Gets one entry per getView call, so a reused view can be listed more than once.
		mRecycleList.add(new WeakReference<View>(convertView));
		return convertView;
	}	
	
	public void recycle () {
		for ( WeakReference<View> ref : mRecycleList ) {
			RecycleEx.recursiveRecycle(ref.get());
		}
	}
	
	public class MessageViewHolder {				
		public TextView tv_message;
	}	
}
