/*
 * Round-trip tests of the recording file format through VideoFile and VideoFile2, plus
 * AudioFrame's stream reading. The writer lays down a 512-byte header, then frames, each a
 * fixed-size head plus data padded to a multiple of eight. Readers open the stream, check the
 * header with parseVideoFileHeader, position at the first frame with gotoFrameDataStartPoint, then
 * call parseFrame until it returns null. The tests also cover files that are not recordings and
 * frames spread over several short reads.
 */
package com.telnetro.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telnetro.prefs.PrefsWrapper;
import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(SjspTestRunner.class)
public class VideoFileTest {

	/**
	 * Every data byte equals the length, so frames of different sizes have different contents, and
	 * video(n, 0) rebuilds the expected data.
	 */
	private static VideoFrame video(int length, long pts) {
		VideoFrame frame = new VideoFrame(MediaFrame.VIDEO_FRAME);
		frame.m_data = new byte[length];
		Arrays.fill(frame.m_data, (byte) length);
		frame.m_nVFrameLen = length;
		frame.m_lVPts = pts;
		return frame;
	}

	@Test
	public void writesFramesPaddedToEightBytesAndReadsThemBack() throws Exception {
		File file = File.createTempFile("record", ".h64");
		VideoFile out = new VideoFile(file.getPath());
		out.openWriteStream();
		out.writeVideoFileHeader();
		out.WriteVideoFrame(video(13, 99));
		AudioFrame audio = new AudioFrame(MediaFrame.AUDIO_FRAME_ADPCM);
		audio.m_data = new byte[20];
		Arrays.fill(audio.m_data, (byte) 7);
		audio.m_nAFrameLen = 20;
		out.WriteAudioFrame(audio);
		out.WriteVideoFrame(video(16, 100));
		out.closeWriteStream();
		// 512 header bytes, then 13 video bytes as 32 + 16 with the data padded to 16, 20 audio
		// bytes as 16 + 24, and 16 video bytes as 32 + 16: 648 in all.
		assertEquals(512 + (32 + 16) + (16 + 24) + (32 + 16), file.length());

		// as StreamThread reads it
		VideoFile in = new VideoFile(file.getPath());
		// openStream returns 0 on success and -1 when the file is too short to hold a header.
		assertEquals(0, in.openStream());
		assertEquals(0, in.parseVideoFileHeader());
		in.openStream();
		in.gotoFrameDataStartPoint(true);
		VideoFrame first = (VideoFrame) in.parseFrame();
		// Only the 13 data bytes come back, without the padding, and the stored timestamp
		// survives.
		assertArrayEquals(video(13, 0).m_data, first.getFrameData());
		assertEquals(99, first.m_lVPts);
		AudioFrame sound = (AudioFrame) in.parseFrame();
		assertEquals(20, sound.m_nAFrameLen);
		assertEquals(7, sound.getFrameData()[19]);
		assertArrayEquals(video(16, 0).m_data, ((VideoFrame) in.parseFrame()).getFrameData());
		// null after the last frame marks the end of the file.
		assertNull(in.parseFrame());
	}

	@Test
	public void refusesFilesThatAreNoRecording() throws Exception {
		File file = File.createTempFile("other", ".h64");
		// 512 zero bytes have a header's length but no recording's contents, so the header check
		// fails with the format error.
		Files.write(file.toPath(), new byte[512]);
		VideoFile wrong = new VideoFile(file.getPath());
		assertEquals(0, wrong.openStream());
		assertEquals(VideoFile.VF_ERR_WRONG_FORMAT, wrong.parseVideoFileHeader());
		Files.write(file.toPath(), new byte[100]);
		assertEquals(-1, new VideoFile(file.getPath()).openStream()); // shorter than a header
	}

	@Test
	public void readsFramesPastALongMovieSpaceAndShortFrames() throws Exception {
		File file = File.createTempFile("record", ".h64");
		VideoFile out = new VideoFile(file.getPath());
		out.openWriteStream();
		out.writeVideoFileHeader();
		// The gap pushes the first frame 8192 bytes past the header, so a reader must follow the
		// offset rather than assume frames start right after it.
		out.WriteData(new byte[8192], 0, 8192); // movie space before the frames
		out.WriteVideoFrame(video(5, 1));
		out.raf.seek(72);
		// The offset is little-endian: 0x00 0x20 0x00 0x00 reads as 0x2000, which is 8192.
		out.raf.write(new byte[] { 0, 0x20, 0, 0 }); // m_MovieOffset 8192
		out.closeWriteStream();
		// geshiType is static, so it is reset here to keep an earlier test's value from steering
		// the readers.
		PrefsWrapper.geshiType = 0; // no format recognised yet

		// the header read, then on from it to the frames
		VideoFile in = new VideoFile(file.getPath());
		in.openStream();
		assertEquals(0, in.parseVideoFileHeader());
		in.gotoFrameDataStartPoint(false);
		assertArrayEquals(video(5, 0).m_data, ((VideoFrame) in.parseFrame()).getFrameData());
		// VideoFile2 must find the same frame past the gap with the same sequence of calls.
		VideoFile2 in2 = new VideoFile2(file.getPath());
		in2.openStream();
		assertEquals(0, in2.parseVideoFileHeader());
		in2.gotoFrameDataStartPoint(false);
		assertArrayEquals(video(5, 0).m_data, ((VideoFrame) in2.parseFrame()).getFrameData());
	}

	@Test
	public void readsAudioFramesArrivingInPieces() throws Exception {
		// Each frame's first head byte is set to 1, and its single data byte, at 12 and 32, is 5
		// and 6.
		byte[] frames = new byte[40]; // two frames: 12-byte head, 1 byte, 7 bytes padding
		frames[0] = frames[20] = 1;
		frames[12] = 5;
		frames[32] = 6;
		// Pieces of 8, 7 and 25 bytes split the first head after 8 bytes, so loadFromStream must
		// keep reading until a whole frame has arrived.
		BufferedInputStream in = new BufferedInputStream(new SequenceInputStream(
				new SequenceInputStream(new ByteArrayInputStream(frames, 0, 8), new ByteArrayInputStream(frames, 8, 7)),
				new ByteArrayInputStream(frames, 15, 25)));
		AudioFrame first = new AudioFrame(MediaFrame.AUDIO_FRAME_AMR), second = new AudioFrame(MediaFrame.AUDIO_FRAME_AMR);
		assertEquals(0, first.loadFromStream(in));
		assertEquals(0, second.loadFromStream(in));
		assertEquals(5, first.getFrameData()[0]);
		assertEquals(6, second.getFrameData()[0]);
	}
}
