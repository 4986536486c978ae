/*
 * Lists the alarm types from the alarmType string array; a click highlights that row and asks the
 * hosting AlarmList to show a new CenterFragment for the chosen type. The type is handed over
 * through the static CenterFragment.alarmTypeCode, set to the row position before the switch.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zendetro.r2.zsjt.sjsp.adapter.AlarmTypeAdapter;

public class RightFragment extends ListFragment {
	/**
	 * Row highlighted by the last click; null until the first click, after which the previous
	 * row's background is reset before the new one is marked.
	 */
	private View oldView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alarm_type_list, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String aTypes[] = getResources().getStringArray(R.array.alarmType);
		AlarmTypeAdapter adapter = new AlarmTypeAdapter(getActivity(), aTypes, getListView());
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		if(oldView == null) {
			oldView = v;
			v.setBackgroundColor(getResources().getColor(R.color.list_pressed));
		} else {
			oldView.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item_color_bg));
			v.setBackgroundColor(getResources().getColor(R.color.list_pressed));
			oldView = v;
		}
		Fragment newContent = new CenterFragment();
		CenterFragment.alarmTypeCode = position;
		if (newContent != null)
			switchFragment(newContent);
	}

	private void switchFragment(Fragment fragment) {
		if (getActivity() == null) {
			return;
		}
		// Any other host is ignored, so the click only changes highlighting.
		if (getActivity() instanceof AlarmList) {
			AlarmList fca = (AlarmList) getActivity();
			fca.switchContent(fragment);
		}
	}
}
