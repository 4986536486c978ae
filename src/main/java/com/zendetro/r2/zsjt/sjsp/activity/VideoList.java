/*
 * Shows the company's vehicles that have video, filtered by plate number and grouped by running
 * state, and opens a video player for a vehicle the user taps. Two worker threads make the network
 * calls: getVideoList fills videoList, and getVideoInfo fetches one vehicle's stream server
 * address. Each worker reports only through its own Handler, which does all view work on the UI
 * thread. trimVideoList turns videoList and the search text into shownVideoList, and
 * updateVideoList passes that to the adapter; this pair runs when a list arrives and on every
 * keystroke. The vehicle's terminal company string decides which player screen opens.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendetro.r2.bean.PmtVCar;
import com.zendetro.r2.service.CarService;
import com.zendetro.r2.zsjt.sjsp.ProjectApplication;
import com.zendetro.r2.zsjt.sjsp.adapter.VideoListAdapter;
import com.zendetro.r2.zsjt.sjsp.data.DataPreferences;
import com.zendetro.r2.zsjt.sjsp.data.VideoIpDomain;
import com.zendetro.r2.zsjt.utils.NetCheck;
import com.zendetro.r2.zsjt.utils.States;
import com.zendetro.r2.zsjt.utils.ToastHandler;

import java.util.ArrayList;
import java.util.List;

public class VideoList extends Activity {

	/**
	 * Source of the company and group ids and of the fallback video server address.
	 */
	private DataPreferences dpf;
	private ListView lvVideoList;
	private LinearLayout layoutAnalysis;
	private EditText editTextSearch;
	/**
	 * Full list from the last fetch; each getVideoList run replaces it completely, even with null.
	 */
	private List<PmtVCar> videoList;
	/**
	 * Filtered and regrouped copy of videoList that the adapter shows; null until the first filter
	 * runs.
	 */
	private List<PmtVCar> shownVideoList;
	private CarService carService;
	private VideoListAdapter videoListAdapter;
	/**
	 * Created on message 0 and dismissed on every other getVideoInfo message; the worker also
	 * dismisses it directly before starting a player.
	 */
	private ProgressDialog progressDialog = null;
	private ToastHandler toastHandler;

	private TextView tvRefresh;
	private ProgressBar pbRefresh;

	private TextView txtTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.car_list);
		dpf = DataPreferences.getInstance(this);
		carService = new CarService(this);
		toastHandler = new ToastHandler(this);
		// initViews must run before the adapter is attached, because it is where lvVideoList is
		// looked up.
		initViews();
		videoListAdapter = new VideoListAdapter(this);
		lvVideoList.setAdapter(videoListAdapter);
		lvVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 获取选中的车辆
				PmtVCar vcar = (PmtVCar) parent.getItemAtPosition(position);
				// 获取视频的推流地址
				getVideoInfo(vcar);

			}
		});
		// Loads the list as soon as the screen is built; tapping the refresh text loads it again.
		getVideoList();
	}

	/**
	 * getVideoInfoHandler codes: 0 shows the dialog, 1 dismisses it, 2 shows the "not configured"
	 * toast, and any other code shows the generic error toast.
	 */
	private void getVideoInfo(PmtVCar vcar) {
		// Code 0 is posted before the network check, so the dialog appears even when offline; a
		// later code 2 then dismisses it.
		Message msg = new Message();
		msg.what = 0;
		getVideoInfoHandler.sendMessage(msg);
		// With no network connection, code 2 is sent, which shows the not-configured toast rather
		// than a network message.
		if (NetCheck.checkNetWorkStatus(this)) {
			new Thread() {
				public void run() {
					try {
						String json = carService.getVideoInfo(vcar.getKey_id());
						VideoIpDomain videoIpDomain = ((ProjectApplication) getApplication()).getGson()
								.fromJson(json, VideoIpDomain.class);
						// Only status "0" continues; any other status sends code 3, the generic
						// error toast. Element 2 of the result array is read as a comma-separated
						// list, and an array with fewer than three elements throws, which the
						// catch turns into code 2.
						if ("0".equals(videoIpDomain.getStatus())) {
							String ips = videoIpDomain.getResult()[2];
							if (!TextUtils.isEmpty(ips)) {
								// Example: "a,b" gives ipArray [a, b]. Fewer than two parts, or an
								// empty first or second part, makes the code fall back to the
								// saved video IP and port.
								String[] ipArray = ips.split(",");

								final String termcomplay = vcar.getTermcompany();
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								// Chooses the screen by terminal company: any value containing "v"
								// opens CommonVideoActivity, exactly jtbls or hxls opens
								// VideoPlayActivity, and anything else opens MainCJActivity. A
								// null company throws and is reported as code 2.
								if (termcomplay.contains("v")) {
									Intent i = new Intent(VideoList.this, CommonVideoActivity.class);
									// 直接传入通道Key
									i.putExtra("key", vcar.getKey_id());
									i.putExtra("carname", vcar.getCar_no());
									if (ipArray != null && ipArray.length >= 2 && !"".equals(ipArray[0])
											&& !"".equals(ipArray[1])) {
										i.putExtra("ip", ipArray[0]);
										i.putExtra("port", ipArray[1]);
									} else {
										DataPreferences dpf = DataPreferences.getInstance(VideoList.this);
										i.putExtra("ip", dpf.getVideoIp());
										i.putExtra("port", String.valueOf(dpf.getVideoPort()));
									}
									startActivity(i);
								} else if (termcomplay.equals("jtbls") || termcomplay.equals("hxls")) {
									Intent i = new Intent(VideoList.this, VideoPlayActivity.class);
									// 直接传入通道Key
									i.putExtra("key", vcar.getKey_id());
									i.putExtra("carname", vcar.getCar_no());
									if (ipArray != null && ipArray.length >= 2 && !"".equals(ipArray[0])
											&& !"".equals(ipArray[1])) {
										i.putExtra("ip", ipArray[0]);
										i.putExtra("port", ipArray[1]);
									} else {
										DataPreferences dpf = DataPreferences.getInstance(VideoList.this);
										i.putExtra("ip", dpf.getVideoIp());
										i.putExtra("port", String.valueOf(dpf.getVideoPort()));
									}
									startActivity(i);
								} else {
									// This branch does not use ipArray; MainCJActivity receives
									// the key, company, plate number and Comesolarid channel
									// instead of an address.
									String key = vcar.getKey_id();
									// 传入车牌号
									String carname = vcar.getCar_no();
									// 视频通道号
									String Comesolarid = vcar.getComesolarid();
									Intent i = new Intent(VideoList.this, MainCJActivity.class);
									i.putExtra("key", key);
									i.putExtra("termcomplay", termcomplay);
									i.putExtra("carname", carname);
									i.putExtra("Comesolarid", Comesolarid);
									startActivity(i);
								}
								// Code 1 only dismisses the dialog, after the player has been
								// started.
								Message msg = new Message();
								msg.what = 1;
								getVideoInfoHandler.sendMessage(msg);
							} else {
								// An empty address string is treated as not configured.
								Message msg = new Message();
								msg.what = 2;
								getVideoInfoHandler.sendMessage(msg);
							}
						} else {
							Message msg = new Message();
							msg.what = 3;
							getVideoInfoHandler.sendMessage(msg);
						}

					} catch (Exception e) {
						// Any exception, including a parse failure or a result array that is too
						// short, shows the not-configured toast.
						Message msg = new Message();
						msg.what = 2;
						getVideoInfoHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			Message msg2 = new Message();
			msg2.what = 2;
			getVideoInfoHandler.sendMessage(msg2);
		}
	}

	/**
	 * Runs on the thread that created the activity, so the dialog and toast work happens on the UI
	 * thread.
	 */
	private Handler getVideoInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				progressDialog = ProgressDialog.show(VideoList.this, "", "加载中...", true);
				progressDialog.setCancelable(true);// 是否可以按回退键取消
				progressDialog.setCanceledOnTouchOutside(false);// 设置点击等待框外面是否取消等待框
			} else if (msg.what == 2) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(VideoList.this, "未配置该设备的视频服务器地址，请联系管理员", Toast.LENGTH_SHORT).show();
			} else if (msg.what == 1) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} else {
				// Reached by code 3, which the worker sends for a non-zero server status.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(VideoList.this, "获取视频地址出错", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * getVideoListHandler codes: GET_BEGIN starts loading, GET_SUCCESS means data arrived, 100 means
	 * empty, 200 means an exception, and 300 means no network. Any other code is passed to ToastHandler.
	 */
	private Handler getVideoListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// GET_BEGIN is sent by the worker even when the refresh handler has already called
			// showLoading.
			if (msg.what == States.GET_BEGIN) {
				showLoading();
			} else if (msg.what == States.GET_SUCCESS) {
				hideLoading();
				// The search box's text still filters the new list.
				trimVideoList(editTextSearch.getText().toString());
				updateVideoList();
			} else if (msg.what == 100) {
				hideLoading();
			} else if (msg.what == 200) {
				hideLoading();
			} else if (msg.what == 300) {
				hideLoading();
			} else {
				hideLoading();
				toastHandler.toastShow(msg.what);
			}
			super.handleMessage(msg);
		}
	};

	private void initViews() {
		txtTitle = (TextView) findViewById(R.id.txtTitle);

		editTextSearch = (EditText) findViewById(R.id.editTextSearch);
		tvRefresh = (TextView) findViewById(R.id.txtRefresh);
		pbRefresh = (ProgressBar) findViewById(R.id.progressBarRefresh);
		layoutAnalysis = (LinearLayout) findViewById(R.id.layoutAnalysis);
		lvVideoList = (ListView) findViewById(R.id.listViewCar);
		// Filtering is live: every text change runs trimVideoList again.
		editTextSearch.addTextChangedListener(watcher);
		// The analysis strip stays hidden on this screen.
		layoutAnalysis.setVisibility(View.GONE);

		this.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.tvRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the spinner at once, before the worker's GET_BEGIN message arrives.
				showLoading();
				getVideoList();
			}
		});
		txtTitle.setText("视频列表");
	}
	private void getVideoList() {
		// The network check runs on the UI thread; with no connection, code 300 is sent and no
		// thread is started.
		if (NetCheck.checkNetWorkStatus(VideoList.this)) {
			new Thread() {
				public void run() {
					Message startMsg=new Message();
					startMsg.what=States.GET_BEGIN;
					getVideoListHandler.sendMessage(startMsg);
					try {
						// The result is stored in videoList directly, even when it is null or
						// empty.
						videoList=carService.getVideoList(dpf.getCompanyId(), dpf.getCompanyCMP(), dpf.getGroupId(), 1, 1000,null);
						// videoList is written on this worker thread and read on the UI thread
						// only after message GET_SUCCESS.
						if (videoList!= null && videoList.size() > 0) {
							Message Msg=new Message();
							Msg.what=States.GET_SUCCESS;
							getVideoListHandler.sendMessage(Msg);
						}else{
							Message Msg=new Message();
							Msg.what=100;
							getVideoListHandler.sendMessage(Msg);
						
						}
					} catch (Exception e) {
						Message msg=new Message();
						msg.what=200;
						getVideoListHandler.sendMessage(msg);
					}
				}
			}.start();
		}else{
			Message msg=new Message();
			msg.what=300;
			getVideoListHandler.sendMessage(msg);
		}
	}

	private void updateVideoList() {
		// Before the first successful filter shownVideoList is null, so the adapter keeps its
		// current data.
		if (shownVideoList != null) {
			videoListAdapter.setDatas(shownVideoList);
		}
	}

	private void hideLoading() {
		tvRefresh.setVisibility(View.VISIBLE);
		pbRefresh.setVisibility(View.GONE);
	}

	private void showLoading() {
		tvRefresh.setVisibility(View.GONE);
		pbRefresh.setVisibility(View.VISIBLE);
	}

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			editTextSearch.setTextColor(Color.BLACK);
			String searchInfo = editTextSearch.getText().toString();
			// Keeps the cursor at the end of the text; all three watcher callbacks make the same
			// call.
			editTextSearch.setSelection(editTextSearch.getText().toString().length());
			// The full filter and regrouping runs again over the whole videoList on every
			// keystroke.
			trimVideoList(searchInfo);
			updateVideoList();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			editTextSearch.setSelection(editTextSearch.getText().toString().length());
		}

		@Override
		public void afterTextChanged(Editable s) {
			editTextSearch.setSelection(editTextSearch.getText().toString().length());
		}
	};

	/**
	 * Builds shownVideoList in this order: moving online vehicles, stopped ones (status 1 with speed
	 * 0), unknown status, then offline. The original order is kept within each group. A null or
	 * empty key keeps every vehicle. If videoList is empty, shownVideoList is left unchanged.
	 */
	private void trimVideoList(String searchKey) {
		if (videoList != null && videoList.size() > 0) {
			List<PmtVCar> currentCarList = new ArrayList<PmtVCar>();
			if (searchKey == null || "".equals(searchKey)) {
				// With no key, the code iterates videoList itself rather than a copy; the list is
				// only read.
				currentCarList = videoList;
			} else {
				for (PmtVCar videoInfo : videoList) {
					// Case-sensitive substring match on the plate number: for example, the key
					// "A1" matches "XA123" but not "xa123".
					if (videoInfo.getCar_no().contains(searchKey)) {
						currentCarList.add(videoInfo);
					}
				}
			}
			shownVideoList = new ArrayList<PmtVCar>();
			List<PmtVCar> onlineCarList = new ArrayList<PmtVCar>();
			List<PmtVCar> offlineCarList = new ArrayList<PmtVCar>();
			List<PmtVCar> stopCarList = new ArrayList<PmtVCar>();
			List<PmtVCar> errorCarList = new ArrayList<PmtVCar>();
			for (PmtVCar carInfo : currentCarList) {
				// A vehicle with status 1 is split by speed: "0" or "0.0" parses to zero and
				// counts as stopped, while "12.5" counts as moving. A speed that is not a number
				// throws NumberFormatException out of trimVideoList.
				if (carInfo.getTerm_status() == 1) {
					if (Float.parseFloat(carInfo.getLast_speed()) == 0) {
						stopCarList.add(carInfo);
					} else {
						onlineCarList.add(carInfo);
					}
				} else if (carInfo.getTerm_status() == 0) {
					offlineCarList.add(carInfo);
				} else {
					errorCarList.add(carInfo);
				}
			}
			shownVideoList.addAll(onlineCarList);
			shownVideoList.addAll(stopCarList);
			shownVideoList.addAll(errorCarList);
			shownVideoList.addAll(offlineCarList);
		}
	}
}
