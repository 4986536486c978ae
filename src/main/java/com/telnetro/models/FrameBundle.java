/*
 * Reassembles a message body that arrives split into numbered slices. prepareFrameBundleBody sizes
 * one array from sliceCount, so sliceCount has to be set before it is called. For each slice, the
 * body length is set, the per-slice counter is reset with setFrameBundleBodyCurrLenZero, and
 * fillFrameBundleBody is called with whatever bytes are at hand. Each call appends at
 * totalFrameBundleBodyLen, which keeps growing across slices, and sets frameBundleState to
 * FS_SLICE_READY, or to FS_BODY_READY after the slice whose index equals sliceCount. The bundle
 * also carries a message id, a serial number, a phone number and a sub-type, which the is...
 * helpers and isValidFrameBundle test.
 */
package com.telnetro.models;

import java.nio.ByteBuffer;

/*************************************************
 *   帧捆绑信息
 *************************************************/
public class FrameBundle {

	//----------------------------//
	//    FrameBundle Specific    //
	//----------------------------//

	public int frameBundleSubType = 0;
	public int frameBundleMainType = 0;
	/**
	 * Length of the current slice's body; fillFrameBundleBody ends the slice once
	 * frameBundleBodyCurrLen reaches it.
	 */
	public int frameBundleBodyLen = 0;
	/**
	 * Bytes of the current slice copied so far; only setFrameBundleBodyCurrLenZero resets it.
	 */
	public int frameBundleBodyCurrLen = 0;
	/**
	 * Bytes copied over all slices, used as the write offset into frameBundleBody; nothing in this
	 * class resets it.
	 */
	public int totalFrameBundleBodyLen = 0;
	/**
	 * Holds one of the FS_* values; fillFrameBundleBody sets it only to FS_SLICE_READY or
	 * FS_BODY_READY.
	 */
	public int frameBundleState = 0;

	public static final int BUS_QUERY_FOR_LINE = 0x00;
	public static final int BUS_QUERY_FOR_STATION = 0x01;

	public static final int BUS_QUERY_GO_UP = 0x00;
	public static final int BUS_QUERY_GO_DOWN = 0x01;
	
	
	
	private int messageId;
	
	private short serialNumber;
	
	private String phoneNumber;

	//------------------------//
	//----Basic Data Info-----//
	//------------------------//
	/** bundle state: no data ***/
	public static final int FS_NOT_READY     = 0;

	/** bundle state: whole bundle ready ***/
	public static final int FS_BODY_READY    = 1;

	/** bundle state: portion of bundle ready ***/
	public static final int FS_SLICE_READY   = 2;

	/** bundle state: frame's been processed ***/
	public static final int FS_PROCESSED     = 3;

	//----------------------------//
	//    FrameBundle Specific    //
	//----------------------------//
	public short sliceCount;
	/**
	 * Compared with sliceCount to find the last slice: the slice whose index equals sliceCount,
	 * e.g. 3 of 3, completes the bundle.
	 */
	public short sliceIndex;

	public byte[] frameBundleBody;

	//----------------//
	//    帧分类      //
	//----------------//
	public static final int FRAME_BUS_QUERY_LINE   = 0x01; /*查询线路*/
	public static final int FRAME_BUS_QUERY_STATION   = 0x02;
	public static final int FRAME_BUS_QUERY_HEARTBEAT   = 0x10;
	public static final int FRAME_BUS_QUERY_LINE_VER   = 0x11;
	public static final int FRAME_BUS_QUERY_LINE_UPDATA   = 0x12;
	public static final int FRAME_BUS_QUERY_LINE_INFO   = 0x13;
	public static final int FRAME_BUS_QUERY_LINE_ORDER   = 0xA3;
	public static final int FRAME_BUS_QUERY_LOCATION   = 0x04;
	public static final int FRAME_BUS_QUERY_STATION_RID   = 0x05;
	public static final int FRAME_BUS_QUERY_Vehicle   = 0x06;
	public static final int FRAME_BUS_QUERY_NEARBY_STATION   = 0x21;
	public static final int QUERY_BUS_LOCATION = 0x54;

    public FrameBundle(int frameBundleType){
    	this.frameBundleSubType = frameBundleType;
    }
    public FrameBundle(int frameBundleType,short sliceCount,short sliceIndex){
    	this.frameBundleSubType = frameBundleType;
    	this.sliceCount = sliceCount;
    	this.sliceIndex = sliceIndex;
    }
    
    public FrameBundle(short sliceCount,short sliceIndex){
    	this.sliceCount = sliceCount;
    	this.sliceIndex = sliceIndex;
    }
    
    public FrameBundle(){
    	
    }
    public boolean isFrameBusLine(){
    	return (this.frameBundleSubType == FRAME_BUS_QUERY_LINE)?true:false;
    }
    
    
    public boolean isFrameBusStation(){
    	return (this.frameBundleSubType == FRAME_BUS_QUERY_STATION)?true:false;
    }
    public boolean isFrameNearbyStation(){
    	return (this.frameBundleSubType == FRAME_BUS_QUERY_NEARBY_STATION)?true:false;
    }
    
    public boolean isFrameBusLineOrder(){
    	return (this.frameBundleSubType == FRAME_BUS_QUERY_LINE_ORDER)?true:false;
    }
    
