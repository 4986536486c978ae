/*
 * Base class for the session thread: it owns the TCP socket and its streams, builds the two-byte
 * bundle prefix, writes outgoing data, and reassembles incoming bundles in a fixed 64 KiB buffer.
 * The caller invokes readAndParseVcaFrame repeatedly. Each call reads from the socket at most
 * once, parses a four-byte header when no bundle is pending, and feeds bytes into currFrameBundle
 * until it is complete. The caller must mark a completed bundle processed before the next call,
 * otherwise that call returns NR_CLOSED. closeSockAndStream and sendData are synchronized, so
 * other threads can close or write while the reader runs.
 */
package com.telnetro.services;

import com.telnetro.models.VcaFrameBundle;
import com.telnetro.utils.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class MdaThread extends Thread {
	public String serverAddr;
	public int serverPort;
	
	public static final int BUNDLE_HEARDER_LEN = 4;
	//读取返回状态 
	public static final int NR_CLOSED = 0;
	public static final int NR_NEED_MORE  = 1;
	public static final int NR_READY_FOR_PROCESS = 2;
	//错误码
	public static final int ER_SYSTEM_EXCEPTION = -1;
	public static final int ER_WRONG_FRAME = -6;
	public static final int ER_CONN_TIMEOUT = -5;
	public static final int ER_H264_DECODER_FAILED = -10;
	public static final int ER_INVALID_SERVER_NAME = -7;
	public static final int ER_SEND_FAILE = -8;
	//超时
	public static final int VCA_READ_TIMEOUT = 10 * 1000;
	public static final int ER_CONN_RESET_BY_PEER = -11;
	
	public static final int MAX_VCA_BUF_LEN  = (64 * 1024);
	
	public volatile Socket vcaSocket;
	public DataInputStream vcaIS;
	public DataOutputStream vcaOS;
	
	/**
	 * Socket reads go straight into the backing array at vfbDataLen, while vcaFrameBuf's position
	 * tracks how far parsing has got. vfbDataLeft is the unparsed byte count and vfbCapacityLeft
	 * is the free space after vfbDataLen.
	 */
	protected byte[] vcaBufRaw;
	protected ByteBuffer vcaFrameBuf;
	protected int vfbDataLen = 0;
	protected int vfbCapacity = MAX_VCA_BUF_LEN;
	protected int vfbDataLeft = 0;
	protected int vfbCapacityLeft = 0;
	
	public VcaFrameBundle currFrameBundle;
	
	// CONSTRUCT
	public MdaThread(String addr, int port){
		serverAddr = addr;
		serverPort = port;
		vcaFrameBuf = ByteBuffer.allocate(MAX_VCA_BUF_LEN);
		vcaBufRaw = vcaFrameBuf.array();
		vfbDataLen = 0;
		vfbDataLeft = 0;
		vfbCapacity = MAX_VCA_BUF_LEN;
		vfbCapacityLeft = 0;
	}
	//初始化Socket和数据流
	public int initSockAndStream(){
		int ret = 0;
		closeSockAndStream();
		try {
			vcaSocket = new Socket();
			SocketAddress remoteAddr = new InetSocketAddress(serverAddr, serverPort);
			vcaSocket.connect(remoteAddr,VCA_READ_TIMEOUT);
			

			vcaIS = new DataInputStream(vcaSocket.getInputStream());
			vcaOS = new DataOutputStream(vcaSocket.getOutputStream());
			
			vcaSocket.setSoTimeout(VCA_READ_TIMEOUT  * 2);
			vcaSocket.setSoLinger(true, 0);	
			vcaSocket.setKeepAlive(true);
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
			ret = ER_INVALID_SERVER_NAME;
		} catch (IOException e) {
			e.printStackTrace();
			ret = ER_CONN_TIMEOUT;
		}	
		return ret;
	}
	//关闭Socket和数据流
	public synchronized void closeSockAndStream()
	{
		// Each resource is closed and nulled on its own, with failures only logged, so calling
		// this when nothing is open does nothing.
		if (vcaIS != null) {
			try {
				vcaIS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			vcaIS = null;
		}
		
		if (vcaOS != null) {
			try {
				vcaOS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			vcaOS = null;
		}
		
		if (vcaSocket != null) {
			try {
				vcaSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			vcaSocket = null;
		}
	}
	public int readAndParseVcaFrame(){
		boolean shouldReadMore = false;
		boolean shouldParseFrameHead = false;
		// Compaction happens only when the buffer is completely full. For example, with 65536
		// bytes filled and 65000 parsed, compact moves the 536 unparsed bytes to the front, rewind
		// resets the position to 0, vfbDataLen becomes 536 and 65000 bytes are free.
		vfbDataLeft = vfbDataLen - vcaFrameBuf.position();
        vfbCapacityLeft = vfbCapacity - vfbDataLen;   

        if(vfbCapacityLeft == 0){
        	vcaFrameBuf.compact();
        	vcaFrameBuf.rewind();
        	vfbDataLen = vfbDataLeft;
        	vfbDataLeft = vfbDataLen - vcaFrameBuf.position();
        	vfbCapacityLeft = vfbCapacity - vfbDataLen;
        }
        if(vfbDataLeft < 0 || vfbCapacityLeft < 0)
        	return ER_SYSTEM_EXCEPTION;
        
        if(currFrameBundle != null)
        {
        	switch(currFrameBundle.getFrameBundleState())
        	{
        	case VcaFrameBundle.FS_NOT_READY:
        		shouldReadMore = true;
        		break;
        	case VcaFrameBundle.FS_READY:
        		return NR_CLOSED;
        	default:
        		shouldParseFrameHead = true;
        		currFrameBundle = null;
        		break;
        	}
        }
        else
        {
    		shouldParseFrameHead = true;
        }
        
        if(shouldParseFrameHead && vfbDataLeft < BUNDLE_HEARDER_LEN)
		{
			shouldReadMore = true;
		}
        
        if(shouldReadMore)
        {
        	if(vcaIS == null) return (ER_SYSTEM_EXCEPTION);
        	int ret = 0;
        	
        	try
        	{
				// This is one read at the fill offset, up to the free space. A SocketException,
				// which includes a close from another thread while the read is blocked, becomes
				// ER_CONN_RESET_BY_PEER.
				ret = vcaIS.read(vcaBufRaw, vfbDataLen, vfbCapacityLeft);
				
				if(ret < 0) return NR_CLOSED;
				else if(ret == 0) return NR_NEED_MORE;
        	}
        	catch(SocketTimeoutException e)
        	{
        		Log.e("debug", "socket read timeout");
        		return NR_NEED_MORE;
        	}
        	catch(SocketException e)
        	{
        		Log.e("debug", "Connection reset by peer ??");
        		return ER_CONN_RESET_BY_PEER;
        	}
        	catch (IOException e) {
        		Log.e("debug", "Read io exception ....");
				return (ER_SYSTEM_EXCEPTION);
			}
        	vfbDataLen += ret;
        	vfbDataLeft = vfbDataLen - vcaFrameBuf.position();
        }
        
        if(shouldParseFrameHead)
        {
        	if(vfbDataLeft < BUNDLE_HEARDER_LEN)
        		return NR_NEED_MORE;
        	
        	// The flag byte must equal the value makeBaseFrameBundle writes. The length is a
        	// signed big-endian short, so values above 32767 come out negative.
        	byte vcaHeaderFlag =vcaFrameBuf.get();
        	if(vcaHeaderFlag != 0x24){
        		Log.d("debug","0x24 error!");
        		return ER_WRONG_FRAME;
        	}  
        	byte  fType =  vcaFrameBuf.get();
        	short fLen = vcaFrameBuf.getShort();
        	
        	currFrameBundle = new VcaFrameBundle(fType);
        	currFrameBundle.setFrameBundleBodyLen(fLen);
        	currFrameBundle.prepareFrameBundleBody();
        	vfbDataLeft = vfbDataLen - vcaFrameBuf.position();
        }
   
        if(currFrameBundle != null)
        {
        	// Consumes up to vfbDataLeft bytes from the buffer position. A return of 0 is taken to
        	// mean the body is complete.
        	int ret = currFrameBundle.fillFrameBundleBody(vcaFrameBuf, vfbDataLeft);
        	vfbDataLeft = vfbDataLen - vcaFrameBuf.position();
        	if(ret == 0){
        		return NR_READY_FOR_PROCESS;
        	}else{
        		return NR_NEED_MORE;
        	}
        }
		return (NR_NEED_MORE);
	}
	//构造base帧
	public ByteBuffer makeBaseFrameBundle(int type, int capactiy){
		ByteBuffer bb;	
		if(capactiy < BUNDLE_HEARDER_LEN) return null; 
		
		bb = ByteBuffer.allocate(capactiy);	
		bb.put((byte) 0x24);	
	    bb.put((byte)type); 
		
		return bb;
	}
	//发送数据
	public synchronized int sendData(byte[] data, int len ){

		int ret = 0;
		if(vcaOS == null){
			ret = (ER_SYSTEM_EXCEPTION);
		}else{
			try {
				vcaOS.write(data, 0, len);

			} catch (IOException e) {
				e.printStackTrace();
				ret = (ER_SEND_FAILE);
			}
		}
		return ret;
	}

}
