/*
 * Plain serializable holder for one service entry, filled by the Hessian layer and read back
 * through its getters. It has no logic, so any field is null when the remote side leaves it out,
 * and Hessian matches the fields by their names.
 */
package com.ralviria.hessian.bean;

import java.io.Serializable;

/**
 * One service entry from CommonAPI.getAllServerInfo: its display name, the BasicAPI address and the
 * service code ("common" logs in through the web service).
 */
public class ServerInfo implements Serializable {

	private String serverName;
	private String serverAddress;
	private String serverCode;

	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	public String getServerAddress() {
		return serverAddress;
	}
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	public String getServerCode() {
		return serverCode;
	}
	public void setServerCode(String serverCode) {
		this.serverCode = serverCode;
	}

}
