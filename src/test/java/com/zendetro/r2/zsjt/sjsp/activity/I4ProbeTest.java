package com.zendetro.r2.zsjt.sjsp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;
import com.zendetro.tsp.wheelview.MyShowView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(SjspTestRunner.class)
public class I4ProbeTest {

	@Before
	public void setUp() {
		stubs.StandIns.start();
		stubs.ServiceServer.reset();
	}

	@Test
	public void probe() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		final Spinner sp = (Spinner) login.findViewById(R.id.spinner);
		Waits.until(() -> sp.getAdapter() != null);
		for (int i = 0; i < sp.getAdapter().getCount(); i++) {
			System.out.println("SPIN " + i + " " + sp.getAdapter().getItem(i));
			if ("中山交通车管专家".equals(sp.getAdapter().getItem(i))) sp.setSelection(i);
		}
		Waits.idleFor(200);
		((EditText) login.findViewById(R.id.et_login_companyName)).setText("zsjt");
		((EditText) login.findViewById(R.id.et_login_userName)).setText("admin");
		((EditText) login.findViewById(R.id.et_login_userPwd)).setText("Admin@123");
		SystemClock.sleep(600);
		login.findViewById(R.id.bt_login_login).performClick();
		final Intent[] next = new Intent[1];
		Waits.until(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		System.out.println("NEXT " + next[0] + " sbh=" + next[0].getIntExtra("statusBarHeight", -1));
		ActivityController<Main> mc = Robolectric.buildActivity(Main.class, next[0]).setup();
		Main main = mc.get();
		View content = ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("CONTENT " + content + " w=" + content.getWidth() + " h=" + content.getHeight());
		System.out.println("SCREEN " + main.getWindowManager().getDefaultDisplay().getWidth() + "x" + main.getWindowManager().getDefaultDisplay().getHeight());
		java.lang.reflect.Field pf = MyShowView.class.getDeclaredField("points");
		pf.setAccessible(true);
		Object[] pts = (Object[]) pf.get(content);
		for (Object o : pts) {
			MyShowView.Point p = (MyShowView.Point) o;
			java.lang.reflect.Field fx = MyShowView.Point.class.getDeclaredField("x"); fx.setAccessible(true);
			java.lang.reflect.Field fy = MyShowView.Point.class.getDeclaredField("y"); fy.setAccessible(true);
			System.out.println("PT " + p.flag + " " + fx.get(p) + "," + fy.get(p));
		}
	}
}
