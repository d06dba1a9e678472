package com.dorvaza.signit.imagezoom;

/**
 * Touch callbacks; each method receives whether the header or arrow is to be shown.
 */
public interface ImageTouchInterface {

	public void onTouchShowHideHeader(boolean isShow);
	public void onTouchShowArrow(boolean isShow);
	
}
