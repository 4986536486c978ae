/*
 * Request parameter map preset with empty username and password, plus an optional reqData entry.
 */
package com.zendetro.r2.zsjt.request;

import java.util.HashMap;

public class IHashMap extends HashMap<String, Object> {
	public IHashMap(){
		put("username","");
		put("password","");
	}
	
	public void setReqData(String reqData){
		this.put("reqData", reqData);
	}
}
