/*
 * Serializable base holding one resultCode string, protected so subclasses can set it directly.
 */
package com.zendetro.r2.bean;

import java.io.Serializable;

public class ResponseMoudle implements Serializable{
	
	protected String resultCode;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	
	
}
