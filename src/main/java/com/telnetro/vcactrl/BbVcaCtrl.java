/*
 * Sends play, talk, audio, history playback, snapshot and recording requests for one device
 * channel to a SignalThread that is shared per server. Static connect starts at most one thread
 * per "address_port" key and hands that thread the static map. Disconnect and disconnectAll reach
 * threads through the same map. An instance looks up its thread once, so the thread must already
 * be in the map when the instance is built; otherwise every call returns false or does nothing.
 */
package com.telnetro.vcactrl;

import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;

import com.telnetro.services.SignalThread;

import java.util.concurrent.ConcurrentHashMap;

public class BbVcaCtrl
{
	private Context				   mContext;
	private LinearLayout           mLlVideoRegion;
	private SignalThread           mSignalThread;
	private String                 mPhoneNumber;
	private byte                   mChannelId;
	/**
	 * Shared by all instances. The key is serverAddr + "_" + serverPort, so "host" and 8000 give
	 * "host_8000".
	 */
	private static ConcurrentHashMap<String, SignalThread> mSignalThreadMap = new ConcurrentHashMap<String, SignalThread>();

	public BbVcaCtrl(Context context, LinearLayout llVideoRegion, String serverAddr, int serverPort)
	{
		mContext = context;
		mLlVideoRegion = llVideoRegion;
		// Looked up only here, so this instance never sees a thread added to the map later. A null
		// result makes every request below return false or do nothing.
		mSignalThread = mSignalThreadMap.get(serverAddr + "_" + serverPort);
	}
	
	/**
	 * 连接服务器
	 * 
	 * @param handler 接收消息句柄
	 * @param serverAddr 服务器地址
	 * @param serverPort 服务器端口
	 * @param loginAccount 登录帐号
	 * @param loginPwd 登录密码
	 * @param permission 权限
	 * @param isHardwareDecode 是否使用硬解
	 */
	public static void connect(Handler handler, String serverAddr, int serverPort, String loginAccount, String loginPwd, byte permission, boolean isHardwareDecode)
	{
		try
		{
			// If an entry exists under the key, the call does nothing, even when the account,
			// password or permission differ.
			SignalThread signalThread = mSignalThreadMap.get(serverAddr + "_" + serverPort);
			if (signalThread == null)
			{
				signalThread = new SignalThread(handler,
						                        serverAddr,
						                        serverPort,
						                        loginAccount,
						                        loginPwd,
						                        permission);
				if (signalThread != null)
				{
					// Set before start() so the thread has the shared map from its first run.
					signalThread.mSignalThreadMap = mSignalThreadMap;
					signalThread.start();
				}
			}
		}
		catch(Exception e)
		{
			// Failures are only printed and connect returns normally, so a caller cannot tell
			// failure from success.
			e.printStackTrace();
		}
	}
	
