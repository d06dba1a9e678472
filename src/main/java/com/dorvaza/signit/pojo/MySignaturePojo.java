package com.dorvaza.signit.pojo;

/**
 * One saved file in a list: its path, and whether its tick box is shown, ticked, or its file was
 * deleted.
 */
public class MySignaturePojo {

	private String path;

	private boolean checked = false;

	private boolean visible = false;

	private boolean deleted = false;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
