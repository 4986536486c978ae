/*
 * Process-wide objects created once when the app starts: one Gson, one Volley queue and the image
 * loader setup, with the local video and image folders prepared. Screens reach them through
 * getInstance, which is non-null only after onCreate has run.
 */
package com.zendetro.r2.zsjt.sjsp;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telnetro.prefs.PrefsWrapper;

/**
 * 全局Application：Gson、Volley请求队列、图片加载器，以及本地录像/截图目录
 */
public class ProjectApplication extends Application {
	private static ProjectApplication instance;
	private Gson gson;
	private RequestQueue queue;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so any later code can already call getInstance.
		instance = this;
		gson = new Gson();
		queue = Volley.newRequestQueue(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// 本地录像和截图目录，LocalListActivity 等直接读取其路径
		PrefsWrapper.prepareLocalVideoFolders();
		PrefsWrapper.prepareLocalImageFolders();
	}

	public static ProjectApplication getInstance() {
		return instance;
	}

	public Gson getGson() {
		return gson;
	}

	public RequestQueue getQueue() {
		return queue;
	}
}
