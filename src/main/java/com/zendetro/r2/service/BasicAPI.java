/*
 * Declares the remote operations that CarService calls through the proxy from HessianUtil: user
 * check, car list and details, track points, alarms and video lookups.
 */
package com.zendetro.r2.service;

import com.zendetro.r2.bean.PmtVCar;
import com.zendetro.r2.bean.hessian.HAlarmInfo;
import com.zendetro.r2.bean.hessian.HCarInfo;
import com.zendetro.r2.bean.hessian.HCarMsg;
import com.zendetro.r2.bean.hessian.HUser;

import java.util.List;

public interface BasicAPI {

	HUser checkUser(String userId, String userPwd, String companyCMP);

	List<HCarInfo> getCarList(String companyId, String companyCMP,
			List<String> groupId);
	
	HCarInfo getCarTrem(String keyId);

	List<HCarMsg> getCarMsg(String keyId, String beginTime, String endTime);

	List<HAlarmInfo> getAlarm(String keyIds,int alarmType);

	/**
	 * pageSize comes before pageNo here; CarService.getVideoList takes them the other way round
	 * and swaps them when forwarding.
	 */
	List<PmtVCar> getVideoListFullInfoByPage(String businessType, String companyCMPName, List<String> group_ids, Integer pageSize, Integer pageNo, String moreRelate);

	String getVideoInfo(String carNum);
	
	String getVideoNoId(String key_id);

}
