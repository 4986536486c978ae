/*
 * Stacks a full-size content view and a menu view in one FrameLayout and switches between them.
 * setContent puts the content at index 0, so the menu, added later, draws above it. Both setters
 * must run before toggle or showContent, which use both views. toggle reveals the menu and shifts
 * the content left; showContent hides the menu and puts the content back.
 */
package com.zendetro.tsp.wheelview;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.zendetro.r2.zsjt.sjsp.activity.R;

/**
 * 右侧滑动菜单：内容视图铺满，菜单视图在右侧，宽度为屏宽减去 R.dimen.slidingmenu_offset。
 * 显示菜单时内容向左滑出菜单的宽度，显示内容时菜单隐藏。
 */
public class SlidingMenu extends FrameLayout {

	private View content;
	private View menu;
	private int offset;

	public SlidingMenu(Context context) {
		super(context);
		offset = context.getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset);
	}

	public void setContent(View v) {
		content = v;
		addView(v, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The menu starts hidden, so the content shows first. */
	public void setMenu(View v) {
		menu = v;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.leftMargin = offset;
		addView(v, lp);
		v.setVisibility(View.GONE);
	}

	/** 开关菜单 */
	public void toggle() {
		if (menu.getVisibility() == View.VISIBLE) {
			showContent();
		} else {
			menu.setVisibility(View.VISIBLE);
			// Example: 1080 px wide and a 200 px offset gives -880, leaving the content's first
			// 200 px visible beside the menu, which starts at x = 200.
			content.setTranslationX(offset - getWidth());
		}
	}

	/** 显示内容，隐藏菜单 */
	public void showContent() {
		menu.setVisibility(View.GONE);
		content.setTranslationX(0);
	}
}
