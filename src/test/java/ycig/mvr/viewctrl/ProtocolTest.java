package ycig.mvr.viewctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendetro.r2.zsjt.sjsp.Devices;
import com.zendetro.r2.zsjt.sjsp.SjspTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.CRC32;

/** The CJ centre's packets (7F 7F, type, length at 28, XML, CRC32, 7E 7E), its login and Open. */
@RunWith(SjspTestRunner.class)
@Config(shadows = { Devices.Screen.class, Devices.Speaker.class }) // one sandbox for every class loading the native libraries
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProtocolTest {

	private static final Charset GB = Charset.forName("GB2312");

	/** A centre reply framed as Protocol reads it. */
	static byte[] reply(int type, String body) {
		byte[] xml = ("<?xml version=\"1.0\" encoding=\"gb2312\"?><YGProt><ReturnInfo>" + body
				+ "</ReturnInfo></YGProt>").getBytes(GB);
		CRC32 crc = new CRC32();
		crc.update(xml);
		ByteBuffer b = ByteBuffer.allocate(38 + xml.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0x7f).put((byte) 0x7f).put((byte) type).position(28);
		return b.putInt(xml.length + 6).put(xml).putInt((int) crc.getValue()).put((byte) 0x7e).put((byte) 0x7e).array();
	}

	@Test
	public void framing() {
		Protocol prot = new Protocol();
		MvrRequest open = new MvrRequest();
		open.Type = RequestType.Open;
		open.MvrID = "100501";
		open.ChannelNo = 2;
		byte[] p = prot.BuildPackage(open);
		ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
		assertArrayEquals(new byte[] { 0x7f, 0x7f, 5 }, Arrays.copyOf(p, 3));
		assertEquals(p.length - 32, b.getInt(28));
		String xml = new String(p, 32, p.length - 38, GB);
		assertTrue(xml, xml.contains("<Open>") && xml.contains("cfgid=\"100501\"") && xml.contains("chnno=\"2\""));
		CRC32 crc = new CRC32();
		crc.update(p, 32, p.length - 38);
		assertEquals((int) crc.getValue(), b.getInt(p.length - 6));
		assertArrayEquals(new byte[] { 0x7e, 0x7e }, Arrays.copyOfRange(p, p.length - 2, p.length));

		MvrResponse task = prot.ParsePackage(reply(5, "<TaskInfo taskid=\"7\" mTcpport=\"17201\" mip=\"10.0.0.1\" mippri=\"10.0.0.2\"/>"));
		assertEquals(ResponseType.OpenAck, task.getResponseType());
		assertTrue(task.getIsSuccess());
		assertEquals(7, task.getTaskID());
		assertEquals(17201, task.getMediaPort());
		assertEquals("10.0.0.1", task.getMediaMIP());
		assertEquals("10.0.0.2", task.getMediaPIP());
		MvrResponse err = prot.ParsePackage(reply(5, "<ERR errmsg=\"设备不在线\"/>"));
		assertFalse(err.getIsSuccess());
		assertEquals("设备不在线", err.getErrorInfo());
		MvrResponse login = prot.ParsePackage(reply(3, "<Login><Dvr cfgid=\"100501\" dvrname=\"浙A56789\" team=\"g1\" online=\"1\"/></Login>"));
		assertEquals(ResponseType.LoginAck, login.getResponseType());
		assertEquals("浙A56789", login.getMvrs()[0].Name);
	}

	@Test
	public void centreLoginAndOpen() {
		stubs.StandIns.start();
		assertEquals(1, LvManager.Connect("127.0.0.1", 17200, "cjuser", "wrong"));
		assertEquals("", LvManager._sIP);
		assertEquals(0, LvManager.Connect("127.0.0.1", 17200, "cjuser", "cj123456"));
		YcigView view = new YcigView(RuntimeEnvironment.getApplication(), null);
		MvrResponse task = view.OpenVideo("100501", 1, "127.0.0.1", 17200, "cjuser", "cj123456");
		assertEquals(17201, task.getMediaPort());
		assertEquals("127.0.0.1", task.getMediaMIP());
		assertNull(view.OpenVideo("100501", 1, "127.0.0.1", 17200, "cjuser", "wrong"));
		assertNull(view.OpenVideo("999999", 1, "127.0.0.1", 17200, "cjuser", "cj123456"));
		LvManager.DisConnect();
	}
}
