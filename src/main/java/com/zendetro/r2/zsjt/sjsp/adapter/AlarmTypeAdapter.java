/*
 * Shows an array of alarm type names, one per row, using the alarm_type_list_item layout with a
 * Holder tag so recycled rows skip the view lookup.
 */
package com.zendetro.r2.zsjt.sjsp.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendetro.r2.zsjt.sjsp.activity.R;

public class AlarmTypeAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater;

    public AlarmTypeAdapter(Activity activity, String[] alarmTypes, ListView listView) {
        // Resource id 0 is passed because getView below inflates its own layout instead of using a
        // parent resource.
        super(activity, 0, alarmTypes);
        inflater = activity.getLayoutInflater();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.alarm_type_list_item, null);
            holder = new Holder();
            holder.nameTextView = (TextView) convertView.findViewById(R.id._name);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // getItem returns the string at this position from the array handed to the super
        // constructor.
        String alarmTypeName = getItem(position);
        holder.nameTextView.setText(alarmTypeName);
        return convertView;
    }

    static class Holder {
        TextView nameTextView;
    }
}
