/*
 * Callbacks through which a dialog hands its outcome, or a value, back to its owner.
 */
package com.calvavia.anyalltaxi.dhgi;

public interface DialogEventListener {
	public void onResult(Object result);
	public void onOk();
	public void onCancel();
}
