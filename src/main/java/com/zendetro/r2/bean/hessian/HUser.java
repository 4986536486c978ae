/*
 * Serializable holder for the result of a credential check: whether it passed, the user and
 * company ids, the user's group ids and the video server address and login. The Hessian layer
 * fills the fields by name, and the getters and setters only store and return values. toString
 * lists every field except videoPwd.
 */
package com.zendetro.r2.bean.hessian;

import java.io.Serializable;
import java.util.List;

/**
 * The user from BasicAPI.checkUser. isCheck 1 means the credentials were accepted.
 */
public class HUser implements Serializable {

	private int isCheck;
	private String userId;
	private String companyId;
	private String company_CMP;
	/**
	 * Null if the remote side sends no list; the getter returns the stored list itself, so changes
	 * to it change this object.
	 */
	private List<String> groupList;
	private String videoIP;
	private int videoPort;
	private String videoUser;
	private String videoPwd;

	public int getIsCheck() {
		return isCheck;
	}
	public void setIsCheck(int isCheck) {
		this.isCheck = isCheck;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public String getCompany_CMP() {
		return company_CMP;
	}
	public void setCompany_CMP(String company_CMP) {
		this.company_CMP = company_CMP;
	}
	public List<String> getGroupList() {
		return groupList;
	}
	public void setGroupList(List<String> groupList) {
		this.groupList = groupList;
	}
	public String getVideoIP() {
		return videoIP;
	}
	public void setVideoIP(String videoIP) {
		this.videoIP = videoIP;
	}
	public int getVideoPort() {
		return videoPort;
	}
	public void setVideoPort(int videoPort) {
		this.videoPort = videoPort;
	}
	public String getVideoUser() {
		return videoUser;
	}
	public void setVideoUser(String videoUser) {
		this.videoUser = videoUser;
	}
	public String getVideoPwd() {
		return videoPwd;
	}
	public void setVideoPwd(String videoPwd) {
		this.videoPwd = videoPwd;
	}

	@Override
	public String toString() {
		return "HUser [isCheck=" + isCheck + ", userId=" + userId
				+ ", companyId=" + companyId + ", company_CMP=" + company_CMP
				+ ", groupList=" + groupList + ", videoIP=" + videoIP
				+ ", videoPort=" + videoPort + ", videoUser=" + videoUser + "]";
	}

}
