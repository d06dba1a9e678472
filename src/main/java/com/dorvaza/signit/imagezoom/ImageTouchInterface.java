package com.dorvaza.signit.imagezoom;

/**
 * Touch callbacks; both methods receive an isFooter flag from the caller.
 */
public interface ImageTouchInterface {

	public void onTouchShowHideHeader(boolean isFooter);
	public void onTouchShowArrow(boolean isFooter);
	
}
