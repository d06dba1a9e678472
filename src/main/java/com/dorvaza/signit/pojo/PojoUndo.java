package com.dorvaza.signit.pojo;

import android.graphics.Bitmap;

/**
 * One undo step: the kind of change ("sign", "text", "crop", "rotate") and an image kept with it
 * (the document as it was before a text, crop or rotation).
 */
public class PojoUndo {

	private String key;

	private Bitmap image;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}
}
