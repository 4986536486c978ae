/*
 * Serializable track point for one key id: a time string, latitude, longitude and speed;
 * BasicAPI.getCarMsg returns lists of these for a begin and end time.
 */
package com.zendetro.r2.bean.hessian;

import java.io.Serializable;

public class HCarMsg  implements Serializable {

	private String keyId;
	private String msgTime;
	private double msgLatitude;
	private double msgLongitude;
	/**
	 * Speed is a long, so any fractional speed has to be dropped or rounded before it is set.
	 */
	private long speed;
	public String getKeyId() {
		return keyId;
	}
	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}
	public String getMsgTime() {
		return msgTime;
	}
	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}
	public double getMsgLatitude() {
		return msgLatitude;
	}
	public void setMsgLatitude(double msgLatitude) {
		this.msgLatitude = msgLatitude;
	}
	public double getMsgLongitude() {
		return msgLongitude;
	}
	public void setMsgLongitude(double msgLongitude) {
		this.msgLongitude = msgLongitude;
	}
	public long getSpeed() {
		return speed;
	}
	public void setSpeed(long speed) {
		this.speed = speed;
	}
	
}
