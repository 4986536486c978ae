package com.zendetro.r2.zsjt.sjsp.activity;

import android.app.Activity;

/**
 * Opened by LocalListActivity.playLocalFile with the "file_path" and "file_name" extras.
 */
public class LocalVideoPlayer extends Activity {
}
