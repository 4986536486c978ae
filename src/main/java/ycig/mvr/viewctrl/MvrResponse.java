/*
 * Holds the result of one server request: its type, success flag and error text, plus fields some
 * responses fill, such as a device list, task ID and media server addresses and port. Values go in
 * through setters and come out through matching getters. A new object reports success with an
 * empty error text until told otherwise.
 */
package ycig.mvr.viewctrl;

import java.io.Serializable;

/**
 * Mvr应答
 * 
 */
class MvrResponse implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * 响应类型 
	 * */
	private ResponseType _type;

	/**
	 * Mvr设备集合 
	 * */
	private MvrEntity[] _mvrList=null;


	/**
	 * Mvr图传请求任务ID 
	 * */
	private long _taskID;

	/**
	 * 流媒体服务器地址(Mvr与Client通讯时使用MIP) 
	 * */
	private String _mIP;

	/**
	 * 流媒体服务器地址(公网IP) 
	 * */
	private String _pIP;

	/**
	 * 流媒体服务器端口号 
	 * */
	private int _mediaPort;

	/**
	 * 执行结果失败信息 
	 * */
	private String _errorInfo="";

	/**
	 * 执行结果成功或失败 
	 * */
	private boolean _isSuccess=true;

	/**
	 * 设置响应类型 
	 * 
	 * @param type 类型
	 */
	public void setResponseType(ResponseType type)
	{
		_type=type;
	}

	/**
	 * 获取响应类型
	 * 
	 * @return 类型
	 */
	public ResponseType getResponseType()
	{
		return _type;
	}

	/**
	 * 设置MVR列表
	 * 
	 * @param mvrList MVR设备列表
	 */
	public void setMvrs(MvrEntity[] mvrList)
	{
		// Stores a shallow copy, so later changes to the caller's array do not affect this
		// response, though the entities themselves are shared.
		_mvrList=mvrList.clone();
	}

	/**
	 * 获取MVR列表
	 * 
	 * @return MVR设备列表
	 */
	public MvrEntity[] getMvrs()
	{
		// Returns another shallow copy; calling this before setMvrs throws NullPointerException
		// because the list starts null.
		return _mvrList.clone();
	}

	/**
	 * 设置错误信息
	 * 
	 * @param err 错误信息
	 */
	public void setErrorInfo(String err)
	{
		_errorInfo=err;
	}

	/**
	 * 获取错误信息
	 * 
	 * @return 错误信息
	 */
	public String getErrorInfo()
	{
		return _errorInfo;
	}

	/**
	 * 设置执行状态
	 * 
	 * @param isSuccess  true,成功;false,失败
	 */
	public void setIsSuccess(boolean isSuccess)
	{
		_isSuccess=isSuccess;
	}

	/**
	 * 获取执行状态
	 * 
	 * @return  true,成功;false,失败
	 */
	public boolean getIsSuccess()
	{
		return _isSuccess;
	}

	/**
	 * 设置任务ID
	 * 
	 * @param taskID 任务ID
	 */
	public void setTaskID(long taskID)
	{
		_taskID=taskID;
	}

	/**
	 * 获取任务ID
	 * 
	 * @return 任务ID
	 */
	public long getTaskID()
	{
		return _taskID;
	}

	/**
	 * 设置流媒体服务器MIP
	 * 
	 * @param mIP IP地址
	 */
	public void setMediaMIP(String mIP)
	{
		_mIP=mIP;
	}

	/**
	 * 获取流媒体服务器MIP
	 * 
	 * @return IP地址
	 */
	public String getMediaMIP()
	{
		return _mIP;
	}

	/**
	 * 设置流媒体服务器PIP
	 * 
	 * @param pIP IP地址
	 */
	public void setMediaPIP(String pIP)
	{
		_pIP=pIP;
	}

	/**
	 * 获取流媒体服务器PIP
	 * 
	 * @return IP地址
	 */
	public String getMediaPIP()
	{
		return _pIP;
	}
	
	/**
	 * 设置流媒体服务器端口号
	 * 
	 * @param port 端口号
	 */
	public void setMediaPort(int port)
	{
		_mediaPort=port;
	}

	/**
	 * 获取流媒体服务器端口号
	 * 
	 * @return 端口号
	 */
	public int getMediaPort()
	{
		return _mediaPort;
	}

	@Override
	public String toString() {
		// Returns fixed text that ignores every field.
		return "Mp3Info ]";
	}
 
}
