/*
 * Decodes H.264 frames passed in through mVideoCombineBuf and mVideoCombineBufSize. Each decoded
 * YUV420P picture is converted to RGB565 and drawn, scaled, onto a SurfaceView placed in the given
 * layout. init must run first: it sizes the buffers, opens the native decoder and later adds the
 * view on the UI thread, so drawPic does nothing until both the handle and the view exist. Callers
 * set the combine buffer, then call drawPic to show it and saveVideo to add it to an open
 * recording; saveVideo also writes any pending snapshot of the last drawn bitmap. The recording,
 * snapshot and view fields are volatile so a change made on one thread is seen by the thread that
 * reads them.
 */
package com.telnetro.services;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnetro.models.AudioFrame;
import com.telnetro.models.MediaFrame;
import com.telnetro.models.VideoFile;
import com.telnetro.models.VideoFrame;
import com.telnetro.prefs.PrefsWrapper;
import com.telnetro.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.av.media.COLOR_FORMAT;
import org.av.media.av;

public class Render {

	/**
	 * Frame rate given to the native decoder when init opens it.
	 */
	public static final int videoMaxFps = 15;

	private Context mContext;
	private LinearLayout mVideoRegion;

	private int mVideoWidth;
	private int mVideoHeight;

	/**
	 * A value greater than 0 means a decoder is open; drawPic skips all work otherwise.
	 */
	public long mAvHandle = 0;

	/**
	 * Two bytes per pixel, e.g. 640x480 gives 614400 bytes: exactly the RGB565 output size, and
	 * more than the 460800 bytes a YUV420P frame of that size needs.
	 */
	public int mVideoFrameBufferSize;
	public ByteBuffer mVideoFrameBuffer;
	public ByteBuffer mVideoFrameBufferRgb;
	private Bitmap mRgb565Bitmap;
	/**
	 * Holds one encoded frame; callers may swap in their own array, and only the first
	 * mVideoCombineBufSize bytes are passed to the decoder.
	 */
	public byte[] mVideoCombineBuf;
	public int mVideoCombineBufSize;

	/**
	 * Set by beginRecord and cleared by endRecord; saveVideo and saveAudio write only while it is
	 * true and a file is open.
	 */
	private volatile boolean mSaveRecord;
	/**
	 * Raised by Snapshot, then served and cleared on the next saveVideo call.
	 */
	private volatile boolean mSnapshot;
	/**
	 * Created and removed on the UI thread but read by drawPic on the caller's thread.
	 */
	private volatile RemoteView mRemoteView;

	private VideoFile mVideoFile;
	private String mImagePath;

	public Render(Context context, LinearLayout videoRegion) {
		mContext = context;
		mVideoRegion = videoRegion;
	}

