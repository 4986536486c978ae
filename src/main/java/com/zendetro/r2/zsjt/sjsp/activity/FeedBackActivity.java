/*
 * Lists the current user's feedback. onCreate wires the adapter; getFeedBackList then shows the
 * loading dialog, posts a JSON request carrying the user id through the shared Volley queue, and
 * on reply either fills the adapter or shows a toast. The dialog is dismissed on every reply,
 * success or error, before anything else happens.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.zendetro.r2.zsjt.request.IHashMap;
import com.zendetro.r2.zsjt.request.IHashMapRequest;
import com.zendetro.r2.zsjt.sjsp.ProjectApplication;
import com.zendetro.r2.zsjt.sjsp.adapter.FeedBackReplyAdapter;
import com.zendetro.r2.zsjt.sjsp.data.Constants;
import com.zendetro.r2.zsjt.sjsp.data.FeedBack;
import com.zendetro.r2.zsjt.utils.ToastUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的反馈：从 Service.asmx/GetInformation（MethodName GetFeedBackList）取当前用户的反馈列表。
 * 点击一行由 FeedBackReplyAdapter 打开 FeedBackDetailActivity。
 */
public class FeedBackActivity extends BaseActivity {
	private FeedBackReplyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		((TextView) findViewById(R.id.txtTitle)).setText("我的反馈");
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView feedListView = (ListView) findViewById(R.id.feedListView);
		adapter = new FeedBackReplyAdapter(this);
		feedListView.setAdapter(adapter);
		getFeedBackList();
	}

	/**
	 * The reply is {"resultCode":"100","Info":[FeedBack, ...]}; any other resultCode is a failure.
	 */
	private void getFeedBackList() {
		// getLoadingProgressDialog creates the dialog if needed, which is why progressDialog can
		// be used directly on the next line and in both callbacks.
		getLoadingProgressDialog().setLoadingText("加载中...");
		progressDialog.show();
		IHashMap params = new IHashMap();
		params.setReqData("{\"Info\":[{\"MethodName\":\"GetFeedBackList\",\"UserId\":\""
				+ dpf.getUserId() + "\"}]}");
		IHashMapRequest request = new IHashMapRequest(Constants.URL, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				try {
					JSONObject jsonData = new JSONObject(response);
					if (!"100".equals(jsonData.optString("resultCode"))) {
						ToastUtil.showPrompt(mContext, "获取反馈失败");
						return;
					}
					JSONArray info = jsonData.optJSONArray("Info");
					List<FeedBack> list = ProjectApplication.getInstance().getGson().fromJson(
							info == null ? "[]" : info.toString(), new TypeToken<List<FeedBack>>() {
							}.getType());
					adapter.setData(list);
					if (list.isEmpty()) {
						ToastUtil.showPrompt(mContext, "暂无反馈信息");
					}
				} catch (Exception e) {
					ToastUtil.showPrompt(mContext, "获取反馈失败");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				ToastUtil.showPrompt(mContext, "获取反馈失败:" + error.getMessage());
			}
		});
		// Caching is off, so each visit fetches the list again instead of showing a stored reply.
		request.setShouldCache(false);
		ProjectApplication.getInstance().getQueue().add(request);
	}
}
