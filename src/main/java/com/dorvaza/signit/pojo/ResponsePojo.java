package com.dorvaza.signit.pojo;

/**
 * Reply of every server call, filled by Gson from {"resultflag", "message", "userId"}. A
 * resultflag of "0" marks a failure whose message is shown to the user.
 */
public class ResponsePojo {

	private String resultflag;

	private String message;

	private String userId;

	public String getResultflag() {
		return resultflag;
	}

	public String getMessage() {
		return message;
	}

	public String getUserId() {
		return userId;
	}
}
