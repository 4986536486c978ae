package com.telnetro.vcactrl;

import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;

import com.telnetro.services.LzMediaThread;

/**
 * Each play() builds a new LzMediaThread from the settings stored by init(), so init() must run
 * first.
 */
public class LzVcaCtrl
{
	private Context      mContext;
	private String       mServerAddr;
	private int          mServerPort;
	private String       mLoginAccount;
	private String       mLoginPwd;
	private byte         mPermission;
	private boolean      mIsHardwareDecode;
	private LzMediaThread mLzMediaThread;
	private Handler       mHandler;
	
	/**
	 * 初始化
	 * 
	 * @param context 上下文句柄
	 * @param handler 回调句柄
	 * @param serverAddr 媒体服务器地址
	 * @param serverPort 流媒体服务器端口
	 * @param loginAccount 登录帐号
	 * @param loginPwd 登录密码
	 * @param permission 权限
	 * @param isHardwareDecode 是否使用硬解
	 */
	public void init(Context context,
			         Handler handler, 
			         String serverAddr, 
			         int serverPort,
					 String loginAccount,
					 String loginPwd,
					 byte permission,
					 boolean isHardwareDecode)
	{
		mContext = context;
		mHandler = handler;
		mServerAddr = serverAddr;
		// The media port is one above the given port; for example, 6000 becomes 6001.
		mServerPort = serverPort+1;
		mLoginAccount = loginAccount;
		mLoginPwd = loginPwd;
		mPermission = permission;
		mIsHardwareDecode = isHardwareDecode;
	}
	
	/**
	 * 开始播放
	 * 
	 * @param sn 播放的SN
	 * @param videoId 视频通道号
	 * @param audioId 声音通道号
	 * @param llytVideo 显示画面布局
	 * 
	 * @return true/false
	 */
	public boolean play(String sn, byte videoId, byte audioId, LinearLayout llytVideo)
	{
		boolean isOk = false;
		// This field holds only the latest thread. Call stop() before playing again, or the
		// earlier one can no longer be reached from here.
		mLzMediaThread = new LzMediaThread(mContext, 
				                           mHandler,
				                           mServerAddr, 
				                           mServerPort, 
				                           mLoginAccount, 
				                           mLoginPwd, 
				                           mPermission,
				                           mIsHardwareDecode);
		// This is always true after new, so play() returns true unless the constructor throws.
		if (mLzMediaThread != null)
		{
			mLzMediaThread.setPlay(sn, videoId, audioId, llytVideo);
			mLzMediaThread.start();
			
			isOk = true;
		}
		return isOk;
	}
	
	/**
	 * 停止播放
	 */
	public void stop()
	{
		if (mLzMediaThread != null)
		{
			mLzMediaThread.stopPlay();
			// Cleared, so that Snapshot and beginRecord return false after stop().
			mLzMediaThread = null;
		}
	}
	
	/**
	 * 抓拍
	 * 
	 * @param imagePath 抓拍图片保存路径
	 */
	public boolean Snapshot(String imagePath)
	{
		return (mLzMediaThread != null) ? mLzMediaThread.Snapshot(imagePath) : false;
	}
	
	/**
	 * 开始录像
	 */
	public boolean beginRecord()
	{
		return (mLzMediaThread != null) ? mLzMediaThread.beginRecord() : false;
	}
	
	/**
	 * 结束录像
	 */
	public void endRecord()
	{
		if (mLzMediaThread != null)
		{
			mLzMediaThread.endRecord();
		}
	}
}
