/*
 * Thin client over BasicAPI: each method asks the HessianUtil singleton for a BasicAPI proxy built
 * from the stored Context, makes one call and returns its result. getCarList fills its arguments
 * from DataPreferences, while the other methods take theirs from the caller. Several methods
 * rewrap I/O failures in an Exception naming the URL held in DataPreferences, getAlarmList wraps
 * anything it catches, and getCarList and getCarTrem add no wrapping.
 */
package com.zendetro.r2.service;

import android.content.Context;
import android.util.Log;

import com.zendetro.r2.bean.PmtVCar;
import com.zendetro.r2.bean.hessian.HAlarmInfo;
import com.zendetro.r2.bean.hessian.HCarInfo;
import com.zendetro.r2.bean.hessian.HCarMsg;
import com.zendetro.r2.bean.hessian.HUser;
import com.zendetro.r2.zsjt.sjsp.data.DataPreferences;
import com.zendetro.r2.zsjt.utils.HessianUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class CarService {

	private Context context;
	private DataPreferences df;
	
	/**
	 * DataPreferences is fetched once here; its remote URL is read again only when an error
	 * message is built, so the message shows the URL current at failure time.
	 */
	public CarService(Context context){
		this.context = context;
		df = DataPreferences.getInstance(context);
	}
	
	/**
	 * Only IOException is caught and rewrapped; other failures from the proxy or the remote call
	 * leave this method unchanged.
	 */
	public HUser Login(String userName, String userPwd, String companyName) throws Exception {
		HUser hUser = null;
		try {
			BasicAPI basic = HessianUtil.getHessianUtil().getBasicRemote(context);
			hUser = basic.checkUser(userName, userPwd, companyName);
			System.err.println(userName + ">>" + companyName);
			System.err.println("hUser>>>" + hUser.toString());
			Log.i("ischeck", hUser.getVideoIP() + "");
		} catch (IOException e) {
			throw new Exception("Service URL [" + df.getRemoteUrl() + "] is invalid", e);
		}
		return hUser;
	}
	
	public List<HCarInfo> getCarList() throws Exception{
		List<HCarInfo> carList;
		BasicAPI basic = HessianUtil.getHessianUtil().getBasicRemote(context);
		carList = basic.getCarList(
				df.getCompanyId(), df.getCompanyCMP(), df.getGroupId());
		return carList;
	}
	
	public HCarInfo getCarTrem(String keyId) throws Exception{
		BasicAPI basic = HessianUtil.getHessianUtil().getBasicRemote(context);
		return basic.getCarTrem(keyId);
	}
	
	public List<HCarMsg> getMsgList(String keyId, String beginTime, String endTime) throws Exception{
		try {
			BasicAPI basic = HessianUtil.getHessianUtil().getBasicRemote(context);
			List<HCarMsg> msgList = basic.getCarMsg(
					keyId, beginTime, endTime);
			// A null or empty result is turned into null, so callers must test for null and never
			// receive an empty list.
			if(msgList != null && msgList.size() > 0){
				return msgList;
			}
			return null;
		} catch (MalformedURLException e) {
			throw new Exception("Service URL [" + df.getRemoteUrl() + "] is invalid", e);
		}
		
	}
	
	public List<HAlarmInfo> getAlarmList(String companyId, int num) throws Exception{
		try {
			BasicAPI basic = HessianUtil.getHessianUtil().getBasicRemote(context);
			List<HAlarmInfo> alarmList = basic.getAlarm(companyId, num);
			return alarmList;
		} catch (Exception e) {
			// Wraps any exception, so the new message is the cause's toString and carries no
			// service URL.
			throw new Exception( e);
		}
		
	}
	
	public List<PmtVCar> getVideoList(String cmpId, String companycmp, List<String> groupids, int page, int pagesize, String moreRelate) throws Exception{
		List<PmtVCar> videoList;
		try {
			BasicAPI basic = HessianUtil.getHessianUtil().getBasicRemote(context);
			// Arguments are reordered to match BasicAPI: getVideoList(..., 2, 20, ...) sends
			// pageSize 20 and pageNo 2.
			videoList = basic.getVideoListFullInfoByPage(cmpId,companycmp,groupids,pagesize, page, moreRelate);
			return videoList;
		} catch (IOException e) {
			throw new Exception("Service URL [" + df.getRemoteUrl() + "] is invalid", e);
		}
		
	}
	
	public String getVideoInfo(String keyId) throws Exception{
		try 
		{
			BasicAPI basic = HessianUtil.getHessianUtil().getBasicRemote(context);
			String videoinfo = basic.getVideoInfo(keyId);
			return videoinfo;
		} catch (IOException e) {
			throw new Exception("Service URL [" + df.getRemoteUrl() + "] is invalid", e);
		}
		
	}
	
	public String getCarNoId(String keyid) throws Exception{
		try {
			BasicAPI basic = HessianUtil.getHessianUtil().getBasicRemote(context);
			String noId = basic.getVideoNoId(keyid);
			return noId;
		} catch (IOException e) {
			throw new Exception("Service URL [" + df.getRemoteUrl() + "] is invalid", e);
		}
	}
	
}
