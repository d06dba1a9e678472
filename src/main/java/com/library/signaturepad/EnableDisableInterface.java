/*
 * Declares one callback, onTouchShowHideHeader, which receives a single boolean flag.
 */
package com.library.signaturepad;

public interface EnableDisableInterface {

	public void onTouchShowHideHeader(boolean flag);
}
