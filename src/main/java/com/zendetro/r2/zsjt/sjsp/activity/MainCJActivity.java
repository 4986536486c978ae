/*
 * Plays live video for one device, passed in as the "key" extra, on one of four channels chosen by
 * buttons. After the video container is laid out, FindVideoNoAsync logs in to the video server in
 * the background and looks up the device's car number, then onPostExecute starts channel 0 into
 * MyView. The isplay flag, the no number and chann are shared by the task and the click listener,
 * and each path that stops video calls EndVideo and clears isplay; onDestroy ends video too.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zendetro.r2.service.CarService;
import com.zendetro.r2.zsjt.sjsp.data.DataPreferences;

import ycig.mvr.viewctrl.LvManager;
import ycig.mvr.viewctrl.ViManager;
import ycig.mvr.viewctrl.YcigView;

public class MainCJActivity extends Activity {
	/**
	 * Target view for BeginVideo, which needs its laid-out size.
	 */
	private YcigView MyView = null;
	private ViManager vi = null;
	/**
	 * True only after BeginVideo returned 0, until EndVideo is next called here.
	 */
	private boolean isplay = false;
	private int chann;
	private String shebei;
	/**
	 * Car number filled in by the background task; stays "" until then and is passed to each
	 * BeginVideo.
	 */
	private String no = "";
	private String carinfotxt;
	private String termcomplay;
	private String comesolarid;
	Button video1, video2, video3, video4;
	private CarService carService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.shebei = this.getIntent().getStringExtra("key");
		this.carinfotxt = this.getIntent().getStringExtra("carname");
		this.termcomplay = this.getIntent().getStringExtra("termcomplay");
		this.comesolarid = this.getIntent().getStringExtra("Comesolarid");
		setContentView(R.layout.at_main_cj);
		carService = new CarService(this);
		vi = new ViManager();
		MyView = (YcigView) findViewById(R.id.videocontainer);
		video1 = (Button) findViewById(R.id.bt_videolist_1);
		video2 = (Button) findViewById(R.id.bt_videolist_2);
		video3 = (Button) findViewById(R.id.bt_videolist_3);
		video4 = (Button) findViewById(R.id.bt_videolist_4);
		video1.setOnClickListener(new mylistener());
		video2.setOnClickListener(new mylistener());
		video3.setOnClickListener(new mylistener());
		video4.setOnClickListener(new mylistener());
		// 排好版后再查：BeginVideo 要用 MyView 的大小，查得早于首次排版则 InitVals 失败
		MyView.post(new Runnable() {
			@Override
			public void run() {
				new FindVideoNoAsync().execute(shebei);
			}
		});
	}

	@Override
	protected void onDestroy() {
		vi.EndVideo();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private final class FindVideoNoAsync extends
			AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String status = null;
			// Result codes: null when no device key was passed, "2" when login or lookup throws,
			// "3" when the lookup gives an empty number, "1" otherwise; onPostExecute maps them to
			// starting video, "加载失败!", "没有视频映射号!" or nothing.
			if (params != null && params.length >= 1) {
				status = "2";
				try {
					// 先用登录时保存的视频帐号登录策略中心
					DataPreferences dpf = DataPreferences.getInstance(MainCJActivity.this);
					LvManager.Connect(dpf.getVideoIp(), dpf.getVideoPort(), dpf.getVideoUser(), dpf.getVideoPWD());
					MainCJActivity.this.no = carService
							.getCarNoId(MainCJActivity.this.shebei);
					status = "".equals(MainCJActivity.this.no) ? "3" : "1";
				} catch (Exception e) {
				}
			}
			return status;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("1".equals(result)) {
				// A success starts channel 0 with button 1 highlighted; if video is already
				// running, the result ends it instead.
				if (!MainCJActivity.this.isplay) {
					MainCJActivity.this.chann = 0;
					video1.setBackgroundResource(R.drawable.round_all_red);
					video2.setBackgroundResource(R.drawable.round_all_blue);
					video3.setBackgroundResource(R.drawable.round_all_blue);
					video4.setBackgroundResource(R.drawable.round_all_blue);

					try {
						// Blocks the main thread for 2000 ms before BeginVideo.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					int rt = MainCJActivity.this.vi.BeginVideo(
							MainCJActivity.this.no, MainCJActivity.this.chann,
							MyView);
					if (rt == 0)
						MainCJActivity.this.isplay = true;
				} else {
					MainCJActivity.this.vi.EndVideo();
					MainCJActivity.this.isplay = false;
				}
			} else if ("2".equals(result)) {
				Toast.makeText(MainCJActivity.this, "加载失败!", Toast.LENGTH_LONG).show();
			} else if ("3".equals(result)) {
				Toast.makeText(MainCJActivity.this, "没有视频映射号!", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	public class mylistener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Any running stream is ended first, so each click restarts video on the chosen
			// channel rather than toggling it off.
			if (MainCJActivity.this.isplay) {
				MainCJActivity.this.vi.EndVideo();
				MainCJActivity.this.isplay = false;
			}
			// Buttons 1 to 4 set chann 0 to 3 and turn only the chosen button red, the rest blue.
			if (v.getId() == R.id.bt_videolist_1) {
				MainCJActivity.this.chann = 0;
				video1.setBackgroundResource(R.drawable.round_all_red);
				video2.setBackgroundResource(R.drawable.round_all_blue);
				video3.setBackgroundResource(R.drawable.round_all_blue);
				video4.setBackgroundResource(R.drawable.round_all_blue);
			} else if (v.getId() == R.id.bt_videolist_2) {
				MainCJActivity.this.chann = 1;
				video1.setBackgroundResource(R.drawable.round_all_blue);
				video2.setBackgroundResource(R.drawable.round_all_red);
				video3.setBackgroundResource(R.drawable.round_all_blue);
				video4.setBackgroundResource(R.drawable.round_all_blue);
			} else if (v.getId() == R.id.bt_videolist_3) {
				MainCJActivity.this.chann = 2;
				video1.setBackgroundResource(R.drawable.round_all_blue);
				video2.setBackgroundResource(R.drawable.round_all_blue);
				video3.setBackgroundResource(R.drawable.round_all_red);
				video4.setBackgroundResource(R.drawable.round_all_blue);
			} else if (v.getId() == R.id.bt_videolist_4) {
				MainCJActivity.this.chann = 3;
				video4.setBackgroundResource(R.color.red);
				video1.setBackgroundResource(R.drawable.round_all_blue);
				video2.setBackgroundResource(R.drawable.round_all_blue);
				video3.setBackgroundResource(R.drawable.round_all_blue);
				video4.setBackgroundResource(R.drawable.round_all_red);
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!MainCJActivity.this.isplay) {

				int rt = MainCJActivity.this.vi.BeginVideo(
						MainCJActivity.this.no, MainCJActivity.this.chann,
						MainCJActivity.this.MyView);
				// Any non-zero rt leaves isplay false, so the next click skips EndVideo.
				if (rt == 0)
					MainCJActivity.this.isplay = true;
			} else {
				MainCJActivity.this.vi.EndVideo();
				MainCJActivity.this.isplay = false;
			}
		}
	}

	/**
	 * Ends video without clearing isplay.
	 */
	class OnEndBtnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			vi.EndVideo();
		}
	}

}
