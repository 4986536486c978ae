/*
 * Shows a short toast for a status code from States. The constructor loads two string arrays from
 * resources. toastShow maps network, login and fetch codes to fixed positions in sa_state, and
 * time-check codes to positions in sa_checkTime, so reordering either array changes the message a
 * code shows.
 */
package com.zendetro.r2.zsjt.utils;

import android.content.Context;
import android.widget.Toast;

import com.zendetro.r2.zsjt.sjsp.activity.R;

public class ToastHandler {

  private Context context;

  private String toastString;

  /**
   * Needs at least seven entries, since GET_NULL reads index 6.
   */
  String[] stateList;

  /**
   * Needs at least six entries, since TIME_LIMIT reads index 5.
   */
  String[] checkTimeList;



  public ToastHandler(Context context) {
    this.stateList = context.getResources().getStringArray(R.array.sa_state);
    this.checkTimeList = context.getResources().getStringArray(R.array.sa_checkTime);
    this.context = context;
  }

  public void toastShow(int state) {
    switch (state) {
      case States.NET_NULL:
        toastString = stateList[0];
        break;
      case States.NET_ERROR:
        toastString = stateList[1];
        break;
      case States.LOGIN_COMPANY_ERROR:
        toastString = stateList[2];
        break;
      case States.LOGIN_USER_ERROR:
        toastString = stateList[3];
        break;
      case States.LOGIN_NULL:
        toastString = stateList[4];
        break;
      case States.GET_FAIL:
        toastString = stateList[5];
        break;
      case States.GET_NULL:
        toastString = stateList[6];
        break;
      case States.TIME_BEGIN_NULL:
        toastString = checkTimeList[0];
        break;
      case States.TIME_END_NULL:
        toastString = checkTimeList[1];
        break;
      case States.TIME_BEGIN_ERROR:
        toastString = checkTimeList[2];
        break;
      case States.TIME_END_ERROR:
        toastString = checkTimeList[3];
        break;
      case States.TIME_BEGIN_END_ERROR:
        toastString = checkTimeList[4];
        break;
      case States.TIME_LIMIT:
        toastString = checkTimeList[5];
        break;
      case 1000:
        toastString = "Json解析错误";
        break;
      // Any code without a case, including GET_BEGIN, GET_SUCCESS and the CHECK_USER values, lands
      // here, and the code number is shown in the message.
      default:
        toastString = "未知错误" + state + "，请联系管理员！";
    }

    Toast.makeText(context, toastString, Toast.LENGTH_SHORT).show();
  }

}
