/*
 * Builds a bottom popup from the alert_dialog layout with a phone button and a cancel button. The
 * caller's click listener handles the phone button. Cancel, or a tap released above the pop_layout
 * panel, dismisses the window. The popup spans the full width, wraps its content height, takes
 * focus, slides with the AnimBottom style and has a fully transparent window background, so only
 * the panel shows.
 */
package com.zendetro.r2.zsjt.sjsp.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.zendetro.r2.zsjt.sjsp.activity.R;

public class SelectPicPopupWindow extends PopupWindow {

	private View mMenuView;
	
	private Button btn_phone, btn_cancel;

	/**
	 * Leaves the popup without content, size or listeners; only the two-argument constructor sets
	 * these up.
	 */
	public SelectPicPopupWindow(Context context) {
	    super(context);
	}

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout root's own size parameters are not applied; the
		// width and height set below decide the popup size.
		mMenuView = inflater.inflate(R.layout.alert_dialog, null);
		btn_phone = (Button) mMenuView.findViewById(R.id.btn_phone);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 销毁弹出框
				dismiss();
			}
		});
		// 设置按钮监听
		btn_phone.setOnClickListener(itemsOnClick);

		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可获得焦点
		this.setFocusable(true);
		// 设置SelectPicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为全透明
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// 设置SelectPicPopupWindow弹出窗体的背景透明度
    mMenuView.findViewById(R.id.pop_layout).getBackground()
        .setAlpha(245);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// The panel's top and the touch y are both in mMenuView coordinates, so a y
				// smaller than that top means the finger lifted in the transparent area above the
				// panel.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Every event is consumed, including ACTION_DOWN, which is what lets this view go
				// on to receive the later ACTION_UP.
				return true;
			}
		});

	}

}
