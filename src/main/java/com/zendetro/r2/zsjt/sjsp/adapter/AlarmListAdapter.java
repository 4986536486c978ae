/*
 * Renders a list of HAlarmInfo records as single-text rows, each combining plate, speed, start
 * time, alarm type, duration and remark across four lines. The list passed to the constructor is
 * used directly and must not be null, since getCount calls size on it. The row position doubles as
 * the item id.
 */
package com.zendetro.r2.zsjt.sjsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendetro.r2.bean.hessian.HAlarmInfo;
import com.zendetro.r2.zsjt.sjsp.activity.R;

import java.util.List;

//告警列表适配器
public class AlarmListAdapter extends BaseAdapter {

    private LayoutInflater listContainer;
    private Context context;
    private List<HAlarmInfo> alarmList;

    public AlarmListAdapter(Context context, List<HAlarmInfo> alarmList){
        this.context = context;
        this.alarmList = alarmList;
    }

    @Override
    public int getCount() {
        return alarmList.size();
    }

    @Override
    public Object getItem(int position) {
        return alarmList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is fetched from the stored context on every call.
        listContainer=LayoutInflater.from(context);
        ViewClass viewClass = null;
        // New row views get a ViewClass tag holding their TextView; recycled views reuse it
        // through getTag instead of searching again.
        if(convertView == null){
            convertView = listContainer.inflate(R.layout.lv_alarmlist, null);
            viewClass = new ViewClass();
            viewClass.tv = (TextView)convertView.findViewById(R.id.tv_videolist_info);
            convertView.setTag(viewClass);
        }
        else{
            viewClass = (ViewClass)convertView.getTag();
        }

        String remarkInfo;
        String alarmType;

        // A null description becomes a single space and a null type becomes 未知, so neither prints
        // as "null" in the row text.
        if (alarmList.get(position).getAlarmDesc() == null)
            remarkInfo = " ";
        else
            remarkInfo = alarmList.get(position).getAlarmDesc();

        if (alarmList.get(position).getAlarmType() == null)
            alarmType = "未知";
        else
            alarmType = alarmList.get(position).getAlarmType();

        // Speed is labelled KM/H and duration in seconds; line breaks fall after the speed, after
        // the start time and after the duration.
        viewClass.tv.setText("车牌：" + alarmList.get(position).getCarNO()
                + " | " + "速度：" +alarmList.get(position).getAlarmSpeed() + "KM/H"
                + "\n" + "告警开始时间：" + alarmList.get(position).getAlarmDate()
                + "\n" + "告警类型：" +  alarmType
                + " | " + "持续时间: " + alarmList.get(position).getAlarmDuration() + "秒"
                +"\n" + "备注信息：" + remarkInfo);

        return convertView;
    }

    static class ViewClass {
        TextView tv;
    }
}
