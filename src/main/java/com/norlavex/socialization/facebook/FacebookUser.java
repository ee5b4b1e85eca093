package com.norlavex.socialization.facebook;

/**
 * A Facebook user as the game sees it: id, name and picture URL.
 */
public class FacebookUser {
	/**
	 * All fields start null and nothing here checks them, so callers must handle a missing name or
	 * picture.
	 */
	private String uid;
	private String nickName;
	private String picUrl;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
}
