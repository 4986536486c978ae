/*
 * Hosts the alarm screens in a SlidingMenu: the content frame holds the alarm list and the menu
 * frame holds the type chooser. switchContent swaps a new list into the content frame and slides
 * the view back to it.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zendetro.tsp.wheelview.SlidingMenu;

/**
 * 告警列表：SlidingMenu 的内容是 CenterFragment（告警列表），右侧菜单是 RightFragment（告警类型）。
 */
public class AlarmList extends FragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setContent(getLayoutInflater().inflate(R.layout.content_frame, null));
		slidingMenu.setMenu(getLayoutInflater().inflate(R.layout.menu_frame, null));
		setContentView(slidingMenu);

		// -1: the first CenterFragment downloads all alarms; the types then filter that download.
		CenterFragment.alarmTypeCode = -1;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, new CenterFragment())
				.replace(R.id.menu_frame, new RightFragment())
				.commit();
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/** Puts the chosen type's list in the content frame and shows it. */
	public void switchContent(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment)
				.commit();
		// Brings the content side forward so the swapped-in list is what the user sees.
		slidingMenu.showContent();
	}
}
