/*
 * Declares what an activity offers for working with a SlidingMenu: reaching the menu object and
 * switching between the main content and the menu pages. It also supplies the view shown behind
 * the content, given as a view with layout parameters, a bare view or a layout resource id, and
 * lets the action bar slide along. Only the method signatures are declared; implementing classes
 * supply the behaviour.
 */
package com.zendetro.tsp.wheelview;

import android.view.View;
import android.view.ViewGroup;

/**
 * SlidingMenu接口
 * 
 * 
 */
public interface SlidingActivityBase {

	/**
	 * Returns the SlidingMenu that toggle, the show methods and the setBehindContentView overloads
	 * act on.
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * 开关显示SlidingMenu
	 * 
	 */
	public void toggle();

	/**
	 * 显示内容
	 * 
	 */
	public void showContent();

	/**
	 * 显示菜单ViewPager第一项
	 * 
	 */
	public void showMenu();

	/**
	 * 显示菜单ViewPager第二项
	 * 
	 */
	public void showSecondaryMenu();

	/**
	 * 设置行为的ContentView
	 * 
	 * @param v
	 *            The desired content to display.
	 * @param params
	 *            Layout parameters for the view.
	 */
	public void setBehindContentView(View v, ViewGroup.LayoutParams params);

	/**
	 * Set the behind content to an explicit view.
	 * 
	 * @param view
	 *            The desired content to display.
	 */
	public void setBehindContentView(View view);

	/**
	 * Set the activity content from a layout resource. The resource will be
	 * inflated, adding all top-level views to the activity.
	 * 
	 * @param id
	 *            Resource ID to be inflated.
	 */
	public void setBehindContentView(int id);

	/**
	 * Enable sliding with the actionBar
	 * 
	 * @param b
	 *            true to enable sliding with the actionBar, false to disable
	 *            it.
	 */
	public void setSlidingActionBarEnabled(boolean b);

}
