/*
 * Hands out Hessian proxies for the CommonAPI and BasicAPI remote services, or returns null when
 * NetCheck reports no network. Every proxy uses Hessian 1 replies and a 10-second read timeout.
 * The CommonAPI proxy is built once and cached in a static field. Each BasicAPI call builds a
 * fresh proxy, either from the URL stored in DataPreferences or from a fixed endpoint, and
 * overwrites the shared basicAPI field.
 */
package com.zendetro.r2.zsjt.utils;

import android.content.Context;

import com.caucho.hessian.client.HessianProxyFactory;
import com.ralviria.hessian.api.CommonAPI;
import com.zendetro.r2.service.BasicAPI;
import com.zendetro.r2.zsjt.sjsp.data.DataPreferences;

import java.net.MalformedURLException;

public class HessianUtil {
  private static HessianUtil hessianUtil = null;
  private static CommonAPI remote;
  private static BasicAPI basicAPI;

  private HessianUtil() {
  }

  /**
   * Creates the single instance on the first call; the instance itself carries no state, since all
   * fields are static.
   */
  public static HessianUtil getHessianUtil() {
    if (hessianUtil == null) {
      hessianUtil = new HessianUtil();
    }
    return hessianUtil;
  }



  public CommonAPI getCommonRemote(Context context) throws MalformedURLException {
    if (!NetCheck.checkNetWorkStatus(context)) {
      return null;
    } else {
      // Built on the first call that finds a network and reused afterwards, while the network
      // check still runs on every call.
      if (remote == null) {
        HessianProxyFactory factory = new HessianProxyFactory();
        factory.setHessian2Reply(false);
        factory.setReadTimeout(10000L);
        remote = (CommonAPI) factory.create(CommonAPI.class,
            "http://203.0.113.10:18028/CommonService/commonAPI");
      }
      return remote;
    }
  }



  public BasicAPI getBasicRemote(Context context) throws MalformedURLException {
    if (!NetCheck.checkNetWorkStatus(context)) {
      return null;
    } else {
      HessianProxyFactory factory = new HessianProxyFactory();
      factory.setHessian2Reply(false);
      factory.setReadTimeout(10000L);
      // The URL is read from DataPreferences on each call, so a changed stored URL takes effect on
      // the next call.
      basicAPI = (BasicAPI) factory.create(BasicAPI.class,
          DataPreferences.getInstance(context).getRemoteUrl());

      System.err.println("url>>>" + DataPreferences.getInstance(context).getRemoteUrl());
      return basicAPI;
    }
  }



  public BasicAPI getBasicRemote3(Context context) throws MalformedURLException {
    if (!NetCheck.checkNetWorkStatus(context)) {
      return null;
    } else {
      HessianProxyFactory factory = new HessianProxyFactory();
      factory.setHessian2Reply(false);
      factory.setReadTimeout(10000L);
      basicAPI = (BasicAPI) factory.create(BasicAPI.class,
          "http://203.0.113.20:8500/zsjtService/checkUser");

      return basicAPI;
    }
  }

}
