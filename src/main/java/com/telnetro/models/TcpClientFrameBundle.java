/*
 * Collects the body of a TCP client frame whose length field counts the data bytes plus a two-byte
 * checksum. Once frameBundleBodyLen is set, prepareFrameBundleBody allocates room for the data
 * part only. If useExternalBuffer is nonzero it allocates nothing, and frameBundleBody must be
 * assigned from outside. fillFrameBundleBody is then called with each chunk of input until it
 * returns 0. getFrameBundleBodyLeft tells how many bytes, checksum included, are still due.
 */
package com.telnetro.models;

import java.nio.ByteBuffer;

/**************************************************************
 *                   TCP客户端信令帧
 **************************************************************/
public class TcpClientFrameBundle {

    //---------------------//
    //    主类型定义       //
    //---------------------//
    public final static int F_TYPE_GPSPROC        = 0x7e;

    //------------------------//
    //----Basic Data Info-----//
    //------------------------//
    /** bundle state: no data ***/
    public static final int FS_NOT_READY     = 0;

    /** bundle state: whole bundle ready ***/
    public static final int FS_BODY_READY    = 1;

    /** bundle state: portion of bundle ready ***/
    public static final int FS_FRM_READY     = 2;

    /** bundle state: frame's been processed ***/
    public static final int FS_PROCESSED     = 3;

    public static final int A_DRIVER_CLIENT_ANSWER_1          = 1;
    public static final int A_DRIVER_CLIENT_ANSWER_2          = 0x02;
    public static final int A_DRIVER_CLIENT_ANSWER_10         = 0x10;
    public static final int A_DRIVER_CLIENT_ANSWER_11         = 0x11;
    public static final int A_DRIVER_CLIENT_ANSWER_12         = 0x12;
    public static final int A_DRIVER_CLIENT_ANSWER_13         = 0x13;
    public static final int A_DRIVER_CLIENT_ANSWER_14         = 0x14;
    public static final int A_DRIVER_CLIENT_ANSWER_15         = 0x15;	
	
    public static final int A_DRIVER_CLIENT_ANSWER_16         = 0x16;
    public static final int A_DRIVER_CLIENT_ANSWER_17         = 0x17;
    public static final int A_DRIVER_CLIENT_ANSWER_18         = 0x18;

    public static final int A_DRIVER_CLIENT_ANSWER_31         = 0x31;
	
    public static final int A_DRIVER_CLIENT_ANSWER_F1         = 0xf1;

    //-------------------------------//
    //    FrameBundle Specific       //
    //-------------------------------//

    public int frameBundleBodyCurrLen = 0;
    public int frameBundleSubType = 0;
    public int frameBundleMainType = 0;
    public int frameBundleBodyLen = 0;  /*total body len including the 2-byte checksum*/
    public int frameBundleChkSum = 0;
    public int frameBundleState = 0;

    public int useExternalBuffer = 0;
    public byte[] frameFileBody;
    public byte[] frameBundleBody;

    public TcpClientFrameBundle(int frameBundleType){
        frameBundleSubType = frameBundleType;
    }

    public TcpClientFrameBundle(){
    }

    //------------//
    //----方法----//
    //------------//

    public int getFrameBundleState(){
        return frameBundleState;
    }
    public void setFrameBundleState(int state){
        frameBundleState = state;
    }

    public int getFrameBundleSubType(){
        return frameBundleSubType;
    }
    	
    public int getFrameBundleMainType(){
        return frameBundleMainType;
    }

    public int getFrameBundleChkSum(){
        return frameBundleChkSum;
    }
    
    public void setFrameBundleSubType(int type){
    	frameBundleSubType = type;
    }
    	
    public void setFrameBundleMainType(int type){
    	frameBundleMainType = type;
    }

    public void setFrameBundleChkSum(int val) {
    	frameBundleChkSum = val;
    }

    public int getFrameBundleBodyLen(){
            return frameBundleBodyLen;
    }
    public void setFrameBundleBodyLen(int val){
        frameBundleBodyLen = val;
    }

    public byte[] getFrameBundleBody(){
        return frameBundleBody;
    }

    /**
     * Accepts every type; the parameter is not examined.
     */
    static public boolean isValidFrameBundle(int frameBundleType){
        return true;
    }
    
    public boolean isGpsprocFrameBundle(){
        return (frameBundleMainType==F_TYPE_GPSPROC?true:false);
    }

    public int getFrameBundleBodyLeft(){
        return (frameBundleBodyLen-frameBundleBodyCurrLen);
    }

    public void prepareFrameBundleBody(){
        if (frameBundleBody==null && useExternalBuffer==0)
            frameBundleBody = new byte[frameBundleBodyLen-2];
    }

    /**
     * Returns 0 once the whole body, checksum included, has been consumed, and -1 while bytes are
     * still due. The checksum bytes are read into a local array and dropped; frameBundleChkSum and
     * frameBundleState are not changed here.
     */
    public int fillFrameBundleBody(ByteBuffer srcByteBuffer, int maxdatalen){

        int bodyDemandLen = (frameBundleBodyLen  - frameBundleBodyCurrLen);
        // Example: a body length of 10 (8 data + 2 checksum) with nothing read yet gives a demand
        // of 10 and a data demand of 8. With 9 bytes read, the data demand is 0 and only the last
        // checksum byte is due.
        int dataDemandLen = Math.max(bodyDemandLen - 2, 0); /*body bytes still due before the checksum*/
        byte[] bodyChkSum = new byte[2];

        // In this branch, exceptions from the buffer reach the caller.
        if(maxdatalen>= bodyDemandLen){
            // Continuing the example: after 5 bytes, a call with 5 copies 3 data bytes at offset 5
            // and reads the 2 checksum bytes, bringing the count to 10.
            srcByteBuffer.get(frameBundleBody, frameBundleBodyLen - 2 - dataDemandLen, dataDemandLen); /*at the current length while body bytes are due*/
            srcByteBuffer.get(bodyChkSum, 0, bodyDemandLen - dataDemandLen);

            frameBundleBodyCurrLen += bodyDemandLen;

            return 0;
        }else{
            try {
                // Example: a 10-byte body with nothing read and maxdatalen 5 puts 5 data bytes at
                // offset 0 and takes none for the checksum; the count becomes 5.
                int dataLen = Math.min(maxdatalen, dataDemandLen);
                srcByteBuffer.get(frameBundleBody, frameBundleBodyCurrLen, dataLen);
                srcByteBuffer.get(bodyChkSum, 0, maxdatalen - dataLen);
                frameBundleBodyCurrLen += maxdatalen;
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return -1;
        }
    }
}
