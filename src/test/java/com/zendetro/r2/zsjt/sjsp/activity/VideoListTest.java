/*
 * Exercises VideoList, reached by open the way a user would after login: DataPreferences are
 * filled as Login leaves them, then Main's video point is touched. rows renders every adapter row
 * and reads its plate and terminal maker, and tap clicks a row and returns the screen that row
 * started. The tests cover ordering, search, refresh, and routing by terminal maker to
 * CommonVideoActivity, VideoPlayActivity or MainCJActivity. They also cover the toast when no
 * video server is configured and the fallback used when the server address has no port.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendetro.r2.zsjt.sjsp.Devices;
import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;
import com.zendetro.r2.zsjt.sjsp.data.DataPreferences;
import com.zendetro.tsp.wheelview.MyShowView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(SjspTestRunner.class)
@Config(shadows = { Devices.Screen.class, Devices.Speaker.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListTest {

	@Before
	public void setUp() {
		stubs.StandIns.start();
		stubs.ServiceServer.reset();
	}

	/** DataPreferences as Login leaves them for admin of zsjt; Main's video point opens VideoList. */
	static VideoList open() {
		DataPreferences dpf = DataPreferences.getInstance(RuntimeEnvironment.getApplication());
		// Points the service calls at ServiceServer on localhost.
		dpf.setRemoteUrl("http://127.0.0.1:" + stubs.ServiceServer.PORT + "/zsjtService/basicAPI");
		dpf.setRemoteCode("zsjt");
		dpf.setCompanyId("1001");
		dpf.setCompanyCMP("zsjt_cmp");
		dpf.setGroupId(new ArrayList<>(Arrays.asList("g1", "g2")));
		dpf.setVideoIp("127.0.0.1");
		// 17200 is the port later expected for a car whose server address has no port.
		dpf.setVideoPort(17200);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		MyShowView.Point point = new MyShowView.Point();
		// Flag 4 is Main's video point.
		point.flag = 4;
		main.onPointTouch(point);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("video", intent.getStringExtra("activity"));
		VideoList list = Robolectric.buildActivity(VideoList.class, intent).setup().get();
		// Rows arrive from an asynchronous load, so open returns only once at least one row is
		// shown.
		Waits.until(() -> rows(list).size() > 0);
		return list;
	}

	/** Taps the car's row; the screen it opens, or null when it opens none but says why. */
	static Intent tap(VideoList list, String carNo) {
		List<String> rows = rows(list);
		// Clearing toasts first stops the wait below from ending on an older toast.
		ShadowToast.reset();
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(carNo)) {
				// Clicks every row whose text starts with carNo, going through the ListView's
				// shadow so the item click listener runs.
				shadowOf((ListView) list.findViewById(R.id.listViewCar)).performItemClick(i);
			}
		}
		// Ends when a screen has been started or a toast has appeared; in the toast case
		// getNextStartedActivity returns null.
		Waits.until(() -> shadowOf(list).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
		return shadowOf(list).getNextStartedActivity();
	}

	/** The rows shown: plate and terminal maker. */
	static List<String> rows(VideoList list) {
		ListView lv = list.findViewById(R.id.listViewCar);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Passing a null convertView makes the adapter build a fresh row each time, so no
			// recycled view is read.
			View row = lv.getAdapter().getView(i, null, lv);
			// substring(3) drops the first three characters of each label, leaving values such as
			// "浙A12345" and "部标".
			rows.add(((TextView) row.findViewById(R.id.txtCarNo)).getText().toString().substring(3) + " "
					+ ((TextView) row.findViewById(R.id.txtTermType)).getText().toString().substring(3));
		}
		return rows;
	}

	@Test
	public void listsOrdersSearchesRefreshesAndOpensTheBbScreen() {
		VideoList list = open();
		// moving, stopped, fault, offline
		List<String> all = Arrays.asList("浙A12345 部标", "浙A56789 长江", "浙A67890 部标", "浙A23456 蓝斯",
				"浙A45678 长江", "浙A34567 蓝斯");
		assertEquals(all, rows(list));
		((EditText) list.findViewById(R.id.editTextSearch)).setText("A2");
		// Only 浙A23456 contains "A2", and the list filters as soon as the text changes.
		assertEquals(Arrays.asList("浙A23456 蓝斯"), rows(list));
		list.findViewById(R.id.txtRefresh).performClick();
		// The progress bar shows at once, and the refresh text becomes visible again when the
		// reload ends, which is what the wait below watches for.
		assertEquals(View.VISIBLE, list.findViewById(R.id.progressBarRefresh).getVisibility());
		Waits.until(() -> list.findViewById(R.id.txtRefresh).getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList("浙A23456 蓝斯"), rows(list)); // the box's text still filters
		((EditText) list.findViewById(R.id.editTextSearch)).setText("");
		assertEquals(all, rows(list));

		Intent bb = tap(list, "浙A12345");
		assertEquals(CommonVideoActivity.class.getName(), bb.getComponent().getClassName());
		// The BB screen gets the car's key and plate plus the server address taken from the
		// service data, with port 17000 here.
		assertEquals("13800001001 浙A12345 127.0.0.1:17000", bb.getStringExtra("key") + " "
				+ bb.getStringExtra("carname") + " " + bb.getStringExtra("ip") + ":" + bb.getStringExtra("port"));
	}

	@Test
	public void routesByTerminalCompany() throws Exception {
		VideoList list = open();
		Intent lz = tap(list, "浙A23456");
		assertEquals(VideoPlayActivity.class.getName(), lz.getComponent().getClassName());
		assertEquals("k1002 127.0.0.1:17100", lz.getStringExtra("key") + " " + lz.getStringExtra("ip") + ":"
				+ lz.getStringExtra("port"));
		Intent cj = tap(list, "浙A56789");
		assertEquals(MainCJActivity.class.getName(), cj.getComponent().getClassName());
		assertEquals("k1005 ycig 1 浙A56789", cj.getStringExtra("key") + " " + cj.getStringExtra("termcomplay") + " "
				+ cj.getStringExtra("Comesolarid") + " " + cj.getStringExtra("carname"));
		// A BB car with no video server starts nothing and gives the reason in a toast.
		assertNull(tap(list, "浙A67890"));
		assertEquals("未配置该设备的视频服务器地址，请联系管理员", ShadowToast.getTextOfLatestToast());

		// an address without a port: the video address the login saved, the port as text
		JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/data/service-data.json")))
				.getAsJsonObject();
		for (JsonElement car : data.getAsJsonArray("cars")) {
			if (car.getAsJsonObject().get("keyId").getAsString().equals("13800001006")) {
				car.getAsJsonObject().addProperty("videoServer", "127.0.0.1");
			}
		}
		Path file = Files.createTempFile("service-data", ".json");
		Files.writeString(file, data.toString());
		// The stubs.data property points ServiceServer at the rewritten file, which reset then
		// loads.
		System.setProperty("stubs.data", file.toString());
		try {
			stubs.ServiceServer.reset();
			Intent bb = tap(list, "浙A67890");
			// With no port in the address, the port comes from the video port that open set in
			// DataPreferences.
			assertEquals("127.0.0.1:17200", bb.getStringExtra("ip") + ":" + bb.getStringExtra("port"));
		} finally {
			// Clearing the property and resetting again restores the default data for later tests,
			// even when an assertion above failed.
			System.clearProperty("stubs.data");
			stubs.ServiceServer.reset();
		}
	}
}
