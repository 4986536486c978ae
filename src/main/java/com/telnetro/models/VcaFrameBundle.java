/*
 * Holds one protocol message, a type byte plus a body, along with the numeric codes for each
 * message type and range checks on them. A reader sets the type and body length and calls
 * prepareFrameBundleBody to allocate the body; when useExternalBuffer is nonzero, the array is
 * assigned from outside instead. The reader then feeds successive ByteBuffers to
 * fillFrameBundleBody until it returns 0. Progress is kept in frameBundleBodyCurrLen.
 * frameBundleState moves from FS_NOT_READY to FS_READY when the body is complete; FS_PROCESSED is
 * set only through setFrameBundleState or the public field.
 */
package com.telnetro.models;

import java.nio.ByteBuffer;

/**
 * Type codes 0x00 to 0x1E are defined below. FRAME_TYPE_END (36) closes the ordinary range, and
 * video channels 5 to 8 sit outside it at 39 to 42, so codes 36 to 38 fail isValidFrameBundle.
 */
public class VcaFrameBundle {
	/**
	 * 视频通道1
	 */
	public static final int FRAME_TYPE_VIDEO_CH1    = 0x00;
	/**
	 * 视频通道2
	 */
	public static final int FRAME_TYPE_VIDEO_CH2    = 0x01;
	/**
	 * 视频通道3
	 */
	public static final int FRAME_TYPE_VIDEO_CH3    = 0x02;
	/**
	 * 视频通道4
	 */
	public static final int FRAME_TYPE_VIDEO_CH4    = 0x03;
	/**
	 * ACK消息
	 */
	public static final int FRAME_TYPE_ACK          = 0x06;
	/**
	 * 修改通道
	 */
	public static final int FRAME_TYPE_CHANCHG      = 0x07;
	/**
	 * IPC添加/删除信息
	 */
	public static final int FRAME_TYPE_IPCAMINFO    = 0x08;
	/**
	 * IPC添加/删除信息回复
	 */
	public static final int FRAME_TYPE_IPCINFORSP   = 0x09;
	/**
	 * 修改通道回复
	 */
	public static final int FRAME_TYPE_CHANCHGRSP   = 0x0A;
	/**
	 * 控制帧
	 */
	public static final int FRAME_TYPE_PTZ_REQ      = 0x0B;
	/**
	 * 认证提交
	 */
	public static final int FRAME_TYPE_CHAL_REQ     = 0x0C;
	/**
	 * 认证提交回复
	 */
	public static final int FRAME_TYPE_CHAL_RESP    = 0x0D;
	/**
	 * 认证提交回复的回复
	 */
	public static final int FRAME_TYPE_CHAL_RSLT    = 0x0E;
		/**
	 * 历史查询
	 */
	public static final int FRAME_TYPE_HISREC_QRY   = 0x0F;
	public static final int FRAME_TYPE_INFORM       = 0x10;
		/**
	 * 客户端
	 */
	public static final int FRAME_TYPE_CLNTMSG      = 0x11;
	      	/**
	 * 客户端版本
	 */
	public static final int FRAME_TYPE_VERSION      = 0x12;
	public static final int FRAME_TYPE_LONG_CONNRGST= 0x13;
	public static final int FRAME_TYPE_UPDATE_DB    = 0x14;
	/**
	 * 流量统计
	 */
	public static final int FRAME_TYPE_FLOW_STATUS  = 0x15;
	/**
	 * 服务器录像起始和结束时间
	 */
	public static final int FRAME_TYPE_SERVER_REC_QRY    = 0x16;
	/**
	 * 云录像回传
	 */
	public static final int FRAME_TYPE_PASSBACK_REQ  = 0x17;
	/**
	 * 服务器暂停和恢复
	 */
	public static final int FRAME_TYPE_SERVER_PAUSE   = 0x18;
	/**
	 * 本地暂停和恢复
	 */
	public static final int FRAME_TYPE_REMOTE_PAUSE   = 0x19;
	
	/**
	 * 返回IPC状态
	 */
	public static final int FRAME_TYPE_IPCAM_STATUS   = 0x1A;
	
	/**
	 * 远程固件版本回复
	 */
	public static final int FRAME_TYPE_REMOTE_VERSION   = 0x1B;
	
	/**
	 * 远程固件升级开始
	 */
	public static final int FRAME_TYPE_REMOTE_UPDATE   = 0x1C;
		
	/**
	 * 开始播放，并且通话音频开始
	 */
	public static final int FRAME_TYPE_PLAY_AND_UPLOAD_AUDIO   = 0x1D;
	/**
	 * 停止播放，并且通话音频结束
	 */
	public static final int FRAME_TYPE_PLAY_AND_UPLOAD_AUDIO_END   = 0x1E;
	
	/**
	 * 普通帧类型的上界（不含）
	 */
	public static final int FRAME_TYPE_END          = 36;
	/**
	 * 视频通道5
	 */
	public static final int FRAME_TYPE_VIDEO_CH5    = 39;
	/**
	 * 视频通道6
	 */
	public static final int FRAME_TYPE_VIDEO_CH6    = 40;
	/**
	 * 视频通道7
	 */
	public static final int FRAME_TYPE_VIDEO_CH7    = 41;
	/**
	 * 视频通道8
	 */
	public static final int FRAME_TYPE_VIDEO_CH8    = 42;
	/**
	 * 回放请求
	 */
	public static final int FRAME_TYPE_PLAY         = 0x05;
	/**
	 * 连接请求
	 */
	public static final int FRAME_TYPE_CONNRGST     = 0x04;
	
	public int frameBundleState = 0; // 表示FrameBundle的当前状态, 0表示未准备好， 1表示准备好, 2表示已处理;
	
