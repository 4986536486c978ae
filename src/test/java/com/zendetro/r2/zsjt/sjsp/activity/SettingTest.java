/*
 * Checks each row of Setting, reached through MainTest's logIn and a tap at 144°, or built
 * directly when no login is needed. It covers the rows that start a screen, the share row that
 * starts none, the phone popup, the QQ row with and without QQ installed, and the feedback row for
 * a user without rights. assertWebScreen handles both web screens the same way, checking the
 * title, the URL loaded into the WebView and the back button. Each started intent is taken with
 * getNextStartedActivity, so a later null check sees only the most recent click.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static com.zendetro.r2.zsjt.sjsp.activity.MainTest.logIn;
import static com.zendetro.r2.zsjt.sjsp.activity.MainTest.open;
import static com.zendetro.r2.zsjt.sjsp.activity.MainTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.data.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Setting, AboutUsActivity and ServerOnLineActivity. */
@RunWith(SjspTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SettingTest {

	@Before
	public void setUp() {
		stubs.StandIns.start();
		stubs.ServiceServer.reset();
	}

	/**
	 * Reads the text the dialog was given as its message, through the dialog's shadow.
	 */
	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void eachRowDoesWhatItSays() {
		Setting setting = open(Setting.class, tap(logIn("zsjt", "admin", "Admin@123"), 144));
		setting.findViewById(R.id.aboutUs).performClick();
		assertEquals(AboutUsActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		setting.findViewById(R.id.serverOnLine).performClick();
		assertEquals(ServerOnLineActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		setting.findViewById(R.id.fankui).performClick();
		assertEquals(FeedBackActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		setting.findViewById(R.id.logout).performClick();
		assertEquals(Exit.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		// share: the thumbnail is built and the request handed to Yixin, which is not installed
		setting.findViewById(R.id.share).performClick();
		// Share builds its request, but with Yixin not installed no activity is started.
		assertNull(shadowOf(setting).getNextStartedActivity());

		setting.findViewById(R.id.servicePhoneLayout).performClick();
		// The popup is found through the application's shadow, which records the latest
		// PopupWindow shown.
		PopupWindow popup = shadowOf(setting.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_phone).performClick();
		Intent call = shadowOf(setting).getNextStartedActivity();
		// The call button dials the number at once with ACTION_CALL and closes the popup.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
		assertFalse(popup.isShowing());

		setting.findViewById(R.id.qqKefu).performClick();
		// Without the QQ package, the row warns in a dialog and opens nothing.
		assertEquals("未安装QQ,请先下载安装！", message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(shadowOf(setting).getNextStartedActivity());
	}

	@Test
	public void theVisitorIsRefusedFeedback() {
		// The lbssy login has no feedback rights, so a dialog refuses and no screen opens.
		Setting setting = open(Setting.class, tap(logIn("lbssy", "lbssy", "lbssy"), 144));
		setting.findViewById(R.id.fankui).performClick();
		assertEquals("对不起,您没有查看该模块的权限", message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(shadowOf(setting).getNextStartedActivity());
	}

	@Test
	public void qqChatOpensWhenQqIsInstalledAndThePhonePopupCancels() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		// Registers a package under QQ's name, so Setting's check finds QQ installed and opens the
		// chat URI instead of the dialog.
		shadowOf(setting.getPackageManager()).installPackage(qq);
		setting.findViewById(R.id.qqKefu).performClick();
		Intent chat = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, chat.getAction());
		assertTrue(chat.getDataString().startsWith("mqqwpa://im/chat?"));
		// Robolectric resets its shadows between tests, so null here means this test's click
		// showed no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		setting.findViewById(R.id.servicePhoneLayout).performClick();
		PopupWindow popup = shadowOf(setting.getApplication()).getLatestPopupWindow();
		// Cancel closes the popup without starting a call.
		popup.getContentView().findViewById(R.id.btn_cancel).performClick();
		assertFalse(popup.isShowing());
		assertNull(shadowOf(setting).getNextStartedActivity());
	}

	private static void assertWebScreen(Class<? extends BaseActivity> type, int row, String title, String url) {
		// Setting is built without a login, because these rows need none.
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(row).performClick();
		BaseActivity screen = open(type, shadowOf(setting).getNextStartedActivity());
		assertEquals(title, ((TextView) screen.findViewById(R.id.txtTitle)).getText().toString());
		// WebView draws nothing under Robolectric, so the shadow's last loaded URL is what gets
		// compared.
		assertEquals(url, shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
		screen.findViewById(R.id.btnBack).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aboutUsShowsTheProductPage() {
		assertWebScreen(AboutUsActivity.class, R.id.aboutUs, "关于我们", Constants.productinforurl);
	}

	@Test
	public void onlineServiceShowsTheServicePage() {
		assertWebScreen(ServerOnLineActivity.class, R.id.serverOnLine, "在线客服", Constants.serverOnLine);
	}
}
