/*
 * Tests Login against the two services the spinner offers: one logs in through BasicAPI.checkUser,
 * and the "common" one through the web service. setUp clears the stored preferences so each test
 * starts with no saved user or service. open starts a Login and picks a service by name. login and
 * click type the fields, tap, and return either the toast or the short name of the screen that
 * opened, keeping that intent in next. The tests cover the version, the update offer, the service
 * list, saved user data, the weak-password flow, the captcha, the visitor, each web service
 * refusal, the rate limit and the lock.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;
import com.zendetro.r2.zsjt.sjsp.data.DataPreferences;
import com.zendetro.r2.zsjt.utils.Code;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ServiceServer;
import stubs.StandIns;

@RunWith(SjspTestRunner.class)
public class LoginTest {
	/**
	 * The spinner labels in position order, used by open to pick a service by name.
	 */
	private static final String HESSIAN = "中山交通车管专家", WEB = "综合服务平台";

	private DataPreferences dpf;
	/**
	 * The intent click took off the shadow last, or null when only a toast came.
	 */
	private Intent next;

	@Before
	public void setUp() {
		StandIns.start();
		ServiceServer.reset();
		dpf = DataPreferences.getInstance(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the cleared state is in place before any Login reads it.
		dpf.getDataPre().edit().clear().commit();
	}

	@Test
	public void startsAndShowsItsVersion() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("版本：2.0", ((TextView) login.findViewById(R.id.versiontxt)).getText().toString());
	}

	/** The newer version is offered; its download fails the signature check and is offered again. */
	@Test
	public void offersTheUpdateAndRefusesItsDownload() {
		Robolectric.buildActivity(Login.class).setup();
		// The offer appears once the version check returns.
		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本：2.1", shadowOf(offer).getTitle().toString());
		// Accepting starts the download; its failed signature check brings up an error dialog that
		// offers a retry.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.until(() -> "错误".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新包下载失败，是否重新下载？", shadowOf(error).getMessage().toString());
		assertEquals("重新下载", error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	/** The spinner lists the services; the picked one's address and code are stored. */
	@Test
	public void listsTheServicesAndStoresThePickedOne() {
		Login login = open(WEB);
		Spinner spinner = login.findViewById(R.id.spinner);
		assertEquals(Arrays.asList(HESSIAN, WEB), Arrays.asList(spinner.getItemAtPosition(0), spinner.getItemAtPosition(1)));
		// Picking the web service stores its code and address.
		assertEquals("common", dpf.getRemoteCode());
		assertEquals("http://127.0.0.1:" + ServiceServer.PORT + "/zsjtService/basicAPI", dpf.getRemoteUrl());
	}

	/** Empty fields are refused; BasicAPI.checkUser's user is saved and Main opens. */
	@Test
	public void logsInThroughBasicApi() {
		Login login = open(HESSIAN);
		// An empty password is refused before any request.
		assertEquals("公司名称、用户名和密码不能为空", login(login, "zsjt", "admin", ""));
		assertEquals("Main", login(login, "zsjt", "admin", "Admin@123"));
		assertEquals("u1001", dpf.getUserId());
		assertEquals("1001", dpf.getCompanyId());
		assertEquals(Arrays.asList("g1", "g2"), dpf.getGroupId());
		assertEquals("Admin@123", dpf.getLoginPwd());
		assertFalse(dpf.getIsVistor());
		// Login finishes itself after opening Main.
		assertTrue(login.isFinishing());
	}

	/** The "common" service logs in through Service.asmx; a weak password opens ChangePswActivity. */
	@Test
	public void logsInThroughTheWebService() {
		Login login = open(WEB);
		assertEquals("Main", login(login, "zsjt", "driver", "Drive#2024"));
		assertEquals("u1002", dpf.getUserId());
		assertEquals(Arrays.asList("g2"), dpf.getGroupId());
		// The web service login also stores the video port.
		assertEquals(17200, dpf.getVideoPort());
		// A fresh Login is used, since the first one finished when Main opened.
		login = open(WEB);
		assertEquals("密码为弱密码，请修改密码", login(login, "zsjt", "weak", "123456"));
		assertEquals(ChangePswActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1020", next.getStringExtra("type"));
		assertEquals("u1003", next.getStringExtra("userId"));
	}

	/** From Login: the weak password is changed, the fields cleared, and the new one logs in. */
	@Test
	public void changesTheWeakPassword() {
		login(open(WEB), "zsjt", "weak", "123456");
		ChangePswActivity change = Robolectric.buildActivity(ChangePswActivity.class, next).setup().get();
		assertEquals("修改密码成功", ChangePswActivityTest.submit(change, "123456", "Weak@2024", "Weak@2024"));
		// After a successful change the new-password field is cleared.
		assertEquals("", ((EditText) change.findViewById(R.id.et_new_pwd1)).getText().toString());
		assertEquals("Weak@2024", dpf.getLoginPwd());
		assertEquals("Main", login(open(WEB), "zsjt", "weak", "Weak@2024"));
	}

	/** From the third refusal the captcha row shows and must match (in any case); tapping it renews it. */
	@Test
	public void asksForTheCaptchaFromTheThirdRefusal() {
		Login login = open(HESSIAN);
		View row = login.findViewById(R.id.ll_yanzhengma);
		// The row stays hidden after the first two refusals and shows after the third.
		for (int i = 1; i <= 3; i++) {
			assertEquals("用户名或密码不正确", login(login, "zsjt", "admin", "wrong"));
			assertEquals(i < 3 ? View.GONE : View.VISIBLE, row.getVisibility());
		}
		((EditText) login.findViewById(R.id.et_phoneCodes)).setText("");
		// click is called directly, not login, so the empty captcha field stays empty.
		assertEquals("请输入验证码", click(login, R.id.bt_login_login));
		String shown = Code.getInstance().getCode();
		// Tapping the image renews the code, so the old one no longer matches.
		click(login, R.id.iv_showCode);
		assertNotEquals(shown, Code.getInstance().getCode());
		((EditText) login.findViewById(R.id.et_phoneCodes)).setText(shown);
		assertEquals("验证码错误", click(login, R.id.bt_login_login));
		// login fills in the current code upper-cased, so the match ignores case.
		assertEquals("Main", login(login, "zsjt", "admin", "Admin@123"));
	}

	@Test
	public void lbssyIsTheVisitor() {
		assertEquals("Main", login(open(HESSIAN), "lbssy", "lbssy", "lbssy"));
		// The visitor company, user and password mark the session as a visitor.
		assertTrue(dpf.getIsVistor());
	}

	/** Login.loadingByWebService's result codes, each as the web service gives it. */
	@Test
	public void showsEachWebServiceRefusal() {
		Login login = open(WEB);
		// Each row holds company, user, password and the expected toast.
		String[][] cases = {
				{"nope", "admin", "Admin@123", "公司名不存在"},
				{"zsjt", "denied", "Deny@1234", "登录失败"},
				{"zsjt", "stopped", "Stop@1234", "该帐号已停用"},
				{"zsjt", "temp", "Temp@1234", "该帐号是临时帐号，已超过有效时间"},
				{"zsjt", "admin", "wrong", "用户名或密码错误"},
				{"oldver", "user", "Old@12345", "当前版本过低，请进行升级版本！"},
				{"zsjt", "unchecked", "Check@1234", "登录失败"}};
		for (String[] c : cases) {
			assertEquals(c[1], c[3], login(login, c[0], c[1], c[2]));
			// After each refusal the loading layout is INVISIBLE, not GONE.
			assertEquals(c[1], View.INVISIBLE, login.findViewById(R.id.layout_login_loading).getVisibility());
		}
		View row = login.findViewById(R.id.ll_yanzhengma);
		assertEquals(View.GONE, row.getVisibility()); // only 102 and 114 counted so far
		// One more wrong password is the third one counted, which shows the row.
		login(login, "zsjt", "admin", "wrong");
		assertEquals(View.VISIBLE, row.getVisibility());
		assertFalse(login.isFinishing());
	}

	@Test
	public void refusesTooFrequentLoginsAndLocksAfterFiveWrongPasswords() {
		// The first busy login works; an immediate second one on a new Login is refused as too
		// frequent.
		assertEquals("Main", login(open(WEB), "zsjt", "busy", "Busy@1234"));
		Login login = open(WEB);
		assertEquals("调用次数过于频繁,请稍候再试！", login(login, "zsjt", "busy", "Busy@1234"));
		// Four wrong passwords are refused plainly; the fifth locks the account.
		for (int i = 1; i < 5; i++) {
			assertEquals("用户名或密码错误", login(login, "zsjt", "locked", "wrong"));
		}
		assertEquals("已在1小时内连续输错5次，账户锁定,请过30分钟再试！", login(login, "zsjt", "locked", "wrong"));
	}

	/** Starts Login and picks the service by name, as a user does. */
	private Login open(String service) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		Spinner spinner = login.findViewById(R.id.spinner);
		Waits.until(() -> spinner.getAdapter() != null);
		// indexOf gives the spinner position of the name.
		spinner.setSelection(Arrays.asList(HESSIAN, WEB).indexOf(service));
		// Lets the selection listener store the picked service before the test goes on.
		Waits.idleFor(100);
		return login;
	}

	/** Types the fields (and the shown captcha, upper-cased, when asked), taps 登录; the toast, or the opened screen's name. */
	private String login(Login login, String company, String user, String pwd) {
		((EditText) login.findViewById(R.id.et_login_companyName)).setText(company);
		((EditText) login.findViewById(R.id.et_login_userName)).setText(user);
		((EditText) login.findViewById(R.id.et_login_userPwd)).setText(pwd);
		// The captcha is filled only when its row shows, upper-cased to check that the comparison
		// ignores case.
		if (login.findViewById(R.id.ll_yanzhengma).getVisibility() == View.VISIBLE) {
			((EditText) login.findViewById(R.id.et_phoneCodes)).setText(Code.getInstance().getCode().toUpperCase());
		}
		return click(login, R.id.bt_login_login);
	}

	private String click(Login login, int id) {
		Waits.idleFor(510); // ClickTimeUtils ignores taps within 500 ms
		// Reset so the wait below sees only this tap's toast.
		ShadowToast.reset();
		login.findViewById(id).performClick();
		// Renewing the captcha shows no toast and opens nothing, so the wait below would never
		// end.
		if (id == R.id.iv_showCode) {
			return null;
		}
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(login).peekNextStartedActivity() != null);
		next = shadowOf(login).getNextStartedActivity();
		// A toast wins; otherwise the started screen's short class name loses its leading dot,
		// giving for example "Main".
		return ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast() : next.getComponent().getShortClassName().substring(1);
	}
}
