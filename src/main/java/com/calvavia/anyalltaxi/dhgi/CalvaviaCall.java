/*
 * Carries one call's data between activities as a Parcelable: its ids, coordinates, address parts,
 * display text, timestamps, phone numbers and car number. writeToParcel and readFromParcel handle
 * the fields in the same fixed order, and the two must keep that order for the data to come back
 * intact. setX and setY keep each coordinate both as text and as a rounded integer. getDistance
 * computes a scaled straight-line distance between two such integer points.
 */
package com.calvavia.anyalltaxi.dhgi;

import android.os.Parcel;
import android.os.Parcelable;

public class CalvaviaCall implements Parcelable{
	public int id;
	public int category;
	
	public byte result;
	public byte min;
	
	public String px;
	public String py;
	public int nx;
	public int ny;
	
	public String si = "";
	public String gu = "";
	public String dong = "";
	public String detail = "";
	
	public String message = "";
	public String date = "";
	public String history = "";
	
	/**
	 * Stored as ints; ActivitySafe treats runDate as seconds and multiplies it by 1000 for
	 * Calendar.
	 */
	public int regDate;
	public int setDate;
	public int runDate;
	public int doneDate;
	
	public int customerPhoneNumber;
	public int customerVirtualNumber;
	public int driverPhoneNumber;
	
	public String carNumber = "";
	public String dbName = "";
	
	public CalvaviaCall(double px, double py) {
	}
	
	public CalvaviaCall() {		
	}
	
	public CalvaviaCall(Parcel source) {
		readFromParcel(source);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(category);
			
		dest.writeByte(result);
		dest.writeByte(min);
		
		dest.writeString(px);
		dest.writeString(py);
		dest.writeInt(nx);
		dest.writeInt(ny);
		
		dest.writeString(si);
		dest.writeString(gu);
		dest.writeString(dong);
		dest.writeString(detail);
		
		dest.writeString(message);
		dest.writeString(date);
		dest.writeString(history);
		
		dest.writeInt(regDate);
		dest.writeInt(setDate);
		dest.writeInt(runDate);
		dest.writeInt(doneDate);
		
		dest.writeInt(customerPhoneNumber);
		dest.writeInt(customerVirtualNumber);
		dest.writeInt(driverPhoneNumber);
		
		dest.writeString(carNumber);
		dest.writeString(dbName);
	}

	public static final Parcelable.Creator<CalvaviaCall> CREATOR = new Parcelable.Creator<CalvaviaCall>() {
        @Override
        public CalvaviaCall createFromParcel(Parcel source) {
            return new CalvaviaCall(source);
        }
  
        @Override
        public CalvaviaCall[] newArray(int size) {
            return new CalvaviaCall[size];
        }
	};

	/**
	 * Reads exactly the types written by writeToParcel, in its order; a new field has to be added
	 * at the same position in both methods.
	 */
	private void readFromParcel(Parcel source) {
		id = source.readInt();
		category = source.readInt();
		
		result = source.readByte();
		min = source.readByte();
		
		px = source.readString();
		py = source.readString();
		nx = source.readInt();
		ny = source.readInt();
		
		si = source.readString();
		gu = source.readString();
		dong = source.readString();
		detail = source.readString();
		
		message = source.readString();
		date = source.readString();
		history = source.readString();
		
		regDate = source.readInt();
		setDate = source.readInt();
		runDate = source.readInt();
		doneDate = source.readInt();
		
		customerPhoneNumber = source.readInt();
		customerVirtualNumber = source.readInt();
		driverPhoneNumber = source.readInt();
		
		carNumber = source.readString();
		dbName = source.readString();
	}
	
	/**
	 * nx is x × 3,600,000 with 0.5 added before the int cast, e.g. 127.5 gives 459,000,000. For
	 * positive x this rounds half up; for negative x the cast truncates toward zero; results past
	 * the int range clamp at its limits.
	 */
	public void setX(double x) {
		px = "" + x;		
		nx =  (int)((x * 3600 * 1000) + 0.5);
	}
	
	public void setY(double y) {
		py = "" + y;
		ny =  (int)((y * 3600 * 1000) + 0.5);
	}
	
	public static long getDistance(int sx, int sy, int ex, int ey) {
		// Scales the y difference by 30.75/1000 and the x difference by 25/1000, then rounds the
		// Euclidean length; e.g. dx = 4000, dy = 0 gives 100, and dx = 0, dy = 1000 gives 30.75,
		// rounded to 31.
		return Math.round(Math.sqrt(Math.pow(Math.abs(sy - ey) * 30.75 / 1000, 2) + Math.pow(Math.abs(sx - ex) * (double)25 / 1000, 2)));
	}
}
