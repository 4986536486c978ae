/*
 * Runs one media session on its own thread: it connects through the inherited socket code, tells
 * the UI handler whether the connection worked, sends a login bundle and a play request, and then
 * reads framed bundles until it is interrupted or the stream fails. Media bundles carry video
 * chunks, which are gathered in the renderer's combine buffer and drawn when a frame's last chunk
 * arrives, or audio frames, which are queued for the audio thread. A challenge bundle is answered
 * with an MD5 digest, and the play request is then sent again. A timer resends the login bundle
 * every minute. setPlay must run before start(), because run, the bundle builders and the hints
 * use the renderer and channel ids it sets.
 */
package com.telnetro.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.telnetro.models.AudioFrame;
import com.telnetro.models.MediaFrame;
import com.telnetro.models.VcaCtrlMsg;
import com.telnetro.models.VcaFrameBundle;
import com.telnetro.models.VideoFrame;
import com.telnetro.utils.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.av.media.av;

public class LzMediaThread extends MdaThread{
	//属性
	private Context mContext;
	private Handler mHandler;
	private String mServerAddr;
	private int mServerPort;
	private String mLoginAccount;
	private String mLoginPwd;
	private String mPhoneNumber;
	private byte mPermission;
	private byte mVideoChannelId;
	private byte mAudioChannelId;
	private Render mRender;
	private boolean mIsHardwareDecode;
	
	private Vector<AudioFrame> mAudioInFrameVec;
    private AudioThread mAudioThread;
	private VideoFrame currVideoFrame = null;
	
	private boolean mHasConnected;
	/**
	 * Starts true and is cleared only after a successful connect. If it is still false when run
	 * ends, the interruption hint is shown. stopPlay sets it back to true so that a requested stop
	 * shows no hint.
	 */
	private boolean mActiveDisconnect = true;
	
	//Cons
	public LzMediaThread(Context ctx, Handler hdlr, String server_addr, int server_port, String dev_number, String pwd, byte permission, boolean isHardwareDecode){
		super(server_addr, server_port);
		mContext = ctx;
		mHandler = hdlr;
		mServerAddr = server_addr;
		mServerPort = server_port;
		mLoginAccount = dev_number;
		mLoginPwd = pwd;
		mPermission = permission;
		mIsHardwareDecode = isHardwareDecode;
	}
	
	/**
	 * Must be called before start(). run, makeLoginFrameBundle and makePlayVideoBundle read these
	 * fields, and run calls mRender without a null check.
	 */
	public void setPlay(String phonenumber, byte videoChnId, byte audioChnId, LinearLayout llytVideo){
		mPhoneNumber = phonenumber;
		mVideoChannelId = videoChnId;
		mAudioChannelId = audioChnId;
		mRender = new Render(mContext,llytVideo);
		mRender.hint("正在播放视频...");
	}
	
