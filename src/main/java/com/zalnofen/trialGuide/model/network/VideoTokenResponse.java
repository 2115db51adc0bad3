/*
 * Data holder for a video token reply: error and errorCode start as empty strings, while accessId
 * and roomId stay null until set.
 */
package com.zalnofen.trialGuide.model.network;

public class VideoTokenResponse {

	String accessId;
	String roomId;
	String error = "";
	String errorCode = "";

	public void setAccessId(String accessId){
		this.accessId = accessId;
	}

	public String getAccessId() {
		return accessId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

}