	public static final int FS_NOT_READY         = 0;
	public static final int FS_READY             = 1;
	public static final int FS_PROCESSED         = 2;
	
	
	public byte frameBundleType   = 0; // 存放FrameBundle的消息类型
	/**
	 * Declared as short, so a body can be at most 32767 bytes; prepareFrameBundleBody turns a
	 * negative value into 0.
	 */
	public short frameBundleBodyLen = 0; // 记录FrameBundle body部分的长度
	public short frameBundleBodyCurrLen = 0;  // 记录当前填入的数据长度，等于frameBundleBodyLen表示FrameBundle填充完毕
	
	/**
	 * FrameBundle body部分的内容
	 */
	public byte[] frameBundleBody;
	/**
	 * When nonzero, frameBundleBody must be assigned before fillFrameBundleBody is called, because
	 * that method reads the array's length.
	 */
	public int   useExternalBuffer = 0; // 非0时prepareFrameBundleBody()不分配frameBundleBody
	
	public VcaFrameBundle()
	{
		
	}
	public VcaFrameBundle(byte inFrameType)
	{
		this.frameBundleType = inFrameType;
	}
	public int getFrameBundleState()
	{
		return this.frameBundleState;
	}
	public void setFrameBundleState(int nState)
	{
		this.frameBundleState = nState;
	}
	public void setFrameBundleType(int nType)
	{
		// Keeps only the low 8 bits: 0x1E stays 30, while 0xFF becomes -1 and then fails
		// isValidFrameBundle.
		this.frameBundleType = (byte) nType;
	}
	public byte getFrameBundleType()
	{
		return this.frameBundleType;
	}
	public void setFrameBundleType(byte nType)
	{
		this.frameBundleType = nType;
	}
	public short getFrameBundleBodyLen()
	{
		return this.frameBundleBodyLen;
	}
	public void setFrameBundleBodyLen(short nLen)
	{
		this.frameBundleBodyLen = nLen;
	}
	public byte[] getFrameBundleBody()
	{
		return this.frameBundleBody;
	}
	
	/**
	 * The parameter is a signed byte, so any code above 127 arrives negative and is rejected; for
	 * example 5 passes, 37 fails and 40 passes.
	 */
	public static boolean isValidFrameBundle(byte fType) {
		// 0 <= fType < FRAME_TYPE_END 或者 FRAME_TYPE_VIDEO_CH5 <= fType <= FRAME_TYPE_VIDEO_CH8
		return    ((fType >= 0) && (fType < FRAME_TYPE_END)) 
		       || ((fType >= FRAME_TYPE_VIDEO_CH5) && (fType <= FRAME_TYPE_VIDEO_CH8));
	}
	
	public boolean isMediaFrameBundle() {
		// 0 <= this.frameBundleType <=3 或者 FRAME_TYPE_VIDEO_CH5 <= this.frameBundleType <= FRAME_TYPE_VIDEO_CH8
		return    ((this.frameBundleType >= FRAME_TYPE_VIDEO_CH1) && (this.frameBundleType <= FRAME_TYPE_VIDEO_CH4)) 
		       || ((this.frameBundleType >= FRAME_TYPE_VIDEO_CH5) && (this.frameBundleType <= FRAME_TYPE_VIDEO_CH8));
	}
	
	public int getFrameBundleBodyLeft() {
		return frameBundleBodyLen - frameBundleBodyCurrLen;
	}
	
	/**
	 * Allocates only when no array is present, so an existing array is kept even if
	 * frameBundleBodyLen has changed since; a length of 0 gives an empty array.
	 */
	public void prepareFrameBundleBody() {
		if (this.frameBundleBodyLen < 0) {
			this.frameBundleBodyLen = 0;
		}
		if ((frameBundleBody == null) && (useExternalBuffer == 0)) {
			frameBundleBody = new byte[this.frameBundleBodyLen];
		}
	}
	
	/**
	 * Requires a non-null frameBundleBody. Copies the bytes still needed, capped by the free space
	 * left in the array and by maxdatalen, from byBuff's current position. Example: length 100
	 * with 40 held; maxdatalen 25 copies 25 (65 held) and returns -1. A later call with maxdatalen
	 * 50 copies only 35, reaches 100, sets FS_READY and returns 0, leaving 15 bytes in byBuff for
	 * the next bundle.
	 */
	public int fillFrameBundleBody(ByteBuffer byBuff, int maxdatalen) {
		// 返回0表示当前bundle填充完毕，-1表示当前bundle仍不完整
		
		int result;
		int byteshouldread = this.frameBundleBodyLen - this.frameBundleBodyCurrLen;
		int capacity = this.frameBundleBody.length - this.frameBundleBodyCurrLen;
		if (byteshouldread > capacity) {
			byteshouldread = capacity;
		}
		// Negative only when more has been copied than the current length or array allows; then
		// nothing is read, but the bundle is still marked ready.
		if (byteshouldread < 0) {
			byteshouldread = 0;
		}
		if (maxdatalen < 0) {
			maxdatalen = 0;
		}
		if (maxdatalen >= byteshouldread) {

			// ByteBuffer.get throws BufferUnderflowException when byBuff holds fewer remaining
			// bytes than requested, so maxdatalen must not exceed byBuff.remaining().
			byBuff.get(this.frameBundleBody, this.frameBundleBodyCurrLen, byteshouldread);
			
			this.frameBundleBodyCurrLen += byteshouldread;
			this.frameBundleState = FS_READY;
			result = 0;
			
		} else {

			byBuff.get(this.frameBundleBody, this.frameBundleBodyCurrLen, maxdatalen);
			this.frameBundleBodyCurrLen += maxdatalen;

			result = -1;
		}
		
		return result;
	}
}