	/**
	 * 断开与服务器的连接
	 */
	public static void disconnect(String serverAddr, int serverPort)
	{
		try
		{
			SignalThread signalThread = mSignalThreadMap.get(serverAddr + "_" + serverPort);
			if (signalThread != null)
			{
				signalThread.disconnect();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 断开所有与服务器的连接
	 */
	public static void disconnectAll()
	{
		// Iterating a ConcurrentHashMap does not throw ConcurrentModificationException if entries
		// change during the loop.
		for(SignalThread signalThread : mSignalThreadMap.values())
		{
			signalThread.disconnect();
		}
	}
	
	/**
	 * 播放视频
	 * 
	 * @param phoneNumber 待播视频的手机号
	 * @param subChannel 待播视频的子通道
	 */
	public boolean playVideo(String phoneNumber, byte subChannel)
	{
		// Stored even when no thread is bound, because stopVideo, Snapshot and the record methods
		// act on the last stored number and channel.
		mPhoneNumber = phoneNumber;
		mChannelId = subChannel;
		return (mSignalThread != null) ? mSignalThread.playVideo(mContext, mLlVideoRegion, phoneNumber, subChannel) : false;
	}
	
	/**
	 * 停止播放指定视频
	 */
	public void stopVideo()
	{
		// Does nothing until a play, talk or audio call has stored a non-empty number.
		if ((mSignalThread != null) && (mPhoneNumber != null) && (!mPhoneNumber.isEmpty()))
		{
			mSignalThread.stopVideo(mPhoneNumber, mChannelId);
		}
	}
	
	/**
	 * 打开对讲
	 * @param phoneNumber 邦邦手机号
	 * @param subChannel 逻辑子通道号
	 */
	public void openTalk(String phoneNumber, byte subChannel)
	{
		mPhoneNumber = phoneNumber;
		mChannelId = subChannel;
		// phoneNumber must be non-null because isEmpty is called on it. An empty number is stored,
		// but no request is sent.
		if ((mSignalThread != null) && (!phoneNumber.isEmpty()))
		{
			mSignalThread.openTalk(phoneNumber, subChannel);
		}
	}
	
	/**
	 * 关闭对讲
	 */
	public void closeTalk()
	{
		if ((mSignalThread != null) && (mPhoneNumber != null) && (!mPhoneNumber.isEmpty()))
		{
			mSignalThread.closeTalk(mPhoneNumber, mChannelId);
		}
	}
	
	/**
	 * 播放声音
	 * @param phoneNumber 邦邦手机号
	 * @param subChannel 逻辑子通道号
	 */
	public void playAudio(String phoneNumber, byte subChannel)
	{
		mPhoneNumber = phoneNumber;
		mChannelId = subChannel;
		if ((mSignalThread != null) && (!phoneNumber.isEmpty()))
		{
			mSignalThread.playAudio(phoneNumber, subChannel);
		}
	}
	
	/**
	 * 关闭声音
	 */
	public void stopAudio()
	{
		if ((mSignalThread != null) && (mPhoneNumber != null) && (!mPhoneNumber.isEmpty()))
		{
			mSignalThread.stopAudio(mPhoneNumber, mChannelId);
		}
	}
	
	/**
	 * 回放历史视频
	 * 
	 * @param phoneNumber 待播放历史视频的手机号
	 * @param subChannelId 待播放历史视频的物理子通道
	 * @param maskChannelId 待播放历史视频的逻辑子通道
	 * @param beginTime 开始时间
	 * @param endTime 结束时间
	 * @param llytVideo 播放历史视频的容器
	 */
	public boolean playHistoryVideo(String phoneNumber, byte subChannelId, byte maskChannelId, String beginTime, String endTime, LinearLayout llytVideo)
	{
		mPhoneNumber = phoneNumber;
		// The physical channel is stored, not maskChannelId, so later stop, snapshot and record
		// calls use the physical channel.
		mChannelId = subChannelId;
		return (mSignalThread != null) ? mSignalThread.playHistoryVideo(phoneNumber, subChannelId, maskChannelId, beginTime, endTime, llytVideo) : false;
	}

	/**
	 * 控制历史视频
	 * 
	 * @param phoneNumber 待播放历史视频的手机号
	 * @param subChannelId 待播放历史视频的物理子通道
	 * @param mode 控制码
	 * @param speed 快播，慢播速度
	 * @param posTime 拖拽位置
	 */
	public boolean controlHistoryVideo(String phoneNumber, byte subChannelId, byte mode, byte speed, String posTime)
	{
		mPhoneNumber = phoneNumber;
		mChannelId = subChannelId;
		return (mSignalThread != null) ? mSignalThread.controlHistoryVideo(phoneNumber, subChannelId, mode, speed, posTime) : false;
	}
	
	/**
	 * 抓拍
	 * 
	 * @param imagePath 抓拍图片保存路径
	 */
	public boolean Snapshot(String imagePath)
	{
		// Acts on the target stored by the last play, talk, audio or history call and passes it on
		// as it is.
		return (mSignalThread != null) ? mSignalThread.Snapshot(mPhoneNumber, mChannelId, imagePath) : false;
	}
	
	/**
	 * 开始录像
	 */
	public boolean beginRecord()
	{
		return (mSignalThread != null) ? mSignalThread.beginRecord(mPhoneNumber, mChannelId) : false;
	}
	
	/**
	 * 结束录像
	 */
	public void endRecord()
	{
		if (mSignalThread != null)
		{
			mSignalThread.endRecord(mPhoneNumber, mChannelId);
		}
	}
	
	/**
	 * 播放本地录像
	 * 
	 * @param recordFile 录像文件
	 * @param llytVideo 显示画面布局
	 */
	public boolean playLocalVideo(String recordFile, LinearLayout llytVideo)
	{
		return (mSignalThread != null) ? mSignalThread.playLocalVideo(mContext, recordFile, llytVideo) : false;
	}
	
	/**
	 * 停止播放本地录像
	 */
	public void stopLocalVideo()
	{
		if (mSignalThread != null)
		{
			mSignalThread.stopLocalVideo();
		}
	}	
}
