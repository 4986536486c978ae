/*
 * Queries one vehicle's track for a time range and replays it on the map. submit checks the two
 * fields, converts them to the service's time format and calls CarService.getMsgList on a
 * background thread. The result comes back through msgHandler on the main thread, where drawTrack
 * converts the points to map coordinates and draws them. Playback then moves carMarker along track
 * one point per stepTime, driven by playStep re-posting itself on handler, while the seek bar
 * mirrors playIndex and lets the user jump. track, playIndex, playing and carMarker are shared by
 * all of these and only touched on the main thread.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.CoordinateConverter.CoordType;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.zendetro.r2.bean.hessian.HCarMsg;
import com.zendetro.r2.service.CarService;
import com.zendetro.r2.zsjt.utils.NetCheck;
import com.zendetro.r2.zsjt.utils.States;
import com.zendetro.r2.zsjt.utils.TimeUtil;
import com.zendetro.r2.zsjt.utils.ToastHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 历史轨迹：输入起止时间（yyyy-MM-dd HH:mm，最长三天）查询车辆轨迹，画在地图上并回放。
 */
public class History extends FragmentActivity {

	private static final String INPUT_FORMAT = "yyyy-MM-dd HH:mm";
	/** BasicAPI's times, as in HCarInfo and HCarMsg */
	private static final String SERVICE_FORMAT = "yyyyMMddHHmmss";
	/**
	 * Bounds for stepTime: from 500 ms, halving gives 250 then 125 and doubling gives 1000 then
	 * 2000; further presses stay at the bound.
	 */
	private static final int MIN_STEP = 125;
	private static final int MAX_STEP = 2000;

	private AMap historyMap;
	private EditText etBegin;
	private EditText etEnd;
	private Button btSubmit;
	private ProgressBar pbLoading;
	private ImageButton btPlay;
	private SeekBar seekBar;

	private CarService carService;
	private ToastHandler toastHandler;
	/**
	 * Taken from the launching intent's "keyId" extra; String.valueOf turns it into text whatever
	 * type it is stored as.
	 */
	private String keyId;

	private List<LatLng> track = new ArrayList<LatLng>();
	/**
	 * Null until a non-empty track is drawn, and set back to null for an empty one.
	 */
	private Marker carMarker;
	private int playIndex;
	private boolean playing;
	/** 每一步的间隔（毫秒），慢放加倍，快放减半 */
	private int stepTime = 500;

