/*
 * Feeds a list view with one row per PmtVCar. setDatas swaps in the backing list and triggers a
 * redraw, and getView builds or recycles a row and fills in its status icon, plate, terminal label
 * and formatted time. Row views are reused through a ViewHolder kept in each view's tag, so
 * findViewById runs only when a row is first inflated.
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

import com.zendetro.r2.bean.PmtVCar;
import com.zendetro.r2.zsjt.sjsp.activity.R;
import com.zendetro.r2.zsjt.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends BaseAdapter
{
	private LayoutInflater listContainer;
	/**
	 * Starts empty so getCount returns 0 before setDatas is first called.
	 */
	private List<PmtVCar> videoList = new ArrayList<PmtVCar>();
	private Context context;

	public VideoListAdapter(Context context)
	{
		super();
		this.context = context;
		listContainer = LayoutInflater.from(context);
	}

	public void setDatas(List<PmtVCar> videoList)
	{
		// The given list is held by reference, not copied, so later changes by the caller appear
		// only after another notifyDataSetChanged.
		this.videoList = videoList;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return videoList.size();
	}

	@Override
	public PmtVCar getItem(int position)
	{
		return videoList != null ? videoList.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so an id points at a different car once setDatas
		// replaces or reorders the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			// Passing the parent with attachToRoot false gives the row the parent's layout params
			// without adding it to the parent here.
			convertView = listContainer.inflate(R.layout.video_list_item, parent, false);
			holder = new ViewHolder();
			holder.imgStatus = (ImageView) convertView.findViewById(R.id.imgStatus);
			holder.txtCarNo = (TextView) convertView.findViewById(R.id.txtCarNo);
			holder.txtTermType = (TextView) convertView.findViewById(R.id.txtTermType);
			holder.txtLastTime = (TextView) convertView.findViewById(R.id.txtLastTime);
			convertView.setTag(holder);
		}
		else
		{
			// A recycled view always carries the holder set when it was inflated, so this cast
			// holds for rows this adapter created.
			holder = (ViewHolder) convertView.getTag();
		}
		Bitmap icCarStatus;
		String carTime, company;
		PmtVCar pvcar = getItem(position);
		// Status 2 shows the error icon. Status 0 and any value other than 1 or 2 show the offline
		// icon. Status 1 splits on speed: a last speed of "0.0" parses to 0 and gives the stop
		// icon, while "35" gives the online icon. The speed string must parse as a float.
		int carStatus = pvcar.getTerm_status();
		if (carStatus == 0)
		{
			icCarStatus = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_carlist_offline);
			
		}
		else if (carStatus == 2)
		{
			icCarStatus = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_carlist_error);
		}
		else if (carStatus == 1)
		{
			if (Float.parseFloat(pvcar.getLast_speed()) != 0)
			{
				icCarStatus = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_carlist_online);
			}
			else
			{
				icCarStatus = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_carlist_stop);
			}
		}
		else
		{
			icCarStatus = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_carlist_offline);
		}
		// Turns a 14-digit yyyyMMddHHmmss value into a dashed date and colon-separated time for
		// display.
		carTime = TimeUtil.getStringByString(pvcar.getLast_time(), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
		company = pvcar.getTermcompany();
		// The test for a lowercase "v" runs first and is case-sensitive, so any name containing it
		// takes the first label. The two codes below are compared ignoring case, and every other
		// value falls to the last label. The company must be non-null.
		if(company.contains("v"))
		{
			company = "部标";
		}else if("jtbls".equalsIgnoreCase(company)){
			company = "蓝斯";
		}else if("hxls".equalsIgnoreCase(company)){
			company = "蓝斯";
		}else{
			company = "长江";
		}
		holder.imgStatus.setImageBitmap(icCarStatus);
		holder.txtCarNo.setText("车牌：" + pvcar.getCar_no());
		holder.txtTermType.setText("终端：" + company);
		holder.txtLastTime.setText("时间：" + carTime);
		return convertView;
	}

	/**
	 * 列表项控件缓存
	 */
	static class ViewHolder
	{
		ImageView imgStatus;
		TextView txtCarNo;
		TextView txtTermType;
		TextView txtLastTime;
	}
}
