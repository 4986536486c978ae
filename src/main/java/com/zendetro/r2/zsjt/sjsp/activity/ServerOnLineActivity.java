/*
 * Reuses the about page's layout and behaviour, changing only the title and the page address.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import com.zendetro.r2.zsjt.sjsp.data.Constants;

/**
 * 在线客服：与关于我们同一页面，WebView 显示 Constants.serverOnLine。
 */
public class ServerOnLineActivity extends AboutUsActivity {

	@Override
	protected String title() {
		return "在线客服";
	}

	@Override
	protected String url() {
		return Constants.serverOnLine;
	}
}
