/*
 * Checks a remote JSON version list against the installed package's version code, downloads a
 * replacement APK into Constants.SDPATH, checks that APK's signing certificates against the
 * installed app's, and opens the system installer. checkUpdate and downloadPackage each start a
 * new thread and report back only through updateHandler, which turns message codes into
 * UpdateCallback calls on the thread that built the manager. Results pass through shared fields
 * (hasNewVersion, newVersion, updateInfo, progress) that are set before each message is sent. The
 * expected order is the constructor, then checkUpdate, then downloadPackage, then update once
 * downloadCompleted reports success; cancelDownload can stop a running download.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendetro.r2.zsjt.sjsp.data.Constants;
import com.zendetro.r2.zsjt.utils.NetHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManager {
	private String newVersion;
	private int newVersionCode;
	private String updateInfo;
	private int curVersionCode;
	/**
	 * Static, so every instance shares it: each constructor call replaces it, and the static
	 * signature check reads it.
	 */
	private static Context ctx;
	private int progress;
	private UpdateCallback callback;
	/**
	 * volatile because cancelDownload writes it from the caller's thread while the download thread
	 * reads it on each loop pass.
	 */
	private volatile Boolean canceled;
	/**
	 * Reset to false at the start of each checkUpdate and set to true only when the remote code is
	 * greater than curVersionCode.
	 */
	private Boolean hasNewVersion;
	/**
	 * Message codes for updateHandler; each one maps to a single callback method.
	 */
	private static final int UPDATE_CHECKCOMPLETED = 1;
	private static final int UPDATE_DOWNLOADING = 2;
	private static final int UPDATE_DOWNLOAD_ERROR = 3;
	private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
	private static final int UPDATE_DOWNLOAD_CANCELED = 5;

	public interface UpdateCallback {
		void checkUpdateCompleted(Boolean hasNewVersion, CharSequence newVersion, CharSequence updateInfo);

		void downloadProgressChanged(int progress);

		void downloadCompleted(Boolean sucess, CharSequence errorMsg);

		void downloadCanceled();

	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the creating thread's Looper
	 * and the callbacks run there, not on the worker threads. progress and the check results are
	 * read when the message is handled, not when it is sent.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_CHECKCOMPLETED:
				callback.checkUpdateCompleted(hasNewVersion, newVersion, updateInfo);
				break;
			case UPDATE_DOWNLOADING:
				callback.downloadProgressChanged(progress);
				break;
			case UPDATE_DOWNLOAD_ERROR:
				// msg.obj carries the error text; String.valueOf turns a null exception message
				// into the text "null".
				callback.downloadCompleted(false, String.valueOf(msg.obj));
				break;
			case UPDATE_DOWNLOAD_CANCELED:
				callback.downloadCanceled();
				break;
			case UPDATE_DOWNLOAD_COMPLETED:
				callback.downloadCompleted(true, "");
				break;
			}
		}
	};

	public UpdateManager(Context context, UpdateCallback updateCallback) {
		ctx = context;
		File baseFile = new File(Constants.SDPATH);
		if (!baseFile.exists()) {
			baseFile.mkdirs();
		}
		callback = updateCallback;
		canceled = false;
		// Must run after ctx is assigned, because getCurVersion reads it.
		getCurVersion();
	}

	public String getNewVersionName() {
		return newVersion;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	/**
	 * <p>
	 * Function: 获取当前版本
	 * </p>
	 */
	private void getCurVersion() {
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			curVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("update", e.getMessage());
			// Fallback version code used when the package lookup fails; checkUpdate compares the
			// remote code against it.
			curVersionCode = 111000;
		}
	}

	/**
	 * <p>
	 * Function: 检查是否新版本
	 * </p>
	 */
	public void checkUpdate() {
		// Cleared on the calling thread before the worker starts, so a failed check reports false.
		hasNewVersion = false;
		new Thread() {
			public void run() {
				try {
					String verjson = NetHelper.httpStringGet("http://203.0.113.25:18028/zsjtService/zsjtnew.txt");
					Log.i("UpdateManager", verjson);
					// Expects an array whose first element is an object; if the text does not
					// parse as an array, control jumps to the outer catch and the version fields
					// keep their earlier values.
					JSONArray array = new JSONArray(verjson);

					try {
						JSONObject obj = array.getJSONObject(0);
						// optInt gives 0 when verCode is missing, and 0 is never greater than a
						// positive installed code. Example: verCode 112 against curVersionCode 111
						// sets hasNewVersion.
						newVersionCode = obj.optInt("verCode");
						newVersion = obj.optString("verName");
						updateInfo = obj.optString("verInfo");

						if (newVersionCode > curVersionCode)
							hasNewVersion = true;
					} catch (Exception e) {
						// An empty array or a first element that is not an object resets the
						// fields, so the callback receives empty strings.
						newVersionCode = -1;
						newVersion = "";
						updateInfo = "";
					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.e("update", e.getMessage());
				}
				// Sent after the success path and after either catch, so a finished check always
				// produces checkUpdateCompleted.
				updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
			}
		}.start();
	}

	/**
	 * <p>
	 * Function: 安装APK
	 * </p>
	 */
	public void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Installs the file that downloadPackage wrote and verified; the file name must match the
		// one used there.
		intent.setDataAndType(Uri.fromFile(new File(Constants.SDPATH, "JDBcgzj.apk")),
				"application/vnd.android.package-archive");
		ctx.startActivity(intent);
	}

	/**
	 * <p>
	 * Function: 下载APK
	 * </p>
	 */
	public void downloadPackage() {
		// Clears any earlier cancel so that a new download can run.
		canceled = false;
		new Thread() {
			public void run() {
				try {
					URL url = new URL("http://update.example/lkyw.apk");
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// Can be -1 when the server sends no length; the progress formula below allows
					// for that.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();

					File ApkFile = new File(Constants.SDPATH, "JDBcgzj.apk");
					// Any earlier file is deleted first, so the signature check sees only this
					// download.
					if (ApkFile.exists())
						ApkFile.delete();
					FileOutputStream fos = new FileOutputStream(ApkFile);
					int count = 0;
					byte buf[] = new byte[512];
					do {
						int numread = is.read(buf);
						count += numread;
						// Worked example: 1024 bytes read of a 2048-byte length gives 50; an unknown
						// length (-1) gives 0.
						progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
						updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOADING));
						// A read that returns -1 or 0 ends the download. The file is closed before
						// the check so all bytes are on disk. If the signatures do not match, the
						// file is deleted and an error is reported instead of completion.
						if (numread <= 0) {
							fos.close();
							if (isSignedAsInstalledPackage(ApkFile)) {
								updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
							} else {
								ApkFile.delete();
								updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, "安装包签名校验失败"));
							}
							break;
						}
						fos.write(buf, 0, numread);
					} while (!canceled);
					if (canceled)
						updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
					fos.close();
					is.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
					updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));
				} catch (IOException e) {
					e.printStackTrace();
					updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));
				}

			}
		}.start();
	}

	/**
	 * Accepts the APK only if it declares this app's package name and its set of signing
	 * certificates equals the installed app's set. The HashSet comparison ignores order. A null or
	 * empty set on either side, an unreadable archive, or a failed lookup all return false.
	 */
	private static boolean isSignedAsInstalledPackage(File apkFile) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !ctx.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] downloaded = archive.signatures;
			Signature[] current = installed.signatures;
			if (downloaded == null || current == null || downloaded.length == 0 || current.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(downloaded)).equals(new HashSet<Signature>(Arrays.asList(current)));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("update", e.getMessage());
			return false;
		}
	}

	/**
	 * <p>
	 * Function: 取消下载
	 * </p>
	 */
	public void cancelDownload() {
		// This only sets the flag. A running download stops at its next loop check; the next
		// downloadPackage clears it.
		canceled = true;
	}
}
