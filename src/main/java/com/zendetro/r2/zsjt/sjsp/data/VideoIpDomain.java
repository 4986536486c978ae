/*
 * Gson target with getters only; result is returned as the whole array, so callers index it and
 * split the entry themselves.
 */
package com.zendetro.r2.zsjt.sjsp.data;

/**
 * getVideoInfo 返回的JSON（Gson解析）：status 为 "0" 表示成功，result[2] 为 "ip,port"
 */
public class VideoIpDomain {
	private String status;
	private String[] result;

	public String getStatus() {
		return status;
	}

	public String[] getResult() {
		return result;
	}
}
