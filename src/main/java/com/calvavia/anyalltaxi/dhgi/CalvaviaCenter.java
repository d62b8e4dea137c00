/*
 * Parcelable record holding an id, phone number, name, address parts, IP and port, and a distance
 * value, all defaulting to zero or empty. writeToParcel and readFromParcel move the nine fields in
 * one shared order that both methods must keep.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.os.Parcel;
import android.os.Parcelable;

public class CalvaviaCenter implements Parcelable{
	public int rid = 0;
    public String phone_number = "";
	public String name = "";
	public String si = "";
	public String gu = "";
	public String dong = "";    
	public String ip = "";
	public int port = 0;	
	/**
	 * Not computed in this class; whatever value the creator sets travels with the parcel.
	 */
	public int distance = 0;
	
	public CalvaviaCenter() {
	}
	
	public CalvaviaCenter(Parcel source) {
		readFromParcel(source);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeInt(rid);
		dest.writeString(phone_number);
		dest.writeString(name);
		dest.writeString(si);
		dest.writeString(gu);
		dest.writeString(dong);
		dest.writeString(ip);
		dest.writeInt(port);
		dest.writeInt(distance);
	}

	public static final Parcelable.Creator<CalvaviaCenter> CREATOR = new Parcelable.Creator<CalvaviaCenter>() {
        @Override
        public CalvaviaCenter createFromParcel(Parcel source) {
            return new CalvaviaCenter(source);
        }
  
        @Override
        public CalvaviaCenter[] newArray(int size) {
            return new CalvaviaCenter[size];
        }
	};

	/**
	 * Reads back in writeToParcel's order; a field added to one method must be added at the same
	 * position in the other.
	 */
	private void readFromParcel(Parcel source) {		
		rid = source.readInt();
		phone_number = source.readString();
		name = source.readString();
		si = source.readString();
		gu = source.readString();
		dong = source.readString();
		ip = source.readString();
		port = source.readInt();
		distance = source.readInt();
	}
}
