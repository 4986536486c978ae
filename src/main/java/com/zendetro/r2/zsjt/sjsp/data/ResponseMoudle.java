/*
 * Serializable base class carrying a single result code string, with protected access for
 * subclasses.
 */
package com.zendetro.r2.zsjt.sjsp.data;

import java.io.Serializable;

public class ResponseMoudle implements Serializable {
	/**
	 * 结果代码
	 */
	protected String resultCode;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
}
