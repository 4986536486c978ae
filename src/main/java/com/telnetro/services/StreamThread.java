/*
 * Plays back a recorded file on its own thread. It opens the file, seeks to the first frame data
 * and reads frames until the file ends or the thread is interrupted. Only video frames are shown:
 * the first one that yields a resolution sets up the Render, and each frame is then handed over
 * through the Render's combine buffer and drawn. While paused it reads nothing and checks again
 * every 50 ms. On any exit the preview is removed and the Render reference is dropped.
 */
package com.telnetro.services;

import com.telnetro.models.AudioFrame;
import com.telnetro.models.MediaFrame;
import com.telnetro.models.VideoFile;
import com.telnetro.models.VideoFrame;
import com.telnetro.utils.Log;

import java.util.Vector;

import org.av.media.av;

public class StreamThread extends Thread {
	
	private VideoFile mVideoFile;
	private Render mRender;
	
	private AudioThread mAudioThread;
	private Vector<AudioFrame> mAudioInFrameVec;
	// 暂停时停在当前帧
	private volatile boolean mPaused;
	
	public StreamThread(VideoFile vf, Render render) {
		mVideoFile = vf;
		mRender = render;
	}

	public void setPaused(boolean paused) {
		mPaused = paused;
	}
	
	public void run() {
        try {
        	mVideoFile.openStream();
            mVideoFile.gotoFrameDataStartPoint(true);
            
            // Interrupting during sleep throws InterruptedException, which also ends the loop
            // through the catch below.
            while (!this.isInterrupted()) {
            	if (mPaused) {
            		sleep(50);
            		continue;
            	}
            	MediaFrame currentFrame = mVideoFile.parseFrame();
            	// A null frame ends playback, as at the end of the file.
            	if (null == currentFrame) {
            		break;
            	}
            	if (currentFrame.mediaType == MediaFrame.VIDEO_FRAME) {
            		VideoFrame currentVideoFrame = (VideoFrame) currentFrame;
            		
            		byte[] dataBuf = currentVideoFrame.getFrameData();
            		int dataSize = currentVideoFrame.getFrameSize();
            		// The decoder opens on first use: frames are probed until one reports
            		// "width|height", e.g. "640|480" leads to init(640, 480). Frames that report
            		// nothing are skipped without a pause.
            		if (mRender.mAvHandle == 0) {
            			String resolution = av.av_dsp_resolution(dataBuf, dataSize);
            			if (resolution != null && !resolution.equals("")) {
            				Log.i("debug", resolution);
                			String[] r = resolution.split("\\|");
                			int videoW = Integer.valueOf(r[0]);
                			int videoH = Integer.valueOf(r[1]);
                			mRender.init(videoW, videoH);
            			} else {
            				Log.i("debug", "get resolution failed");
            				continue;
            			}
            		}

                	// The frame's own array is lent to the Render, not copied.
                	mRender.mVideoCombineBuf = dataBuf;
                	mRender.mVideoCombineBufSize = dataSize;
                	mRender.drawPic();
            	} 
            	
            	// A 50 ms pause after each frame limits playback to at most about 20 frames per
            	// second, whatever the recorded timing.
            	sleep(50);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	if (mRender != null) {
        		mRender.unInit();
        		mRender = null;
        	}
        }
   }
}
