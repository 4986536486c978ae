/*
 * Keeps one TCP signalling connection to a server, logs in, and turns user actions into small
 * binary request frames. Those actions include live video, talk, listen, replay and replay
 * control. Replies are read into a shared 64 KB buffer by readAndParseShdFrame, which cuts them
 * into FrameBundle objects, and processSglFrameBundle handles each finished bundle. Handling
 * either shows a failure hint on the matching Render or starts or reuses a BbMediaThread for that
 * phone number. Render, media-thread and replay-mask maps are shared between the caller-facing
 * request methods and the reading thread. The thread must be started before any request, because
 * the output stream only exists once run() has connected.
 */
package com.telnetro.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;

import com.telnetro.models.FrameBundle;
import com.telnetro.models.VcaCtrlMsg;
import com.telnetro.models.VideoFile;
import com.telnetro.utils.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance per server address and port; run() owns the socket, and the request methods may be
 * called from other threads and write through sendData.
 */
public class SignalThread extends Thread{
    //socket communication 
    protected Socket vcaSocket;
    /**
     * Both streams stay null until initSockAndStream succeeds, and closeSockAndStream sets them
     * back to null, so a send before connecting or after closing fails with ER_SEND_FAILE.
     */
    protected DataOutputStream vcaOS;
    protected DataInputStream vcaIS;
    /**
     * Holds the zero or negative read result that ended the receive loop in run().
     */
    protected int vcaLastError = 0;
    
    //socket connection configuration
    protected String serverAddr;
    protected int serverPort;
    protected String loginAccount;
    protected String loginPwd;
    protected byte permission;
    
	//error code constant
    public static final int ER_REMOTE_SERVER_CLOSE  =      0; 
    /**
     * initSockAndStream and readAndParseShdFrame return these negative codes, and sendData returns
     * ER_SEND_FAILE; 0 means success or, from a read, that the server closed.
     */
    public static final int ER_SYSTEM_EXCEPTION     =     -1; 
	public static final int ER_NO_ACTIVE_NETWORK    =     -2;
	public static final int ER_REMOTE_SERVER_ERROR  =     -3;
	public static final int ER_CONN_TIMEOUT         =     -4;
	public static final int ER_WRONG_FRAME          =     -5;
	public static final int ER_INVALID_SERVER_NAME  =     -6;
	public static final int ER_SEND_FAILE  		  	=     -7;
	public static final int ER_IO_EXCEPTION         =     -8;
	public static final int ER_CONN_RESET_BY_PEER   =     -9;

	
    /**
     * Set by the owner before start(); run() registers this thread under "server_port" after
     * logging in and removes it when the loop ends.
     */
    public ConcurrentHashMap<String,SignalThread> mSignalThreadMap;
	private Handler mHandler;
	private StreamThread mStreamThread;

	//the following definitions is for first read the frame bundle head
    //then read the frame bundle body with the length in the frame bundle head
    //the fix length of frame bundle head 
    protected int  BUNDLE_HEARDER_LEN = 13;      
    //the maximum length of received frame
    public static final int MAX_VCA_BUF_LEN  = 65536;   
	//return code
    public static final int NR_CLOSED 	= 	0;	
    /**
     * Positive results keep run() reading; NR_CLOSED shares 0 with ER_REMOTE_SERVER_CLOSE and,
     * like the negative codes, ends the loop.
     */
    public static final int NR_NEED_MORE = 	1;		
    public static final int NR_READY_FOR_PROCESS = 2;		
    public static final int NR_TIMEOUT = 3;		
    public static final int MAX_BUNDLE_LEN = 256;
    /**
     * vfbDataLen counts bytes written into vcaBufRaw, and the buffer position is the parse cursor,
     * so unparsed bytes are vfbDataLen minus position and free space is vfbCapacity minus
     * vfbDataLen.
     */
    protected int vfbDataLen;
    protected int  vfbCapacity = MAX_VCA_BUF_LEN;
    protected int vfbDataLeft = 0;
    protected int vfbCapacityLeft = 0;
    /**
     * Bundle being filled or just completed; its state tells the next readAndParseShdFrame call
     * whether to keep filling, expect another slice or start over.
     */
    protected FrameBundle currFrameBundle;
    
    //receive buffer and its pointer 
    protected ByteBuffer shdFrameBuf;
    /**
     * Same storage as shdFrameBuf, so socket reads written straight into this array are seen by
     * the buffer's get calls.
     */
    protected byte vcaBufRaw[];

    //heart beat timer
    protected Timer mHeartBeatTimer;
	protected TimerTask mHeartBeatTimerTask;
	/**
	 * Fixed frame sent unchanged by the heart beat timer task every minute.
	 */
	byte[] mHeartBeatBody =
	{
		(byte) 0x7e, 0x00, 0x02, 0x00, 0x00, 0x08,(byte)0x88, (byte)0x88, (byte)0x88, (byte)0x88, (byte)0x88, 0x00, 0x02, (byte)0xfe, 0x7e
	};

