/*
 * Receives an address lookup's result string or the exception it raised.
 */
package com.obmevik.map;

public interface SearchAddressListener {

    void onResult(String address);

    void exceptionOccured(Exception e);
}
