package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(SjspTestRunner.class)
public class LoginTest {

	@Test
	public void startsAndShowsItsVersion() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("版本：2.0", ((TextView) login.findViewById(R.id.versiontxt)).getText().toString());
	}
}
