/*
 * Checks ycig.mvr.viewctrl's packet code, and how its login and Open behave against a centre. A
 * packet is 7F 7F, a type byte, a little-endian length at offset 28, GB2312 XML, a little-endian
 * CRC32 of the XML, then 7E 7E. reply builds centre packets in this layout for ParsePackage, and
 * framing checks BuildPackage against the same layout. serve runs a single-connection TCP centre
 * on a free loopback port in a daemon thread; its scripted session can close at once, keep silent,
 * or split a reply across two writes. LvManager's Connect result and its static _sIP are read
 * right after each call.
 */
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

import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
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
		// The XML is surrounded by 38 bytes: 28 before the length field, 4 of length, 4 of CRC and
		// 2 end bytes. The length field counts the XML plus the CRC and end bytes, so a 100-byte
		// XML gives a 138-byte packet whose field holds 106. Bytes 3 to 27 stay zero.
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
		// The length field must equal everything after its own 4 bytes, the same XML + 6 that
		// reply writes.
		assertEquals(p.length - 32, b.getInt(28));
		String xml = new String(p, 32, p.length - 38, GB);
		assertTrue(xml, xml.contains("<Open>") && xml.contains("cfgid=\"100501\"") && xml.contains("chnno=\"2\""));
		CRC32 crc = new CRC32();
		crc.update(p, 32, p.length - 38);
		assertEquals((int) crc.getValue(), b.getInt(p.length - 6));
		assertArrayEquals(new byte[] { 0x7e, 0x7e }, Arrays.copyOfRange(p, p.length - 2, p.length));

		// A type-5 reply with TaskInfo must parse as a successful OpenAck carrying the task id,
		// the media port and both addresses.
		MvrResponse task = prot.ParsePackage(reply(5, "<TaskInfo taskid=\"7\" mTcpport=\"17201\" mip=\"10.0.0.1\" mippri=\"10.0.0.2\"/>"));
		assertEquals(ResponseType.OpenAck, task.getResponseType());
		assertTrue(task.getIsSuccess());
		assertEquals(7, task.getTaskID());
		assertEquals(17201, task.getMediaPort());
		assertEquals("10.0.0.1", task.getMediaMIP());
		assertEquals("10.0.0.2", task.getMediaPIP());
		// An ERR element turns the same type into a failure whose error info is the errmsg text.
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
		// A refused login returns 1 and leaves _sIP empty, while the right password returns 0.
		assertEquals(1, LvManager.Connect("127.0.0.1", 17200, "cjuser", "wrong"));
		assertEquals("", LvManager._sIP);
		assertEquals(0, LvManager.Connect("127.0.0.1", 17200, "cjuser", "cj123456"));
		YcigView view = new YcigView(RuntimeEnvironment.getApplication(), null);
		// OpenVideo takes the centre's address and account itself; the media port and address come
		// from the centre's TaskInfo.
		MvrResponse task = view.OpenVideo("100501", 1, "127.0.0.1", 17200, "cjuser", "cj123456");
		assertEquals(17201, task.getMediaPort());
		assertEquals("127.0.0.1", task.getMediaMIP());
		// A wrong password and an unknown device id both end in null rather than an exception.
		assertNull(view.OpenVideo("100501", 1, "127.0.0.1", 17200, "cjuser", "wrong"));
		assertNull(view.OpenVideo("999999", 1, "127.0.0.1", 17200, "cjuser", "cj123456"));
		LvManager.DisConnect();
	}

	interface Session {
		Object run(Socket s) throws Exception;
	}

	/** Serves one connection on a free local port in the background: reads the app's first request,
	 * then runs the session, whose result goes to done. */
	static int serve(CompletableFuture<Object> done, Session session) throws IOException {
		// Port 0 picks a free port. The socket listens from here on, so the port returned below
		// can be reached before accept runs.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// The listening socket and the connection both close when the session returns, so only
			// one connection is ever served.
			try (ServerSocket ss = server; Socket s = ss.accept()) {
				// One read of up to 4096 bytes takes the app's first request without parsing it;
				// anything left unread stays for the session.
				s.getInputStream().read(new byte[4096]);
				done.complete(session.run(s));
			} catch (Exception e) {
				done.completeExceptionally(e);
			}
		});
		// Being a daemon, the thread cannot keep the JVM alive when a session never returns.
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	@Test
	public void loginPackage() {
		MvrRequest login = new MvrRequest();
		login.Type = RequestType.LoginWithOcx;
		login.UserName = "cjuser";
		login.UserPwd = "cj123456";
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped only around BuildPackage and restored in finally, even when the
		// build throws.
		System.setOut(new PrintStream(printed));
		byte[] p;
		try {
			p = new Protocol().BuildPackage(login);
		} finally {
			System.setOut(stdout);
		}
		assertFalse("the password is not printed", printed.toString().contains("cj123456"));
		assertTrue(new String(p, 32, p.length - 38, GB).contains("pwd=\"cj123456\""));
	}

	@Test
	public void centreEndsOrKeepsSilentBeforeItsReply() throws Exception {
		// A session that returns null at once closes the connection right after the login request;
		// Connect then returns 2 and leaves _sIP empty.
		assertEquals(2, LvManager.Connect("127.0.0.1", serve(new CompletableFuture<>(), s -> null), "cjuser", "cj123456"));
		assertEquals("", LvManager._sIP);
		// These sessions block reading until the app closes its end, so the app meets a centre
		// that never answers.
		int silent = serve(new CompletableFuture<>(), s -> s.getInputStream().read());
		int silentOpen = serve(new CompletableFuture<>(), s -> s.getInputStream().read());
		YcigView view = new YcigView(RuntimeEnvironment.getApplication(), null);
		Future<MvrResponse> open = Executors.newSingleThreadExecutor()
				.submit(() -> view.OpenVideo("100501", 1, "127.0.0.1", silentOpen, "cjuser", "cj123456"));
		// Connect must give up on its own within 25 s, returning 44. The Open started earlier on
		// its own thread must return null within 5 s more.
		assertEquals(44, (int) Executors.newSingleThreadExecutor()
				.submit(() -> LvManager.Connect("127.0.0.1", silent, "cjuser", "cj123456")).get(25, TimeUnit.SECONDS));
		assertNull(open.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void loginReplyInTwoReads() throws Exception {
		// The login reply goes out as 10 bytes and, 200 ms later, the rest, so the app must
		// assemble one packet from two reads before it sends its Open.
		byte[] ack = reply(3, "<Login><Dvr cfgid=\"100501\" dvrname=\"浙A56789\" team=\"g1\" online=\"1\"/></Login>");
		int port = serve(new CompletableFuture<>(), s -> {
			OutputStream out = s.getOutputStream();
			out.write(ack, 0, 10);
			out.flush();
			Thread.sleep(200);
			out.write(ack, 10, ack.length - 10);
			s.setSoTimeout(5000);
			s.getInputStream().read(new byte[4096]);
			out.write(reply(5, "<TaskInfo taskid=\"7\" mTcpport=\"17201\" mip=\"127.0.0.1\" mippri=\"127.0.0.1\"/>"));
			return s.getInputStream().read();
		});
		MvrResponse task = new YcigView(RuntimeEnvironment.getApplication(), null).OpenVideo("100501", 1, "127.0.0.1", port, "cjuser", "cj123456");
		assertEquals(7, task.getTaskID());
	}

	@Test
	public void mediaServerClosing() throws Exception {
		CompletableFuture<Object> done = new CompletableFuture<>();
		int port = serve(done, s -> {
			// Shutting the output at once makes the app's first read meet end of stream.
			s.shutdownOutput();
			s.setSoTimeout(5000);
			return s.getInputStream().read();
		});
		RecvTcp recv = new RecvTcp();
		assertTrue(recv.CreateTcpToMediaSvr("127.0.0.1", port));
		recv.getloopbuf().setbGetOver(true);
		recv.StartRecv(7);
		// The session reads -1 only once the app closes its socket. Otherwise the read times out
		// after 5 s, done completes exceptionally, and get throws.
		assertEquals("the app closes its end too", -1, done.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void deviceThroughAParcel() {
		MvrEntity mvr = new MvrEntity();
		mvr.ConfigID = "100501";
		Parcel p = Parcel.obtain();
		p.writeParcelable(mvr, 0);
		// Writing left the position at the end, so it must be rewound before the read.
		p.setDataPosition(0);
		assertEquals("100501", ((MvrEntity) p.readParcelable(MvrEntity.class.getClassLoader())).ConfigID);
	}
}