	/**
	 * Keyed "phone_channel"; Snapshot, beginRecord and endRecord only work for keys registered
	 * here and not yet removed by a failure reply.
	 */
	private ConcurrentHashMap<String,Render> mRenderMap = new ConcurrentHashMap<String,Render>();
	/**
	 * One media connection per phone number, started from a server reply and shared with that
	 * BbMediaThread.
	 */
	private ConcurrentHashMap<String,BbMediaThread> mMediaThreadMap = new ConcurrentHashMap<String,BbMediaThread>();
	/**
	 * Phone number to the bit mask of replay channels asked for so far, cleared once the full mask
	 * is reached.
	 */
	private ConcurrentHashMap<String,Integer> mReplayChannelMap = new ConcurrentHashMap<String,Integer>();
	/**
	 * Serial number for outgoing frames, taken then incremented by every request; as a short it
	 * wraps from 32767 to -32768.
	 */
	protected short mPacketIndex=1;
    public SignalThread(Handler handler,String server, int port,String account,String pwd,byte permission){
    	mHandler = handler;
    	serverAddr = server;
    	serverPort = port;
    	loginAccount = account;
    	loginPwd = pwd;
    	this.permission = permission;
    	// Always true here, since the field has no initializer, so every instance gets its own
    	// 65536-byte buffer.
    	if(shdFrameBuf == null){
     		shdFrameBuf = ByteBuffer.allocate(MAX_VCA_BUF_LEN);
     		vcaBufRaw = shdFrameBuf.array();
    	}
    }
    
