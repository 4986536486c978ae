/*
 * Robolectric tests of the CarList screen, run against the ServiceServer that setUp resets before
 * each test. fromMain writes the DataPreferences values that the list's request reads, and builds
 * the intent whose "activity" extra picks the mode. loaded waits for the first background load,
 * and screen renders every adapter row plus the two counts into strings, so a whole listing can be
 * compared in one assert. openFirstCar and fromMain are static so HistoryTest can reach a car's
 * screen through the list. The tests cover order and counts, search, refresh, opening a car, an
 * empty list and a failed request.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;
import com.zendetro.r2.zsjt.sjsp.data.DataPreferences;
import com.zendetro.tsp.wheelview.MyShowView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(SjspTestRunner.class)
public class CarListTest {

	/**
	 * Runs before every test, so each test builds its activities after StandIns.start and against
	 * a freshly reset ServiceServer.
	 */
	@Before
	public void setUp() {
		stubs.StandIns.start();
		stubs.ServiceServer.reset();
	}

	/** DataPreferences as Login leaves them for admin of zsjt (service zsjt); Main's intent for the mode. */
	static Intent fromMain(String mode, String... groups) {
		// DataPreferences comes from getInstance on the application, so these values stay in place
		// for every CarList built later in the same test; emptyListAndFailureToast relies on this
		// when it changes the group id after the list has loaded.
		DataPreferences dpf = DataPreferences.getInstance(RuntimeEnvironment.getApplication());
		dpf.setRemoteUrl("http://127.0.0.1:" + stubs.ServiceServer.PORT + "/zsjtService/basicAPI");
		dpf.setCompanyId("1001");
		dpf.setCompanyCMP("zsjt_cmp");
		// With no groups given, the list asks for g1 and g2; passing "g9" gives a group that
		// yields no cars.
		dpf.setGroupId(new ArrayList<>(Arrays.asList(groups.length > 0 ? groups : new String[] {"g1", "g2"})));
		// The "activity" extra is the mode, for example "tracker" or "history"; it decides the
		// title and which screen a clicked row opens.
		return new Intent(RuntimeEnvironment.getApplication(), CarList.class).putExtra("activity", mode);
	}

	/** Loads the list and clicks its first row; returns the screen's intent for that car. */
	static Intent openFirstCar(String mode) {
		// setup creates, starts and resumes the activity; loaded then blocks until the adapter is
		// filled, so the click below lands on a real row.
		CarList list = loaded(Robolectric.buildActivity(CarList.class, fromMain(mode)).setup().get());
		ListView lv = list.findViewById(R.id.listViewCar);
		lv.performItemClick(lv, 0, 0);
		// getNextStartedActivity takes the intent off the shadow's queue, so a second call would
		// not return it again.
		return shadowOf(list).getNextStartedActivity();
	}

	/** Waits for the first load's counts. */
	private static CarList loaded(CarList list) {
		// txtOnline is empty until the first response is applied, so any text there marks the load
		// as done; the empty and failure cases wait on the toast instead.
		Waits.until(() -> text(list.findViewById(R.id.txtOnline)).length() > 0);
		return list;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The rows as the list shows them: "carNo | status | speed | time", then the two counts. */
	private static List<String> screen(CarList list) {
		ListView lv = list.findViewById(R.id.listViewCar);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each view is requested with nothing to reuse, so every row is read, even one the
			// ListView has not laid out.
			View row = lv.getAdapter().getView(i, null, lv);
			rows.add(text(row.findViewById(R.id.txtCarNo)) + " | " + text(row.findViewById(R.id.txtStatus)) + " | " + text(row.findViewById(R.id.txtSpeed)) + " | "
					+ text(row.findViewById(R.id.txtLastTime)));
		}
		// The counts line is always added, so an empty list still yields one entry, "在线：0 下线：0" in
		// the refresh case.
		rows.add(text(list.findViewById(R.id.txtOnline)) + " " + text(list.findViewById(R.id.txtOffline)));
		return rows;
	}

	@Test
	public void trackerListFromMainLoadsInOrderSearchesRefreshesAndOpensTheCar() {
		// Logs in through MainTest and touches a point with flag 0; Main's started intent then
		// opens the list, so this checks the mode extra Main sends.
		Main main = MainTest.logIn("zsjt", "admin", "Admin@123");
		MyShowView.Point tracker = new MyShowView.Point();
		tracker.flag = 0;
		main.onPointTouch(tracker);

		CarList list = loaded(Robolectric.buildActivity(CarList.class, shadowOf(main).getNextStartedActivity()).setup().get());
		assertEquals("车辆监控列表", text(list.findViewById(R.id.txtTitle)));
		// moving, stopped, other status, then offline; stopped cars count as online, status 2 as neither
		assertEquals(Arrays.asList(
				"车牌：浙A12345 | 状态：在线 | 速度：45.5 km/h | 时间：2024-06-01 08:57:00",
				"车牌：浙A56789 | 状态：在线 | 速度：62.0 km/h | 时间：2024-06-01 09:15:00",
				"车牌：浙A67890 | 状态：在线 | 速度：30.0 km/h | 时间：2024-06-01 09:20:00",
				"车牌：浙A23456 | 状态：在线停车 | 速度：0.0 km/h | 时间：2024-06-01 10:30:00",
				"车牌：浙A45678 | 状态：未知 | 速度：0.0 km/h | 时间：2024-06-01 07:00:00",
				"车牌：浙A34567 | 状态：不在线 | 速度：0.0 km/h | 时间：2024-05-31 18:00:00",
				"车牌：浙A78901 | 状态：不在线 | 速度：0.0 km/h | 时间：",
				"在线：4 下线：2"), screen(list));

		// The counts are recomputed over the filtered rows: "A3" matches only 浙A34567, an offline
		// car, giving 0 online and 1 offline.
		EditText search = list.findViewById(R.id.editTextSearch);
		search.setText("A3");
		assertEquals(Arrays.asList("车牌：浙A34567 | 状态：不在线 | 速度：0.0 km/h | 时间：2024-05-31 18:00:00", "在线：0 下线：1"),
				screen(list));
		// The search is cleared first so the refreshed listing can be compared as a whole.
		search.setText("");
		list.findViewById(R.id.txtRefresh).performClick();
		View loading = list.findViewById(R.id.progressBarRefresh);
		// The bar is checked right after the click, before the background request finishes; GONE
		// then marks the end of the refresh.
		assertEquals(View.VISIBLE, loading.getVisibility());
		Waits.until(() -> loading.getVisibility() == View.GONE);
		// 8 is the seven cars plus the counts line.
		assertEquals(8, screen(list).size());

		ListView lv = list.findViewById(R.id.listViewCar);
		// Position 3 is the parked car 浙A23456 in the sorted listing, so this shows that clicks
		// follow the displayed order.
		lv.performItemClick(lv, 3, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(Tracker.class.getName(), open.getComponent().getClassName());
		// The seven extras go into one list so one compare checks them all; a missing double extra
		// would show its default instead, -1 for speed. carTime is the row's time with its
		// separators removed.
		assertEquals("[c1002, k1002, 浙A23456, 0.0, 20240601103000, 30.2741, 120.1551]",
				Arrays.asList(open.getStringExtra("carId"), open.getStringExtra("keyId"), open.getStringExtra("carNo"),
						open.getDoubleExtra("carSpeed", -1), open.getStringExtra("carTime"),
						open.getDoubleExtra("carLat", 0), open.getDoubleExtra("carLong", 0)).toString());
	}

	@Test
	public void emptyListAndFailureToast() {
		CarList empty = Robolectric.buildActivity(CarList.class, fromMain("history", "g9")).setup().get();
		// The empty load is detected by its toast, because the counts are not awaited here.
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("历史轨迹列表", text(empty.findViewById(R.id.txtTitle)));
		assertEquals("没有车辆", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) empty.findViewById(R.id.listViewCar)).getAdapter().getCount());

		ShadowToast.reset(); // a refresh that finds no cars after some were shown
		CarList list = loaded(Robolectric.buildActivity(CarList.class, fromMain("tracker")).setup().get());
		// The group changes after the first load, so the refresh must read the preferences again
		// to come back empty.
		DataPreferences.getInstance(RuntimeEnvironment.getApplication()).setGroupId(new ArrayList<>(Arrays.asList("g9")));
		list.findViewById(R.id.txtRefresh).performClick();
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("没有车辆", ShadowToast.getTextOfLatestToast());
		// Only the counts line is left, both zero, so the rows shown before were cleared.
		assertEquals(Arrays.asList("在线：0 下线：0"), screen(list));

		ShadowToast.reset();
		Intent intent = fromMain("tracker");
		// This runs after fromMain, which would otherwise overwrite it; the unknown API path makes
		// the request fail.
		DataPreferences.getInstance(RuntimeEnvironment.getApplication())
				.setRemoteUrl("http://127.0.0.1:" + stubs.ServiceServer.PORT + "/zsjtService/noSuchAPI");
		CarList failed = Robolectric.buildActivity(CarList.class, intent).setup().get();
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("获取车辆列表失败", ShadowToast.getTextOfLatestToast());
		((EditText) failed.findViewById(R.id.editTextSearch)).setText("A3"); // nothing fetched to search
		// The failed load left nothing to filter, so searching still shows no rows.
		assertEquals(0, ((ListView) failed.findViewById(R.id.listViewCar)).getAdapter().getCount());
	}
}
