/*
 * Tests CommonVideoActivity's live picture, channel switch, snapshot, recording and disconnect,
 * then LocalListActivity and LocalVideoPlayer playing the recording back. The Devices screen and
 * speaker shadows and native graphics let the tests read real pixels. setUp reaches the activity
 * by tapping a car in VideoListTest's list and waits for the connect toast. tearDown disconnects
 * every BbVcaCtrl so no session carries into the next test. colour tells the channels apart by one
 * pixel, and newestFile relies on file names that sort by time.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnetro.vcactrl.BbVcaCtrl;
import com.zendetro.r2.zsjt.sjsp.Devices;
import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;
import com.zendetro.r2.zsjt.sjsp.data.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(SjspTestRunner.class)
@Config(shadows = { Devices.Screen.class, Devices.Speaker.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonVideoActivityTest {

	/** The pictures' background colours on the screen: channel 1 green, channel 3 orange. */
	static final int CH1 = 0xff297929, CH3 = 0xffa56510;

	// The controller is kept, not just the activity, so tests can pause, stop and destroy it
	// themselves.
	private ActivityController<CommonVideoActivity> live;

	@Before
	public void setUp() {
		stubs.StandIns.start();
		stubs.ServiceServer.reset();
		live = Robolectric.buildActivity(CommonVideoActivity.class,
				VideoListTest.tap(VideoListTest.open(), "浙A12345")).setup();
		// String.valueOf turns a missing toast into "null", so the wait can compare before any
		// toast exists.
		Waits.until(() -> "连接成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@After
	public void tearDown() {
		// Runs even after a failed test, so a live session never carries over.
		BbVcaCtrl.disconnectAll();
	}

	/** The colour region's surface shows at one point of the background, 0 when it shows none. */
	static int colour(LinearLayout region) {
		Bitmap screen = Devices.Screen.of(region);
		return screen == null ? 0 : screen.getPixel(300, 200);
	}

	@Test
	public void playsSwitchesChannelsSnapsAndDisconnects() throws Exception {
		CommonVideoActivity a = live.get();
		LinearLayout region = a.findViewById(R.id.videoRegion);
		assertEquals("浙A12345", ((TextView) a.findViewById(R.id.videocarname)).getText().toString());
		// Channel 1 plays first; clicking channel 3's button must change the sampled colour to
		// CH3.
		Waits.until(() -> colour(region) == CH1);
		a.findViewById(R.id.bt_videolist_3).performClick();
		Waits.until(() -> colour(region) == CH3);

		File images = new File(Constants.SDPATH, "Image"), before = newestFile(images); // the run's tests share it
		a.findViewById(R.id.btn_capture).performClick();
		assertEquals("截图成功已保存至SD卡jtjd/JDBcgzj/Image目录下", ShadowToast.getTextOfLatestToast());
		// A one-element array lets the lambda below keep the file it found.
		File[] shot = new File[1];
		// The length check waits for the bytes as well, since the file can exist before it is
		// written.
		Waits.until(() -> (shot[0] = newestFile(images)) != null && !shot[0].equals(before) && shot[0].length() > 0);
		byte[] jpeg = Files.readAllBytes(shot[0].toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals("160x120", picture.getWidth() + "x" + picture.getHeight());
		int p = picture.getPixel(150, 100);
		// The snapshot is a JPEG, so its red and green channels are compared with CH3's within 12
		// rather than exactly; the hex pixel is the failure message.
		assertTrue(Integer.toHexString(p), Math.abs((p >> 16 & 0xff) - 0xa5) < 12 && Math.abs((p >> 8 & 0xff) - 0x65) < 12);

		live.pause().stop().destroy();
		// After destroy, a fresh BbVcaCtrl cannot play on the same address, which the test takes
		// as the activity's session having been disconnected.
		assertFalse(new BbVcaCtrl(a, region, "127.0.0.1", 17000).playVideo("13800001001", (byte) 1));
	}

	@Test
	public void leavingBeforeTheConnectReportDisconnects() throws Exception {
		// setUp's activity is closed first so only the early one below holds a session.
		live.pause().stop().destroy();
		// Only create runs, so the activity is destroyed before it is ever resumed.
		ActivityController<CommonVideoActivity> early = Robolectric.buildActivity(CommonVideoActivity.class,
				VideoListTest.tap(VideoListTest.open(), "浙A12345")).create();
		Thread.sleep(500); // connected; 连接成功 waits on the main looper
		early.destroy();
		// Lets the destroy's pending work and main looper messages run before the check.
		Waits.idleFor(200);
		assertFalse(new BbVcaCtrl(early.get(), early.get().findViewById(R.id.videoRegion), "127.0.0.1", 17000)
				.playVideo("13800001001", (byte) 1));
	}

	@Test
	public void recordsListsAndPlaysTheRecordingBack() {
		CommonVideoActivity a = live.get();
		Waits.until(() -> colour((LinearLayout) a.findViewById(R.id.videoRegion)) == CH1);
		Button record = a.findViewById(R.id.btn_record);
		// The button's text toggles between recording and not recording.
		record.performClick();
		assertEquals("停止录像", record.getText().toString());
		// Four seconds of idle give the recording some content.
		Waits.idleFor(4000);
		record.performClick();
		assertEquals("录像", record.getText().toString());

		a.findViewById(R.id.btn_localvideo).performClick();
		LocalListActivity local = Robolectric.buildActivity(LocalListActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		ListView files = local.getListView();
		// Exactly one file is expected because the recording is deleted at the end of this test.
		assertEquals(1, files.getAdapter().getCount());
		TextView name = files.getAdapter().getView(0, null, files).findViewById(R.id.file_name);
		// The name is 14 digits and ".h64", which is the time-based name newestFile sorts on.
		assertTrue(name.getText().toString().matches("\\d{14}\\.h64"));
		shadowOf(files).performItemClick(0);
		ActivityController<LocalVideoPlayer> player = Robolectric.buildActivity(LocalVideoPlayer.class,
				shadowOf(local).getNextStartedActivity()).setup();
		LocalVideoPlayer p = player.get();
		LinearLayout region = p.findViewById(R.id.videoRegion);
		assertEquals(name.getText(), ((TextView) p.findViewById(R.id.txtTitle)).getText());
		Waits.until(() -> colour(region) == CH1);
		p.findViewById(R.id.rv_pause).performClick();
		// Two captures 300 ms apart must match while playback is paused.
		Waits.idleFor(100);
		Bitmap still = Devices.Screen.of(region).copy(Bitmap.Config.ARGB_8888, false);
		Waits.idleFor(300);
		assertTrue(Devices.Screen.of(region).sameAs(still));
		p.findViewById(R.id.rv_play).performClick();
		Waits.until(() -> region.getChildCount() == 0); // played to the end
		// Playing again after the end starts from the beginning, so channel 1's colour returns.
		p.findViewById(R.id.rv_play).performClick();
		Waits.until(() -> colour(region) == CH1);
		p.findViewById(R.id.rv_stop).performClick();
		Waits.idleFor(100);
		assertEquals(0, region.getChildCount());
		player.pause().stop().destroy();

		File recording = newestFile(new File(com.telnetro.prefs.PrefsWrapper.getLocalVideoFilePath()));
		// Deleting the file both keeps the directory to one recording and sets up the missing-file
		// case.
		assertTrue(recording.delete());
		shadowOf(files).performItemClick(0);
		// Clicking the stale row reports the full path followed by "不存在".
		assertEquals(recording.getPath() + "不存在", ShadowToast.getTextOfLatestToast());
		live.pause().stop().destroy();
	}

	/** The newest file (the names are times), null when there is none. */
	private static File newestFile(File dir) {
		File[] files = dir.listFiles();
		if (files == null || files.length == 0) {
			return null;
		}
		// Arrays.sort on File compares path names; in one directory, equal-width time names sort
		// from oldest to newest, so the last one is the newest.
		Arrays.sort(files);
		return files[files.length - 1];
	}
}
