/*
 * Tests ChangePswActivity, opened with the extras Login sends for a weak password, and a known
 * login password is stored in DataPreferences. submit types the three fields, taps the button and
 * returns the toast that results. It is static so LoginTest can drive the same screen after a real
 * login. One test walks the form's local checks and the other covers a refusal from UpdatePwd;
 * neither may change the stored password.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;
import com.zendetro.r2.zsjt.sjsp.data.DataPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.ServiceServer;
import stubs.StandIns;

@RunWith(SjspTestRunner.class)
public class ChangePswActivityTest {
	private ChangePswActivity change;

	@Before
	public void setUp() {
		StandIns.start();
		ServiceServer.reset();
		// These are the extras that LoginTest checks Login sends for a weak password.
		Intent weak = new Intent().putExtra("type", "1020").putExtra("userId", "u1003");
		change = Robolectric.buildActivity(ChangePswActivity.class, weak).setup().get();
		DataPreferences.getInstance(change).setLoginPwd("123456");
	}

	/** submit's checks, in its order; none of them sends anything. */
	@Test
	public void refusesWhatTheChecksRefuse() {
		// Each row holds the old, new and confirm fields and the expected toast. The first two
		// rows have a confirm field that does not match, yet they still get their own messages,
		// which shows the initial-password and length checks run before the match check.
		String[][] cases = {
				{"123456", "initial_password", "x", "新密码不能设置为初始密码"},
				{"123456", "Abcdefg@1234567", "x", "新密码过长，请重新输入！"},
				{"", "Abc@1234", "Abc@1234", "请输入旧密码"},
				{"123456", "", "Abc@1234", "请输入新密码"},
				{"123456", "Abc@1234", "", "请确认密码"},
				{"123456", "Abc@1234", "Abc@1243", "两次新密码输入不同,请重新输入"},
				{"123456", "Ab@1234", "Ab@1234", "新密码较简单，请输入至少8位含字母，数字，符号的密码"},
				{"123456", "abcd1234", "abcd1234", "新密码较简单，请输入至少8位含字母，数字，符号的密码"},
				{"123456", "abcd@efg", "abcd@efg", "新密码较简单，请输入至少8位含字母，数字，符号的密码"},
				{"123456", "1234@567", "1234@567", "新密码较简单，请输入至少8位含字母，数字，符号的密码"}};
		for (String[] c : cases) {
			// The new password is the assert message, so a failing row can be identified.
			assertEquals(c[1], c[3], submit(change, c[0], c[1], c[2]));
		}
		// No refusal reached the stored password.
		assertEquals("123456", DataPreferences.getInstance(change).getLoginPwd());
	}

	/** UpdatePwd refuses a wrong old password: the fields and the stored password stay. */
	@Test
	public void keepsEverythingWhenTheOldPasswordIsWrong() {
		assertEquals("修改密码失败", submit(change, "654321", "Abc@1234", "Abc@1234"));
		assertEquals("654321", ((EditText) change.findViewById(R.id.et_old_pwd)).getText().toString());
		assertEquals("123456", DataPreferences.getInstance(change).getLoginPwd());
	}

	/** Types the three fields, taps 提交 and returns the toast. */
	static String submit(ChangePswActivity change, String old, String new1, String new2) {
		((EditText) change.findViewById(R.id.et_old_pwd)).setText(old);
		((EditText) change.findViewById(R.id.et_new_pwd1)).setText(new1);
		((EditText) change.findViewById(R.id.et_new_pwd2)).setText(new2);
		// Reset before the click so the wait below sees only this submit's toast, not one left
		// from an earlier call.
		ShadowToast.reset();
		change.findViewById(R.id.btn_change_pwd_submit).performClick();
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
