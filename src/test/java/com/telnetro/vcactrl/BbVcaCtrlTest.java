/*
 * Robolectric tests of BbVcaCtrl against local servers started by stubs.StandIns. The tests drive
 * live video, listening, talk-back, history replay, recording and local playback, then watch the
 * fake screen's pixel colour, the fake speaker's peak sample and the server's count of talk audio
 * received. setUp builds a bare activity with two regions, initialises VcaCtrl and opens the
 * static signalling connection, waiting for the handler to report error number 1000 before
 * creating the controller. tearDown stops video and drops every static connection, so each test
 * starts fresh. The last tests check signalling frame parsing and the Util framing helpers
 * directly.
 */
package com.telnetro.vcactrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnetro.models.VcaCtrlMsg;
import com.telnetro.prefs.PrefsWrapper;
import com.telnetro.services.SignalThread;
import com.telnetro.utils.Util;
import com.zendetro.r2.zsjt.sjsp.Devices;
import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;
import com.zendetro.r2.zsjt.sjsp.Waits;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(SjspTestRunner.class)
@Config(shadows = { Devices.Screen.class, Devices.Speaker.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BbVcaCtrlTest {

	/** The pictures' background colours on the screen: channel 1 green, channel 2 blue, channel 8 red. */
	static final int CH1 = 0xff297929, CH2 = 0xff293c94, CH8 = 0xff942829;
	static final String PHONE = "13800001001";

	private Activity activity;
	private LinearLayout region, region2;
	private BbVcaCtrl ctrl;

	/** A caller's screen, connected to the BB signalling server as CommonVideoActivity connects. */
	@Before
	public void setUp() {
		stubs.StandIns.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		region = new LinearLayout(activity);
		region2 = new LinearLayout(activity);
		VcaCtrl.init();
		// A one-element array lets the anonymous handler store a value that the wait's lambda can
		// read.
		int[] result = { 0 };
		// The handler runs on the main looper, so its messages arrive only while Waits idles that
		// looper.
		BbVcaCtrl.connect(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				result[0] = ((VcaCtrlMsg) msg.obj).getErrNo();
			}
		}, "127.0.0.1", 17000, "", "", (byte) 1, false);
		Waits.until(() -> result[0] == 1000);
		ctrl = new BbVcaCtrl(activity, region, "127.0.0.1", 17000);
	}

	@After
	public void tearDown() {
		ctrl.stopVideo(); // as CommonVideoActivity leaves: disconnecting keeps the media connection
		BbVcaCtrl.disconnectAll();
		ShadowAudioRecord.clearSource();
	}

	static int colour(LinearLayout region) {
		android.graphics.Bitmap screen = Devices.Screen.of(region);
		// Samples one pixel inside the 320x240 screen; 0 for a region without a surface never
		// matches a channel colour, so waits keep polling.
		return screen == null ? 0 : screen.getPixel(300, 200);
	}

	@Test
	public void listensAndTalksWhileWatching() {
		ctrl.playVideo(PHONE, (byte) 1);
		Waits.until(() -> colour(region) == CH1);
		// Resetting the peak first means only audio played after playAudio can satisfy the wait.
		Devices.Speaker.peak = 0;
		ctrl.playAudio(PHONE, (byte) 2);
		Waits.until(() -> Devices.Speaker.peak > 3000); // the terminal's tone
		ctrl.stopAudio();
		// The first pause lets audio already buffered drain; the peak must then stay 0 through the
		// second, proving the stop silenced the speaker.
		Waits.idleFor(300);
		Devices.Speaker.peak = 0;
		Waits.idleFor(300);
		assertEquals(0, Devices.Speaker.peak);

		// The server's count before talking; more than ten further units must arrive once the
		// microphone is open.
		int heard = stubs.VideoServers.talkAudio(PHONE);
		ctrl.openTalk(PHONE, (byte) 1);
		Waits.until(() -> stubs.VideoServers.talkAudio(PHONE) > heard + 10); // the microphone's audio
		ctrl.closeTalk();
		// The same two-step check: after a settling pause, the count must stop growing.
		Waits.idleFor(300);
		int after = stubs.VideoServers.talkAudio(PHONE);
		Waits.idleFor(300);
		assertEquals(after, stubs.VideoServers.talkAudio(PHONE));
	}

	@Test
	public void replaysHistoryRecordsAndPlaysTheRecording() {
		assertTrue(ctrl.playHistoryVideo(PHONE, (byte) 1, (byte) 1, "240601080000", "240601090000", region));
		Waits.until(() -> colour(region) == CH1);
		// Recording runs for 1.5 s of replay, so that the local playback below has frames to show.
		assertTrue(ctrl.beginRecord());
		Waits.idleFor(1500);
		ctrl.endRecord();
		assertTrue(ctrl.controlHistoryVideo(PHONE, (byte) 1, (byte) 2, (byte) 0, ""));
		// the replay has ended: another channel can be replayed
		assertTrue(ctrl.playHistoryVideo(PHONE, (byte) 2, (byte) 2, "240601080000", "240601090000", region2));
		Waits.until(() -> colour(region2) == CH2);
		ctrl.controlHistoryVideo(PHONE, (byte) 2, (byte) 2, (byte) 0, "");

		// Takes the first file in the local video folder as the recording, assuming nothing else
		// is stored there.
		File recording = new File(PrefsWrapper.getLocalVideoFilePath()).listFiles()[0];
		LinearLayout local = new LinearLayout(activity);
		assertTrue(ctrl.playLocalVideo(recording.getPath(), local));
		Waits.until(() -> colour(local) == CH1);
		ctrl.stopLocalVideo();
		Waits.idleFor(100);
		// Stopping local playback takes its view out of the region.
		assertEquals(0, local.getChildCount());
	}

	@Test
	public void closingTheTalkFreesTheMicrophone() {
		AudioRecord[] mic = { null };
		// The provider captures the AudioRecord that opening the talk creates, so the test can
		// poll its recording state.
		ShadowAudioRecord.setSourceProvider(r -> {
			mic[0] = r;
			return new ShadowAudioRecord.AudioRecordSource() {};
		});
		ctrl.openTalk(PHONE, (byte) 1);
		Waits.until(() -> mic[0] != null && mic[0].getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
		ctrl.closeTalk();
		Waits.until(() -> mic[0].getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
	}

	@Test
	public void stoppingOneChannelKeepsTheOtherPlaying() {
		BbVcaCtrl ctrl2 = new BbVcaCtrl(activity, region2, "127.0.0.1", 17000);
		ctrl.playVideo(PHONE, (byte) 1);
		Waits.until(() -> colour(region) == CH1);
		ctrl2.playVideo(PHONE, (byte) 2);
		Waits.until(() -> colour(region2) == CH2);
		ctrl.stopVideo();
		// Blanking the second screen and waiting for its colour again shows new frames still
		// arrive after the first channel stops.
		Devices.Screen.of(region2).eraseColor(0);
		Waits.until(() -> colour(region2) == CH2); // channel 2's pictures still come
		ctrl2.stopVideo();
	}

	@Test
	public void replaysChannelEight() {
		String phone = "13800002001"; // a terminal with 8 channels
		assertTrue(ctrl.playHistoryVideo(phone, (byte) 8, (byte) 0x80, "240601080000", "240601090000", region));
		Waits.until(() -> colour(region) == CH8);
		ctrl.controlHistoryVideo(phone, (byte) 8, (byte) 2, (byte) 0, "");
	}

	@Test
	public void aRequestOnALostConnectionFails() {
		BbVcaCtrl.disconnect("127.0.0.1", 17000);
		// With the signalling connection gone, the request returns false at once.
		assertFalse(ctrl.playVideo(PHONE, (byte) 1));
	}

	@Test
	public void aSlicedBundleArrivingInPiecesIsRead() {
		// 0x8001, sliced, 5 body bytes; slice 1 of 1; the body, the check and the end mark
		byte[] frame = { 0x7e, (byte) 0x80, 0x01, 0x20, 0x05, 0x01, 0x38, 0x00, 0x00, 0x10, 0x01, 0x00, 0x01,
				0x00, 0x01, 0x00, 0x01, 1, 2, 3, 4, 5, 0x00, 0x7e };
		ByteArrayInputStream in = new ByteArrayInputStream(frame) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Capping reads at 13 bytes makes the parser return NR_NEED_MORE and resume on the
				// next call; up to four calls may pass before the frame must be ready.
				return super.read(b, off, Math.min(len, 13)); // the first read brings the 13 plain header bytes
			}
		};
		SignalThread st = new SignalThread(null, "127.0.0.1", 0, "", "", (byte) 1);
		int rc = SignalThread.NR_NEED_MORE;
		for (int i = 0; i < 4 && rc == SignalThread.NR_NEED_MORE; i++) {
			rc = st.readAndParseShdFrame(in);
		}
		assertEquals(SignalThread.NR_READY_FOR_PROCESS, rc);
	}

	@Test
	public void anOpenRefusedShowsTheReason() {
		// A refused open replaces the picture with a TextView giving the reason.
		ctrl.playVideo("13900000000", (byte) 1);
		Waits.until(() -> region.getChildAt(0) instanceof TextView
				&& "设备不支持".equals(((TextView) region.getChildAt(0)).getText().toString())); // unknown terminal
		ctrl.playVideo(PHONE, (byte) 5);
		Waits.until(() -> "设备无视频信号".equals(((TextView) region.getChildAt(0)).getText().toString())); // no such channel
	}

	@Test
	public void signallingFramesAreEscapedCheckedAndBcd() {
		byte[] frame = { (byte) 0x91, 0x01, 0x7e, 0x7d, 0x05 };
		// The check byte is the XOR of all bytes in the range.
		assertEquals((byte) (0x91 ^ 0x01 ^ 0x7e ^ 0x7d ^ 0x05), Util.GetCode(frame, 0, 5));
		// Escaping turns 0x7e into 0x7d 0x02 and 0x7d into 0x7d 0x01, then wraps the result in
		// 0x7e on both sides.
		assertArrayEquals(new byte[] { 0x7e, (byte) 0x91, 0x01, 0x7d, 0x02, 0x7d, 0x01, 0x05, 0x7e },
				Util.Add7E(frame, 5));
		// Two digits pack into each byte, so eleven digits gain a leading 0 and fill six bytes; a
		// twelve-digit string packs the same way.
		byte[] phone = Util.str2Bcd(PHONE); // odd length: a leading 0
		assertArrayEquals(new byte[] { 0x01, 0x38, 0x00, 0x00, 0x10, 0x01 }, phone);
		assertEquals(PHONE, Util.bcd2Str(phone));
		assertArrayEquals(new byte[] { 0x24, 0x06, 0x01, 0x08, 0x00, 0x00 }, Util.str2Bcd("240601080000"));
		// short2byte puts the low byte first, while byte2Short reads the high byte first.
		assertArrayEquals(new byte[] { 0x34, 0x12 }, Util.short2byte((short) 0x1234)); // sent [1] then [0]
		assertEquals(0x1234, Util.byte2Short(new byte[] { 0x12, 0x34 }));
		// byteHigh and byteLow return the two nibbles, 3 and 2 for 0x32.
		assertEquals("3 2", Util.byteHigh((byte) 0x32) + " " + Util.byteLow((byte) 0x32));
	}
}
