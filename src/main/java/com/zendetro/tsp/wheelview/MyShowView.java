/*
 * Draws a rotatable wheel of icons and reacts to drags and taps. The constructor assigns each of
 * ten points an angle, computePoints turns every angle into screen coordinates, and onDraw paints
 * each icon with its label below it. onTouchEvent keeps the down position, the last finger angle
 * and a moved flag across one gesture. A move beyond the touch slop turns the wheel by the change
 * in finger angle around the centre. A release that never moved reports the tapped point to the
 * listener.
 */
package com.zendetro.tsp.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zendetro.r2.zsjt.sjsp.activity.R;

/**
 * 转盘菜单：十个点（flag 0-9）均匀分布在以 (mPointX, mPointY) 为圆心、mRadius 为半径的圆上，
 * 圆心在屏幕右边缘，所以只有左半圆的五个点可见；5-9 重复 0-4 的图标和名称。
 * 拖动转动转盘，点击一个点回调 OnTurnplateListener.onPointTouch。
 */
public class MyShowView extends View {

	private static final int POINT_COUNT = 10;
	/** 实时跟踪、历史轨迹、告警信息、系统设置、视频监控，与 Main 的 flag 对应 */
	private static final int[] ICONS = { R.drawable.cljk, R.drawable.lsgj, R.drawable.clgj,
			R.drawable.xtsz, R.drawable.sppz };
	private static final String[] NAMES = { "实时跟踪", "历史轨迹", "告警信息", "系统设置", "视频监控" };

	private int mPointX;
	private int mPointY;
	private int mRadius;
	private int iconSize;
	private int touchSlop;
	private Point[] points = new Point[POINT_COUNT];
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTurnplateListener onTurnplateListener;

	/**
	 * lastAngle, downX, downY and moved describe the current gesture only; ACTION_DOWN resets all
	 * of them.
	 */
	private double lastAngle;
	private float downX, downY;
	private boolean moved;

	public MyShowView(Context context, int mPointX, int mPointY, int mRadius) {
		super(context);
		this.mPointX = mPointX;
		this.mPointY = mPointY;
		this.mRadius = mRadius;
		// Icon and text scale with the radius: a 500 px radius gives 100 px icons and 25 px
		// labels.
		iconSize = mRadius / 5;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(mRadius / 20f);
		textPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < POINT_COUNT; i++) {
			Point point = new Point();
			// Flags 0-4 get 252, 216, 180, 144 and 108 degrees, centred on 180, which points
			// straight left of the centre; flags 5-9 get 72 down to -72, on the right half.
			point.flag = i;
			// Flag 0 at the top of the visible half, the next ones 36 degrees further down.
			point.angle = 252 - 36 * i;
			point.icon = context.getResources().getDrawable(ICONS[i % ICONS.length]);
			point.name = NAMES[i % NAMES.length];
			points[i] = point;
		}
		// A zero turn only converts the starting angles to x and y; without it every point would
		// sit at 0,0 until the first drag.
		computePoints(0);
	}

	public void setOnTurnplateListener(OnTurnplateListener onTurnplateListener) {
		this.onTurnplateListener = onTurnplateListener;
	}

	/** Turns every point by delta degrees (screen coordinates, clockwise) and places it. */
	private void computePoints(double delta) {
		for (Point point : points) {
			// Java's remainder keeps the sign, so angles stay within -360 to 360 and may be
			// negative, which cos and sin accept; 252 turned by 120 becomes 12.
			point.angle = (point.angle + delta) % 360;
			point.x = (float) (mPointX + mRadius * Math.cos(Math.toRadians(point.angle)));
			point.y = (float) (mPointY + mRadius * Math.sin(Math.toRadians(point.angle)));
		}
	}

	private double angleOf(float x, float y) {
		// atan2 gives the finger's angle around the wheel centre in -180 to 180 degrees, in the
		// same clockwise screen sense as the point angles.
		return Math.toDegrees(Math.atan2(y - mPointY, x - mPointX));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each icon is a square centred on its point; the label's baseline sits one text height
		// below the icon's bottom edge.
		int half = iconSize / 2;
		for (Point point : points) {
			int x = (int) point.x;
			int y = (int) point.y;
			point.icon.setBounds(x - half, y - half, x + half, y + half);
			point.icon.draw(canvas);
			canvas.drawText(point.name, x, y + half + textPaint.getTextSize(), textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			moved = false;
			// Starting from the down angle means the first move turns the wheel only by how far
			// the finger has gone since touching.
			lastAngle = angleOf(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves within the slop neither turn the wheel nor cancel a tap; once exceeded, moved
			// stays true until the next down, so the release is never a tap.
			if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
				moved = true;
			}
			if (moved) {
				double angle = angleOf(x, y);
				// Example: last angle 170, new angle -175 gives a delta of -345, corrected to +15,
				// a small clockwise turn.
				double delta = angle - lastAngle;
				// Crossing the -180/180 line would otherwise spin the wheel a whole turn.
				if (delta > 180) {
					delta -= 360;
				} else if (delta < -180) {
					delta += 360;
				}
				lastAngle = angle;
				computePoints(delta);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!moved && onTurnplateListener != null) {
				for (Point point : points) {
					// A hit counts within 0.6 icon sizes of a point, 60 px for a 100 px icon; the
					// first point found wins.
					if (Math.hypot(x - point.x, y - point.y) <= iconSize * 0.6) {
						onTurnplateListener.onPointTouch(point);
						break;
					}
				}
			}
			break;
		default:
			break;
		}
		// Claiming every event, including ACTION_DOWN, is what makes the view receive the later
		// move and up events.
		return true;
	}

	public interface OnTurnplateListener {
		void onPointTouch(Point point);
	}

	public static class Point {
		/** 0-9；Main 按它打开对应的界面 */
		public int flag;
		/**
		 * Angle in degrees, changed only through computePoints; x and y are the screen position
		 * derived from it.
		 */
		double angle;
		float x;
		float y;
		Drawable icon;
		String name;
	}
}
