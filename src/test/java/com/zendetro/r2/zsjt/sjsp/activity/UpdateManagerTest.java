/*
 * Runs UpdateManager against the version file and package served through StandIns, recording its
 * callbacks into fields that stay null until the matching callback fires. Each test waits for its
 * field to become non-null. JUnit creates a new instance for each test method, so every test
 * starts with both fields null. The tests cover the version check, the signature refusal of a
 * downloaded package, and a download started after cancelDownload.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;
import com.zendetro.r2.zsjt.sjsp.data.Constants;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

@RunWith(SjspTestRunner.class)
public class UpdateManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Stays null until checkUpdateCompleted reports a result.
	 */
	private Boolean hasUpdate;
	/**
	 * Stays null until downloadCompleted; it then holds an empty string on success and the error
	 * message otherwise.
	 */
	private CharSequence downloadError;
	private final UpdateManager.UpdateCallback callback = new UpdateManager.UpdateCallback() {
		@Override
		public void checkUpdateCompleted(Boolean hasNewVersion, CharSequence newVersion, CharSequence updateInfo) {
			hasUpdate = hasNewVersion;
		}

		@Override
		public void downloadProgressChanged(int progress) {
		}

		@Override
		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
			downloadError = sucess ? "" : errorMsg;
		}

		@Override
		public void downloadCanceled() {
		}
	};

	@Before
	public void setUp() {
		StandIns.start();
	}

	/** The version file's verCode 21 is no update for an installed 21. */
	@Test
	public void offersNoUpdateForTheSameVersion() {
		// Sets the installed version code through the shadow's mutable package info, so the check
		// compares 21 with 21.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 21;
		new UpdateManager(app, callback).checkUpdate();
		Waits.until(() -> hasUpdate != null);
		assertFalse(hasUpdate);
	}

	/** A package not signed as the installed app is refused, deleted and never installed. */
	@Test
	public void refusesAPackageNotSignedAsTheApp() {
		new UpdateManager(app, callback).downloadPackage();
		Waits.until(() -> downloadError != null);
		assertEquals("安装包签名校验失败", downloadError.toString());
		// The refused file must be gone from Constants.SDPATH, and no installer screen may start.
		assertFalse(new File(Constants.SDPATH, "JDBcgzj.apk").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** A download started again after a cancel runs to its end. */
	@Test
	public void downloadsAgainAfterACancel() {
		UpdateManager manager = new UpdateManager(app, callback);
		// A cancel before any download must not stop the next downloadPackage from reaching its
		// end, which the signature result proves.
		manager.cancelDownload();
		manager.downloadPackage();
		Waits.until(() -> downloadError != null);
		assertEquals("安装包签名校验失败", downloadError.toString());
	}
}
