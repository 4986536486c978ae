/*
 * Confirmation prompt that either closes every screen listed by BaseActivity or just itself. Exit
 * extends Activity directly, so it is not in that list and has to finish itself separately.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import java.util.ArrayList;

/**
 * 退出提示：exitBtn0 确认退出，exitBtn1 取消。Opened by Main's back key and Setting's log-out.
 */
public class Exit extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_dialog);

		findViewById(R.id.exitBtn0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes every open screen (Main, Setting: BaseActivity keeps them), then the prompt.
				for (Activity screen : new ArrayList<Activity>(BaseActivity.screens)) {
					screen.finish();
				}
				finish();
			}
		});
		findViewById(R.id.exitBtn1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
