package ycig.mvr.viewctrl;

/**
 * Mvr请求
 * 
 */
class MvrRequest{

	/**
	 * 用户名 
	 * */
	public String UserName;

	/**
	 * 用户密码 
	 * */
	public String UserPwd;

	/**
	 * 请求Mvr图传ID 
	 * */
	public String MvrID;

	/**
	 * 通道号 
	 * */
	public int ChannelNo=0;

	/**
	 * 请求类型 
	 * */
	public RequestType Type;

}
