/*
 * STAND-IN (README, "Stand-ins"): the video servers the app's live-video screens talk to, on
 * 127.0.0.1 only. Which terminals exist and which are online comes from the service stand-in's
 * data file (stubs/data/service-data.json, system property "stubs.data" overrides the path):
 * cars[].keyId is the BB terminal's number (termCompany containing "v") and the LZ terminal's
 * serial (termCompany "jtbls" or "hxls"), cars[].videoNo the CJ device (any other termCompany);
 * termStatus 1 is online; cars[].channels (default 4) the channel count; users[].videoUser and
 * videoPwd the CJ centre accounts, lzAccount {user, pwd} the LZ account.
 *   17000 BB signalling  0x7e frames (escaped, XOR check; a frame with a wrong check is dropped):
 *                        0xf002 login and 0x0002 heartbeat answered by 0x8001; 0x9101 open,
 *                        0x9211 history replay: answered by the same id with the media address,
 *                        or with an empty address and the failure reason; 0x9102 close and
 *                        0x9202 replay control answered by the same id (result 0).
 *   17001 BB media       0x24 bundles: the ".lenz" / ".lenz_His" URL sets the video and audio
 *                        channel masks (both 0 ends the session); the frames come back in
 *                        26-byte-header media bundles; uploaded talk audio (type 0) is
 *                        counted per terminal (talkAudio).
 *   17101 LZ media       (the LZ client connects to the port it is given + 1) login "Ident:",
 *                        type-12 challenge, type-13 MD5(challenge + password) answer, type-5
 *                        play; then 'I' video and 'A' audio bundles.
 *   17200 CJ centre      7F7F XML packets with a CRC32 (LoginWithOcx, Open).
 *   17201 CJ media       "ID" TaskID login, "IE" answer, then 7F7F packets with RTP headers.
 * The frames are VideoMedia's: a picture generated from the terminal and the channel, 5 a second.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class VideoServers {

	public static final String HOST = "127.0.0.1";
	public static final int BB_SIGNAL = 17000, BB_MEDIA = 17001, LZ_MEDIA = 17101, CJ_CENTRE = 17200,
			CJ_MEDIA = 17201;
	private static final int FRAME_MS = 200, PIECE = 8000;
	private static final Charset GB = Charset.forName("GB2312");

	private static boolean started;
	private static JsonObject data;
	/** BB terminal number (no leading zeros) -> start time (BCD digits) of its last history request. */
	private static final Map<String, String> historyStart = new ConcurrentHashMap<>();
	/** CJ task id -> {device, channel}. */
	private static final Map<Long, String[]> tasks = new ConcurrentHashMap<>();
	private static final AtomicLong nextTask = new AtomicLong(1000);
	/** BB terminal number (no leading zeros) -> talk audio bundles the app uploaded for it. */
	private static final Map<String, Integer> talkAudio = new ConcurrentHashMap<>();

	interface Session {
		void run(Socket socket) throws Exception;
	}

	interface Task {
		void run() throws Exception;
	}

	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			String file = System.getProperty("stubs.data", "stubs/data/service-data.json");
			data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))
					.getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		listen(BB_SIGNAL, VideoServers::bbSignal);
		listen(BB_MEDIA, VideoServers::bbMedia);
		listen(LZ_MEDIA, VideoServers::lzMedia);
		listen(CJ_CENTRE, VideoServers::cjCentre);
		listen(CJ_MEDIA, VideoServers::cjMedia);
		started = true;
	}

	private static void listen(int port, Session session) {
		ServerSocket server;
		try {
			server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
		} catch (BindException e) {
			return; // already served (e.g. started through another class loader)
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		daemon("video-" + port, () -> {
			while (true) {
				Socket socket = server.accept();
				daemon("video-" + port + "-session", () -> {
					try (Socket s = socket) {
						session.run(s);
					}
				});
			}
		});
	}

	private static void daemon(String name, Task body) {
		Thread t = new Thread(() -> {
			try {
				body.run();
			} catch (Exception e) {
				// the peer went away
			}
		}, name);
		t.setDaemon(true);
		t.start();
	}

	/** How many talk audio bundles the app has uploaded for the BB terminal (the terminal's speaker). */
	public static int talkAudio(String terminal) {
		return talkAudio.getOrDefault(terminal.replaceFirst("^0+", ""), 0);
	}

	// ---------------------------------------------------------------- terminals (data file)

	private static String str(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** The car whose terminal id is on server kind "bb", "lz" or "cj"; null if there is none. */
	static JsonObject car(String kind, String id) {
		for (JsonElement e : data.getAsJsonArray("cars")) {
			JsonObject car = e.getAsJsonObject();
			String company = str(car, "termCompany"), key = str(car, kind.equals("cj") ? "videoNo" : "keyId");
			boolean lz = company.equals("jtbls") || company.equals("hxls");
			boolean ofKind = kind.equals("bb") ? company.contains("v")
					: kind.equals("lz") ? lz : !company.isEmpty() && !company.contains("v") && !lz;
			if (ofKind && !key.isEmpty() && (key.equals(id)
					|| kind.equals("bb") && key.replaceFirst("^0+", "").equals(id.replaceFirst("^0+", "")))) {
				return car;
			}
		}
		return null;
	}

	static int status(JsonObject car) {
		return car.get("termStatus").getAsInt();
	}

	static int channels(JsonObject car) {
		return car.has("channels") ? car.get("channels").getAsInt() : 4;
	}

	// ---------------------------------------------------------------- BB signalling

	private static int bbSerial;

	private static void bbSignal(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		boolean login = false;
		for (byte[] f; (f = read7e(in)) != null;) {
			byte check = 0;
			for (int i = 0; i < f.length - 1; i++) {
				check ^= f[i];
			}
			if (f.length < 13 || check != f[f.length - 1]) {
				System.err.println("BB signalling: frame dropped (wrong check or length): " + hex(f));
				continue;
			}
			int id = (f[0] & 0xff) << 8 | (f[1] & 0xff), header = (f[2] & 0x20) != 0 ? 16 : 12;
			byte[] phone = Arrays.copyOfRange(f, 4, 10), body = Arrays.copyOfRange(f, header, f.length - 1);
			String terminal = bcd(phone);
			switch (id) {
			case 0xf002: // login: account, password, permission (the app sends an empty account)
			case 0x0002: // heartbeat
				login |= id == 0xf002 && body.length >= 3 + (body[0] & 0xff)
						&& body.length == 3 + (body[0] & 0xff) + (body[1 + (body[0] & 0xff)] & 0xff);
				bbReply(out, 0x8001, phone, new byte[] { f[10], f[11], f[0], f[1],
						(byte) (id == 0x0002 || login ? 0 : 1) });
				break;
			case 0x9101: // channel, kind (0 video, 1 talk, 2 listen)
			case 0x9211: // channel mask, mask, video type, replay method, speed, start and end BCD
				if (!login || body.length < 2) {
					break;
				}
				int mask = id == 0x9101 ? 1 << ((body[0] & 0xff) - 1) : (body[0] & 0xff) << 8 | (body[1] & 0xff);
				JsonObject car = car("bb", terminal);
				int reason = car == null ? 5 // 设备不支持
						: status(car) == 0 ? 0 // 设备不在线
						: status(car) != 1 ? 3 // 设备连接失败
						: mask == 0 || mask >>> channels(car) != 0 ? 8 : -1; // 设备无视频信号
				if (id == 0x9211 && body.length > 7) { // the start time: the first half of the BCD times
					historyStart.put(terminal.replaceFirst("^0+", ""), bcd(Arrays.copyOfRange(body, 7, 7 + (body.length - 7) / 2)));
				}
				byte[] ip = reason < 0 ? HOST.getBytes(StandardCharsets.US_ASCII) : new byte[0];
				ByteBuffer r = ByteBuffer.allocate(7 + ip.length).put((byte) ip.length).put(ip);
				r.putShort((short) (reason < 0 ? BB_MEDIA : 0)).putShort((short) (reason < 0 ? BB_MEDIA : reason));
				r.put(id == 0x9101 ? body[0] : (byte) mask).put(id == 0x9101 ? body[1] : 0);
				bbReply(out, id, phone, r.array());
				break;
			case 0x9102: // channel and 0, or 0x11 (listening ends) or 0x14 (talk ends)
			case 0x9202: // channel mask, control (2 stops), speed, [position]
				bbReply(out, id, phone, new byte[] { 0 });
				break;
			default:
				break;
			}
		}
	}

	/** The next frame between 0x7e marks, unescaped; null at the end of the stream. */
	private static byte[] read7e(InputStream in) throws IOException {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != 0x7e) {
			if (b < 0) {
				return null;
			}
		}
		while ((b = in.read()) != 0x7e || f.size() == 0) {
			if (b < 0) {
				return null;
			} else if (b == 0x7d) {
				f.write(in.read() == 0x01 ? 0x7d : 0x7e);
			} else if (b != 0x7e) {
				f.write(b);
			}
		}
		return f.toByteArray();
	}

	/** Writes one 0x7e frame. SignalThread reads replies without undoing the escapes, so the
	 * serial number is taken so that the frame needs none. */
	private static synchronized void bbReply(OutputStream out, int id, byte[] phone, byte[] body) throws IOException {
		for (int tries = 0;; tries++) {
			ByteBuffer f = ByteBuffer.allocate(13 + body.length).putShort((short) id).putShort((short) body.length);
			f.put(phone).putShort((short) ++bbSerial).put(body);
			byte check = 0;
			for (int i = 0; i < f.position(); i++) {
				check ^= f.get(i);
			}
			f.put(check);
			ByteArrayOutputStream e = new ByteArrayOutputStream();
			e.write(0x7e);
			for (byte b : f.array()) {
				if (b == 0x7e || b == 0x7d) {
					e.write(0x7d);
					e.write(b == 0x7e ? 0x02 : 0x01);
				} else {
					e.write(b);
				}
			}
			e.write(0x7e);
			if (e.size() == f.capacity() + 2 || tries > 16) {
				out.write(e.toByteArray());
				out.flush();
				return;
			}
		}
	}

	private static String bcd(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append((x >> 4) & 0xf).append(x & 0xf);
		}
		return s.toString();
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	// ---------------------------------------------------------------- BB media

	private static final Pattern LENZ = Pattern.compile("/(\\d+)\\.([0-9a-fA-F]+)\\.([0-9a-fA-F]+)\\.lenz(_His)?$");

	private static void bbMedia(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		// {video mask, audio mask}, and the terminal, set by the URL bundle
		int[] masks = new int[2];
		String[] terminal = new String[2];
		Thread streamer = null;
		try {
			while (true) {
				if (in.readUnsignedByte() != 0x24) {
					continue;
				}
				int type = in.readUnsignedByte();
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				if (type == 0 && body.length > 26) { // the talk audio the app uploads
					talkAudio.merge(bcd(Arrays.copyOfRange(body, 4, 10)).replaceFirst("^0+", ""), 1, Integer::sum);
				}
				if (type != 100 || body.length < 2) {
					continue;
				}
				Matcher m = LENZ.matcher(new String(body, 2, body.length - 2, StandardCharsets.US_ASCII));
				if (!m.find()) {
					continue;
				}
				JsonObject car = car("bb", m.group(1));
				if (car == null || status(car) != 1) {
					return;
				}
				terminal[0] = m.group(1);
				terminal[1] = m.group(4) != null ? historyStart.getOrDefault(m.group(1).replaceFirst("^0+", ""), "") : "";
				masks[0] = Integer.parseInt(m.group(2), 16) & ((1 << channels(car)) - 1);
				masks[1] = Integer.parseInt(m.group(3), 16) & ((1 << channels(car)) - 1);
				if (masks[0] == 0 && masks[1] == 0) {
					return; // nothing is asked any more: the session ends
				}
				if (streamer == null) {
					streamer = new Thread(() -> bbStream(socket, out, masks, terminal), "video-bb-stream");
					streamer.setDaemon(true);
					streamer.start();
				}
			}
		} finally {
			socket.close();
		}
	}

	private static void bbStream(Socket socket, OutputStream out, int[] masks, String[] terminal) {
		int[][] audio = new int[32][3];
		try {
			for (int n = 0, seq = 0; !socket.isClosed(); n++) {
				Thread.sleep(FRAME_MS);
				for (int ch = 1; ch <= 31; ch++) {
					if ((masks[0] >> (ch - 1) & 1) != 0) {
						byte[] frame = VideoMedia.frame(terminal[0], ch, terminal[1], n);
						for (int at = 0; at < frame.length; at += PIECE) {
							int end = Math.min(frame.length, at + PIECE);
							int sub = at == 0 ? (end == frame.length ? 0 : 1) : end == frame.length ? 2 : 3;
							bbBundle(out, ch, seq++, terminal[0], sub, Arrays.copyOfRange(frame, at, end));
						}
					}
					for (int i = 0; (masks[1] >> (ch - 1) & 1) != 0 && i < FRAME_MS / 20; i++) {
						bbBundle(out, ch, seq++, terminal[0], 0x30, VideoMedia.audio(ch, audio[ch]));
					}
				}
			}
		} catch (Exception e) {
			// the app closed the connection
		}
	}

	/** A media bundle: 0x24, the channel's bundle type, the body length, and the body as
	 * BbMediaThread reads it (typeAndSub: data type in the high nibble, 3 audio; sub-packet in the
	 * low one, 0 whole, 1 first, 3 middle, 2 last). */
	private static void bbBundle(OutputStream out, int ch, int seq, String terminal, int typeAndSub,
			byte[] payload) throws IOException {
		boolean audio = typeAndSub >> 4 == 3;
		ByteBuffer b = ByteBuffer.allocate(30 + payload.length).put((byte) 0x24);
		b.put((byte) (ch <= 4 ? ch - 1 : ch + 34)).putShort((short) (26 + payload.length));
		b.put((byte) 0x81).put((byte) (audio ? 0x9a : (typeAndSub & 0xf) == 0 || (typeAndSub & 0xf) == 2 ? 0xe2 : 0x62));
		b.putShort((short) seq).put(toBcd(terminal)).put((byte) ch).put((byte) typeAndSub);
		b.putLong(System.currentTimeMillis()).putShort((short) 0).putShort((short) FRAME_MS);
		b.putShort((short) payload.length).put(payload);
		out.write(b.array());
	}

	private static byte[] toBcd(String digits) {
		String s = "0".repeat(Math.max(0, 12 - digits.length())) + digits;
		byte[] b = new byte[6];
		for (int i = 0; i < 6; i++) {
			b[i] = (byte) ((s.charAt(s.length() - 12 + 2 * i) - '0') << 4 | (s.charAt(s.length() - 11 + 2 * i) - '0'));
		}
		return b;
	}

	// ---------------------------------------------------------------- LZ media

	private static void lzMedia(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		JsonObject account = data.getAsJsonObject("lzAccount");
		byte[] challenge = null;
		// {video mask, audio channel (-1 none), authenticated (1)}
		int[] play = { 0, -1, 0 };
		String terminal = null;
		Thread streamer = null;
		while (true) {
			if (in.readUnsignedByte() != 0x24) {
				continue;
			}
			int type = in.readUnsignedByte();
			byte[] body = new byte[in.readUnsignedShort()];
			in.readFully(body);
			ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
			if (type == 4) { // login (also the keep-alive)
				Matcher m = Pattern.compile("Ident:(.*)\\.ipc\r\n").matcher(new String(body, GB));
				JsonObject car = m.find() ? car("lz", m.group(1)) : null;
				if (car == null || status(car) != 1) {
					return; // unknown or offline terminal: the connection ends
				}
				terminal = m.group(1);
				if (play[2] == 0) {
					challenge = new byte[16];
					new SecureRandom().nextBytes(challenge);
					for (int i = 0; i < 16; i++) {
						challenge[i] = (byte) ('a' + (challenge[i] & 0xff) % 26);
					}
					lzBundle(out, 12, ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(16).put(challenge).array());
				}
			} else if (type == 13 && challenge != null && body.length >= 20 && b.getInt() == 16) {
				byte[] digest = new byte[16];
				b.get(digest);
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(challenge);
				md5.update(str(account, "pwd").getBytes(StandardCharsets.ISO_8859_1));
				boolean ok = account != null && MessageDigest.isEqual(digest, md5.digest())
						&& new String(body, 20, body.length - 20, GB).equals(str(account, "user"));
				lzBundle(out, 14, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ok ? 0 : 1).array());
				if (!ok) {
					return;
				}
				play[2] = 1;
			} else if (type == 5 && body.length >= 8) { // video channel mask, audio channel
				play[0] = b.getInt();
				play[1] = b.getInt();
			}
			if (play[2] == 1 && play[0] != 0 && streamer == null) {
				String t = terminal;
				streamer = new Thread(() -> lzStream(socket, out, t, play), "video-lz-stream");
				streamer.setDaemon(true);
				streamer.start();
			}
		}
	}

	private static void lzStream(Socket socket, OutputStream out, String terminal, int[] play) {
		int[] audio = new int[3];
		try {
			for (int n = 0; !socket.isClosed(); n++) {
				Thread.sleep(FRAME_MS);
				int ch = Integer.numberOfTrailingZeros(play[0]), type = ch <= 3 ? ch : ch + 35;
				byte[] frame = VideoMedia.frame(terminal, ch, "", n);
				for (int at = 0, piece = 1; at < frame.length; at += PIECE, piece++) {
					int end = Math.min(frame.length, at + PIECE);
					ByteBuffer b = ByteBuffer.allocate(34 + end - at).order(ByteOrder.LITTLE_ENDIAN);
					b.put((byte) 'I').put((byte) (end == frame.length ? 0 : piece));
					if (at == 0) { // the frame header: "00dc", length, time, offsets, pts, alarm
						b.put("00dc".getBytes(StandardCharsets.US_ASCII)).putInt(frame.length);
						b.put(new byte[] { 1, 2, 3, 0 }).putInt(0).putLong(n * (long) FRAME_MS).putInt(0).putInt(0);
					}
					b.put(frame, at, end - at);
					lzBundle(out, type, Arrays.copyOf(b.array(), b.position()));
				}
				for (int i = 0; play[1] >= 0 && i < FRAME_MS / 20; i++) {
					byte[] block = VideoMedia.audio(play[1], audio);
					ByteBuffer b = ByteBuffer.allocate(18 + block.length).order(ByteOrder.LITTLE_ENDIAN);
					b.put((byte) 'A').put((byte) 0).put("01ab".getBytes(StandardCharsets.US_ASCII));
					b.putShort((short) block.length).putShort((short) 8000).putLong(n * (long) FRAME_MS).put(block);
					lzBundle(out, type, b.array());
				}
			}
		} catch (Exception e) {
			// the app closed the connection
		}
	}

	private static void lzBundle(OutputStream out, int type, byte[] body) throws IOException {
		synchronized (out) {
			out.write(ByteBuffer.allocate(4 + body.length).put((byte) 0x24).put((byte) type)
					.putShort((short) body.length).put(body).array());
			out.flush();
		}
	}

	// ---------------------------------------------------------------- CJ centre and media

	private static void cjCentre(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		String account = null;
		while (true) {
			if (in.readUnsignedByte() != 0x7f || in.readUnsignedByte() != 0x7f) {
				continue;
			}
			byte[] header = new byte[30];
			in.readFully(header);
			int length = ByteBuffer.wrap(header, 26, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			if (length < 6 || length > 1 << 20) {
				continue;
			}
			byte[] content = new byte[length];
			in.readFully(content);
			CRC32 crc = new CRC32();
			crc.update(content, 0, length - 6);
			if (content[length - 1] != 0x7e || content[length - 2] != 0x7e
					|| ByteBuffer.wrap(content, length - 6, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() != (int) crc.getValue()) {
				System.err.println("CJ centre: packet dropped (wrong CRC or tail)");
				continue;
			}
			String xml = new String(content, 0, length - 6, GB);
			if (header[0] == 3) { // LoginWithOcx: <UsrPwd usr="" pwd="" type="1"/>
				String usr = attr(xml, "usr"), pwd = attr(xml, "pwd");
				StringBuilder dvrs = new StringBuilder();
				account = null;
				for (JsonElement e : data.getAsJsonArray("users")) {
					JsonObject u = e.getAsJsonObject();
					if (str(u, "videoUser").equals(usr) && str(u, "videoPwd").equals(pwd) && !usr.isEmpty()) {
						account = usr;
					}
				}
				for (JsonElement e : data.getAsJsonArray("cars")) {
					JsonObject car = e.getAsJsonObject();
					if (account != null && car("cj", str(car, "videoNo")) == car && ownedBy(car, account)) {
						dvrs.append(String.format("<Dvr cfgid=\"%s\" dvrname=\"%s\" team=\"%s\" online=\"%d\"/>",
								str(car, "videoNo"), str(car, "carNo"), str(car, "group"), status(car) == 1 ? 1 : 0));
					}
				}
				cjReply(out, 3, account == null ? "<ERR errmsg=\"用户名或密码错误\"/>" : "<Login>" + dvrs + "</Login>");
			} else if (header[0] == 5) { // Open: <Dvr cfgid="" chnno=""/>
				JsonObject car = car("cj", attr(xml, "cfgid"));
				int channel = attr(xml, "chnno").matches("\\d{1,3}") ? Integer.parseInt(attr(xml, "chnno")) : -1;
				String error = account == null ? "未登录" : car == null || !ownedBy(car, account) ? "设备不存在"
						: status(car) != 1 ? "设备不在线" : channel < 0 || channel >= channels(car) ? "通道不存在" : null;
				if (error != null) {
					cjReply(out, 5, "<ERR errmsg=\"" + error + "\"/>");
				} else {
					long task = nextTask.incrementAndGet();
					tasks.put(task, new String[] { str(car, "videoNo"), String.valueOf(channel) });
					cjReply(out, 5, String.format("<TaskInfo taskid=\"%d\" mTcpport=\"%d\" mip=\"%s\" mippri=\"%s\"/>",
							task, CJ_MEDIA, HOST, HOST));
				}
			}
		}
	}

	/** Whether a user with this video account belongs to the car's company. */
	private static boolean ownedBy(JsonObject car, String account) {
		for (JsonElement e : data.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			if (str(u, "videoUser").equals(account) && str(u, "company").equals(str(car, "companyId"))) {
				return true;
			}
		}
		return false;
	}

	private static String attr(String xml, String name) {
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	/** A Protocol packet: 7F 7F, type, 25 zero bytes, the content length (little-endian: the XML,
	 * the CRC32 and the tail), the XML, its CRC32 (little-endian) and 7E 7E. */
	private static void cjReply(OutputStream out, int type, String body) throws IOException {
		byte[] xml = ("<?xml version=\"1.0\" encoding=\"gb2312\"?><YGProt><ReturnInfo>" + body
				+ "</ReturnInfo></YGProt>").getBytes(GB);
		CRC32 crc = new CRC32();
		crc.update(xml);
		ByteBuffer b = ByteBuffer.allocate(38 + xml.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0x7f).put((byte) 0x7f).put((byte) type).position(28);
		b.putInt(xml.length + 6).put(xml).putInt((int) crc.getValue()).put((byte) 0x7e).put((byte) 0x7e);
		out.write(b.array());
		out.flush();
	}

	private static void cjMedia(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		byte[] header = new byte[6];
		in.readFully(header);
		byte[] content = new byte[(header[2] & 0xff) | (header[3] & 0xff) << 8];
		in.readFully(content);
		String login = new String(content, StandardCharsets.US_ASCII).trim();
		String[] task = header[0] == 'I' && header[1] == 'D' && login.matches("TaskID\\d+")
				? tasks.get(Long.parseLong(login.substring(6))) : null;
		if (task == null) {
			return;
		}
		ByteBuffer answer = ByteBuffer.allocate(6 + content.length).order(ByteOrder.LITTLE_ENDIAN);
		out.write(answer.put((byte) 'I').put((byte) 'E').putShort((short) content.length).putShort((short) 0)
				.put(content).array());
		for (int n = 0, seq = 0; !socket.isClosed(); n++) {
			byte[] frame = VideoMedia.frame(task[0], Integer.parseInt(task[1]), "", n);
			for (int at = 0; at < frame.length; at += 1400, seq++) {
				int end = Math.min(frame.length, at + 1400);
				ByteBuffer b = ByteBuffer.allocate(18 + end - at).order(ByteOrder.LITTLE_ENDIAN);
				b.put((byte) 0x7f).put((byte) 0x7f).putShort((short) (12 + end - at)).putShort((short) 0);
				// RTP header: the marker bit (with payload type 105) marks a frame's first packet, as
				// LoopBuffer reads it; the sequence number is little-endian, as LoopBuffer reads it
				b.put((byte) 0x80).put((byte) (at == 0 ? 0xe9 : 0x69)).putShort((short) seq);
				b.order(ByteOrder.BIG_ENDIAN).putInt(n * 90 * FRAME_MS).putInt(task[0].hashCode());
				// The Annex B bytes, start codes included, go out in plain 1400-byte pieces. RFC
				// 6184 instead leaves the start codes out and splits any NAL unit larger than a
				// packet into FU-A fragments with their own headers.
				b.order(ByteOrder.LITTLE_ENDIAN).put(frame, at, end - at);
				out.write(b.array());
			}
			out.flush();
			Thread.sleep(FRAME_MS);
		}
	}
}
