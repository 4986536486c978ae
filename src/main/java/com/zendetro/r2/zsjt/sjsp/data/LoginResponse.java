/*
 * Gson target for the login reply; Gson fills fields by name, which is why they keep the JSON's
 * capitalised names. Every value, including IsCheck and VideoPort, arrives as text, so callers
 * convert it themselves. resultCode is inherited from ResponseMoudle, and toString leaves out
 * VideoPwd.
 */
package com.zendetro.r2.zsjt.sjsp.data;

/**
 * Service.asmx/GetInformation "Login" 的返回（Gson解析），字段名即JSON名：
 * resultCode, IsCheck, UserId, CompanyId, Company_CMP, GroupList（逗号分隔的分组id）,
 * VideoIP, VideoPort, VideoUser, VideoPwd
 */
public class LoginResponse extends ResponseMoudle {
	private String IsCheck;
	private String UserId;
	private String CompanyId;
	private String Company_CMP;
	/**
	 * The ids stay in one comma-separated string; nothing in this class splits them.
	 */
	private String GroupList;
	private String VideoIP;
	private String VideoPort;
	private String VideoUser;
	private String VideoPwd;

	public String getIsCheck() {
		return IsCheck;
	}

	public String getUserId() {
		return UserId;
	}

	public String getCompanyId() {
		return CompanyId;
	}

	public String getCompany_CMP() {
		return Company_CMP;
	}

	public String getGroupList() {
		return GroupList;
	}

	public String getVideoIP() {
		return VideoIP;
	}

	public String getVideoPort() {
		return VideoPort;
	}

	public String getVideoUser() {
		return VideoUser;
	}

	public String getVideoPwd() {
		return VideoPwd;
	}

	@Override
	public String toString() {
		return "LoginResponse [resultCode=" + resultCode + ", IsCheck=" + IsCheck
				+ ", UserId=" + UserId + ", CompanyId=" + CompanyId
				+ ", Company_CMP=" + Company_CMP + ", GroupList=" + GroupList
				+ ", VideoIP=" + VideoIP + ", VideoPort=" + VideoPort
				+ ", VideoUser=" + VideoUser + "]";
	}
}
