/*
 * Home screen that draws a MyShowView sized from the display and opens a feature screen when one
 * of its points is touched. onCreate sizes the view from the screen dimensions and the status bar
 * height passed in the intent, then makes it the content view. onPointTouch maps each point's flag
 * to a target activity, and the back key opens Exit.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zendetro.tsp.wheelview.MyShowView;

public class Main extends BaseActivity implements MyShowView.OnTurnplateListener{
	
	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_main);
		
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();//屏幕高
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();//屏幕宽
		// Defaults to 0 when the extra is absent, so the full screen height is used.
		int toTop = getIntent().getIntExtra("statusBarHeight", 0);//顶部状态栏高度
		
		// Integer maths with the multiply first: a 720x1280 screen with a 50 px status bar gives
		// (1280-50)/2 = 615 and 720*73/90 = 584.
		MyShowView myView = new MyShowView(this,
				screenWidth,
				(screenHeight-toTop)/2,
				screenWidth*(73)/90);
		myView.setOnTurnplateListener(this);
		myView.setBackgroundResource(R.drawable.bg);
		setContentView(myView);
    }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Only the first press opens Exit; held-key repeats have a non-zero repeat count and are
       // skipped.
       if ((keyCode == KeyEvent.KEYCODE_BACK)
               && event.getRepeatCount() == 0) {
           Intent intent = new Intent();
           intent.setClass(this, Exit.class);
           startActivity(intent);//弹出退出提示
       }
       // Returns false for every key, so no key is reported as handled here.
       return false;
   }
   
   @Override
   public void onPointTouch(MyShowView.Point point) {
       // Flags n and n+5 open the same screen: 0 and 5 the tracker list, 1 and 6 history, 2 and 7
       // alarms, 3 and 8 settings, 4 and 9 video; other flags do nothing.
       switch (point.flag) {
       case 0:
           Intent toTracker = new Intent(this,CarList.class);
			toTracker.putExtra("activity", "tracker");
           startActivity(toTracker);
           break;
       case 1:
    	   Intent toHistory = new Intent(this,CarList.class);
    	   toHistory.putExtra("activity", "history");
           startActivity(toHistory);
           break;
       case 2:
    	   Intent toAlarm = new Intent(this,AlarmList.class);
    	   toAlarm.putExtra("activity", "alarm");
           startActivity(toAlarm);
           break;
       case 3:
    	   Intent toSetting = new Intent(this,Setting.class);
           startActivity(toSetting);
           break;
       case 4:
    	   Intent toCarVideo = new Intent(this,VideoList.class);
    	   toCarVideo.putExtra("activity", "video");
           startActivity(toCarVideo);
           break;
       case 5:
           Intent toTracker1 = new Intent(this,CarList.class);
			toTracker1.putExtra("activity", "tracker");
           startActivity(toTracker1);
           break;
       case 6:
    	   Intent toHistory1 = new Intent(this,CarList.class);
    	   toHistory1.putExtra("activity", "history");
           startActivity(toHistory1);
           break;
       case 7:
    	   Intent toAlarm1 = new Intent(this,AlarmList.class);
    	   toAlarm1.putExtra("activity", "alarm");
           startActivity(toAlarm1);
           break;
       case 8:
    	   Intent toSetting1 = new Intent(this,Setting.class);
           startActivity(toSetting1);
           break;
       case 9:
    	   Intent toCarVideo1 = new Intent(this,VideoList.class);
    	   toCarVideo1.putExtra("activity", "video");
           startActivity(toCarVideo1);
           break;
       default:
           break;
       }
   }
	
}
