/*
 * Tests History, reached by clicking the first car of CarList in history mode. query types a
 * range, submits it and waits for the loading bar to hide; a null toast means the track arrived.
 * The drawn overlays are inspected through TrackerTest's helpers. Playback is stepped by idle,
 * which advances the main looper's clock, so each step can be counted exactly.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;
import com.zendetro.r2.zsjt.utils.TimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collection;
import java.util.List;

@RunWith(SjspTestRunner.class)
public class HistoryTest {

	@Before
	public void setUp() {
		stubs.StandIns.start();
		stubs.ServiceServer.reset();
	}

	/** Types the range and submits; returns the toast, null when the track came. */
	private static String query(History h, String begin, String end) {
		// Reset first, so a null result means this query raised no toast.
		ShadowToast.reset();
		((EditText) h.findViewById(R.id.et_history_begin)).setText(begin);
		((EditText) h.findViewById(R.id.et_history_end)).setText(end);
		h.findViewById(R.id.bt_history_submit).performClick();
		Waits.until(() -> h.findViewById(R.id.pb_history_loading).getVisibility() == View.GONE);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void idle(long millis) {
		// idleFor moves the main looper's clock forward and runs the posts that fall due, so the
		// play timer advances by exactly the given time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void historyDrawsAndPlaysTheListedCarsTrack() throws Exception {
		Intent open = CarListTest.openFirstCar("history");
		assertEquals(History.class.getName(), open.getComponent().getClassName());
		History h = Robolectric.buildActivity(History.class, open).setup().get();
		String begin = ((EditText) h.findViewById(R.id.et_history_begin)).getText().toString();
		String end = ((EditText) h.findViewById(R.id.et_history_end)).getText().toString();
		// The default range is 24 hours, measured in minutes.
		assertEquals(24 * 60, TimeUtil.getInterval(begin, end, "yyyy-MM-dd HH:mm"));

		assertEquals(null, query(h, "2024-06-01 07:30", "2024-06-01 09:30"));
		// TrackerTest.field reads the activity's carMarker field.
		Marker car = (Marker) TrackerTest.field(h, "carMarker");
		Collection<?> overlays = TrackerTest.overlays(car);
		assertEquals(4, overlays.size()); // the line, start, end and the car
		List<LatLng> track = null;
		for (Object o : overlays) {
			track = o instanceof Polyline ? ((Polyline) o).getPoints() : track;
		}
		assertEquals(21, track.size()); // 08:00 to 09:00 every 3 minutes
		// Scoring: a start marker at the first point adds 1, an end marker at the last point adds
		// 10, and any other marker adds 100, so 11 means exactly one of each and no extra marker.
		int ends = 0;
		for (Object o : overlays) {
			if (o instanceof Marker && o != car) {
				Marker m = (Marker) o;
				ends += m.getPosition().equals(track.get(0)) && TrackerTest.shows(m, R.drawable.start) ? 1
						: m.getPosition().equals(track.get(20)) && TrackerTest.shows(m, R.drawable.end) ? 10 : 100;
			}
		}
		assertEquals(11, ends);
		assertEquals(track.get(0), car.getPosition());
		SeekBar seek = h.findViewById(R.id.trackplay_seekbar);
		// 20 is the last index of the 21 points, so progress equals the point index.
		assertEquals(20, seek.getMax());

		h.findViewById(R.id.trackplay_play_imgbtn).performClick();
		idle(1000); // two steps of 500 ms
		assertEquals(2, seek.getProgress());
		assertEquals(track.get(2), car.getPosition());
		h.findViewById(R.id.trackplay_play_imgbtn).performClick(); // pause
		// While paused, two seconds move nothing.
		idle(2000);
		assertEquals(2, seek.getProgress());

		h.findViewById(R.id.trackplay_slow_imgbtn).performClick(); // 1000 ms a step
		h.findViewById(R.id.trackplay_play_imgbtn).performClick();
		// At 1000 ms a step, 999 ms is not enough and one more millisecond gives the step.
		idle(999);
		assertEquals(2, seek.getProgress());
		idle(1);
		assertEquals(3, seek.getProgress());
		for (int i = 0; i < 4; i++) {
			h.findViewById(R.id.trackplay_quick_imgbtn).performClick(); // down to 125 ms, no less
		}
		// The step already scheduled at 1000 ms fires first, then three more at 125 ms, taking
		// progress from 3 to 7.
		idle(1000 + 125 * 3);
		assertEquals(7, seek.getProgress());

		// A user seek moves the car straight to point 15.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 15, true);
		assertEquals(track.get(15), car.getPosition());
		// Five 125 ms steps go from 15 to 20.
		idle(125 * 5);
		assertEquals(20, seek.getProgress()); // the end stops play
		assertEquals(track.get(20), car.getPosition());
	}

	@Test
	public void rangeIsCheckedBeforeTheQuery() {
		History h = Robolectric.buildActivity(History.class, CarListTest.openFirstCar("history")).setup().get();
		// Each check stops the query with its own toast, in this order.
		assertEquals("开始时间为空", query(h, "", "2024-06-01 09:00"));
		assertEquals("结束时间为空", query(h, "2024-06-01 08:00", " "));
		assertEquals("开始时间不正确", query(h, "2024/06/01 08:00", "2024-06-01 09:00"));
		assertEquals("结束时间不正确", query(h, "2024-06-01 08:00", "9点"));
		assertEquals("结束时间小于开始时间", query(h, "2024-06-01 09:00", "2024-06-01 08:59"));
		// Three days and one minute is refused; the next line accepts exactly three days.
		assertEquals("时间间隔只能为三天", query(h, "2024-05-29 08:00", "2024-06-01 08:01"));
		assertEquals(null, query(h, "2024-05-29 09:00", "2024-06-01 09:00")); // three days exactly
		// A valid range with no points gives its own toast.
		assertEquals("获取的信息为空", query(h, "2024-06-02 08:00", "2024-06-02 09:00"));
	}
}
