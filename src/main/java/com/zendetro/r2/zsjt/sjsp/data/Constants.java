/*
 * Central table of fixed service endpoints, storage names and paths used across the app.
 * Everything here is a compile-time constant except SDPATH.
 */
package com.zendetro.r2.zsjt.sjsp.data;

import android.os.Environment;

public class Constants
{
	// 服务器地址
	public static final String URL = "http://203.0.113.25:8091/Service.asmx/GetInformation";
	public static final String TRACK_URL = "http://203.0.113.25:8091/Service.asmx/GetInformation";
	public static final String OBD_URL = "http://203.0.113.25:20003/obddriverService/remote/getAllMethod";
	/**
	 * Ends with the keyId parameter name and an empty value, so callers append the key directly to
	 * build the request.
	 */
	public static final String CAR_VIDEO = "http://203.0.113.25:18028/cgzjHttpService/?method=getVideoInfo&keyId=";
	public static final String COMMON_URL = "http://203.0.113.25:18028/CommonService/commonAPI";

	// sharedpreference key
	public static final String SharedPreferences_KEY = "RainbowDriver";

	public static final String productinforurl = "http://203.0.113.25/newsurl/ProductInfo.htm";
	public static final String serverOnLine = "http://203.0.113.138/ServiceCommit.htm";

	public static final String updatecheckurl = "http://203.0.113.25:18028/zsjtService/zsjtnew.txt";
	public static final String updatedownurl = "http://download.example/lkyw.apk";

	public static final String UPDATE_SAVENAME = "JDBcgzj.apk"; // 保存的文件名
	
	public static final String SHARE_PAGE = "http://share.example/cgzj.html"; // 分享的页面
	
	public static final String FEEDBACK_IMAGE_URL ="http://203.0.113.25:8091/images/";

	/**
	 * Evaluated once, when the class loads, from the external storage directory at that moment. It
	 * only builds the path string and creates no folder.
	 */
	public static final String SDPATH = Environment.getExternalStorageDirectory().getPath() + "/" + "jtjd" + "/"
			+ "JDBcgzj";
}
