/*
 * Serializable holder for one car's number, company and group ids, last reported position, speed
 * and time, terminal fields and key id, exposed through plain getter and setter pairs with no
 * checks. BasicAPI.getVideoListFullInfoByPage returns lists of it, and CarService.getVideoList
 * hands those lists back to its caller unchanged.
 */
package com.zendetro.r2.bean;

import java.io.Serializable;

public class PmtVCar implements Serializable
{
    private String car_no;
    private String company_id;
    private String groupid;
    /**
     * Latitude and longitude are primitive doubles, so a record whose position was never set reads
     * 0.0 rather than null.
     */
    private double last_latitude;
    private double last_longitude;
    /**
     * Speed and time are kept as strings, unlike the double speed in HCarInfo, so callers must
     * parse them before any arithmetic or comparison.
     */
    private String last_speed;
    private String last_time;
    private String termcompany;
    /**
     * Primitive int, so an unset status reads 0.
     */
    private int term_status;
    private String key_id;
    private String comesolarid;

    public String getLast_speed() {
		return last_speed;
	}

	public void setLast_speed(String last_speed) {
		this.last_speed = last_speed;
	}

	public String getKey_id()
    {
        return this.key_id;
    }

    public void setKey_id(String key_id) {
        this.key_id = key_id;
    }

    public String getTermcompany()
    {
        return this.termcompany;
    }

    public void setTermcompany(String termcompany) {
        this.termcompany = termcompany;
    }

    public String getCompany_id()
    {
        return this.company_id;
    }

    public void setCompany_id(String company_id) {
        this.company_id = company_id;
    }

    public String getCar_no()
    {
        return this.car_no;
    }

    public void setCar_no(String car_no) {
        this.car_no = car_no;
    }

    public String getLast_time() {
        return this.last_time;
    }

    public void setLast_time(String last_time) {
        this.last_time = last_time;
    }

    public double getLast_latitude()
    {
        return this.last_latitude;
    }

    public void setLast_latitude(double last_latitude) {
        this.last_latitude = last_latitude;
    }

    public double getLast_longitude() {
        return this.last_longitude;
    }

    public void setLast_longitude(double last_longitude) {
        this.last_longitude = last_longitude;
    }

    public int getTerm_status() {
        return this.term_status;
    }

    public void setTerm_status(int term_status) {
        this.term_status = term_status;
    }

    public String getGroupid()
    {
        return this.groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public String getComesolarid()
    {
        return this.comesolarid;
    }

    public void setComesolarid(String comesolarid) {
        this.comesolarid = comesolarid;
    }
	
}
