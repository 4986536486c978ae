/*
 * Plain holder for one vehicle's tracking snapshot. Every value, including status, speed,
 * coordinates, voltage and mileage, is kept as a raw String with no parsing or validation, so
 * callers convert values as they need them. resultCode sits alongside the vehicle fields, so a
 * single object carries both the call outcome and the payload.
 */
package com.zendetro.r2.zsjt.sjsp.data;

public class CarTracking {
	
	/**
	 * Plays the same role as the field in ResponseMoudle, but this class declares its own copy
	 * instead of extending it.
	 */
	private String resultCode;
	
	
	private String CarId;
	private String CarNo;
	private String KeyId;
	/**
	 * Held as text here, so code comparing it with numeric status codes must parse it first.
	 */
	private String TermStatus;
	/**
	 * Stored unparsed, so a null or non-numeric value is kept exactly as given.
	 */
	private String LastSpeed;
	private String EngineSpeed;
	private String LastRecvtime;
	private String LastLatitude;
	/**
	 * Latitude and longitude stay strings with no range check, so an empty or malformed value
	 * passes straight through.
	 */
	private String LastLongitude;
	private String Direction;
	private String DriverName;
	/**
	 * The name is kept as spelled, and its getter and setter use the same spelling, so a rename
	 * must change all three together.
	 */
	private String DriverMibile;
	private String ObdSupport;
	private String LogoName;
	private String BatteryVoltage;
	private String TotalMile;
	
	private String Location;

	public String getLocation() {
		return Location;
	}
	public void setLocation(String location) {
		this.Location = location;
	}
	public void setResultCode(String resultCode)
	{
		this.resultCode = resultCode;
	}
	public String getResultCode()
	{
		return resultCode;
	}
	public void setCarId(String CarId)
	{
		this.CarId = CarId;
	}
	public String getCarId()
	{
		return CarId;
	}
	public void setCarNo(String CarNo)
	{
		this.CarNo = CarNo;
	}
	public String getCarNo()
	{
		return CarNo;
	}
	public void setKeyId(String KeyId)
	{
		this.KeyId = KeyId;
	}
	public String getKeyId()
	{
		return KeyId;
	}
	public void setTermStatus(String TermStatus)
	{
		this.TermStatus = TermStatus;
	}
	public String getTermStatus()
	{
		return TermStatus;
	}
	public void setLastSpeed(String LastSpeed)
	{
		this.LastSpeed = LastSpeed;
	}
	public String getLastSpeed()
	{
		return LastSpeed;
	}
	public void setEngineSpeed(String EngineSpeed)
	{
		this.EngineSpeed = EngineSpeed;
	}
	public String getEngineSpeed()
	{
		return EngineSpeed;
	}
	public void setLastRecvtime(String LastRecvtime)
	{
		this.LastRecvtime = LastRecvtime;
	}
	public String getLastRecvtime()
	{
		return LastRecvtime;
	}
	public void setLastLatitude(String LastLatitude)
	{
		this.LastLatitude = LastLatitude;
	}
	public String getLastLatitude()
	{
		return LastLatitude;
	}
	public void setLastLongitude(String LastLongitude)
	{
		this.LastLongitude = LastLongitude;
	}
	public String getLastLongitude()
	{
		return LastLongitude;
	}
	public void setDirection(String Direction)
	{
		this.Direction = Direction;
	}
	public String getDirection()
	{
		return Direction;
	}
	public void setDriverName(String DriverName)
	{
		this.DriverName = DriverName;
	}
	public String getDriverName()
	{
		return DriverName;
	}
	public void setDriverMibile(String DriverMibile)
	{
		this.DriverMibile = DriverMibile;
	}
	public String getDriverMibile()
	{
		return DriverMibile;
	}
	public void setObdSupport(String ObdSupport)
	{
		this.ObdSupport = ObdSupport;
	}
	public String getObdSupport()
	{
		return ObdSupport;
	}
	public void setLogoName(String LogoName)
	{
		this.LogoName = LogoName;
	}
	public String getLogoName()
	{
		return LogoName;
	}
	public void setBatteryVoltage(String BatteryVoltage)
	{
		this.BatteryVoltage = BatteryVoltage;
	}
	public String getBatteryVoltage()
	{
		return BatteryVoltage;
	}
	public void setTotalMile(String TotalMile)
	{
		this.TotalMile = TotalMile;
	}
	public String getTotalMile()
	{
		return TotalMile;
	}
}
