/*
 * Holds a place's identity, both address forms and its coordinates. si, gu, dong and detail are
 * derived from the lot-number address each time it is set, in the constructor or in setAddress.
 * Parcelling writes seven values in a fixed order, and createFromParcel reads them back into the
 * constructor. The split parts are therefore rebuilt rather than stored, and a Place read from a
 * parcel has no static map.
 */
package com.obmevik.map;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place found by a search or picked on the map. The lot-number address is split into si, gu,
 * dong and the rest as detail. The static map is kept for the list rows only and is not parcelled.
 */
public class Place implements Parcelable {
    private int type;
    private int position;
    private String name;
    private String newAddress;
    private String address;
    /**
     * These defaults are always overwritten, because the constructor ends with setAddress.
     */
    private String si = "";
    private String gu = "";
    private String dong = "";
    private String detail = "";
    private double latitude;
    private double longitude;
    private Bitmap staticMap;

    public Place(int type, int position, String name, String newAddress, String address, double latitude, double longitude) {
        this.type = type;
        this.position = position;
        this.name = name;
        this.newAddress = newAddress;
        this.latitude = latitude;
        this.longitude = longitude;
        setAddress(address);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNewAddress() {
        return newAddress;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
        // Splits on runs of whitespace into at most four parts, so everything after the third word
        // stays in detail. "서울특별시 강남구 역삼동 강남대로 396" gives detail "강남대로 396"; a one-word address
        // leaves gu, dong and detail empty.
        String[] parts = address.trim().split("\\s+", 4);
        si = parts.length > 0 ? parts[0] : "";
        gu = parts.length > 1 ? parts[1] : "";
        dong = parts.length > 2 ? parts[2] : "";
        detail = parts.length > 3 ? parts[3] : "";
    }

    public String getSi() {
        return si;
    }

    public String getGu() {
        return gu;
    }

    public String getDong() {
        return dong;
    }

    public String getDetail() {
        return detail;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Bitmap getStaticMap() {
        return staticMap;
    }

    public void setStaticMap(Bitmap staticMap) {
        this.staticMap = staticMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the order of the reads in createFromParcel; a new
        // parcelled field has to be added to both.
        dest.writeInt(type);
        dest.writeInt(position);
        dest.writeString(name);
        dest.writeString(newAddress);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the reads follow the write order: type,
            // position, name, newAddress, address, latitude, longitude.
            return new Place(source.readInt(), source.readInt(), source.readString(), source.readString(),
                    source.readString(), source.readDouble(), source.readDouble());
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
