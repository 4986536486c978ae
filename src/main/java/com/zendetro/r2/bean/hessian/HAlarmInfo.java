/*
 * Serializable alarm record carrying type, speed, duration, date, description, car number and key
 * id; BasicAPI.getAlarm returns lists of it, which CarService.getAlarmList passes through.
 */
package com.zendetro.r2.bean.hessian;

import java.io.Serializable;
import java.util.Date;

public class HAlarmInfo implements Serializable {
	private String alarmType;
	/**
	 * Speed and duration are primitives, so unset values read 0.0 and 0.
	 */
	private double alarmSpeed;
	private int alarmDuration;
	/**
	 * getAlarmDate and setAlarmDate hand over the same Date object without copying, so changing a
	 * returned Date also changes this record.
	 */
	private Date alarmDate;
	private String alarmDesc;
	private String carNO;
	private String keyId;
	
	
	
	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getAlarmType() {
		return alarmType;
	}
	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}
	public double getAlarmSpeed() {
		return alarmSpeed;
	}
	public void setAlarmSpeed(double alarmSpeed) {
		this.alarmSpeed = alarmSpeed;
	}
	public int getAlarmDuration() {
		return alarmDuration;
	}
	public void setAlarmDuration(int alarmDuration) {
		this.alarmDuration = alarmDuration;
	}
	public Date getAlarmDate() {
		return alarmDate;
	}
	public void setAlarmDate(Date alarmDate) {
		this.alarmDate = alarmDate;
	}
	public String getAlarmDesc() {
		return alarmDesc;
	}
	public void setAlarmDesc(String alarmDesc) {
		this.alarmDesc = alarmDesc;
	}
	public String getCarNO() {
		return carNO;
	}
	public void setCarNO(String carNO) {
		this.carNO = carNO;
	}
	
	
}
