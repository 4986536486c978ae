/*
 * Drives MainCJActivity under Robolectric with native graphics, opening it with the intent
 * VideoPlayActivityTest.fromVideoList builds for a key, and judges playback by sampling one pixel
 * of the rendered YcigView. One test waits for the first picture, clicks a channel button, waits
 * for the new picture and checks that teardown sets bStopView. The other opens a key with no video
 * number and reads the toast it raises.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.zendetro.r2.zsjt.sjsp.Devices;
import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import ycig.mvr.viewctrl.YcigView;

/** CJ live video against the CJ centre and media stand-ins. */
@RunWith(SjspTestRunner.class)
@Config(shadows = { Devices.Screen.class, Devices.Speaker.class }) // one sandbox for every class loading the native libraries
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainCJActivityTest {

	// Runs before each test, so every test sees the service data afresh rather than what an
	// earlier test left behind.
	@Before
	public void setUp() {
		stubs.StandIns.start();
		stubs.ServiceServer.reset();
	}

	/** What the YcigView shows at its right middle, drawn as the screen draws it. */
	static int shown(YcigView view) {
		// The view must already be laid out, because a zero width or height makes createBitmap
		// throw. The sample point sits 20 px in from the right edge at half height, for example
		// (1060, 540) in a 1080x1080 view.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen.getPixel(view.getWidth() - 20, view.getHeight() / 2);
	}

	@Test
	public void playsTheVideoNumberAndSwitchesChannel() {
		ActivityController<MainCJActivity> c = Robolectric
				.buildActivity(MainCJActivity.class, VideoPlayActivityTest.fromVideoList("k1005")).setup();
		YcigView view = c.get().findViewById(R.id.videocontainer);
		Waits.until(() -> VideoPlayActivityTest.shows(shown(view), 0));
		c.get().findViewById(R.id.bt_videolist_3).performClick();
		Waits.until(() -> VideoPlayActivityTest.shows(shown(view), 2));
		// Only the full pause, stop and destroy sequence is expected to set bStopView, so the flag
		// is read after destroy.
		c.pause().stop().destroy();
		assertTrue("leaving ends the video", view.bStopView);
	}

	@Test
	public void carWithoutVideoNumber() {
		// The toast appears asynchronously, so the wait ends on any toast and the assertion then
		// checks that it is this one.
		Robolectric.buildActivity(MainCJActivity.class, VideoPlayActivityTest.fromVideoList("k1004")).setup();
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("没有视频映射号!", ShadowToast.getTextOfLatestToast().toString());
	}
}
