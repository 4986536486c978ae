/*
 * Robolectric tests of the alarm list screen against the local service server. Each test stores
 * the service URL and a company id in DataPreferences, opens AlarmList, and waits until the
 * loading ProgressDialog is dismissed. It then reads the rows by building each adapter view. The
 * tests cover opening from Main's wheel, the 20-row limit, filtering by alarm type through the
 * sliding menu, search by car number, refresh, and the empty, failed and offline cases.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(SjspTestRunner.class)
public class AlarmListTest {

	@Before
	public void setUp() {
		stubs.StandIns.start();
		// Resetting the server between tests keeps one test's requests from changing another's
		// answers.
		stubs.ServiceServer.reset();
	}

	@Test
	public void alarmsFromMainLoadFilterSearchRefreshAndClose() {
		Main main = MainTest.logIn("zsjt", "admin", "Admin@123");
		MyShowView.Point alarmPoint = new MyShowView.Point();
		// A bare Point with flag 2 stands for a tap on the wheel's alarm entry.
		alarmPoint.flag = 2;
		main.onPointTouch(alarmPoint);
		Intent toAlarm = shadowOf(main).getNextStartedActivity();
		assertEquals("alarm", toAlarm.getStringExtra("activity"));

		AlarmList a = load(() -> Robolectric.buildActivity(AlarmList.class, toAlarm).setup().get());
		assertEquals("正在获取告警信息", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		List<String> rows = rows(a);
		assertEquals(20, rows.size()); // the newest 20 of the company's 22
		assertTrue(rows.get(0), rows.get(0).startsWith("车牌：浙A45678 | 速度：0.0KM/H\n告警开始时间："));
		assertTrue(rows.get(0), rows.get(0).contains("告警类型：超时驾驶告警 | 持续时间: 20秒\n备注信息：连续驾驶超过4小时"));

		search(a, "A3");
		assertEquals(4, rows(a).size());
		// Refresh reloads from the server and clears the search text, bringing back all 20 rows.
		load(() -> a.findViewById(R.id.tv_carlist_refresh).performClick());
		assertEquals("", ((EditText) a.findViewById(R.id.et_carlist_search)).getText().toString());
		assertEquals(20, rows(a).size());

		View menu = a.findViewById(R.id.menu_frame);
		assertEquals(View.GONE, menu.getVisibility());
		a.findViewById(R.id.btnutil).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		ListAdapter types = ((ListView) a.findViewById(android.R.id.list)).getAdapter();
		assertEquals(5, types.getCount());
		assertEquals("全部告警", types.getItem(0));
		assertEquals("停车报警", types.getItem(4));
		// Choosing a type closes the menu as well as filtering.
		pick(a, 1);
		assertEquals(View.GONE, menu.getVisibility());
		for (String row : rows(a)) {
			assertTrue(row, row.contains("告警类型：超速告警"));
		}
		// Two clicks open and then close the menu.
		a.findViewById(R.id.btnutil).performClick();
		a.findViewById(R.id.btnutil).performClick();
		assertEquals(View.GONE, menu.getVisibility());

		a.findViewById(R.id.toPre).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void eachTypeShowsOnlyItsAlarmsAndIsHighlighted() {
		AlarmList a = open("1001");
		String[] names = a.getResources().getStringArray(R.array.alarmType);
		// Type 0 comes last, so the final pass checks that "all" restores 20 rows and moves the
		// highlight back to row 0.
		for (int t : new int[] {1, 2, 3, 4, 0}) {
			pick(a, t);
			List<String> rows = rows(a);
			// Each specific type has 5 alarms among the rows shown.
			assertEquals(t == 0 ? 20 : 5, rows.size());
			for (String row : rows) {
				assertTrue(row, t == 0 || row.contains("告警类型：" + names[t] + " |"));
			}
			ListView types = a.findViewById(android.R.id.list);
			// The chosen row gets a ColorDrawable background, and row 0 keeps one only when it is
			// the chosen row.
			assertTrue(types.getChildAt(t).getBackground() instanceof ColorDrawable);
			assertEquals(t == 0, types.getChildAt(0).getBackground() instanceof ColorDrawable);
		}
	}

	@Test
	public void searchKeepsAlarmsWhoseCarNumberHoldsTheText() {
		AlarmList a = open("1001");
		search(a, "A3");
		for (String row : rows(a)) {
			assertTrue(row, row.startsWith("车牌：浙A34567 "));
		}
		assertEquals(4, rows(a).size());
		search(a, "沪");
		assertEquals(0, rows(a).size());
		search(a, "");
		assertEquals(20, rows(a).size());
		// After a type is chosen, the search matches only within that type's rows.
		pick(a, 1); // the search works within the chosen type
		search(a, "A5");
		assertEquals(2, rows(a).size());
	}

	@Test
	public void noAlarmsAFailureOrNoNetworkShowTextView1() {
		AlarmList a = open("3001"); // a company without alarms
		assertShowsNone(a);
		a = open("2001"); // 2 alarms, none of type 2
		assertEquals(2, rows(a).size());
		pick(a, 2);
		assertShowsNone(a);
		AlarmList shown = open("1001"); // a refresh that finds none after alarms were shown
		// Changing the company after the list loaded makes the refresh find nothing, which must
		// empty a list that had rows.
		DataPreferences.getInstance(RuntimeEnvironment.getApplication()).setCompanyId("3001");
		load(() -> shown.findViewById(R.id.tv_carlist_refresh).performClick());
		assertShowsNone(shown);
		DataPreferences.getInstance(RuntimeEnvironment.getApplication())
				.setRemoteUrl("http://127.0.0.1:" + stubs.ServiceServer.PORT + "/zsjtService/none");
		assertShowsNone(load(() -> Robolectric.buildActivity(AlarmList.class).setup().get()));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, opening the screen must show no new dialog and go straight to
		// the empty message.
		shadowOf(cm).setActiveNetworkInfo(null);
		Dialog before = ShadowDialog.getLatestDialog();
		a = Robolectric.buildActivity(AlarmList.class).setup().get();
		Waits.idleFor(200);
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertShowsNone(a);
	}

	private static AlarmList open(String companyId) {
		DataPreferences df = DataPreferences.getInstance(RuntimeEnvironment.getApplication());
		df.setRemoteUrl("http://127.0.0.1:" + stubs.ServiceServer.PORT + "/zsjtService/basicAPI");
		df.setCompanyId(companyId);
		return load(() -> Robolectric.buildActivity(AlarmList.class).setup().get());
	}

	private interface Action<T> {
		T run();
	}

	/** Runs the action and waits until the progress dialog it opens is dismissed. */
	private static <T> T load(Action<T> action) {
		Dialog before = ShadowDialog.getLatestDialog();
		T result = action.run();
		// Waits for a ProgressDialog newer than the one before the action and no longer showing,
		// so a dismissed dialog from an earlier load never ends the wait.
		Waits.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		return result;
	}

	/** Opens the menu if hidden, lays it out and taps the type's row. */
	private static void pick(AlarmList a, int type) {
		if (a.findViewById(R.id.menu_frame).getVisibility() != View.VISIBLE) {
			a.findViewById(R.id.btnutil).performClick();
		}
		// Idling 100 ms lets the menu's list lay out, so the row to be clicked and the highlighted
		// children exist.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		load(() -> shadowOf((ListView) a.findViewById(android.R.id.list)).performItemClick(type));
	}

	/**
	 * Setting the text is enough; the rows change right away, since callers read them without
	 * waiting.
	 */
	private static void search(AlarmList a, String text) {
		((EditText) a.findViewById(R.id.et_carlist_search)).setText(text);
	}

	private static List<String> rows(AlarmList a) {
		ListView lv = a.findViewById(R.id.lv_carlist);
		// Every row read also asserts that the empty message is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.textView1).getVisibility());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row each time.
			View row = lv.getAdapter().getView(i, null, lv);
			rows.add(((TextView) row.findViewById(R.id.tv_videolist_info)).getText().toString());
		}
		return rows;
	}

	private static void assertShowsNone(AlarmList a) {
		TextView none = a.findViewById(R.id.textView1);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals("暂无告警信息", none.getText().toString());
		// In the empty case no adapter is set, not an empty one.
		assertNull(((ListView) a.findViewById(R.id.lv_carlist)).getAdapter());
	}
}