	public boolean playVideo(Context ctx,LinearLayout llytVideo, String phoneNumber,byte channel){
		try{
			// The same "phone_channel" key is looked up by later snapshot, record and failure-hint
			// code.
			String key = phoneNumber + "_" + channel;
			Render r = new Render(ctx,llytVideo);
			mRenderMap.put(key, r);
			
			byte[] content =null;
			// 15 bytes fit exactly: 2 id, 2 attribute, 6 BCD phone, 2 serial, channel, method and
			// check byte; a phone giving more than 6 BCD bytes overflows and is caught below.
			ByteBuffer bb = ByteBuffer.allocate(15);
			bb.put((byte)0x91); //message id
			bb.put((byte)0x01); //message id
			bb.put((byte)0x00); //message attribute
			// Attribute 0x0002 gives a body length of 2 in its low 10 bits, matching the channel
			// and method bytes.
			bb.put((byte)0x02); //message attribute
			content = Util.str2Bcd(phoneNumber);
			bb.put(content); //phone number
			content = Util.short2byte(mPacketIndex++);
			// The two bytes from short2byte are written in reverse array order; with mPacketIndex
			// at 1, the first request carries serial 1 and leaves the index at 2.
			bb.put(content[1]); //seriel number
			bb.put(content[0]); //seriel number
			bb.put(channel); //audio video channel
			bb.put((byte)0x00); //audio video method

			// The check byte covers everything put so far, from the first id byte up to the method
			// byte.
			byte check = Util.GetCode(bb.array(), 0, bb.position());
			bb.put(check);
			content = Util.Add7E(bb.array(), bb.position());
			
			
			// A 0 result only means the bytes were written; the Render stays registered until a
			// reply, which may remove it on failure.
			int rc = sendData(content,content.length);
			if(rc == 0){
		 		Log.d("debug", "open: "+key);
		 		r.hint("正在连接设备...");
		 		return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	public void stopVideo(String phoneNumber,byte ch){
		try{
			byte[] content =null;
			ByteBuffer bb = ByteBuffer.allocate(15);
			bb.put((byte)0x91); //message id
			bb.put((byte)0x02); //message id
			bb.put((byte)0x00); //message attribute
			bb.put((byte)0x02); //message attribute
			content = Util.str2Bcd(phoneNumber);
			bb.put(content); //phone number
			content = Util.short2byte(mPacketIndex++);
			bb.put(content[1]); //seriel number
			bb.put(content[0]); //seriel number
			bb.put(ch); //audio video channel
			bb.put((byte)0x00); //audio video method
			
			byte check = Util.GetCode(bb.array(), 0, bb.position());
			bb.put(check);
			content = Util.Add7E(bb.array(), bb.position());			
			// The send result is ignored so the local media thread is told to stop even when the
			// socket write failed.
			sendData(content,content.length);
			//the media connection stops here even when the request could not be sent
			BbMediaThread mt = mMediaThreadMap.get(phoneNumber);
	 		if(mt != null){
	 			mt.stopVideo(ch);
	 		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same frame as playVideo with method byte 1; not inside a try, so an encoding or buffer
	 * overflow exception reaches the caller.
	 */
	public boolean openTalk(String phoneNumber,byte channel){
		byte[] content =null;
		ByteBuffer bb = ByteBuffer.allocate(15);
		bb.put((byte)0x91); //message id
		bb.put((byte)0x01); //message id
		bb.put((byte)0x00); //message attribute
		bb.put((byte)0x02); //message attribute
		content = Util.str2Bcd(phoneNumber);
		bb.put(content); //phone number
		content = Util.short2byte(mPacketIndex++);
		bb.put(content[1]); //seriel number
		bb.put(content[0]); //seriel number
		bb.put(channel); //audio video channel
		bb.put((byte)0x01); //audio video method
					
		byte check = Util.GetCode(bb.array(), 0, bb.position());
		bb.put(check);
		content = Util.Add7E(bb.array(), bb.position());
				
		int rc = sendData(content,content.length);
		if(rc == 0){
		 	return true;
		}
		return false;
	}
	
	
	public void closeTalk(String phoneNumber,byte channel){
		byte[] content =null;
		ByteBuffer bb = ByteBuffer.allocate(15);
		bb.put((byte)0x91); //message id
		bb.put((byte)0x02); //message id
		bb.put((byte)0x00); //message attribute
		bb.put((byte)0x02); //message attribute
		content = Util.str2Bcd(phoneNumber);
		bb.put(content); //phone number
		content = Util.short2byte(mPacketIndex++);
		bb.put(content[1]); //seriel number
		bb.put(content[0]); //seriel number
		bb.put((byte)0x14); //audio video method
					
		byte check = Util.GetCode(bb.array(), 0, bb.position());
		bb.put(check);
		content = Util.Add7E(bb.array(), bb.position());
				
		sendData(content,content.length);
		//stopped here even when the request could not be sent
		BbMediaThread mt = mMediaThreadMap.get(phoneNumber);
 		if(mt != null){
 			mt.closeTalk(channel);
 		}
	}

	
	/**
	 * Same frame as playVideo with method byte 2 and no Render, so a failure reply for it finds no
	 * hint target.
	 */
	public boolean playAudio(String phoneNumber,byte channel){
		byte[] content =null;
		ByteBuffer bb = ByteBuffer.allocate(15);
		bb.put((byte)0x91); //message id
		bb.put((byte)0x01); //message id
		bb.put((byte)0x00); //message attribute
		bb.put((byte)0x02); //message attribute
		content = Util.str2Bcd(phoneNumber);
		bb.put(content); //phone number
		content = Util.short2byte(mPacketIndex++);
		bb.put(content[1]); //seriel number
		bb.put(content[0]); //seriel number
		bb.put(channel); //audio video channel
		bb.put((byte)0x02); //audio video method
					
		byte check = Util.GetCode(bb.array(), 0, bb.position());
		bb.put(check);
		content = Util.Add7E(bb.array(), bb.position());
				
		int rc = sendData(content,content.length);
		if(rc == 0){
		 	return true;
		}
		return false;
	}
	
	public void stopAudio(String phoneNumber,byte channel){
		byte[] content =null;
		ByteBuffer bb = ByteBuffer.allocate(15);
		bb.put((byte)0x91); //message id
		bb.put((byte)0x02); //message id
		bb.put((byte)0x00); //message attribute
		bb.put((byte)0x02); //message attribute
		content = Util.str2Bcd(phoneNumber);
		bb.put(content); //phone number
		content = Util.short2byte(mPacketIndex++);
		bb.put(content[1]); //seriel number
		bb.put(content[0]); //seriel number
		bb.put((byte)0x11); //audio video method
					
		byte check = Util.GetCode(bb.array(), 0, bb.position());
		bb.put(check);
		
		content = Util.Add7E(bb.array(), bb.position());		
		sendData(content,content.length);
		//stopped here even when the request could not be sent
		BbMediaThread mt = mMediaThreadMap.get(phoneNumber);
 		if(mt != null){
 			mt.stopAudio(channel);
 		}
	}
	
	/**
	 * Each call registers the Render for its own channel before the mask check, so every channel's
	 * view exists when the reply arrives.
	 */
	public boolean playHistoryVideo(String phoneNumber,byte channel,byte mask,String beginDate,String endDate,LinearLayout llytVideo){
		mRenderMap.put(phoneNumber + "_" + channel, new Render(llytVideo.getContext(), llytVideo));
 		Integer ch = mReplayChannelMap.get(phoneNumber);
 		short mchannel = 0;
 		if(ch != null)
 			mchannel = ch.shortValue();
 		// Channels count from 1: for mask 0x05, channel 1 adds bit 0 giving 1, channel 3 adds bit
 		// 2 giving 5.
 		mchannel |= (1 << (channel-1));
 		mReplayChannelMap.put(phoneNumber, (int)mchannel);
 		//the request is only sent once all channels of the mask are collected
		if(mchannel != (mask & 0xff)){
			return true;
		}
		mReplayChannelMap.remove(phoneNumber);
		byte[] content = null;
		ByteBuffer bb = ByteBuffer.allocate(35);
		bb.put((byte)0x92); //message id
		bb.put((byte)0x11);// start replay
		bb.put((byte)0x00); //message attribute
		bb.put((byte)0x02); //message attribute

		content = Util.str2Bcd(phoneNumber);
		bb.put(content); //phone number
		content = Util.short2byte(mPacketIndex++);
		bb.put(content[1]); //seriel number
		bb.put(content[0]); //seriel number
		
		bb.putShort(mchannel); //video channel mask

		bb.putShort(mchannel);
		
		bb.put((byte)0x00); //video type
		
		bb.put((byte)0x01); //replay method
		bb.put((byte)0x00); //FF and FB
		
		content = Util.str2Bcd(beginDate); //begin time
		bb.put(content);
		content = Util.str2Bcd(endDate); //end time
		bb.put(content);
		
		byte check = Util.GetCode(bb.array(), 0, bb.position());
		bb.put(check);
		content = Util.Add7E(bb.array(), bb.position());
		
		int rc = sendData(content,content.length);
		if(rc == 0){
	 		return true;
		}else{
			Log.i("debug","SignalThread send data failed");
		}
	 	
		return false;
	}

	/**
	 * ctrl values 3 and 4 carry the speed multiplier, 5 adds a BCD time, and 2 also tears down the
	 * phone's media thread after a successful send.
	 */
	public boolean controlHistoryVideo(String phoneNumber,byte channel,byte ctrl,byte mul,String time){
		byte[] content = null;
		ByteBuffer bb = ByteBuffer.allocate(35);
		bb.put((byte)0x92); //message id
		bb.put((byte)0x02);//  replay control
		bb.put((byte)0x00); //message attribute
		bb.put((byte)0x02); //message attribute

		content = Util.str2Bcd(phoneNumber);
		bb.put(content); //phone number
		content = Util.short2byte(mPacketIndex++);
		bb.put(content[1]); //seriel number
		bb.put(content[0]); //seriel number
		
		bb.putShort(channel); //video channel mask 
		bb.put(ctrl); //replay method
		if((ctrl == 0x3) || (ctrl == 0x4))
			bb.put(mul); //fast or slow times
		else
			bb.put((byte)0x0);
		if(ctrl == 0x5)
			bb.put(Util.str2Bcd(time));
		
		byte check = Util.GetCode(bb.array(), 0, bb.position());
		bb.put(check);
		content = Util.Add7E(bb.array(), bb.position());
		
		int rc = sendData(content,content.length);
		if(rc == 0){
	 		Log.i("debug","control send: ");
	 		if(ctrl == 2){
	 			BbMediaThread mt = mMediaThreadMap.get(phoneNumber);
		 		if(mt != null){
		 			// Removed from the map before stopping, so a later replay reply creates a
		 			// fresh BbMediaThread instead of reusing this one.
		 			mMediaThreadMap.remove(phoneNumber);
		 			mt.stopHistoryVideo();
		 			try {
		   				 mt.interrupt();
		   				 // Blocks the caller until the media thread has ended.
		   				 mt.join();
					}catch (InterruptedException e) {
						e.printStackTrace();
					}
		 		}
	 		}
	 		return true;
		}else{
			Log.i("debug","SignalThread send data failed");
		}
		return false;
	}
	
	/**
	 * Works only for a Render still registered under "phone_channel"; otherwise returns false
	 * without side effects.
	 */
	public boolean Snapshot(String phoneNumber,byte channel,String dir){
		String key = phoneNumber + "_" + channel;
		Render r = mRenderMap.get(key);
		if(r !=null){
			return r.Snapshot(dir);
		}
		return false;
	}
	
	public boolean beginRecord(String phoneNumber,byte channel){
		String key = phoneNumber + "_" + channel;
		Render r = mRenderMap.get(key);
		if(r != null){
			return r.beginRecord();
		}
		return false;
	}

	public void endRecord(String phoneNumber,byte channel){
		String key = phoneNumber + "_" + channel;
		Render r = mRenderMap.get(key);
		if(r != null)
			r.endRecord();
	}
	
	
	/**
	 * Plays a recorded file without any network use; the file must open and its header parse with
	 * result 0 before a StreamThread is started.
	 */
	public boolean playLocalVideo(Context ctx,String recordFile,LinearLayout llytVideo){
	    VideoFile vf  =  new VideoFile(recordFile);
		if(vf.openStream()  >= 0){
			Render render = new Render(ctx,llytVideo);
			int rc = vf.parseVideoFileHeader();
			if(rc == 0){
				// Only the newest StreamThread is kept, so stopLocalVideo stops just this one.
				mStreamThread = new StreamThread(vf,render);
				mStreamThread.start();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Interrupts the player thread and waits for it to end before dropping the reference.
	 */
	public void stopLocalVideo(){
		if(mStreamThread != null){
			mStreamThread.interrupt();
		       try {
					mStreamThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		       mStreamThread = null;
		}
	}
	
    /**
     * Handles the bundle that readAndParseShdFrame just completed; it must run before the next
     * read call, which relies on the state set here.
     */
    protected void processSglFrameBundle(){
    	if(currFrameBundle == null)
    		return;
    	byte[] pbody = currFrameBundle.getFrameBundleBody();
    	if(pbody == null)
    		return;

		// Marking it processed first makes the next readAndParseShdFrame call fall into its
		// default branch, dropping this bundle and parsing a new header.
		currFrameBundle.setFrameBundleState(FrameBundle.FS_PROCESSED);
		
		try{
			if (currFrameBundle.getMessageId() == 0x9101 || currFrameBundle.getMessageId() == 0x9211){
		    	String ip="";
				ByteBuffer bbuf = ByteBuffer.wrap(pbody);
		    	// Reply body layout read here: one length byte, that many address bytes, two
		    	// 16-bit ports, channel, then data type.
		    	int len = bbuf.get() & 0xff;

		    	if(len > 0){
		    		byte[] bip = new byte[len];
		    		bbuf.get(bip);
		    		ip = new String(bip,"utf-8");
		    		ip = ip.trim();
		    	}
	    		// Masking with 0xffff turns the signed short into 0 to 65535, so a port such as
	    		// 0xC350 reads as 50000, not negative.
	    		int port = bbuf.getShort();
	    		port = port &0xffff;

				int tcpPort = bbuf.getShort(); 
				tcpPort = tcpPort&0xffff;
			
				String ph = currFrameBundle.getPhoneNumber();

				byte channel = bbuf.get();
				byte dataType = bbuf.get(); // 1-video,2-audio,3-video and audio
				
				if(len == 0){
					//no server address: the port field holds the failure reason
					String key = ph + "_" + channel;
					Render render = mRenderMap.get(key);
					if(render != null) //talk and listen requests have none
					switch(tcpPort){
					case 0:
					render.hint("设备不在线");
					break;
					case 1:
					render.hint("设备在看实时视频");
					break;
					case 2:
					render.hint("设备在播历史视频");
					break;
					case 3:
					render.hint("设备连接失败");
					break;
					case 4:
					render.hint("设备连接消息错误");
					break;
					case 5:
					render.hint("设备不支持");
					break;
					case 6:
					render.hint("设备超流量");
					break;
					case 7:
					render.hint("设备已经在对讲");
					break;
					case 8:
					render.hint("设备无视频信号");
					break;
					case 9:
					render.hint("设备正在上传历史录像");
					break;
					case 10:
					render.hint("设备在上传录像");
					break;
					default:
					break;
					}
					// The Render is dropped after a failure, so later snapshot or record calls for
					// this key return false.
					mRenderMap.remove(key);
				}else{
					Log.d("debug","connect to : "+ip+" : "+tcpPort);
					BbMediaThread mt = mMediaThreadMap.get(ph);
		 			// A phone with a running media thread reuses it and ignores the address and
		 			// port in this reply.
		 			if(mt == null){
						//a replay answer carries the channel mask
						mt = (currFrameBundle.getMessageId() == 0x9211) ? new BbMediaThread(ip,tcpPort,ph,channel & 0xff,0)
								: new BbMediaThread(ip,tcpPort,ph,dataType,channel);
						mMediaThreadMap.put(ph, mt);
						// The media thread gets the same map objects, so entries it adds or
						// removes are seen here.
						mt.mMediaThreadMap = mMediaThreadMap;
						mt.mRenderMap = mRenderMap;
						mt.start();
					}else{
						mt.play(dataType, channel);
					}
				}
			} else if (currFrameBundle.getMessageId() == 0x9102) {
				currFrameBundle.getPhoneNumber();
			} else if (currFrameBundle.getMessageId() != 0x9211 && currFrameBundle.getMessageId() == 0x9202) {
				Util.BytesToHexString(pbody);
				Log.d("debug", "0x9202 re back");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
    /**
     * Any earlier socket is closed first, so this can also reconnect; returns 0,
     * ER_INVALID_SERVER_NAME, or ER_CONN_TIMEOUT for every other IOException including a refused
     * connection.
     */
    public int initSockAndStream(){
    	int rc=0;
    	closeSockAndStream();
     	try {
     			vcaSocket = new Socket();
     			SocketAddress remoteAddr= new InetSocketAddress(serverAddr,serverPort);
     			// Connecting waits at most 10 seconds.
     			vcaSocket.connect(remoteAddr, 10000);
     			if (vcaIS == null)
     				vcaIS = new DataInputStream(vcaSocket.getInputStream());
     			if (vcaOS == null)
     				vcaOS = new DataOutputStream(vcaSocket.getOutputStream()); 			
     			// Each blocking read now waits at most 10 seconds, then throws
     			// SocketTimeoutException, which readAndParseShdFrame reports as NR_TIMEOUT so the
     			// loop keeps going.
     			vcaSocket.setSoTimeout(10000);
     			// A linger time of zero makes close() drop unsent data and reset the connection
     			// instead of a graceful shutdown.
     			vcaSocket.setSoLinger(true, 0);
     			vcaSocket.setKeepAlive(true);
    	}catch(UnknownHostException uhe){
    		uhe.printStackTrace();
     		rc = ER_INVALID_SERVER_NAME;
     	}catch(IOException ioe){
			ioe.printStackTrace();
    		rc = ER_CONN_TIMEOUT;
    	}
    	
    	return rc;
    	
    }

    /**
     * Synchronized with sendData, so streams are never closed while a send holds the lock; each
     * stream is closed on its own so one failure still lets the rest close.
     */
    public synchronized void closeSockAndStream(){
    	try{
	 		if(vcaIS != null){
	 			try {
					vcaIS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	 			vcaIS = null;
	 		}
	 		if(vcaOS != null){
	 			try {
					vcaOS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	 			vcaOS = null;
	 		}
 			if(vcaSocket != null){
 				try {
					vcaSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
 				vcaSocket = null;
 			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}	
    }
    /**
     * Returns 0 after a full write, or ER_SEND_FAILE when not connected or the write throws;
     * synchronized, so concurrent requests and heart beats go out whole and one at a time.
     */
    public synchronized int  sendData(final byte [] data,final int dataLen){
    	// Array holder because the inner Runnable can only capture effectively final locals;
    	// join() below makes its write visible here.
    	final int[] rc = {0};
    	try{
    		// The write runs on a helper thread, so the caller, which may be the Android main
    		// thread, does no socket I/O itself.
    		Thread t = new Thread(new Runnable(){
	    		@Override
				public void run() {
	    			try{
	    				if (vcaOS != null){
	    					vcaOS.write(data, 0, dataLen);
	    				}else{
	    					rc[0] = ER_SEND_FAILE;
	    				}
	    			}catch(Exception e){
	    				e.printStackTrace();
	    				rc[0] = ER_SEND_FAILE;
	    			}
				}
	    	});
	 		t.start();
	 		t.join(); //the result is the write's, and the next send follows it
    	}catch(Exception se){
			se.printStackTrace();
			rc[0] = ER_SEND_FAILE;
		}
    	return rc[0];
    }

    //read and parse a frame bundle
    public int readAndParseShdFrame(InputStream vcaIS)
    {
        // Reads at most once per call and completes at most one bundle, returning
        // NR_READY_FOR_PROCESS then; extra bytes stay buffered for the next call.
        int result = NR_NEED_MORE;
        boolean bReadMoreData = false;    
        boolean bNewBundle = false;    
        boolean bNextSlice = false;    

 		// Recomputed on each call because run() or processSglFrameBundle may have moved the cursor
 		// since the last call.
 		vfbDataLeft     = vfbDataLen - shdFrameBuf.position();
		vfbCapacityLeft = vfbCapacity - vfbDataLen;

		// When the tail is full, unparsed bytes move to the front: with position 65530 and
		// vfbDataLen 65536, six bytes move, vfbDataLen becomes 6 and 65530 bytes are free again.
		if(vfbCapacityLeft == 0){
			shdFrameBuf.compact();
			shdFrameBuf.rewind();
			vfbDataLen = vfbDataLeft;
			vfbDataLeft     = vfbDataLen - shdFrameBuf.position();
			vfbCapacityLeft = vfbCapacity - vfbDataLen;
		}
 		
        // A negative value means the counters and cursor disagree, so parsing stops rather than
        // read outside the buffer.
        if(vfbDataLeft < 0 || vfbCapacityLeft < 0)
        {
            result = ER_SYSTEM_EXCEPTION;
            return result;
        }

        if(currFrameBundle != null)
        {
            switch(currFrameBundle.getFrameBundleState()){
                case FrameBundle.FS_NOT_READY:
            		bReadMoreData = true;
                	break;
                case FrameBundle.FS_BODY_READY:
            		bReadMoreData = true;
                	break;
                // The bundle awaits its next slice header; reading happens only if nothing
                // unparsed is buffered yet.
                case FrameBundle.FS_SLICE_READY:
            		bReadMoreData = false;
            		bNewBundle = true;
            		bNextSlice = true;
            		if(vfbDataLeft == 0)
            			bReadMoreData = true;
            		
            		
                	break;
                // Any other state, such as FS_PROCESSED, discards the bundle and starts a new one.
                default:
                	currFrameBundle = null;
               		bNewBundle = true;
                	break;
            }
        }else{
             bNewBundle = true;
        }

        //a sliced bundle (attribute bit 13) has 4 more header bytes
        if(bNewBundle && (vfbDataLeft < BUNDLE_HEARDER_LEN
        		|| (vcaBufRaw[shdFrameBuf.position() + 3] & 0x20) != 0 && vfbDataLeft < BUNDLE_HEARDER_LEN + 4))
        {
            // The header check short-circuits: the byte at position+3 is only inspected once at
            // least 13 bytes are buffered, so it is always real data.
            bReadMoreData = true;
        }

        if(bReadMoreData)
        {
 			if(vcaIS == null){
 				result = ER_SYSTEM_EXCEPTION;
				return result;
 			}
 			
             try
            {
                // The read appends after vfbDataLen into the free tail and may return fewer bytes
                // than asked.
                int readLen = vcaIS.read(vcaBufRaw, vfbDataLen, vfbCapacityLeft);
                // -1 means the peer closed or input was shut down, as disconnect() does.
                if(readLen < 0)
                {
                    result = NR_CLOSED;
                    return result;
                }else if(readLen == 0){
                	result = NR_NEED_MORE;
                	return result;
                }
                else
                {
                    vfbDataLen = vfbDataLen + readLen;
                    vfbDataLeft = vfbDataLen - shdFrameBuf.position();
                }

            }
            catch(SocketTimeoutException e)
            {
                e.printStackTrace();
                result = NR_TIMEOUT;
                return result;
            }catch(SocketException e)
            {
                e.printStackTrace();
                result = ER_CONN_RESET_BY_PEER;
                return result;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                result = ER_SYSTEM_EXCEPTION;
                return result;
            }
        }

        //parse the message head
        if(bNewBundle){
        	// Still short of a header after the read, so the cursor is not moved and the next call
        	// retries.
        	if(vfbDataLeft <  BUNDLE_HEARDER_LEN)
        		return NR_NEED_MORE;
        	
        	byte startFlag = shdFrameBuf.get();
            if(startFlag != 0x7e) return ER_WRONG_FRAME;

        	int messageId = shdFrameBuf.getShort();
        	messageId = messageId & 0xffff;

        	short messageAttribute = shdFrameBuf.getShort();
	        byte phone[] = new byte[6];
	        shdFrameBuf.get(phone);
	       	String phoneNumber =Util.bcd2Str(phone);
            short serialNumber = shdFrameBuf.getShort();
        	// Low 10 bits are the body length and bit 13 the slice flag: attribute 0x2005 means a
        	// 5-byte sliced body.
        	short messageLen = (short)(messageAttribute & 0x03ff);
        	int  isSlice = (messageAttribute >> 13) & 0x0001;
        	
        	short sliceCount = 1;
        	short sliceIndex = 1;
        	if(isSlice == 1){
                if(vfbDataLeft < BUNDLE_HEARDER_LEN + 4 ){
                  // Moves back over the 13 bytes just read (1+2+2+6+2) so the whole header is
                  // parsed again once its 4 slice bytes arrive.
                  shdFrameBuf.position(shdFrameBuf.position() - BUNDLE_HEARDER_LEN); //parsed again once they are in
                  return NR_NEED_MORE;
                }
            	sliceCount = shdFrameBuf.getShort();
            	sliceIndex = shdFrameBuf.getShort();
        	}

        	// A following slice reuses the bundle object and only resets its current body length.
        	if(bNextSlice){
        		currFrameBundle.setSliceCount(sliceCount);
        		currFrameBundle.setSliceIndex(sliceIndex);
        		currFrameBundle.setFrameBundleBodyCurrLenZero();
        	}else{
        		currFrameBundle = new FrameBundle(sliceCount,sliceIndex);
        	}

       		currFrameBundle.setMessageId(messageId);
       		currFrameBundle.setPhoneNumber(phoneNumber);
       		currFrameBundle.setSerialNumber(serialNumber);
    		// Two bytes beyond the declared body length are read into the bundle as well.
    		currFrameBundle.setFrameBundleBodyLen(messageLen + 2);   
    		currFrameBundle.prepareFrameBundleBody();
    		vfbDataLeft = vfbDataLen - shdFrameBuf.position();
        }

        if(currFrameBundle != null)
        {
            // Takes at most vfbDataLeft bytes and advances the cursor; a return of 0 means the
            // body is complete.
            int ret = currFrameBundle.fillFrameBundleBody(shdFrameBuf, vfbDataLeft);
            vfbDataLeft = vfbDataLen - shdFrameBuf.position();
            if(ret == 0)
            {
                result = NR_READY_FOR_PROCESS;
            }
        }
        return result;
    }
    
	@Override
    public void run(){
		// Connects, logs in, reports to the handler, starts the heart beat, then loops reading
		// frames until the connection ends or the thread is interrupted; cleanup always runs in
		// finally.
		try{  
			Message msg = new Message();
			VcaCtrlMsg vcaCtrlMsg = new VcaCtrlMsg();
			vcaCtrlMsg.setIp(serverAddr);
			vcaCtrlMsg.setPort(serverPort);
		
			// The handler gets message what 0 with error number 1001 on failure or 1000 on
			// success, with the server address and port attached.
			int connectResult = initSockAndStream();
			if (connectResult != 0){
				vcaCtrlMsg.setErrNo(1001);//connection failure
				msg.what = 0;
		 		msg.obj = vcaCtrlMsg;
		 		mHandler.sendMessage(msg);
				return;
	    	}else{
				makeLoginFrameBundle(); //login goes first: a request sent on the success report must not overtake it
	    		if(mSignalThreadMap != null){
	    			mSignalThreadMap.put(serverAddr +"_"+serverPort, this);
	    		}
				vcaCtrlMsg.setErrNo(1000); //connection success
				msg.what = 0;
		 		msg.obj = vcaCtrlMsg;
		 		mHandler.sendMessage(msg);
	    	}
		
			// Both must be null so a timer is created only once per instance.
			if(mHeartBeatTimer == null && mHeartBeatTimerTask == null){
				mHeartBeatTimer = new Timer();
			 	//heart beat
				mHeartBeatTimerTask = new TimerTask(){ 
					public void run() { 
						mPacketIndex++;
							sendData(mHeartBeatBody,mHeartBeatBody.length);
					} 
				};
				// First beat after 60 seconds, then every 60 seconds, on the Timer's own thread
				// through sendData.
				mHeartBeatTimer.schedule(mHeartBeatTimerTask, 60000,60000);
			}
			while(!isInterrupted()){
				try {
						int rc = readAndParseShdFrame(vcaIS);
						if(rc == NR_READY_FOR_PROCESS){
							processSglFrameBundle();
						}else{
							// NR_NEED_MORE and NR_TIMEOUT keep the loop going; ER_WRONG_FRAME is
							// also skipped, so a bad start byte does not drop the connection.
							if((rc <=0) && (rc != ER_WRONG_FRAME))  //connection is closed
							{
								vcaLastError = rc;
								break;
							}
						}
						// A 10 ms pause between calls; an interrupt during it ends the loop.
						Thread.sleep(10);
				}catch(InterruptedException intex){
					intex.printStackTrace();
					break;
				}
			}//while
		}catch(Exception se){
			se.printStackTrace();
		}finally{
			closeSockAndStream();
			Timer heartBeatTimer = mHeartBeatTimer; //the heart beat ends with the connection
			if(heartBeatTimer != null)
				heartBeatTimer.cancel();
			if(mSignalThreadMap != null){
    			// The two-argument remove only deletes the entry while it still maps to this
    			// thread, so a newer thread for the same server stays registered.
    			mSignalThreadMap.remove(serverAddr +"_"+serverPort, this);
    		}
		}
    }
    
    /**
     * Sends a fixed frame every 60 seconds through the outer sendData, sharing its lock and
     * mPacketIndex; run() uses the timer task rather than this thread.
     */
    public class HeartBeatThread extends Thread{
		byte[] heartBeat =
		{
			(byte) 0x7e, 0x00, 0x02, 0x00, 0x00, 0x08,(byte)0x88, (byte)0x88, (byte)0x88, (byte)0x88, (byte)0x88, 0x00, 0x02, (byte)0xfe, 0x7e
		};
		@Override
		public void run() {
			while(!isInterrupted()){
				try{
					mPacketIndex++;
					sendData(heartBeat,heartBeat.length);
					Log.i("debug", "heart beat...");
					Thread.sleep(60000); //60 seconds
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
	}
	/**
	 * Writes the login request straight to the output stream; called from run() right after
	 * connecting, before any other sender can have this instance.
	 */
	public void makeLoginFrameBundle(){
		try{
			byte[] content =null;
			// 12 header bytes, two length bytes, permission and the check byte leave 48 bytes for
			// account plus password in GBK; longer input overflows, is caught, and nothing is
			// sent.
			ByteBuffer bb = ByteBuffer.allocate(64);
			if(bb != null){
				byte[] uid = loginAccount.getBytes("gbk");
				byte[] pwd = loginPwd.getBytes("gbk");
				bb.put((byte)0xf0); //message id
				bb.put((byte)0x02); //message id
				bb.put((byte)0x00); //message attribute
				// Body length is both length bytes and the permission byte plus the two strings,
				// e.g. 5 and 6 bytes give 14.
				bb.put((byte)(uid.length+pwd.length+3)); //message body len
	
				content = Util.str2Bcd("88888888888");
				bb.put(content);
	
				content = Util.short2byte(mPacketIndex++);
				bb.put(content[1]);
				bb.put(content[0]);
				bb.put((byte)(uid.length));
				bb.put(uid);
				bb.put((byte)(pwd.length));
				bb.put(pwd);
				bb.put(permission); //permission
	
				byte check = Util.GetCode(bb.array(), 0, bb.position());
				bb.put(check);
				content = Util.Add7E(bb.array(), bb.position());
	
				vcaOS.write(content, 0, content.length); //written here, not by a sending thread
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Must be called from another thread, since join() on this thread would wait forever.
	 */
	public void disconnect(){
		if(vcaSocket != null){
			try {
				// Shutting down input makes the blocked read return -1, so the loop ends with
				// NR_CLOSED even though interrupt() alone does not wake a socket read.
				vcaSocket.shutdownInput();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(mHeartBeatTimer != null){
			mHeartBeatTimer.cancel();
			mHeartBeatTimer = null;
		}
			     
		if(mHeartBeatTimerTask != null){
			mHeartBeatTimerTask.cancel();
			mHeartBeatTimerTask = null;
		}
	     
		try{
		     // Covers the 10 ms sleep, then waits until run()'s finally has closed the socket and
		     // left the server map.
		     interrupt();
		     join();
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.i("debug","Signal thread stop");
    }
}
