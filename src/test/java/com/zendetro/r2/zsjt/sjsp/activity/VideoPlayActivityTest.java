/*
 * Drives VideoPlayActivity end to end under Robolectric with native graphics, over loopback to
 * ServiceServer and the servers stubs.StandIns starts. A test reaches the activity in one of two
 * ways: as the app does, by clicking the car's row in VideoList and taking the intent it starts,
 * or with the same extras built by hand so it can pick the media port. The wait helpers poll until
 * the video region holds exactly one child. They then judge that child by its text, or by one
 * pixel of the bitmap its Devices.Screen shadow holds. Each test ends with pause, stop and
 * destroy, so no player outlives it.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnetro.models.VcaCtrlMsg;
import com.telnetro.prefs.PrefsWrapper;
import com.telnetro.vcactrl.LzVcaCtrl;
import com.telnetro.vcactrl.VcaCtrl;
import com.zendetro.r2.bean.PmtVCar;
import com.zendetro.r2.zsjt.sjsp.Devices;
import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;
import com.zendetro.r2.zsjt.sjsp.data.Constants;
import com.zendetro.r2.zsjt.sjsp.data.DataPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** LZ live video and its record button, against the LZ media stand-in. */
@RunWith(SjspTestRunner.class)
@Config(shadows = { Devices.Screen.class, Devices.Speaker.class }) // one sandbox for every class loading the native libraries
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayActivityTest {

	@Before
	public void setUp() {
		stubs.StandIns.start();
		// reset reloads the data file and forgets earlier login failures, locks and changed
		// passwords, so every test starts from the same back-end state.
		stubs.ServiceServer.reset();
	}

	/** As Login leaves admin of zsjt: VideoList (from Main's video point) loads; the car's row is clicked. */
	static Intent fromVideoList(String key) {
		// These are the values a login would store; the remote URL points at ServiceServer's
		// BasicAPI path on its PORT, so VideoList's car list comes from the data file.
		DataPreferences dpf = DataPreferences.getInstance(RuntimeEnvironment.getApplication());
		dpf.setRemoteUrl("http://127.0.0.1:" + stubs.ServiceServer.PORT + "/zsjtService/basicAPI");
		dpf.setCompanyId("1001");
		dpf.setCompanyCMP("zsjt_cmp");
		dpf.setGroupId(new ArrayList<>(Arrays.asList("g1", "g2")));
		dpf.setVideoIp("127.0.0.1");
		dpf.setVideoPort(17200);
		dpf.setVideoUser("cjuser");
		dpf.setVideoPWD("cj123456");
		VideoList list = Robolectric.buildActivity(VideoList.class,
				new Intent(RuntimeEnvironment.getApplication(), VideoList.class).putExtra("activity", "video")).setup().get();
		ListView lv = list.findViewById(R.id.listViewCar);
		// The list fills asynchronously, so no row can be matched before the first one arrives.
		Waits.until(() -> lv.getAdapter().getCount() > 0);
		// Every row with the key is clicked; when none matches, nothing is started and the wait
		// below never succeeds.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((PmtVCar) lv.getAdapter().getItem(i)).getKey_id().equals(key)) {
				shadowOf(lv).performItemClick(i);
			}
		}
		Waits.until(() -> shadowOf(list).peekNextStartedActivity() != null);
		// peek only looks at the queue, while get takes the intent off it, so the test receives
		// exactly the extras VideoList put.
		return shadowOf(list).getNextStartedActivity();
	}

	/** The extras VideoList puts for an LZ car. */
	static Intent lz(String key, String port) {
		return new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class).putExtra("key", key)
				.putExtra("carname", "浙A23456").putExtra("ip", "127.0.0.1").putExtra("port", port);
	}

	/** Whether the pixel is the stand-in picture's background for the channel (0 red, 2 blue). */
	static boolean shows(int pixel, int channel) {
		// Any channel other than 0 is compared with the blue reference. Each component may differ
		// by at most 15: for channel 0, a pixel of (160, 50, 30) passes with differences of 10, 10
		// and 10, while (170, 40, 40) fails on red by 20.
		int[] c = channel == 0 ? new int[] { 150, 40, 40 } : new int[] { 40, 60, 150 };
		return Math.abs(Color.red(pixel) - c[0]) < 16 && Math.abs(Color.green(pixel) - c[1]) < 16
				&& Math.abs(Color.blue(pixel) - c[2]) < 16;
	}

	/** Waits until the region shows the channel's picture (or the text). */
	static void waitShows(LinearLayout region, Object channelOrText) {
		Waits.until(() -> {
			View v = region.getChildCount() == 1 ? region.getChildAt(0) : null;
			// A text child is matched with equals, so an Integer argument never matches text; any
			// other child must carry a Devices.Screen shadow, whose screen bitmap is read at (300,
			// 120).
			return v instanceof TextView ? ((TextView) v).getText().equals(channelOrText)
					: v != null && channelOrText instanceof Integer
							&& shows(((Devices.Screen) Shadow.extract(v)).screen.getPixel(300, 120), (Integer) channelOrText);
		});
	}

	static String toast() {
		// String.valueOf turns a missing toast into the text "null", so the assertions always
		// compare strings.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playsSwitchesChannelAndTakesSnapshot() throws Exception {
		Intent toVideo = fromVideoList("k1002");
		ActivityController<VideoPlayActivity> c = Robolectric.buildActivity(VideoPlayActivity.class, toVideo).setup();
		VideoPlayActivity a = c.get();
		LinearLayout region = a.findViewById(R.id.videoRegion);
		assertEquals("浙A23456", ((TextView) a.findViewById(R.id.videocarname)).getText().toString());
		// Channel 0's red picture must show before the toast is read, so the connection toast is
		// already the latest one.
		waitShows(region, 0);
		assertEquals("连接成功", toast());
		a.findViewById(R.id.bt_videolist_3).performClick();
		assertEquals("视频加载中，请稍后...", toast());
		waitShows(region, 2);
		File dir = new File(Constants.SDPATH + "/Image");
		// Counting first lets the wait below spot the new file even when earlier runs left images
		// in the folder.
		int before = dir.exists() ? dir.list().length : 0;
		a.findViewById(R.id.btn_capture).performClick();
		assertEquals("截图成功已保存至SD卡jtjd/JDBcgzj/Image目录下", toast());
		Waits.until(() -> dir.exists() && dir.list().length > before);
		// The file can appear before it is fully written; idling 300 ms lets the write finish
		// before the bytes are read.
		Waits.idleFor(300);
		File[] images = dir.listFiles();
		Arrays.sort(images);
		byte[] jpeg = Files.readAllBytes(images[images.length - 1].toPath());
		Bitmap snapshot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The saved picture is checked at (150, 60), half the on-screen coordinates, and must be
		// blue, so the capture took the channel playing at that moment.
		assertTrue(shows(snapshot.getPixel(150, 60), 2));
		c.pause().stop().destroy();
		// Destroying the activity must remove the video view from the region.
		assertEquals(0, region.getChildCount());
	}

	@Test
	public void recordButtonWritesTheLiveVideo() {
		ActivityController<VideoPlayActivity> c = Robolectric.buildActivity(VideoPlayActivity.class, lz("k1002", "17100")).setup();
		VideoPlayActivity a = c.get();
		waitShows(a.findViewById(R.id.videoRegion), 0);
		Button record = a.findViewById(R.id.btn_record);
		record.performClick();
		assertEquals("停止录像", record.getText().toString());
		Waits.idleFor(1500);
		record.performClick();
		assertEquals("录像", record.getText().toString());
		// Sorting by name and taking the last picks the newest .h64 recording.
		File[] files = new File(PrefsWrapper.localVideoFilePath).listFiles((d, n) -> n.endsWith(".h64"));
		Arrays.sort(files);
		// The size is read right after the stop and again 600 ms later, and an unchanged size
		// shows that nothing was appended after stopping. The threshold works out to 512 + 30000 =
		// 30512 bytes.
		long size = files[files.length - 1].length();
		Waits.idleFor(600);
		assertTrue("a few frames after the 512-byte header", size > 512 + 3 * 10000);
		assertEquals("recording ended", size, files[files.length - 1].length());
		c.pause().stop().destroy();
	}

	/** 1000 then, when the server ends the session, 视频播放中断; 1001 and 播放视频失败 when nothing answers. */
	@Test
	public void connectionMessages() {
		// For k1003 the session connects and is then ended, so the region ends with the
		// interruption text while the last toast is still the success one.
		ActivityController<VideoPlayActivity> c = Robolectric.buildActivity(VideoPlayActivity.class, lz("k1003", "17100")).setup();
		waitShows(c.get().findViewById(R.id.videoRegion), "视频播放中断");
		assertEquals("连接成功", toast());
		c.pause().stop().destroy();
		// Nothing answers on port 17300, so the failure text and the failure toast appear.
		c = Robolectric.buildActivity(VideoPlayActivity.class, lz("k1002", "17300")).setup();
		waitShows(c.get().findViewById(R.id.videoRegion), "播放视频失败");
		assertEquals("连接失败", toast());
		// After another 300 ms the failure text must still be there, so no later message has
		// replaced it.
		Waits.idleFor(300);
		assertEquals("播放视频失败", ((TextView) ((LinearLayout) c.get().findViewById(R.id.videoRegion)).getChildAt(0)).getText());
		c.pause().stop().destroy();
	}

	/** The server plays only after the type-13 answer carries the account and MD5(challenge + password). */
	@Test
	public void challengeAnswer() {
		// A bare Activity hosts the region, so LzVcaCtrl is driven without VideoPlayActivity.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		VcaCtrl.init();
		String[][] refused = { { "demo_user", "wrong" }, { "other_user", "YOUR_PASSWORD" } };
		for (String[] account : refused) {
			LinearLayout region = new LinearLayout(host);
			host.setContentView(region);
			// A one-element array lets the handler lambda write the code; each message overwrites
			// it, so only the last code is kept.
			int[] errNo = { 0 };
			LzVcaCtrl ctrl = new LzVcaCtrl();
			ctrl.init(host, new Handler(Looper.getMainLooper(), m -> {
				errNo[0] = ((VcaCtrlMsg) m.obj).getErrNo();
				return true;
			}), "127.0.0.1", 17100, account[0], account[1], (byte) 1, false);
			ctrl.play("k1002", (byte) 0, (byte) 0, region);
			// A refused account does not show up as a connect failure: the region shows the
			// interruption text and the last code is 1000.
			waitShows(region, "视频播放中断");
			assertEquals(1000, errNo[0]);
			ctrl.stop();
		}
		VcaCtrl.deinit();
	}
}
