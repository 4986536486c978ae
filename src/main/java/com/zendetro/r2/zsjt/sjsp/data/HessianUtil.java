/*
 * Hands out a Hessian client proxy for RemoteHessianService at Constants.OBD_URL, or null when the
 * network check fails. The proxy is built once, on the first call made while online, and the same
 * static instance is then returned to every caller.
 */
package com.zendetro.r2.zsjt.sjsp.data;

import android.content.Context;

import com.caucho.hessian.client.HessianProxyFactory;
import com.zendetro.r2.service.RemoteHessianService;
import com.zendetro.r2.zsjt.utils.NetCheck;

import java.net.MalformedURLException;

public class HessianUtil
{
	private static HessianUtil hessianUtil = null;
	private static RemoteHessianService remote = null;

	private HessianUtil()
	{

	}

	public static HessianUtil getHessianUtil()
	{
		if (hessianUtil == null)
		{
			hessianUtil = new HessianUtil();
		}
		return hessianUtil;
	}

	public RemoteHessianService getRemote(Context ctx) throws MalformedURLException
	{
		// 检查网络状态
		if (NetCheck.checkNetWorkStatus(ctx) == false)
		{
			return null;
		}
		else
		{
			if (remote == null)
			{
				HessianProxyFactory factory = new HessianProxyFactory();
				// Requests Hessian 1 replies and sets a 10-second read timeout on every call made
				// through this proxy.
				factory.setHessian2Reply(false);
				factory.setReadTimeout(10 * 1000);
				remote = (RemoteHessianService) factory.create(RemoteHessianService.class, Constants.OBD_URL);
			}
			return remote;
		}
	}
}
