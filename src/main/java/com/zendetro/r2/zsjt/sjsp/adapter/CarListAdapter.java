/*
 * Binds HCarInfo records to car_list_item rows showing a status icon, plate, status text, speed
 * and last report time. setDatas replaces the list and calls notifyDataSetChanged so the list view
 * re-reads getCount and getView; until then the list is empty. getView derives the status label
 * and icon from terminal status and speed, and reformats the time through TimeUtil.
 */
package com.zendetro.r2.zsjt.sjsp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendetro.r2.bean.hessian.HCarInfo;
import com.zendetro.r2.zsjt.sjsp.activity.R;
import com.zendetro.r2.zsjt.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 车辆列表适配器
 */
public class CarListAdapter extends BaseAdapter {

    /**
     * Starts as an empty list, so getCount is 0 before the first setDatas call.
     */
    private List<HCarInfo> carList = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private Context context;

    public CarListAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself; it must not be null, because getCount calls size on it and
     * only getItem checks for null.
     */
    public void setDatas(List<HCarInfo> carList) {
        this.carList = carList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return carList.size();
    }

    @Override
    public HCarInfo getItem(int position) {
        return carList != null ? carList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewClass viewClass = null;
        // New rows get a ViewClass holding all their views; recycled rows read it back from the
        // tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.car_list_item, parent, false);
            viewClass = new ViewClass();
            viewClass.imgCarStatus = (ImageView)convertView.findViewById(R.id.imgCarStatus);
            viewClass.txtCarNo = (TextView)convertView.findViewById(R.id.txtCarNo);
            viewClass.txtStatus = (TextView)convertView.findViewById(R.id.txtStatus);
            viewClass.txtSpeed = (TextView)convertView.findViewById(R.id.txtSpeed);
            viewClass.txtLastTime = (TextView)convertView.findViewById(R.id.txtLastTime);
            viewClass.txtlocation = (TextView)convertView.findViewById(R.id.txtlocation);
            convertView.setTag(viewClass);
        } else {
            viewClass = (ViewClass)convertView.getTag();
        }

        HCarInfo carInfo = getItem(position);
        int carStatus = carInfo.getTermStatus();
        double carSpeed = carInfo.getLastSpeed();
        String carNo = carInfo.getCarNo();
        String carTime = carInfo.getLastTime();
        Bitmap icCarStatus;
        String carState;
        // Status 0 maps to offline, 2 to unknown, 1 with speed exactly 0.0 to parked, and
        // everything else to online; e.g. status 1 at 42.5 km/h reaches the last branch, as does
        // any status other than 0, 1 or 2.
        if (carStatus == 0) {
            icCarStatus = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_carlist_offline);
            carState = "不在线";
        }
        else if (carStatus == 2) {
            icCarStatus = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_carlist_error);
            carState = "未知";
        }
        else if (carStatus == 1 && carSpeed == 0.0) {
            icCarStatus = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_carlist_stop);
            carState = "在线停车";
        }
        else {
            icCarStatus = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_carlist_online);
            carState = "在线";
        }

        // Converts the compact yyyyMMddHHmmss form into yyyy-MM-dd HH:mm:ss for display.
        carTime = TimeUtil.getStringByString(carTime, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");

        viewClass.imgCarStatus.setImageBitmap(icCarStatus);
        viewClass.txtCarNo.setText("车牌：" + carNo);
        viewClass.txtStatus.setText("状态：" + carState);
        // Speed is a double, so a stopped car shows as 0.0 km/h.
        viewClass.txtSpeed.setText("速度：" + carSpeed + " km/h");
        viewClass.txtLastTime.setText("时间：" + carTime);
        return convertView;
    }

    static class ViewClass {

        ImageView imgCarStatus;
        TextView txtCarNo;
        TextView txtStatus;
        TextView txtSpeed;
        TextView txtLastTime;
        TextView txtlocation;
    }
}
