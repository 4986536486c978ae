/*
 * Reads one video frame from a byte stream: a fixed 28-byte little-endian header whose first int
 * is the body length, then the body, then padding up to a multiple of 8. loadFromStream fills the
 * public fields and m_data. While PrefsWrapper.geshiType is 0, it also compares the body's first 8
 * bytes with fixed tables and writes the matching width, height and type into PrefsWrapper's
 * static fields, which every later frame sees.
 */
package com.telnetro.models;

import com.telnetro.prefs.PrefsWrapper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoFrame extends MediaFrame {

	public VideoFrame(int a_nMediaType) {
		super(a_nMediaType);
	}

	/**
	 * Header fields in read order: body length int, hour, minute, second and pad bytes,
	 * last-offset int, 8-byte pts, alarm int, reserved int; 4 + 4 + 4 + 8 + 4 + 4 = 28.
	 */
	public static final int VIDEO_FRAME_HEAD_LEN = 28;
	public static final int MAX_VIDEO_FRAME_BODY_LEN = 64 * 1024;
	public static final int MIN_VIDEO_FRAME_BODY_LEN = 8;
	public static final int MAX_VIDEO_FRAME_SLICE_LEN = 986;
	public byte 			m_u8Hour;
	public byte 			m_u8Minute;
	public byte 			m_u8Sec;
	public byte 			m_u8Pad0;
	public int 				m_nVFrameLen;
	/**
	 * The body length rounded up to a multiple of 8; it is set only when the length is not already
	 * a multiple, and otherwise keeps its earlier value.
	 */
	public int 				m_nVFrameLen_aligned;
	public int 				m_nILastOffset;
	public int 				m_nAlarmInfo;
	public int 				m_nReserved;
	public long 			m_lVPts;
	public byte[] 			m_data;
	/**
	 * Candidate 8-byte body prefixes; loadFromStream tests d1, cif, qcif and dcif in that order,
	 * and the first equal one wins.
	 */
	byte []d1 ={0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte) 0xE0, 0x1E};
	byte []d2 ={0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte) 0xE0, 0x0A};
	byte []qcif ={0x00, 0x00, 0x00, 0x01, 0x67, 0x42,(byte) 0xE0, 0x0A};
	byte []cif ={0x00, 0x00, 0x00, 0x01, 0x67, 0x42,(byte) 0xE0, 0x14};
    byte []cif1 ={0x00, 0x00, 0x00, 0x01, 0x67, 0x42,(byte) 0xE0, 0x14};
	byte []dcif={0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte) 0xE0, 0x15};

	public int loadFromStream(BufferedInputStream a_BufStream) throws IOException{

		int nRet = -1, nTmp, nHasReadLen = 0, n;
		ByteBuffer frameHeadBuf = ByteBuffer
				.allocate(VIDEO_FRAME_HEAD_LEN);
		byte[]frameHeadBufRaw = frameHeadBuf.array();
		while (nHasReadLen < VIDEO_FRAME_HEAD_LEN && (n = a_BufStream.read(frameHeadBufRaw, nHasReadLen,
				VIDEO_FRAME_HEAD_LEN - nHasReadLen)) > 0)
			nHasReadLen += n;
		// Reads repeat until the wanted count arrives. A header or body cut short by the end of the
		// stream, or a length outside 1..64 KiB, gives -1. Only a whole frame gives 0.
		if (nHasReadLen == VIDEO_FRAME_HEAD_LEN) {
			// A null order makes the buffer little-endian, so length bytes 10 00 00 00 read as 16.
			frameHeadBuf.order(null);
			m_nVFrameLen = frameHeadBuf.getInt();
			if (m_nVFrameLen > 0 && m_nVFrameLen <= MAX_VIDEO_FRAME_BODY_LEN) {
				m_u8Hour = frameHeadBuf.get();
				m_u8Minute = frameHeadBuf.get();
				m_u8Sec = frameHeadBuf.get();
				m_u8Pad0 = frameHeadBuf.get();
				m_nILastOffset = frameHeadBuf.getInt();
				m_lVPts = frameHeadBuf.getLong();
				m_nAlarmInfo = frameHeadBuf.getInt();
				m_nReserved = frameHeadBuf.getInt();
				// Example: a 13-byte body gives 13 % 8 = 5, so the aligned length is 13 + 3 = 16.
				if ((nTmp = m_nVFrameLen % 8) > 0) {
					m_nVFrameLen_aligned = m_nVFrameLen + (8 - nTmp);
				}
				// A new array is made for each frame, and it replaces the previous m_data.
				m_data = new byte[m_nVFrameLen];
				nHasReadLen = 0;
				while (nHasReadLen < m_nVFrameLen && (n = a_BufStream.read(m_data, nHasReadLen, m_nVFrameLen - nHasReadLen)) > 0)
					nHasReadLen += n;
				if (nHasReadLen == m_nVFrameLen) {
					// The first 8 body bytes are compared with the tables only while geshiType is
					// 0 and the body has 8 bytes. A match sets the global size and stops later
					// checks. No match leaves it at 0, so the next frame is tried.
					if(PrefsWrapper.geshiType == 0 && m_nVFrameLen >= MIN_VIDEO_FRAME_BODY_LEN) {
					byte[] frame_gs =new byte[8];
					System.arraycopy(m_data, 0, frame_gs, 0, 8);
					if(Arrays.equals(frame_gs,d1)) {
						PrefsWrapper.VIDEO_MAX_WIDTH = 704;
						PrefsWrapper.VIDEO_MAX_HEIGHT = 576;
						PrefsWrapper.geshiType = 1;
						} else if(Arrays.equals(frame_gs,cif)) {
							PrefsWrapper.VIDEO_MAX_WIDTH = 352;
							PrefsWrapper.VIDEO_MAX_HEIGHT = 288;
							PrefsWrapper.geshiType = 2;
							} else if (Arrays.equals(frame_gs, qcif)) {
								PrefsWrapper.VIDEO_MAX_WIDTH = 176;
								PrefsWrapper.VIDEO_MAX_HEIGHT = 144;
								PrefsWrapper.geshiType = 3;
							} else if (Arrays.equals(frame_gs, dcif)) {
								PrefsWrapper.VIDEO_MAX_WIDTH = 528;
								PrefsWrapper.VIDEO_MAX_HEIGHT = 384;
								PrefsWrapper.geshiType = 4;
							}
					}
					// Skips the padding, 3 bytes in the 13-byte example; skipBytes stops early at
					// the end of the stream, and its count is not checked, so a short pad still
					// gives 0.
					new DataInputStream(a_BufStream).skipBytes(m_nVFrameLen_aligned - m_nVFrameLen);
					nRet = 0;
				}
			}
		}
		return nRet;


	}

	/**
	 * Returns the array itself, exactly getFrameSize() bytes long, with the padding excluded.
	 */
	public byte[] getFrameData() {
		return m_data;
	}

	public int getFrameSize() {
		return m_nVFrameLen;
	}



}
