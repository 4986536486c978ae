/*
 * Serializable snapshot of one car: identifiers, last position, speed and time, terminal status,
 * fee balance, direction, distance, an alarminfoCurrent integer and a location text.
 * BasicAPI.getCarList and getCarTrem return it, and CarService forwards those results untouched.
 * Fields change only through the setters, and toString concatenates every field for diagnostic
 * output.
 */
package com.zendetro.r2.bean.hessian;

import java.io.Serializable;

public class HCarInfo implements Serializable {

	private String carId;
	private String carNo;
	private String keyId;
	/**
	 * The last time is a plain string, so its format is whatever the sender supplied; nothing here
	 * parses or validates it.
	 */
	private String lastTime;
	/**
	 * All numeric fields are primitives, so an unset latitude, longitude, balance, speed,
	 * direction or distance reads 0.0 and an unset status or alarminfoCurrent reads 0,
	 * indistinguishable from a real zero.
	 */
	private double lastLatitude;
	private double lastLongitude;
	private int termStatus;
	private double feeBalance;
	/**
	 * Speed is a double here but a string in PmtVCar and a long in HCarMsg, so values moved
	 * between these beans need conversion.
	 */
	private double lastSpeed;
	private String termCompany;
	private String comeSolarid;
	private double direction;
	private double distance;
	private int alarminfoCurrent;
	private String location;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getCarId() {
		return carId;
	}

	public void setCarId(String carId) {
		this.carId = carId;
	}

	public String getCarNo() {
		return carNo;
	}

	public void setCarNo(String carNo) {
		this.carNo = carNo;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public double getLastLatitude() {
		return lastLatitude;
	}

	public void setLastLatitude(double lastLatitude) {
		this.lastLatitude = lastLatitude;
	}

	public double getLastLongitude() {
		return lastLongitude;
	}

	public void setLastLongitude(double lastLongitude) {
		this.lastLongitude = lastLongitude;
	}

	public int getTermStatus() {
		return termStatus;
	}

	public void setTermStatus(int termStatus) {
		this.termStatus = termStatus;
	}

	public double getFeeBalance() {
		return feeBalance;
	}

	public void setFeeBalance(double feeBalance) {
		this.feeBalance = feeBalance;
	}

	public double getLastSpeed() {
		return lastSpeed;
	}

	public void setLastSpeed(double lastSpeed) {
		this.lastSpeed = lastSpeed;
	}

	public String getTermCompany() {
		return termCompany;
	}

	public void setTermCompany(String termCompany) {
		this.termCompany = termCompany;
	}

	public String getComeSolarid() {
		return comeSolarid;
	}

	public void setComeSolarid(String comeSolarid) {
		this.comeSolarid = comeSolarid;
	}

	public double getDirection() {
		return direction;
	}

	public void setDirection(double direction) {
		this.direction = direction;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getAlarminfoCurrent() {
		return alarminfoCurrent;
	}

	public void setAlarminfoCurrent(int alarminfoCurrent) {
		this.alarminfoCurrent = alarminfoCurrent;
	}

	@Override
	public String toString() {
		// Lists all fifteen fields in declaration order; a new field has to be added to this
		// string by hand.
		return "HCarInfo [carId=" + carId + ", carNo=" + carNo + ", keyId="
				+ keyId + ", lastTime=" + lastTime + ", lastLatitude="
				+ lastLatitude + ", lastLongitude=" + lastLongitude
				+ ", termStatus=" + termStatus + ", feeBalance=" + feeBalance
				+ ", lastSpeed=" + lastSpeed + ", termCompany=" + termCompany
				+ ", comeSolarid=" + comeSolarid + ", direction=" + direction
				+ ", distance=" + distance + ", alarminfoCurrent="
				+ alarminfoCurrent + ", location=" + location + "]";
	}

}
