/*
 * Runs Tracker for single cars and checks the marker it places on the AMap map: its position,
 * icon, attached car and info window. It also checks the toasts for a car without a position and
 * for an unknown car. Tracker's marker and the map's overlays are private, so field and overlays
 * read them by reflection. Every test tears the activity down at the end, because Tracker's timer
 * stops only on destroy.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.zendetro.r2.bean.hessian.HCarInfo;
import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/** AMap draws nothing here (no native renderer): the map's results are read from its overlay objects. */
@RunWith(SjspTestRunner.class)
public class TrackerTest {

	@Before
	public void setUp() {
		stubs.StandIns.start();
		stubs.ServiceServer.reset();
	}

	static Object field(Object o, String name) {
		// Walks up from the object's own class, so fields declared in a superclass are found too;
		// if no class in the chain declares the name, it fails with the name as its message.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// the superclass may hold it
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError(name);
	}

	/** Every overlay on the marker's map (the map's overlay layer keeps them by id). */
	static Collection<?> overlays(Marker marker) throws IllegalAccessException {
		// glOverlayLayerRef is a WeakReference to the map's overlay layer, and the first Map-typed
		// field declared on that layer is taken as the table of overlays.
		Object layer = ((WeakReference<?>) field(marker, "glOverlayLayerRef")).get();
		for (Field f : layer.getClass().getDeclaredFields()) {
			if (Map.class.isAssignableFrom(f.getType())) {
				f.setAccessible(true);
				return ((Map<?, ?>) f.get(layer)).values();
			}
		}
		throw new AssertionError("no overlay map");
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static boolean shows(Marker marker, int drawable) {
		// sameAs compares size, config and every pixel, so the marker's first icon must match the
		// decoded drawable exactly.
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable)
				.sameAs(marker.getIcons().get(0).getBitmap());
	}

	/** Runs Tracker for the car until its first answer: the marker shows the drawable (0: no marker). */
	private static void track(String keyId, int drawable) {
		ActivityController<Tracker> c = Robolectric.buildActivity(Tracker.class,
				new Intent().putExtra("keyId", keyId).putExtra("carNo", "浙A00000")).setup();
		try {
			// Either outcome ends the wait: a marker for a car that has a position, or a toast for
			// one that does not.
			Waits.until(() -> field(c.get(), "marker") != null || ShadowToast.getTextOfLatestToast() != null);
			Marker marker = (Marker) field(c.get(), "marker");
			// A drawable of 0 means no marker is expected at all.
			assertTrue(keyId, drawable == 0 ? marker == null : shows(marker, drawable));
		} finally { // stops its timer
			c.pause().stop().destroy();
		}
	}

	@Test
	public void trackerShowsTheListedCarAtItsMapPosition() throws Exception {
		ActivityController<Tracker> c = Robolectric.buildActivity(Tracker.class, CarListTest.openFirstCar("tracker")).setup();
		Tracker tracker = c.get();
		Waits.until(() -> field(tracker, "marker") != null);
		Marker marker = (Marker) field(tracker, "marker");
		// Exactly one overlay is present, so Tracker added this single marker to the map and
		// nothing more.
		assertEquals(1, overlays(marker).size());
		// GPS 30.2802,120.1838 converted to the map's coordinates: moved, by less than 0.01°
		LatLng p = marker.getPosition();
		// Taken together, these checks require the converted latitude to differ from the GPS value
		// by at least 1e-4 but by no more than 0.01.
		assertNotEquals(30.2802, p.latitude, 1e-4);
		assertEquals(30.2802, p.latitude, 0.01);
		assertEquals(120.1838, p.longitude, 0.01);
		assertTrue(shows(marker, R.drawable.ic_car_online2));
		assertEquals("浙A12345", ((HCarInfo) marker.getObject()).getCarNo());
		// the window the map shows for the marker, its location reverse geocoded by the stand-in
		View window = tracker.getInfoWindow(marker);
		assertEquals("浙A12345 速度:45.5km/h 时间:2024-06-01 08:57:00 位置:杭州市拱墅区武林街道", text(window, R.id.title) + " "
				+ text(window, R.id.speed) + " " + text(window, R.id.time) + " " + text(window, R.id.location));
		c.pause().stop().destroy();
	}

	@Test
	public void iconFollowsStatusAndSpeed() {
		track("k1002", R.drawable.ic_car_stop); // online, speed 0
		track("k1003", R.drawable.ic_car_offline);
		track("k1004", R.drawable.ic_car_error); // status 2
	}

	@Test
	public void noPositionAndNoCarToast() {
		track("k1007", 0);
		assertEquals("无法定位", ShadowToast.getTextOfLatestToast());
		// Clears the first toast, so the next assertion can only read the one raised for k9999.
		ShadowToast.reset();
		track("k9999", 0);
		assertEquals("获取车辆实时数据出错", ShadowToast.getTextOfLatestToast());
	}
}