    public boolean isFrameBusLineLocation(){
    	return (this.frameBundleSubType == FRAME_BUS_QUERY_LOCATION)?true:false;
    }
    
    public boolean isFrameBusRouteStation(){
    	return (this.frameBundleSubType == FRAME_BUS_QUERY_STATION_RID)?true:false;
    }
    
    public boolean isFrameBusVeihcle(){
    	return (this.frameBundleSubType == FRAME_BUS_QUERY_Vehicle)?true:false;
    }
    
    public boolean isQueryBusLocation(){
    	return (this.frameBundleSubType == QUERY_BUS_LOCATION)?true:false;
    }
    
   

	public int getMessageId() {
		return messageId;
	}
	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}
	public short getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(short serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public int getFrameBundleState() {
		return frameBundleState;
	}

	public void setFrameBundleState(int frameBundleState) {
		this.frameBundleState = frameBundleState;
	}

	public int getFrameBundleSubType() {
		return frameBundleSubType;
	}

	public int getFrameBundleMainType() {
		return frameBundleMainType;
	}

	public void setFrameBundleSubType(int frameBundleSubType) {
		this.frameBundleSubType = frameBundleSubType;
	}

	public void setFrameBundleMainType(int frameBundleMainType) {
		this.frameBundleMainType = frameBundleMainType;
	}

	public int getFrameBundleBodyLen() {
		return frameBundleBodyLen;
	}

	public void setFrameBundleBodyLen(int frameBundleBodyLen) {
		this.frameBundleBodyLen = frameBundleBodyLen;
	}

	public byte[] getFrameBundleBody() {
		return frameBundleBody;
	}

	/**
	 * Whitelist of the sub-types declared above; any other value, such as 0x03, gives false.
	 */
	static public boolean isValidFrameBundle(int frameBundleType) {
		 return (frameBundleType == FRAME_BUS_QUERY_LINE
				|| frameBundleType == FRAME_BUS_QUERY_STATION
				||frameBundleType == FRAME_BUS_QUERY_LINE_ORDER
				||frameBundleType == FRAME_BUS_QUERY_LOCATION
				||frameBundleType == FRAME_BUS_QUERY_STATION_RID
				||frameBundleType == FRAME_BUS_QUERY_Vehicle
				||frameBundleType == FRAME_BUS_QUERY_HEARTBEAT
				||frameBundleType == FRAME_BUS_QUERY_LINE_VER
				||frameBundleType == FRAME_BUS_QUERY_NEARBY_STATION
				||frameBundleType == FRAME_BUS_QUERY_LINE_UPDATA
				||frameBundleType == FRAME_BUS_QUERY_LINE_INFO
				||frameBundleType == QUERY_BUS_LOCATION
				) ? true
				: false;
	}

	public short getSliceCount() {
		return sliceCount;
	}
	public void setSliceCount(short sliceCount) {
		this.sliceCount = sliceCount;
	}
	public short getSliceIndex() {
		return sliceIndex;
	}
	public void setSliceIndex(short sliceIndex) {
		this.sliceIndex = sliceIndex;
	}
	public int getTotalFrameBundleBodyLen() {
		return totalFrameBundleBodyLen;
	}
	/**
	 * Has to run between slices; otherwise the next slice starts with the old count and is taken
	 * as already full.
	 */
	public void setFrameBundleBodyCurrLenZero() {
		this.frameBundleBodyCurrLen = 0;
	}

	public void prepareFrameBundleBody(){
		if(frameBundleBody==null){
			// Allocated once for the largest possible total: sliceCount 3 gives 3075 bytes. A
			// sliceCount of 0 gives an empty array, so a later copy throws
			// IndexOutOfBoundsException.
			frameBundleBody = new byte[sliceCount*1025]; // a slice body is up to 0x3ff bytes plus 2
		}
	}
	/**
	 * Copies at most maxdatalen bytes of the current slice from srcByteBuffer, and returns 0 only
	 * when the final slice is complete, -1 otherwise. Example: slice length 100, 40 already
	 * copied, maxdatalen 30 copies 30 and returns -1. A next call with 50 copies only the 30 bytes
	 * still due and leaves 20 in the buffer for the caller.
	 */
	public int fillFrameBundleBody(ByteBuffer srcByteBuffer, int maxdatalen) {
		int bodyDemandLen = (frameBundleBodyLen - frameBundleBodyCurrLen);
		if (maxdatalen >= bodyDemandLen) {
			srcByteBuffer.get(frameBundleBody, totalFrameBundleBodyLen,
					bodyDemandLen);

			frameBundleBodyCurrLen += bodyDemandLen;
			totalFrameBundleBodyLen+=bodyDemandLen;
			// The slice is finished; an index equal to sliceCount means the whole bundle is done.
			if(sliceIndex == sliceCount){
				frameBundleState = FS_BODY_READY;
				return 0;
			}else{
				frameBundleState = FS_SLICE_READY;
			}
		} else {
			// Partial slice: take everything offered and leave frameBundleState as it was.
			srcByteBuffer.get(frameBundleBody, totalFrameBundleBodyLen,
					maxdatalen);
			frameBundleBodyCurrLen += maxdatalen;
			totalFrameBundleBodyLen+=maxdatalen;
		}
		return -1;
	}
}