	/**
	 * The steps run in this order on purpose: the flag is set first so run's finally block skips
	 * the hint, and closing the socket makes a blocked read fail so the loop exits. The renderer's
	 * preview is stopped only after join has waited for the thread to end.
	 */
	public void stopPlay(){
		mActiveDisconnect = true;
		if(mAudioThread != null){
          mAudioThread.stopAudioTrack();
          mAudioThread = null;
      }
	  closeSockAndStream();
		try {
			interrupt();
			// sleep is static, so this pauses the calling thread for 600 ms, not the media thread.
			sleep(600);
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	  if(mRender != null){
		  mRender.startVideoPreview(false);
		  mRender = null;
	  }
	}
	
	/**
	 * Returns false when setPlay has not created a renderer, or after stopPlay has cleared it.
	 */
	public boolean Snapshot(String path){
		return (mRender != null ? mRender.Snapshot(path) : false);
	}
	
	public boolean beginRecord(){
		return (mRender != null ? mRender.beginRecord() : false);
	}
	
	public void endRecord(){
		if(mRender != null){
			mRender.endRecord();
		}
	}
	
	//线程方法
	public void run(){
		// The interval in milliseconds. The first keep-alive also waits a full minute, because the
		// login bundle is sent directly below.
		final int KEEP_ALIVE_TIME = 60000;
		int ret;
		Timer keepAliveTimer = null;
		TimerTask keepAliveTask = null;
		// One Message and one VcaCtrlMsg with what = 0 report either outcome: error number 1001 on
		// connect failure, 1000 on success.
		Message msg = new Message();
		VcaCtrlMsg vcaCtrlMsg = new VcaCtrlMsg();
		vcaCtrlMsg.setIp(mServerAddr);
		vcaCtrlMsg.setPort(mServerPort);
		msg.what = 0;
		msg.obj = vcaCtrlMsg;
		
		try
		{
			if(initSockAndStream() < 0){
				vcaCtrlMsg.setErrNo(1001);//connection failure
				mHandler.sendMessage(msg);
				mRender.hint("播放视频失败");
				return;
			}
			vcaCtrlMsg.setErrNo(1000); //connection success
			mHandler.sendMessage(msg);
			
			mActiveDisconnect = false;
			keepAliveTimer = new Timer();
			keepAliveTask = new TimerTask(){
				@Override
				public void run() {
					
					// Runs on the Timer's own thread. sendData is synchronized, so a keep-alive
					// write never interleaves with writes from this thread.
					ByteBuffer bb = makeLoginFrameBundle();
					sendData(bb.array(), bb.position());	
				}
			};
			
			keepAliveTimer.schedule(keepAliveTask, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME);
			
            ByteBuffer bb = makeLoginFrameBundle();
			// Send results are not checked here. A broken connection shows up when the read loop
			// returns NR_CLOSED or a negative code.
			ret = sendData(bb.array(), bb.position());
			bb = makePlayVideoBundle();
			ret = sendData(bb.array(), bb.position());
			
			// NR_NEED_MORE loops again, so a 20 s read timeout does not end the session. NR_CLOSED
			// (0) and any negative code break out of the loop, and so does a negative result from
			// processing.
			while(!isInterrupted()){
				ret = readAndParseVcaFrame();
				if(ret == NR_READY_FOR_PROCESS){
					ret = processVcaFrameBundle();
					if(ret < 0){
						Log.e("debug", "LzMediaThread, encontering error while process frame :" + ret );
						break;
					}
				}
				else if(ret <= 0){
					Log.e("debug", "LzMediaThread, sock close or encontering error:" + ret );
					break;
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Cancelling the timer here stops keep-alives after a normal exit and after an
			// exception alike.
			if(keepAliveTimer != null)
				keepAliveTimer.cancel();
			if(keepAliveTask != null)
				keepAliveTask.cancel();
		
			if(!mActiveDisconnect)
				mRender.hint("视频播放中断");
		}
		
	}
	
	/**
	 * Marking the bundle FS_PROCESSED makes the next readAndParseVcaFrame drop it and parse a new
	 * header. Returns 0 when no bundle is pending.
	 */
	public int processVcaFrameBundle(){
		if(currFrameBundle == null) return 0;
		
		// mark the bundle as handled
		currFrameBundle.setFrameBundleState(VcaFrameBundle.FS_PROCESSED);
		
		if(currFrameBundle.isMediaFrameBundle()) 
			return processVcaMediaFrameBundle();
		else 
			return processVcaSignalFrameBundle();
	}
	/**
	 * The body is read little-endian. Its first two bytes are a kind byte ('V' or 'I' for video,
	 * 'A' for audio) and frameInfo. Any exception, such as a short body, becomes ER_WRONG_FRAME,
	 * which ends run's loop. Other bundle types return 0.
	 */
	public int processVcaMediaFrameBundle()
	{
		int ret = 0;
		ByteBuffer frameBuf;
		
		if(currFrameBundle.getFrameBundleBodyLen() <= 0)
			return ret;
		else
			frameBuf = ByteBuffer.wrap(currFrameBundle.getFrameBundleBody());
		
		frameBuf.order(ByteOrder.LITTLE_ENDIAN);
		try
		{
			switch(currFrameBundle.getFrameBundleType())
			{
			case VcaFrameBundle.FRAME_TYPE_VIDEO_CH1:
			case VcaFrameBundle.FRAME_TYPE_VIDEO_CH2:
			case VcaFrameBundle.FRAME_TYPE_VIDEO_CH3:
			case VcaFrameBundle.FRAME_TYPE_VIDEO_CH4:
			case VcaFrameBundle.FRAME_TYPE_VIDEO_CH5:
			case VcaFrameBundle.FRAME_TYPE_VIDEO_CH6:
			case VcaFrameBundle.FRAME_TYPE_VIDEO_CH7:
			case VcaFrameBundle.FRAME_TYPE_VIDEO_CH8:
				int frameInfo = 0;
				int videoIBP = 0;
				byte[] typesz = new byte[4];
				videoIBP = frameBuf.get();
				frameInfo = frameBuf.get();
				if(videoIBP == 'V' || videoIBP == 'I')
				{
					boolean shouldParseNextFrameHeader = true;
					boolean deadEnd = false;
					if(mRender == null){
						return ret;
					}
					
					// frameInfo 0 marks a frame's last chunk. A header is parsed for frameInfo 1,
					// and for frameInfo 0 only when the combine buffer is empty, that is, for a
					// frame held in a single chunk. Values above 1 are continuation data.
					if(frameInfo == 0){
						if(mRender.mVideoCombineBufSize > 0){
							shouldParseNextFrameHeader = false;
						}
						deadEnd = true;
					}else{
						if(frameInfo > 1){
							shouldParseNextFrameHeader = false;
						}
					}
					if(shouldParseNextFrameHeader){
						frameBuf.get(typesz, 0, 4);
						// The four tag bytes are consumed even when the tag does not match or a
						// frame is already in progress. In those cases the rest of the body is
						// appended as data.
						if(typesz[2] == 'd' && typesz[3] == 'c' && currVideoFrame == null){
							currVideoFrame = new VideoFrame(MediaFrame.VIDEO_FRAME);
							
							// 28 header bytes follow the tag: 4+1+1+1+1+4+8+4+4.
							currVideoFrame.m_nVFrameLen   = frameBuf.getInt();		
							currVideoFrame.m_u8Hour       = frameBuf.get();
							currVideoFrame.m_u8Minute	  = frameBuf.get();	    		
							currVideoFrame.m_u8Sec	   	  = frameBuf.get();	    		
							currVideoFrame.m_u8Pad0		  = frameBuf.get();
							currVideoFrame.m_nILastOffset = frameBuf.getInt();
							currVideoFrame.m_lVPts		  = frameBuf.getLong();
							currVideoFrame.m_nAlarmInfo	  = frameBuf.getInt();
							currVideoFrame.m_nReserved    = frameBuf.getInt();
							
							if(mRender == null){
								return ret;
							}
							// While mAvHandle is 0, the whole backing array, from index 0 and not
							// from the current position, is passed in, and the result is split on
							// '|'. For example, "640|480" gives init(640, 480). A null or empty
							// result drops this chunk without appending it.
							if(mRender.mAvHandle == 0){
								byte buffer[] = frameBuf.array();
								String resolution = av.av_dsp_resolution(buffer, buffer.length);
								if(resolution == null || resolution.equals("")){
									Log.i("debug", "get resolution failed");
									return ret;
								}
								String whNumbers[] = resolution.split("\\|");
								int width = Integer.valueOf(whNumbers[0]);
								int height = Integer.valueOf(whNumbers[1]);
								mRender.init(width, height);
							}
						}						
					}
					// The copy is capped at 65536 minus the bytes already held. For example, with
					// 65000 held and 2000 remaining, only 536 bytes are copied.
					int fsize = 65536 - mRender.mVideoCombineBufSize;
		    		if(frameBuf.remaining() < fsize)
		    		{
		    			fsize = frameBuf.remaining();
		    		}
					frameBuf.get(mRender.mVideoCombineBuf, mRender.mVideoCombineBufSize, fsize);
		    		mRender.mVideoCombineBufSize += fsize;
					// A frame is drawn and saved only on its last chunk, and only if a header
					// started it. The combine buffer is then reset for the next frame.
					if(deadEnd && currVideoFrame != null)
					{
						mRender.drawPic();
						mRender.saveVideo();
						mRender.mVideoCombineBufSize = 0;
						
						currVideoFrame = null;
					}
				}else if(videoIBP == 'A'){
			    	frameBuf.get(typesz, 0, 4);
				    // The layout after the tag is a short length, a short rate, a long pts, then
				    // the data. Frames are dropped when no audio channel was requested, because
				    // the queue is then null. Otherwise they go to the queue shared with the
				    // AudioThread built in makePlayVideoBundle.
				    if(typesz[2] == 'a' && typesz[3] == 'b'){//process audio
				    	AudioFrame audioFrame = new AudioFrame(MediaFrame.AUDIO_FRAME_ADPCM);
				    	audioFrame.m_nAFrameLen = frameBuf.getShort();		
			    		audioFrame.m_nASamRate = frameBuf.getShort();
			    		audioFrame.m_lAPts = frameBuf.getLong(); 
			    		audioFrame.m_data = new byte[audioFrame.m_nAFrameLen];
			    		frameBuf.get(audioFrame.m_data, 0, audioFrame.m_nAFrameLen);
			    		
				    	if(null != mAudioInFrameVec){
				    		mAudioInFrameVec.addElement(audioFrame);
				    	}
				    }
			    }
				
				break;
			}
		}
		catch(Exception e)
		{
			return ER_WRONG_FRAME;
		}
	
		return ret;
	}
	
	/**
	 * Only the challenge type is handled. Other types and empty bodies return 0. An exception
	 * returns ER_SYSTEM_EXCEPTION, which ends run's loop.
	 */
	public int processVcaSignalFrameBundle()
	{
		int ret = 0;
		ByteBuffer frameBuf = null;
		
		if(currFrameBundle.getFrameBundleBodyLen() > 0)
			frameBuf = ByteBuffer.wrap(currFrameBundle.getFrameBundleBody());

		try
		{
			ByteBuffer bb;
			switch(currFrameBundle.getFrameBundleType())
			{
			case VcaFrameBundle.FRAME_TYPE_CHAL_REQ: // challenge: answer with MD5(challenge + password)
				if(null != frameBuf){
					byte vca_des[] = new byte[255];
					frameBuf.order(ByteOrder.LITTLE_ENDIAN);
					int dc_des_len =0;
					dc_des_len = frameBuf.getInt();
					// The length is checked against both the 255-byte buffer and the bytes
					// remaining. For example, a length of 300 returns ER_WRONG_FRAME and ends the
					// session.
					if(dc_des_len > 255 || dc_des_len > frameBuf.remaining())
					{
						return ER_WRONG_FRAME;
					}
					else
					{
						frameBuf.get(vca_des, 0, dc_des_len);
					}
					// The digest covers the challenge bytes followed by the password in
					// ISO-8859-1, one byte per character.
					byte vca_pwd[] = mLoginPwd.getBytes("ISO-8859-1");
					MessageDigest dig=MessageDigest.getInstance("MD5");
					dig.update(vca_des, 0, dc_des_len);
					dig.update(vca_pwd, 0, vca_pwd.length);
					byte[] chl_digest = dig.digest();
					bb = makeChlRespFrameBundle(chl_digest);
					ret = sendData(bb.array(), bb.position());
					
			        // Sending the play request again also replaces the audio queue and audio
			        // thread.
			        bb = makePlayVideoBundle();		       		
					ret = sendData(bb.array(), bb.position());
				}		
				break;
			default:
				break;
			}
		}
		catch(Exception e)
		{
			ret = ER_SYSTEM_EXCEPTION;
		}
		return ret;
	}
	
	//打包开启的底层命令数据帧
	public ByteBuffer makeLoginFrameBundle(){
		ByteBuffer bb;
		// The buffer holds the two bytes from makeBaseFrameBundle, then a big-endian short length
		// (the default order is not changed), then the GB2312 text. Callers send only
		// bb.position() bytes.
		bb = makeBaseFrameBundle(VcaFrameBundle.FRAME_TYPE_CONNRGST, 512);
		if(null == bb)
			return bb;
		
		String localIp = "192.168.1.1";
		int cct_buf_len = 512 ;
		//填写其他业务数据
		ByteBuffer cct_buf;
		cct_buf = ByteBuffer.allocate(cct_buf_len);
		
		// The text is CRLF-separated lines ending with a blank line. LocalIp is always the fixed
		// literal below.
		StringBuilder cct_in = new StringBuilder("Ident:");
		cct_in.append(mPhoneNumber);
		cct_in.append(".ipc\r\n");
		cct_in.append("Ver:111\r\n");
		cct_in.append("Lang:1\r\n");
		cct_in.append("LocalIp:");
		cct_in.append(localIp);
		cct_in.append("\r\n");
		cct_in.append("\r\n");
		try {
			byte dat[] = cct_in.toString().getBytes("GB2312");
			cct_buf.put(dat, 0, dat.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		bb.putShort((short) cct_buf.position());
		bb.put(cct_buf.array(), 0, cct_buf.position());

		return bb;
	}
	
	//打包帧请求请求数据帧
	public ByteBuffer makePlayVideoBundle()
	{
		ByteBuffer bb;
		// The length short is written big-endian before the body switches to little-endian. 0x20
		// is 32 bytes, which matches the eight ints that follow.
		bb = makeBaseFrameBundle(VcaFrameBundle.FRAME_TYPE_PLAY, 256);
		if(null == bb)
			return bb;
		bb.putShort((short) 0x20);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		// One bit per video channel. For example, channel id 2 gives mask 4.
		int nvcnum  = 1 << mVideoChannelId;
		bb.putInt(nvcnum);
		
		int nacnum = -1;		
		// A positive audio channel id is sent as is, and each call creates a fresh queue and an
		// AudioThread that writes to vcaOS. Otherwise -1 is sent and no audio thread is started.
		if(mAudioChannelId > 0){
			nacnum = mAudioChannelId;
			if(mAudioThread != null) mAudioThread.stopAudioTrack(); // 挑战应答后再次请求：停掉上次的放音线程
			mAudioInFrameVec = new Vector<AudioFrame>();
			mAudioThread = new AudioThread(mAudioInFrameVec, vcaOS, this.mPhoneNumber, this.mAudioChannelId);
            mAudioThread.startAudioTrack();
		}else{
			nacnum = -1;
		}
		
		bb.putInt(nacnum);
		bb.putInt(0x01);
		bb.putInt(0x08);
		bb.putInt(0x10);
		bb.putInt(0x02);
		bb.putInt(0);
		bb.putInt(0);	
		return bb;
	}

	//打包登陆验证命令
	public ByteBuffer makeChlRespFrameBundle(byte digest[]) throws UnsupportedEncodingException{
		ByteBuffer bb;
		// The length is 16 digest bytes plus a 4-byte int plus the GBK account bytes. For example,
		// an 8-byte account gives 28. The short is written big-endian and everything after it
		// little-endian.
		bb = makeBaseFrameBundle(VcaFrameBundle.FRAME_TYPE_CHAL_RESP, 256);
		if(null == bb)
			return bb;

		byte vid[] = mLoginAccount.getBytes("gbk");
		int chl_len = 16 + 4 + vid.length;
			
		bb.putShort((short) chl_len);
		bb.order(ByteOrder.LITTLE_ENDIAN);			
		bb.putInt(16);	
		bb.put(digest, 0, 16);
		bb.put(vid, 0, vid.length);	
		
		return bb;
	}
	
}