	/**
	 * Reallocates every buffer for the new size, so a repeat call with a new resolution is
	 * possible. If the decoder fails to open, it returns before the preview is added, so nothing
	 * is ever drawn.
	 */
	public void init(int videoW, int videoH) {
		//0.init buffer
		mVideoWidth = videoW;
		mVideoHeight = videoH;
		
		mVideoFrameBufferSize = mVideoWidth * mVideoHeight * 2;
		mVideoFrameBuffer = ByteBuffer.allocate(mVideoFrameBufferSize);
		mVideoFrameBufferRgb = ByteBuffer.allocate(mVideoFrameBufferSize);
		mVideoCombineBufSize = 0;
		mVideoCombineBuf = new byte[65536];

		// Must be exactly videoW x videoH, because copyPixelsFromBuffer fills it straight from the
		// RGB565 buffer.
		mRgb565Bitmap = Bitmap.createBitmap(videoW, videoH, Bitmap.Config.RGB_565);

		// create H.264 decoder producing YUV420P frames, closing the one an earlier init opened
		if (mAvHandle > 0)
			av.av_dsp_close_decoder(mAvHandle);
		mAvHandle = av.av_dsp_open_decoder("h264dec", videoW, videoH,
				videoMaxFps, COLOR_FORMAT.COLOR_YUV420P.swigValue());
		if (mAvHandle <= 0) {
			Log.d("debug", "create h264 decoder failed!");
			return;
		}
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				startVideoPreview(true);
			}
		});
	}

	/**
	 * Removes the preview on the UI thread; once mRemoteView is null, drawPic stops drawing.
	 */
	public void unInit() {
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				startVideoPreview(false);
			}
		});
	}

	/**
	 * Only records the request; the picture is written by the next saveVideo call, so true says
	 * nothing about whether the file was saved. A null or empty path is replaced by a new name in
	 * the local image folder.
	 */
	public boolean Snapshot(String imagePath) {
		mImagePath = imagePath;
		if (mImagePath == null || mImagePath.isEmpty()) {
			PrefsWrapper.prepareLocalImageFolders();
			mImagePath = PrefsWrapper.getLocalImageFilePath()
					+ PrefsWrapper.getNewLocalImageFileName();
		}
		mSnapshot = true;
		return true;
	}

	/**
	 * Opens a new file and writes its header only when no recording is active, so a second call
	 * while recording changes nothing and returns true.
	 */
	public boolean beginRecord() {
		boolean result = true;
		if (!mSaveRecord || mVideoFile == null) {
			try {
				mVideoFile = new VideoFile();
				if (mVideoFile.openWriteStream() != 0) {
					return false; // no file could be opened: nothing is recorded
				}
				mVideoFile.writeVideoFileHeader();
			} catch (IOException e) {
				mSaveRecord = false;
				mVideoFile.closeWriteStream();
				e.printStackTrace();
				return false;
			}
			mSaveRecord = true;
		}
		return result;
	}

	public void endRecord() {
		if (mSaveRecord) {
			mSaveRecord = false;
			if (mVideoFile != null) {
				mVideoFile.closeWriteStream();
				mVideoFile = null;
			}
		}
	}

	/**
	 * Replaces whatever the region shows, including the preview, with a text view. Nothing happens
	 * when the prompt is null or empty, or when no region was given.
	 */
	public void hint(final String prompt) {
		if (mVideoRegion != null && prompt != null && !prompt.isEmpty()) {
			((Activity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mVideoRegion.removeAllViews();
					TextView tv = new TextView(mContext);
					tv.setText(prompt);
					mVideoRegion.addView(tv);
				}

			});
		}
	}

	/**
	 * Starting does nothing while a view already exists; stopping clears the region and drops the
	 * view. It edits the view tree, so it must run on the UI thread.
	 */
	public void startVideoPreview(boolean start) {
		try {
			if (start) {
				if (mRemoteView == null) {
					mRemoteView = new RemoteView(mContext);
					if (mRemoteView != null) {
						ViewParent parent = mRemoteView.getParent();
						if (parent != null && parent instanceof ViewGroup) {
							ViewGroup vg = (ViewGroup) parent;
							vg.removeView(mRemoteView);
						}
						mVideoRegion.removeAllViews();
						mVideoRegion.addView(mRemoteView);
					}
				}
			} else {
				if (mVideoRegion != null) {
					mVideoRegion.removeAllViews();
				}
				mRemoteView = null;
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes, converts, then draws. If any stage fails, the screen keeps its previous picture:
	 * the decoder returns 0 or less, the conversion returns nonzero, or no canvas is available.
	 */
	public void drawPic() {
		try {
			if (mAvHandle > 0 && mRemoteView != null) {
				//0.decode video frame
				int nRet = av.av_dsp_decode(mAvHandle, mVideoCombineBuf,
						mVideoCombineBufSize, mVideoFrameBuffer.array(),
						mVideoFrameBufferSize);
				if (nRet > 0) {
					//1.convert video frame format
					nRet = av.av_yuv420p_rgb565(mVideoWidth, mVideoHeight,
							mVideoFrameBuffer.array(),
							mVideoFrameBufferRgb.array());
					if (nRet == 0) {
						//2.show video frame
						Canvas canvas = mRemoteView.holder.lockCanvas();
						if (canvas != null) {
							((Buffer) mVideoFrameBufferRgb).rewind();
							mRgb565Bitmap.copyPixelsFromBuffer(mVideoFrameBufferRgb);
							// A null source rectangle with surfFrame as the destination scales the
							// whole picture to the current surface size.
							canvas.drawBitmap(mRgb565Bitmap, null,
									mRemoteView.surfFrame, null);
							mRemoteView.holder.unlockCanvasAndPost(canvas);
						} else {
							Log.e("debug", "Invalid canvas");
						}
					}
				}
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * While recording, writes the current combine buffer as one video frame, then serves any
	 * pending snapshot from the bitmap that drawPic last filled.
	 */
	public void saveVideo() {
		if (mSaveRecord && mVideoFile != null) {
			VideoFrame currVideoFrame = new VideoFrame(
					MediaFrame.VIDEO_FRAME);
			currVideoFrame.m_nVFrameLen = mVideoCombineBufSize;
			currVideoFrame.m_u8Hour = 1;
			currVideoFrame.m_u8Minute = 2;
			currVideoFrame.m_u8Sec = 3;
			currVideoFrame.m_u8Pad0 = 4;
			currVideoFrame.m_nILastOffset = 0;
			currVideoFrame.m_lVPts = 0;
			currVideoFrame.m_nAlarmInfo = 0;
			currVideoFrame.m_nReserved = 0;
			currVideoFrame.m_data = mVideoCombineBuf;
			try {
				mVideoFile.WriteVideoFrame(currVideoFrame);
			} catch (IOException e) {
				e.printStackTrace();
				endRecord(); // a file that failed a write is not written on
			}
		}

		// Cleared only after saveImage, because saveImage itself checks the flag.
		if (mSnapshot) {
			saveImage();
			mSnapshot = false;
		}
	}

	/**
	 * Zeroes the caller's sample rate and timestamp fields before writing, so the frame passed in
	 * is changed.
	 */
	public void saveAudio(AudioFrame audioFrame) {
		if (mSaveRecord && mVideoFile != null) {
			audioFrame.m_nASamRate = 0;
			audioFrame.m_lAPts = 0;
			try {
				mVideoFile.WriteAudioFrame(audioFrame);
			} catch (IOException e) {
				e.printStackTrace();
				endRecord();
			}
		}
	}

	/**
	 * Compresses the RGB565 bitmap to JPEG at quality 80 in memory, then copies it to the file;
	 * the shutter sound plays only after a complete write.
	 */
	private void saveImage() {
		try {
			if (mSnapshot && mRgb565Bitmap != null) {
				File imageFile = new File(mImagePath);
				imageFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(imageFile);
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					mRgb565Bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.writeTo(fos);
					out.flush();
					out.close();
					fos.flush();
				} catch (IOException e) {
					imageFile.delete(); // no partial picture is left
					throw e;
				} finally {
					fos.close();
				}
				playShutterSound();
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays only when the notification stream is not muted; the player releases itself on
	 * completion, so no reference to it is kept.
	 */
	private void playShutterSound() {
		MediaPlayer mp;
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		int v = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		if (v != 0) {
			mp = MediaPlayer.create(mContext, Uri
					.parse("file:///system/media/audio/ui/camera_click.ogg"));
			if (mp != null) {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
			}
		}
	}

	/**
	 * Preview surface; surfFrame follows the surface size so that drawPic scales each picture to
	 * it.
	 */
	class RemoteView extends SurfaceView implements SurfaceHolder.Callback {

		public final SurfaceHolder holder;
		public Rect surfFrame;

		public RemoteView(Context context) {
			super(context);
			holder = getHolder();
			holder.addCallback(this);
			// Read before the surface is created, so it may be empty until surfaceChanged updates
			// it.
			surfFrame = holder.getSurfaceFrame();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			surfFrame = holder.getSurfaceFrame();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}
	}
}
