/*
 * Builds the settings screen, where each row or button gets its own click listener in onCreate.
 * Most rows start another activity: about, online service, feedback or exit, while back just
 * finishes this one. The share row turns a drawable into PNG bytes and sends them with a fixed
 * URL, title and description as a web-page message through yxAPI, which onCreate creates and
 * registers before any click. The phone row shows a SelectPicPopupWindow whose buttons go to
 * itemsOnClick, which places the call and dismisses the popup held in menuWindow.
 */
package com.zendetro.r2.zsjt.sjsp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zendetro.r2.zsjt.sjsp.views.SelectPicPopupWindow;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXAPIFactory;
import im.yixin.sdk.api.YXMessage;
import im.yixin.sdk.api.YXWebPageMessageData;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * dpf and mContext are not declared in this class, so they come from BaseActivity or its
 * supertypes; the feedback and chat listeners depend on them.
 */
public class Setting extends BaseActivity {

	private LinearLayout qqKefu;
	private LinearLayout btAbout;
	private LinearLayout btShare;
	private LinearLayout serverOnLine;
	private LinearLayout servicePhoneLayout;
	private Button back;
	private Button btLogout;
	private LinearLayout fankui;
	/**
	 * Assigned on each click of the phone row; itemsOnClick dismisses it, so a popup must have
	 * been shown before one of its buttons can fire.
	 */
	private SelectPicPopupWindow menuWindow;
	
	/**
	 * Identifies this app to the Yixin SDK when yxAPI is created in onCreate.
	 */
	private static final String APP_ID_YIXIN = "YOUR_YIXIN_APP_ID";
	/** IYXAPI：易信第三方开发者平台的接口类 */
	private IYXAPI yxAPI;
	
	/**
	 * appShareUrl, appTitle and appDesc form the content of every share message built in the share
	 * listener.
	 */
	private String appShareUrl = "http://app-share.example/download.html";
	private String appTitle  = "车管专家经典版";
	private String appDesc  = "车管专家主要面向政企公务车、行业特种车辆，结合GPS/北斗定位、GIS技术实现对车辆日常管管理， 具备精准定位、拍照上传，视频监控，车队管理，车辆调度，电子围栏，防抢防盗等功能， 全面提升政企客户车队管理精细化水平，降低车辆使用成本和运营风险。";;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);  
		
		// Creating and registering the client here, ahead of any click, is what lets the share
		// listener call sendRequest directly.
		yxAPI = YXAPIFactory.createYXAPI(this, APP_ID_YIXIN);  
		yxAPI.registerApp();
		
		back = (Button) findViewById(R.id.toPre);
		btAbout = (LinearLayout) findViewById(R.id.aboutUs);
		btShare = (LinearLayout) findViewById(R.id.share);
		serverOnLine = (LinearLayout) findViewById(R.id.serverOnLine);
		fankui = (LinearLayout) findViewById(R.id.fankui);
		servicePhoneLayout = (LinearLayout) findViewById(R.id.servicePhoneLayout);
		qqKefu = (LinearLayout) findViewById(R.id.qqKefu);
		btLogout = (Button) findViewById(R.id.logout);

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btAbout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Setting.this,AboutUsActivity.class);  
				startActivity(intent);			
			}
		});

		btShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				YXWebPageMessageData webPage = new YXWebPageMessageData(appShareUrl);
			    //导入图片  
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.share);  
				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				// The quality argument of 100 is ignored because PNG is lossless; the compressed
				// bytes become the message thumbnail.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);  
				byte[] imageShow= baos.toByteArray();   
			    YXMessage msg = new YXMessage();  
			
			    msg.messageData = webPage;  
			    msg.title = appTitle;  
			    msg.description = appDesc;  
			    msg.thumbData = imageShow;  
			
			    SendMessageToYX.Req req = new SendMessageToYX.Req();  
			    // The transaction id is "text" followed by the current milliseconds;
			    // buildTransaction with a null type would give the milliseconds alone.
			    req.transaction = buildTransaction("text");   
			    req.message = msg;  
			    req.scene = 0;  
			    yxAPI.sendRequest(req);  
			
			}
		});
		
		btLogout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Setting.this,Exit.class);  
				startActivity(intent);				
			}
		});
		
		servicePhoneLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any exception while building or showing the popup gives a toast saying the
				// device has no call service; the popup only offers the call, and itemsOnClick
				// places it.
				try {
			  menuWindow = new SelectPicPopupWindow(Setting.this, itemsOnClick);    
				        //显示窗口    
				        menuWindow.showAtLocation((View) Setting.this.findViewById(R.id.main),Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置   
				}
				catch (Exception e) {
					Toast.makeText(Setting.this, "本机未开通通话服务", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		serverOnLine.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
                Intent intent = new Intent(Setting.this, ServerOnLineActivity.class);
                startActivity(intent);
				
			}});
		
		fankui.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Visitor accounts get an alert refusing access and stay on this screen; other
				// accounts open FeedBackActivity.
				if(dpf.getIsVistor()){
					new AlertDialog.Builder(mContext)
		    		.setTitle("提示")
		    		.setMessage("对不起,您没有查看该模块的权限")
		    		.setPositiveButton("确定", null)
		    		.show();
				}
				else{
				Intent intent = new Intent(mContext,FeedBackActivity.class);
				startActivity(intent);
				}
				
			}
		});
		
		qqKefu.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				try{
					// The chat intent starts only when the package check passes; otherwise an
					// alert asks the user to install the client. Any exception, such as no
					// activity handling the URI, is only printed to stderr.
					if (isQQClientAvailable(mContext)){
						String qqUrl="mqqwpa://im/chat?chat_type=wpa&uin=123456789";
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl)));
					}else{
						new AlertDialog.Builder(mContext)
			    		.setTitle("提示")
			    		.setMessage("未安装QQ,请先下载安装！")
			    		.setPositiveButton("确定", null)
			    		.show();
						System.err.println("未安装QQ,请先下载安装！");
					}
				}catch(Exception e){
					System.err.println("e.getMessage()>>>>"+e.getMessage());
				}
			}});
	}
	
    /**
     * 判断手机是否安装了qq(com.tencent.mobileqq)
     */
    public static boolean isQQClientAvailable(Context context) {
        // Scans every installed package, fetched with flags 0, and returns true at the first name
        // equal to the checked package. A null list or no match gives false. It runs on the
        // caller's thread, here the main thread.
        final PackageManager packageManager = context.getPackageManager();
        final List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (pinfo.get(i).packageName.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Handed to SelectPicPopupWindow. Only R.id.btn_phone acts: it starts ACTION_CALL for a fixed
     * number and then dismisses the popup, while other ids leave it open. ACTION_CALL needs the
     * CALL_PHONE permission, and if startActivity throws, the dismiss call is not reached.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener(){    
    	 
	    public void onClick(View v) {  
            switch (v.getId()) {
            //拨打电话
            case R.id.btn_phone:
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + "4000000000"));
                startActivity(intent);
                menuWindow.dismiss();    
                break;
            default:    
                break;  
            }  
        }     
	}; 
	
	private String buildTransaction(final String type) {  
	    // Calls within the same millisecond with the same type give equal ids.
	    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();  
	}
	
}
