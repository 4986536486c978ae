/*
 * Holds the integer status codes that network, login and time-check code pass around and that
 * ToastHandler turns into messages. The user-check results use 1, 0 and -1. The other groups sit
 * in hex ranges: 0x10x for fetch and network outcomes, 0x11x for login, 0x20x for time-range
 * validation and 0x304 for an empty result. The values must stay distinct, because ToastHandler
 * uses them as switch cases.
 */
package com.zendetro.r2.zsjt.utils;

public final class States {

  /** 检测用户、公司成功 **/
  public static final int CHECK_USER_SUCCESS = 1;

  /** 检测用户成功，但公司不正确 **/
  public static final int CHECK_USER_COMPANY_ERROR = 0;

  /** 检测用户失败 **/
  public static final int CHECK_USER_ERROR = -1;

  /** 登录服务查询参数为空 **/
  public static final int LOGIN_NULL = 0x111;

  /** 公司名称不正确 **/
  public static final int LOGIN_COMPANY_ERROR = 0x113;

  /** 用户名不正确 **/
  public static final int LOGIN_USER_ERROR = 0x112;

  /** 开始查询 **/
  public static final int GET_BEGIN = 0x101;

  /** 获取数据成功 **/
  public static final int GET_SUCCESS = 0x102;

  /** 获取信息失败 **/
  public static final int GET_FAIL = 0x103;

  /** 跟服务器网络异常 **/
  public static final int NET_ERROR = 0x104;

  /** 网络异常 **/
  public static final int NET_NULL = 0x105;

  /** 获取的信息为空 **/
  public static final int GET_NULL = 0x304;

  /** 开始时间为空 **/
  public static final int TIME_BEGIN_NULL = 0x201;

  /** 结束时间为空 **/
  public static final int TIME_END_NULL = 0x202;

  /** 开始时间小于0:00 **/
  public static final int TIME_BEGIN_ERROR = 0x203;

  /** 结束时间大于24:00 **/
  public static final int TIME_END_ERROR = 0x204;

  /** 结束时间小于开始时间 **/
  public static final int TIME_BEGIN_END_ERROR = 0x205;

  /** 时间间隔只能为三天 **/
  public static final int TIME_LIMIT = 0x206;

}
