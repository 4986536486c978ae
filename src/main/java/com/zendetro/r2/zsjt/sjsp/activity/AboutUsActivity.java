/*
 * Shows a titled page with a back button and a WebView loading one address. title and url are the
 * hooks a subclass overrides, as ServerOnLineActivity does, to reuse the same layout for another
 * page.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zendetro.r2.zsjt.sjsp.data.Constants;

/**
 * 关于我们：标题栏带返回，WebView 显示产品介绍页 Constants.productinforurl。在线客服用同一页面。
 */
public class AboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		((TextView) findViewById(R.id.txtTitle)).setText(title());
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webView);
		// Links open inside this WebView, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url());
	}

	protected String title() {
		return "关于我们";
	}

	protected String url() {
		return Constants.productinforurl;
	}
}
