/*
 * Common base for screens. On create it keeps the context and the DataPreferences instance and
 * adds itself to screens; on destroy it removes itself, so screens holds exactly the subclasses
 * that are created and not yet destroyed. The loading dialog is made lazily, and callers call
 * getLoadingProgressDialog before they use the progressDialog field directly.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.zendetro.r2.zsjt.sjsp.data.DataPreferences;

/**
 * 界面基类：mContext、dpf（DataPreferences）和加载中对话框
 */
public class BaseActivity extends Activity {
	/** 打开着的界面，Exit 确认退出时全部关闭 */
	static final List<Activity> screens = new ArrayList<Activity>();
	protected Context mContext;
	protected DataPreferences dpf;
	protected LoadingDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		dpf = DataPreferences.getInstance(this);
		// Only subclasses of this class are listed; an activity that extends something else, such
		// as Exit, is not.
		screens.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		screens.remove(this);
	}

	/**
	 * 加载中对话框，首次调用时创建并赋给 progressDialog
	 */
	public LoadingDialog getLoadingProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new LoadingDialog(this);
		}
		return progressDialog;
	}

	/**
	 * loading_dialog_view：转动的图片 loadingImg 和提示文字 tipTextView
	 */
	public static class LoadingDialog extends Dialog {
		private TextView tipTextView;

		public LoadingDialog(Context context) {
			super(context, R.style.loading_dialog);
			View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog_view, null);
			// The animation starts once here, not on each show.
			v.findViewById(R.id.loadingImg).startAnimation(
					AnimationUtils.loadAnimation(context, R.anim.loading_anim));
			tipTextView = (TextView) v.findViewById(R.id.tipTextView);
			setContentView(v);
		}

		public void setLoadingText(String text) {
			tipTextView.setText(text);
		}
	}
}
