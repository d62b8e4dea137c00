/*
 * Holds the app's two custom permission names as string constants.
 */
package com.calvavia.anyalltaxi.dhgi;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.calvavia.anyalltaxi.dhgi.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.calvavia.anyalltaxi.dhgi.permission.MAPS_RECEIVE";
    }
}
