/*
 * Carries one connection status event from a worker thread to the UI: where it happened, as ip and
 * port, and what happened, as errNo. Only errNo can be read back.
 */
package com.telnetro.models;

/*************************************************
 *   连接状态消息：由线程经 Handler(what=0) 交给界面
 *   errNo: 1000 连接成功, 1001 连接失败, 1100-1102 媒体服务异常,
 *          2000 媒体连接成功, 2001 媒体连接失败, 2002 媒体连接断开
 *************************************************/
public class VcaCtrlMsg {

	private String ip;
	private int port;
	private int errNo;

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getErrNo() {
		return errNo;
	}

	public void setErrNo(int errNo) {
		this.errNo = errNo;
	}
}
