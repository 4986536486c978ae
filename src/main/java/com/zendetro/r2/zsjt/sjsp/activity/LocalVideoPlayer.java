/*
 * Plays a local recording through a StreamThread that draws into videoRegion via Render.
 * VcaCtrl.init runs before the first play. play either unpauses a live thread or opens and checks
 * the file and starts a new one; stop interrupts and joins the thread and clears the field, so the
 * next play starts from the beginning. onDestroy calls stop so playback ends with the screen.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnetro.models.VideoFile;
import com.telnetro.services.Render;
import com.telnetro.services.StreamThread;
import com.telnetro.vcactrl.VcaCtrl;

/**
 * Opened by LocalListActivity.playLocalFile with the "file_path" and "file_name" extras; plays the
 * recorded file into videoRegion (播放, 暂停, 停止).
 */
public class LocalVideoPlayer extends Activity {

	private LinearLayout videoRegion;
	private String filePath;
	/**
	 * Null before the first successful play and after stop; the pause button tests it before use.
	 */
	private StreamThread mStreamThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_video_player);
		VcaCtrl.init();
		filePath = getIntent().getStringExtra("file_path");
		((TextView) findViewById(R.id.txtTitle)).setText(getIntent().getStringExtra("file_name"));
		videoRegion = (LinearLayout) findViewById(R.id.videoRegion);
		findViewById(R.id.toPre).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.rv_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});
		findViewById(R.id.rv_pause).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mStreamThread != null) {
					mStreamThread.setPaused(true);
				}
			}
		});
		findViewById(R.id.rv_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stop();
			}
		});
		play();
	}

	/** Resumes a paused playback, or plays the file from its start. */
	private void play() {
		if (mStreamThread != null && mStreamThread.isAlive()) {
			mStreamThread.setPaused(false);
			return;
		}
		VideoFile vf = new VideoFile(filePath);
		// Starts only when the stream opens with a non-negative result and the header parses to 0;
		// otherwise nothing starts and no message is shown.
		if (vf.openStream() >= 0 && vf.parseVideoFileHeader() == 0) {
			mStreamThread = new StreamThread(vf, new Render(this, videoRegion));
			mStreamThread.start();
		}
	}

	private void stop() {
		if (mStreamThread != null) {
			mStreamThread.interrupt();
			try {
				// Waits for the thread to end before the field is cleared; if the wait is
				// interrupted the field is still cleared.
				mStreamThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mStreamThread = null;
		}
	}

	@Override
	protected void onDestroy() {
		stop();
		super.onDestroy();
	}
}
