/*
 * Reads and writes the same recording format as VideoFile with identical logic, logging through
 * android.util.Log instead. A 512-byte header is parsed into public fields by parseVideoFileHeader
 * after openStream. gotoFrameDataStartPoint then skips to the frames, and parseFrame returns one
 * audio or video frame per call from the shared stream mIs. Writing goes through raf, opened by
 * openWriteStream, with a header, then frame records padded to 8 bytes. The no-argument
 * constructor leaves mFilePath unset.
 */
package com.telnetro.models;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class VideoFile2 {
	
	/**
	 * 魔术字
	 */
	public int magicNum;	//0x12345678
	/**
	 * 保留项长度
	 */
	public static final int RESERVED_LEN1 = 3;
	/**
	 * 设备名称长度
	 */
	public static final int DEV_NAME_LEN = 28;
	/**
	 * 设备名称
	 */
	public byte[] m_devName;
	/**
	 * 文件头大小
	 */
	public int mSize;
	/**
	 * 文件头版本
	 */
	public byte m_VerFile;	//文件头版本
	/**
	 * 开始时间：年（公元1900年起~...）
	 */
	public byte m_BegYear;	//开始时间：年（公元1900年起~...）
	/**
	 * 开始时间：月 (0-11)
	 */
	public byte m_BegMonth;	//开始时间：月 (0-11)
	/**
	 * 开始时间：日 (1-31)
	 */
	public byte m_BegDay;	//开始时间：日 (1-31)
	/**
	 * 开始时间：时 (0-23)
	 */
	public byte m_BegHour;	//开始时间：时 (0-23)
	/**
	 * 开始时间：分 (0-59)
	 */
	public byte m_BegMinute;	//开始时间：分 (0-59)
	/**
	 * 开始时间：秒 (0-59)
	 */
	public byte m_BegSecond;	//开始时间：秒 (0-59)
	/**
	 * 结束时间：年（公元1900年起~...）
	 */
	public byte m_EndYear;	//结束时间：年（公元1900年起~...）
	/**
	 * 结束时间：月 (0-11)
	 */
	public byte m_EndMonth;	//结束时间：月 (0-11)
	/**
	 * 结束时间：日 (1-31)
	 */
	public byte m_EndDay;	//结束时间：日 (1-31)
	/**
	 * 结束时间：时 (0-23)
	 */
	public byte m_EndHour;	//结束时间：时 (0-23)
	/**
	 * 结束时间：分 (0-59)
	 */
	public byte m_EndMinute;	//结束时间：分 (0-59)
	/**
	 * 结束时间：秒 (0-59)
	 */
	public byte m_EndSecond;	//结束时间：秒 (0-59)
	/**
	 * 视频通道数量
	 */
	public byte m_ChlCount;	//视频通道数量
	/**
	 * 录像类型
	 */
	public byte m_RecType;	//录像类型
	/**
	 * 文件锁定位 (0-unlock 1-protected)
	 */
	public byte m_FileProtected;	//文件锁定位 (0-unlock 1-protected)
	public byte m_pad0;
	/**
	 * 视频类型 (0xFF-本地, 0x01-IPC, 其他为通道号)
	 */
	public byte m_VideoType;
	/**
	 * 设备ID
	 */
	public short m_DevNo;	//设备ID
	/**
	 *  比特宽度
	 */
	public byte m_bitswidth;
	/**
	 * 三个字节的保留项
	 */
	public byte[] m_reserved1;	 //Reserved 3 bytes
	/**
	 *  比特率: 根据通道的比特率重新定义，对于IPC，比特率为0
	 */
	public int m_bitRate;
	/**
	 *  音频采样率
	 */
	public int m_sampleRate;
	/**
	 * 索引偏移
	 */
	public int m_IndexTblOffset;	//索引偏移
	/**
	 * 电影空间偏移
	 */
	public int m_MovieOffset;	//电影空间偏移
	/**
	 * 设备类型ID
	 */
	public int m_nDevType;	//设备类型ID
	/**
	 *  [1-15], 0表示未设置， MANUAL_PLAN_ID(16):手动，AE_PLAN_ID(17):报警
	 */
	public byte m_Reserved3;
	/**
	 *  时间显示格式
	 */
	public byte m_DateShowFmt;
	/**
	 * 设备类型长度
	 */
	public static final int DEV_TYPE_LEN = 12;
	/**
	 *  设备类型（最多11个字符+1个'\0'，如：IPCAM）
	 */
	public byte[] m_cDevType;
	/**
	 * 通道编号[从0开始]
	 */
	public byte chlIndex;
	/**
	 *  帧播放速率.
	 */
	public byte frameRate;
	/**
	 *  分辨率
	 */
	public byte resolution;
	/**
	 * 保留
	 */
	public byte reserved1;
	/**
	 * 通道名称长度
	 */
	public static final int CHAN_NAME_LEN = 16;
	/**
	 * 通道名称
	 */
	public byte[] chlName;
	
	
	/**
	 * 整个文件头的大小
	 */
	public static final int MIN_HEADER_LEN = 512;
	
	public static final int VF_ERR_IO = -1;
	public static final int VF_ERR_WRONG_FORMAT = -2;
	public static final int VF_ERR_TOO_SMALL = -3;
	
	public static final int MAGIC_NUM= 0x12345678;
	
	private static final String THIS_FILE = "VideoFile2";
	
	public String mFilePath;
	
	/**
	 * Write handle; each write method is a no-op until openWriteStream has set it.
	 */
	public RandomAccessFile raf;  

	
	private BufferedInputStream mIs;
	/**
	 * Kept after the first openStream call, so the 512-byte minimum is checked only then.
	 */
	private File mFile;
	
	
	public VideoFile2(String path){
		this.mFilePath = path;
	}
	
	/**
	 * mFilePath stays null until assigned through the public field, and openStream returns -1
	 * while it is null.
	 */
	public VideoFile2() {
	}
	
	/**
	 * Any open read stream is closed first, so a repeat call starts again at byte 0. Returns -1
	 * for a null path, a file under 512 bytes (a missing file counts as length 0) or an open
	 * failure, otherwise 0.
	 */
	public int openStream() {
		int ret = -1;
		
		
		if (mFilePath != null) {
			if (mIs != null)
				closeStream();
			
			if (mFile == null) {
				mFile = new File(mFilePath);
				if (mFile.length() < MIN_HEADER_LEN) {
					// file too small
					Log.e(THIS_FILE, "file too small");
					return ret;
				}
			}

			
			FileInputStream fis;
			try {
				fis = new FileInputStream(mFile);
				mIs = new BufferedInputStream(fis);
				ret = 0;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public void closeStream() {
		if (mIs != null) {
			try {
				mIs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mIs = null;
		}
	}
	
	/**
	 * Consumes 512 bytes and decodes the leading 112 field by field. Key offsets are device name
	 * 8, begin time 37, device number 54, bit rate 60, index table 68, movie offset 72, two-byte
	 * device type id 76 (sign-extended into an int) and channel name 96. Returns 0 on success, -2
	 * if the magic number differs, and -1 without a stream or on IOException.
	 */
	public int parseVideoFileHeader() {
		int retval = -1;
		
		if (mIs != null) {
			ByteBuffer headbuff = ByteBuffer.allocate(MIN_HEADER_LEN);
			byte[] buff = headbuff.array();
			try {
				mIs.read(buff, 0, MIN_HEADER_LEN);
			} catch (IOException e) {
				
				e.printStackTrace();
				return retval;
			}
			
			// The writer calls order(null) too, so values written by this class read back in the
			// same byte order.
			headbuff.order(null);
			magicNum = headbuff.getInt();
			
			if (magicNum != MAGIC_NUM) {
				retval = VF_ERR_WRONG_FORMAT;
			} else {
				mSize = headbuff.getInt();
				
				m_devName = new byte[DEV_NAME_LEN];
				headbuff.get(m_devName, 0, DEV_NAME_LEN);
				
				m_VerFile = headbuff.get();
				m_BegYear = headbuff.get();
				m_BegMonth = headbuff.get();
				m_BegDay = headbuff.get();
				m_BegHour = headbuff.get();
				m_BegMinute = headbuff.get();
				m_BegSecond = headbuff.get();
				m_EndYear = headbuff.get();
				m_EndMonth = headbuff.get();
				m_EndDay = headbuff.get();
				m_EndHour = headbuff.get();
				m_EndMinute = headbuff.get();
				m_EndSecond = headbuff.get();
				m_ChlCount = headbuff.get();
				m_RecType = headbuff.get();
				m_FileProtected = headbuff.get();
				m_pad0 = headbuff.get();				
				m_VideoType = headbuff.get();
				m_DevNo = headbuff.getShort();
				
				m_bitswidth = headbuff.get();
				m_reserved1 = new byte[VideoFile2.RESERVED_LEN1];
				headbuff.get(m_reserved1, 0, VideoFile2.RESERVED_LEN1);
				
				m_bitRate = headbuff.getInt();
				m_sampleRate = headbuff.getInt();
				m_IndexTblOffset = headbuff.getInt();
				m_MovieOffset = headbuff.getInt();
				m_nDevType = headbuff.getShort();
				m_Reserved3 = headbuff.get();
				m_DateShowFmt = headbuff.get();
				m_cDevType = new byte[VideoFile2.DEV_TYPE_LEN];
				headbuff.get(m_cDevType, 0, VideoFile2.DEV_TYPE_LEN);
				
				chlIndex = headbuff.get();
				frameRate = headbuff.get();
				resolution = headbuff.get();
				reserved1 = headbuff.get();
				chlName = new byte[VideoFile2.CHAN_NAME_LEN];
				headbuff.get(chlName, 0, VideoFile2.CHAN_NAME_LEN);
				
				retval = 0;
			}
		}
		
		return retval;
		
	}
	
	/**
	 * m_MovieOffset must be parsed first. From byte 512, where the header read leaves mIs, false
	 * lands at 512 + m_MovieOffset; for a file from writeVideoFileHeader that offset is 0, so the
	 * first frame is next.
	 */
	public void gotoFrameDataStartPoint(boolean needHead) {
		if (mIs != null) {
			try {
				new DataInputStream(mIs).skipBytes(needHead ? m_MovieOffset + MIN_HEADER_LEN : m_MovieOffset);
			} catch (IOException e) {
				e.printStackTrace();
				
			}
		}
	}
	
	/**
	 * Only tag bytes 2 and 3 select the frame kind; bytes 0 and 1 are ignored. End of file, an
	 * unrecognised tag and a failed load all return null, so a loop calling this stops at the
	 * first of them.
	 */
	public MediaFrame parseFrame() {
		MediaFrame mf = null;
		
		if (mIs == null)
			return mf;
		
		byte[] frame_type = new byte[4];
		try {
			int readLen = mIs.read(frame_type, 0, 4); // read frame_type
			if (readLen != 4)
				return mf;
		} catch (IOException e) {
			e.printStackTrace();
			return mf;
		} 
		
		if ((frame_type[2] == 0x61) && (frame_type[3] == 0x62)) { 
			// "ab" => AudioFrame
			mf = new AudioFrame(MediaFrame.AUDIO_FRAME_AMR);

			try {
				int ret = ((AudioFrame)mf).loadFromStream(mIs);
				if (ret == 0)
					return mf;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if ((frame_type[2] == 0x64) && (frame_type[3] == 0x63)) {
			// "dc" => VideoFrame
			mf = new VideoFrame(MediaFrame.VIDEO_FRAME);
			
			try {
				int ret = ((VideoFrame)mf).loadFromStream(mIs);
				if (ret == 0)
					return mf;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * Returns 0 when the file is open for writing and -1 when it can't be opened (raf then stays
	 * null and the Write methods do nothing).
	 */
	public int openWriteStream() {
		try {
			if (raf == null) {
				// An existing file is opened without truncation and written from offset 0; a
				// missing one is created.
				raf = new RandomAccessFile(mFilePath, "rw");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Returns 0 whether or not close succeeds; only the stack trace of an IOException is printed.
	 */
	public int closeWriteStream() {
		try {
			if (raf != null)
				raf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return 0;
	}

	// supposed At Beginning
	public int writeVideoFileHeader() throws IOException {
		
		if (raf != null) {

			// The header carries only the magic number; the remaining 508 bytes, including the
			// movie and index offsets, are left at zero.
			ByteBuffer headbuff = ByteBuffer.allocate(MIN_HEADER_LEN);
			
			headbuff.order(null);		
			headbuff.putInt(VideoFile2.MAGIC_NUM);

			byte buff[] = headbuff.array();
			raf.write(buff);
		}
		
		return 0;
	}
	
	// supposed in the middle
	public int WriteVideoFrame(VideoFrame vf) throws IOException {

		if (raf != null) {
			// write video frame
			ByteBuffer headbuff = ByteBuffer.allocate(64);					
			headbuff.order(null);
			
			headbuff.put((byte)0);
			headbuff.put((byte)0x30);
			headbuff.put((byte)'d');
			headbuff.put((byte)'c');
				
			headbuff.putInt(vf.m_nVFrameLen);
			headbuff.put(vf.m_u8Hour);
			headbuff.put(vf.m_u8Minute);
			headbuff.put(vf.m_u8Sec);
			headbuff.put(vf.m_u8Pad0);
			headbuff.putInt(vf.m_nILastOffset);
			headbuff.putLong(vf.m_lVPts);
			headbuff.putInt(vf.m_nAlarmInfo);
			headbuff.putInt(vf.m_nReserved);
									
			// position() is 32 after the fields above, so the unused part of the 64-byte buffer is
			// not written.
			raf.write(headbuff.array(), 0, headbuff.position());
			
			raf.write(vf.m_data, 0, vf.m_nVFrameLen);
			
			// Rounds the data up to 8 bytes: 13 bytes leave remainder 5, so 3 zero bytes are
			// appended.
			int rm = vf.m_nVFrameLen % 8;
			if (rm != 0) {
				byte[] pad = new byte[8-rm];
				raf.write(pad);
			}
		}
		
		return 0;
	}
	
	public int WriteAudioFrame(AudioFrame af) throws IOException {
	
		if (raf != null) {
			// write audio frame
			
			ByteBuffer headbuff = ByteBuffer.allocate(64);					
			headbuff.order(null);
			
			headbuff.put((byte)0);
			headbuff.put((byte)0x30);
			headbuff.put((byte)'a');
			headbuff.put((byte)'b');
				
			// Two-byte length and rate fields make this header 16 bytes, half the size of the
			// video record header.
			headbuff.putShort(af.m_nAFrameLen);
			headbuff.putShort(af.m_nASamRate);
			headbuff.putLong(af.m_lAPts);
			
			raf.write(headbuff.array(), 0, headbuff.position());
			
			raf.write(af.m_data, 0, af.m_nAFrameLen);
			
			// For example, 20 data bytes leave remainder 4, so 4 zero bytes are added.
			int rm = af.m_nAFrameLen % 8;
			if (rm != 0) {
				byte[] pad = new byte[8-rm];
				raf.write(pad);
			}
		}
		
		return 0;
	}
	
	/**
	 * Raw bytes with no framing; alignment to 8 is the caller's job.
	 */
	public int WriteData(byte[] data, int pos, int len) throws IOException {
		if (raf != null) {
			raf.write(data, pos, len);
		}
		
		return 0;
	}
}
