package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;
import com.zendetro.tsp.wheelview.MyShowView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(SjspTestRunner.class)
public class AlarmListTest {

	@Before
	public void setUp() {
		stubs.StandIns.start();
		stubs.ServiceServer.reset();
	}

	@Test
	public void explore() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		Spinner sp = login.findViewById(R.id.spinner);
		Waits.until(() -> sp.getAdapter() != null);
		for (int i = 0; i < sp.getAdapter().getCount(); i++) System.out.println("SERVICE " + i + " " + sp.getAdapter().getItem(i));
		for (int i = 0; i < sp.getAdapter().getCount(); i++) if ("中山交通车管专家".equals(sp.getAdapter().getItem(i))) sp.setSelection(i);
		Waits.idleFor(200);
		((EditText) login.findViewById(R.id.et_login_companyName)).setText("zsjt");
		((EditText) login.findViewById(R.id.et_login_userName)).setText("admin");
		((EditText) login.findViewById(R.id.et_login_userPwd)).setText("Admin@123");
		login.findViewById(R.id.bt_login_login).performClick();
		Waits.until(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent toMain = shadowOf(login).getNextStartedActivity();
		System.out.println("MAIN " + toMain);
		Main main = Robolectric.buildActivity(Main.class, toMain).setup().get();
		MyShowView.Point p = new MyShowView.Point();
		p.flag = 2;
		main.onPointTouch(p);
		Intent toAlarm = shadowOf(main).getNextStartedActivity();
		System.out.println("ALARM " + toAlarm + " " + toAlarm.getStringExtra("activity"));
		AlarmList a = Robolectric.buildActivity(AlarmList.class, toAlarm).setup().get();
		System.out.println("DIALOG " + ShadowDialog.getLatestDialog() + " showing=" + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		ListView lv = a.findViewById(R.id.lv_carlist);
		Waits.until(() -> lv.getAdapter() != null);
		dump(a, "first");
		ListView types = a.findViewById(android.R.id.list);
		for (int i = 0; i < types.getAdapter().getCount(); i++) System.out.println("TYPE " + i + " " + types.getAdapter().getItem(i));
		View menu = a.findViewById(R.id.menu_frame);
		System.out.println("menu vis " + menu.getVisibility());
		a.findViewById(R.id.btnutil).performClick();
		System.out.println("menu vis after toggle " + menu.getVisibility() + " children " + types.getChildCount());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		System.out.println("after idleFor children " + types.getChildCount() + " content tx " + a.findViewById(R.id.content_frame).getTranslationX() + " sm w " + a.getSlidingMenu().getWidth());
		System.out.println("shown dialogs " + ShadowDialog.getShownDialogs().size() + " msg " + shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
		for (int t = 1; t <= 4; t++) {
			shadowOf(types).performItemClick(t);
			Waits.idleFor(500);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			System.out.println("menu vis after pick " + menu.getVisibility());
			a.findViewById(R.id.btnutil).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			dump(a, "type " + t);
		}
		shadowOf(types).performItemClick(0);
		Waits.idleFor(500);
		dump(a, "type 0");
		EditText et = a.findViewById(R.id.et_carlist_search);
		et.setText("A3");
		dump(a, "search A3");
		a.findViewById(R.id.tv_carlist_refresh).performClick();
		Waits.idleFor(1000);
		dump(a, "refresh");
		a.findViewById(R.id.toPre).performClick();
		System.out.println("finishing " + a.isFinishing());
	}

	private void dump(AlarmList a, String tag) {
		ListView lv = a.findViewById(R.id.lv_carlist);
		TextView tv = a.findViewById(R.id.textView1);
		System.out.println("== " + tag + " textView1 vis=" + tv.getVisibility() + " '" + tv.getText() + "' rows=" + (lv.getAdapter() == null ? -1 : lv.getAdapter().getCount()) + " dialog showing=" + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		if (lv.getAdapter() != null) for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			System.out.println("  ROW " + ((TextView) v.findViewById(R.id.tv_videolist_info)).getText().toString().replace('\n', '/'));
		}
	}
}