	/** GET_SUCCESS carries the points; every other what is a States code to toast. */
	private Handler msgHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Runs on the main thread, because the Handler was created there with the activity;
			// the spinner and button are reset for every outcome.
			pbLoading.setVisibility(View.GONE);
			btSubmit.setEnabled(true);
			if (msg.what == States.GET_SUCCESS) {
				drawTrack((List<HCarMsg>) msg.obj);
			} else {
				toastHandler.toastShow(msg.what);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * One playback step: advance one point and reschedule, or pause at the last point. With 3
	 * points from index 0 it moves to 1, then to 2, and the next run finds 2 is not below 2 and
	 * pauses.
	 */
	private Runnable playStep = new Runnable() {
		@Override
		public void run() {
			if (playIndex < track.size() - 1) {
				playIndex++;
				moveCar();
				// stepTime is read again at each re-post, so a speed change applies from the next
				// step.
				handler.postDelayed(this, stepTime);
			} else {
				pause();
			}
		}
	};
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_history);
		carService = new CarService(this);
		toastHandler = new ToastHandler(this);
		keyId = String.valueOf(getIntent().getExtras().get("keyId"));
		historyMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mv_history)).getMap();

		etBegin = (EditText) findViewById(R.id.et_history_begin);
		etEnd = (EditText) findViewById(R.id.et_history_end);
		btSubmit = (Button) findViewById(R.id.bt_history_submit);
		pbLoading = (ProgressBar) findViewById(R.id.pb_history_loading);
		btPlay = (ImageButton) findViewById(R.id.trackplay_play_imgbtn);
		seekBar = (SeekBar) findViewById(R.id.trackplay_seekbar);

		// 默认查询最近24小时
		Date now = new Date();
		etBegin.setText(TimeUtil.getSomeMinuteAgoTime(now, -24 * 60, INPUT_FORMAT));
		etEnd.setText(TimeUtil.getStringByDate(now, INPUT_FORMAT));

		findViewById(R.id.toPre).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		btPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playing) {
					pause();
				} else if (track.size() > 1) {
					// From the end, play starts again at the first point.
					if (playIndex >= track.size() - 1) {
						playIndex = 0;
						moveCar();
					}
					playing = true;
					btPlay.setImageResource(R.drawable.trackplay_pause_selector);
					handler.postDelayed(playStep, stepTime);
				}
			}
		});
		findViewById(R.id.trackplay_slow_imgbtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stepTime = Math.min(stepTime * 2, MAX_STEP);
			}
		});
		findViewById(R.id.trackplay_quick_imgbtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stepTime = Math.max(stepTime / 2, MIN_STEP);
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// fromUser keeps moveCar's own setProgress from re-entering here; the size check
				// also stops an empty track, where carMarker is null, from being moved.
				if (fromUser && progress < track.size()) {
					playIndex = progress;
					moveCar();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	/** Checks the range with TimeUtil.checkDate, then asks CarService.getMsgList off the main thread. */
	private void submit() {
		String begin = etBegin.getText().toString().trim();
		String end = etEnd.getText().toString().trim();
		// 0 means the input passed; any other value is the States code to toast.
		int state = 0;
		if ("".equals(begin)) {
			state = States.TIME_BEGIN_NULL;
		} else if ("".equals(end)) {
			state = States.TIME_END_NULL;
		} else {
			switch (TimeUtil.checkDate(begin, end)) {
			case 1: // 时间无法解析
				// Parses begin again to tell which field is bad: if begin parses, end must be the
				// one that failed.
				state = TimeUtil.getDateByString(begin, INPUT_FORMAT) == null
						? States.TIME_BEGIN_ERROR : States.TIME_END_ERROR;
				break;
			case 2:
				state = States.TIME_BEGIN_END_ERROR;
				break;
			case 3:
				state = States.TIME_LIMIT;
				break;
			default:
				break;
			}
		}
		if (state != 0) {
			toastHandler.toastShow(state);
			return;
		}
		if (!NetCheck.checkNetWorkStatus(this)) {
			toastHandler.toastShow(States.NET_NULL);
			return;
		}
		pause();
		pbLoading.setVisibility(View.VISIBLE);
		// Stays disabled until msgHandler answers, so only one query runs at a time.
		btSubmit.setEnabled(false);
		final String beginTime = TimeUtil.getStringByString(begin, INPUT_FORMAT, SERVICE_FORMAT);
		final String endTime = TimeUtil.getStringByString(end, INPUT_FORMAT, SERVICE_FORMAT);
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					// A null list becomes GET_NULL and an exception becomes NET_ERROR; an empty
					// list still counts as GET_SUCCESS and is handled in drawTrack.
					List<HCarMsg> msgList = carService.getMsgList(keyId, beginTime, endTime);
					if (msgList == null) {
						msg.what = States.GET_NULL;
					} else {
						msg.what = States.GET_SUCCESS;
						msg.obj = msgList;
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = States.NET_ERROR;
				}
				msgHandler.sendMessage(msg);
			}
		}.start();
	}

	/** The track as a polyline with start and end markers, and the car marker on the first point. */
	private void drawTrack(List<HCarMsg> msgList) {
		track = new ArrayList<LatLng>();
		CoordinateConverter converter = new CoordinateConverter(this);
		for (HCarMsg carMsg : msgList) {
			// 没有经纬度的点不画
			if (carMsg.getMsgLatitude() == 0 || carMsg.getMsgLongitude() == 0) {
				continue;
			}
			try {
				// Converts each GPS point into the map's coordinate system; a point that fails to
				// convert is left out and the rest are kept.
				DPoint desLatLng = converter.from(CoordType.GPS)
						.coord(new DPoint(carMsg.getMsgLatitude(), carMsg.getMsgLongitude())).convert();
				track.add(new LatLng(desLatLng.getLatitude(), desLatLng.getLongitude()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Clears the old polyline and markers, so the old carMarker is gone and must be replaced
		// below.
		historyMap.clear();
		playIndex = 0;
		seekBar.setProgress(0);
		if (track.isEmpty()) {
			seekBar.setMax(0);
			carMarker = null;
			toastHandler.toastShow(States.GET_NULL);
			return;
		}
		// Max is the last index, so progress values map one to one onto track: 10 points give 0 to
		// 9.
		seekBar.setMax(track.size() - 1);
		historyMap.addPolyline(new PolylineOptions().addAll(track).width(8).color(Color.BLUE));
		historyMap.addMarker(new MarkerOptions().position(track.get(0))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.start)));
		historyMap.addMarker(new MarkerOptions().position(track.get(track.size() - 1))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.end)));
		carMarker = historyMap.addMarker(new MarkerOptions().position(track.get(0))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.trackplay_mark_ic)));
		historyMap.moveCamera(CameraUpdateFactory.newLatLngZoom(track.get(0), 14));
	}

	/**
	 * Needs a drawn, non-empty track; setProgress here reports fromUser as false, so the seek
	 * listener ignores it.
	 */
	private void moveCar() {
		carMarker.setPosition(track.get(playIndex));
		seekBar.setProgress(playIndex);
	}

	private void pause() {
		playing = false;
		handler.removeCallbacks(playStep);
		btPlay.setImageResource(R.drawable.trackplay_play_selector);
	}

	@Override
	protected void onDestroy() {
		// Drops any pending step so playStep does not run after the activity is gone.
		handler.removeCallbacks(playStep);
		super.onDestroy();
	}
}
