/*
 * Declares an Activity subclass that adds and overrides nothing.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.app.Activity;

public class MainActivityNew extends Activity {
	}
