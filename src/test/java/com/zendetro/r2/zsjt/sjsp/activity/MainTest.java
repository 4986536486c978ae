/*
 * Exercises Main's turnplate through real touch events on the content view, mapping angles to
 * screen points with the same geometry Main draws. It also follows the Exit prompt, reached both
 * from Main's back key and from Setting's log-out. logIn goes through Login as a user would and
 * hands the intent Login starts to a fresh Main; tap sends a down and an up at one angle and
 * collects the intent Main started. Because getNextStartedActivity removes the intent it returns,
 * each tap sees only what it caused itself.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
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
import org.robolectric.annotation.Config;

/** Main's turnplate and the Exit prompt. The screen is the 1080x1920 phone Main's comment works out. */
@RunWith(SjspTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainTest {

	@Before
	public void setUp() {
		stubs.StandIns.start();
		stubs.ServiceServer.reset();
	}

	/** Logs in on Login with the zsjt service, as a user would, and opens the Main it starts. */
	static Main logIn(String company, String user, String pwd) {
		// The spinner's adapter is filled asynchronously, so the wait has to come before entry 0
		// is selected.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		Spinner services = login.findViewById(R.id.spinner);
		Waits.until(() -> services.getAdapter() != null);
		services.setSelection(0); // 中山交通车管专家, code zsjt
		((EditText) login.findViewById(R.id.et_login_companyName)).setText(company);
		((EditText) login.findViewById(R.id.et_login_userName)).setText(user);
		((EditText) login.findViewById(R.id.et_login_userPwd)).setText(pwd);
		Waits.idleFor(510); // ClickTimeUtils ignores taps within 500 ms
		login.findViewById(R.id.bt_login_login).performClick();
		// peek leaves the intent in place, so the next line can still take it with
		// getNextStartedActivity and build Main from it.
		Waits.until(() -> shadowOf(login).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(Main.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Where the turnplate is drawn: centre at the right edge and half height, radius 73/90 of the width. */
	static float[] at(double angle) {
		// 876 is 1080 * 73 / 90, and because y grows downward, larger angles lie lower on the
		// screen. For example, 180° gives (204, 960), the left-most point, and 144° gives about
		// (371, 1475).
		return new float[] { (float) (1080 + 876 * Math.cos(Math.toRadians(angle))),
				(float) (960 + 876 * Math.sin(Math.toRadians(angle))) };
	}

	static void touch(View v, int action, float[] xy) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant and the meta state is 0; recycling after
		// dispatch returns the event to its pool.
		MotionEvent e = MotionEvent.obtain(t, t, action, xy[0], xy[1], 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps the turnplate at the given angle; the screen Main starts, or null. */
	static Intent tap(Main main, double angle) {
		View plate = main.findViewById(android.R.id.content);
		touch(plate, MotionEvent.ACTION_DOWN, at(angle));
		touch(plate, MotionEvent.ACTION_UP, at(angle));
		return shadowOf(main).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Checks the intent's target before building the activity, so a wrong screen fails here
		// instead of in a later findViewById.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void turnplateOpensTheTappedScreenTurnsWhenDraggedAndBackAsksToExit() {
		Main main = logIn("zsjt", "admin", "Admin@123");
		// five points on the visible half: flags 0-4 at 252, 216, 180, 144 and 108 degrees
		Intent toSetting = tap(main, 144);
		assertEquals(Setting.class.getName(), toSetting.getComponent().getClassName());
		// 162° lies between the 180° and 144° points, so Main must start nothing.
		assertNull(tap(main, 162)); // between two points
		// dragging from the left-most point one step down turns the wheel: flag 1 comes there
		View plate = main.findViewById(android.R.id.content);
		touch(plate, MotionEvent.ACTION_DOWN, at(180));
		// Moves in 4° steps from 176° down to 144°, 36° in all, which is exactly one point
		// spacing, so the point that was at 216° ends up at 180°.
		for (int a = 176; a >= 144; a -= 4) {
			touch(plate, MotionEvent.ACTION_MOVE, at(a));
		}
		touch(plate, MotionEvent.ACTION_UP, at(144));
		// Releasing a drag must only turn the wheel and must never open a screen.
		assertNull(shadowOf(main).getNextStartedActivity());
		Intent toHistory = tap(main, 180);
		assertEquals(CarList.class.getName(), toHistory.getComponent().getClassName());
		assertEquals("history", toHistory.getStringExtra("activity"));

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Exit.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void exitCancelGoesBackAndConfirmClosesEveryScreen() {
		Main main = logIn("zsjt", "admin", "Admin@123");
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Exit exit = open(Exit.class, shadowOf(main).getNextStartedActivity());
		// exitBtn1 finishes only the prompt, while exitBtn0 further down finishes the prompt and
		// every screen beneath it.
		exit.findViewById(R.id.exitBtn1).performClick();
		assertTrue(exit.isFinishing());
		assertFalse(main.isFinishing());

		// Setting's log-out opens the same prompt
		Setting setting = open(Setting.class, tap(main, 144));
		setting.findViewById(R.id.logout).performClick();
		exit = open(Exit.class, shadowOf(setting).getNextStartedActivity());
		exit.findViewById(R.id.exitBtn0).performClick();
		assertTrue(exit.isFinishing());
		assertTrue(setting.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void eachFlagOpensItsScreenAndFiveToNineRepeatZeroToFour() {
		// Built without a login, because onPointTouch is called directly rather than through touch
		// events.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Class<?>[] screens = { CarList.class, CarList.class, AlarmList.class, Setting.class, VideoList.class };
		String[] modes = { "tracker", "history", "alarm", null, "video" };
		for (int flag = 0; flag < 11; flag++) {
			MyShowView.Point point = new MyShowView.Point();
			point.flag = flag;
			main.onPointTouch(point);
			Intent started = shadowOf(main).getNextStartedActivity();
			if (flag == 10) {
				assertNull(started);
			} else {
				// Flags past 4 wrap by flag % 5: flag 7 gives 2, so AlarmList with "alarm".
				// Setting is expected to carry no activity extra, which is why modes holds null
				// for it, and flag 10 starts nothing at all.
				assertEquals(screens[flag % 5].getName(), started.getComponent().getClassName());
				assertEquals(modes[flag % 5], started.getStringExtra("activity"));
			}
		}
	}
}
