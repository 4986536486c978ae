/*
 * STAND-IN (README, "Stand-ins"): the app's service back end, which cannot be had here.
 * One loopback HTTP server on 127.0.0.1:18080, the port the JVM proxy setting names, so every
 * fixed http URL of the app reaches it with an absolute request URI and is routed by its path:
 *   /CommonService/commonAPI        CommonAPI over Hessian
 *   /zsjtService/basicAPI           BasicAPI over Hessian (the address the service list hands out)
 *   /Service.asmx/GetInformation    web service: Login, UpdatePwd, GetFeedBackList
 *   /zsjtService/zsjtnew.txt        version file read by UpdateManager
 *   /lkyw.apk                       update package (an unsigned archive: the signature check refuses it)
 *   /images/<companyId>/<name>      feedback photos, drawn from the name
 *   /v3/geocode/regeo               AMap reverse geocoding (search SDK over http): the nearest place
 * Login answers in LoginResponse's JSON names; GetFeedBackList as FeedBackActivity reads it.
 * Every answer is computed from the request and stubs/data/service-data.json (system property
 * "stubs.data" overrides the path). Hessian replies are always Hessian 2:
 * the Hessian 4.0.66 client cannot read a Hessian 1 reply holding a list.
 * Start: ServiceServer.start() from a test, or `java -cp <test class path> stubs.ServiceServer`.
 */
package stubs;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianInputFactory;
import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralviria.hessian.api.CommonAPI;
import com.ralviria.hessian.bean.ServerInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zendetro.r2.bean.PmtVCar;
import com.zendetro.r2.bean.hessian.HAlarmInfo;
import com.zendetro.r2.bean.hessian.HCarInfo;
import com.zendetro.r2.bean.hessian.HCarMsg;
import com.zendetro.r2.bean.hessian.HUser;
import com.zendetro.r2.service.BasicAPI;
import com.zendetro.r2.zsjt.sjsp.data.FeedBack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;

public class ServiceServer {
	/** The JVM proxy port: every http request of the app reaches this server. */
	public static final int PORT = Integer.getInteger("http.proxyPort", 18080);
	private static final String BASE = "http://127.0.0.1:" + PORT;
	private static final Gson GSON = new Gson();
	/** ChangePswActivity.checkPsw's rule; a password that fails it is weak (resultCode 1020). */
	private static final Pattern STRONG = Pattern.compile("^(?=.*[a-zA-Z])(?=.*[0-9])(?=([\\x21-\\x7e]+)[^a-zA-Z0-9]).{8,20}$");
	private static final long HOUR = 3600000L;

	private static HttpServer server;
	private static Data data;
	/** Web-service login state kept in memory: wrong-password times, lock ends, last login times. */
	private static final Map<String, LinkedList<Long>> failures = new HashMap<>();
	private static final Map<String, Long> lockedUntil = new HashMap<>();
	private static final Map<String, Long> lastLogin = new HashMap<>();

	public static void main(String[] args) {
		System.out.println("service stand-in on 127.0.0.1:" + start());
	}

	public static synchronized int start() {
		if (server != null) {
			return PORT;
		}
		reset();
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		} catch (BindException e) {
			return PORT; // already served (e.g. started through another class loader)
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/", ServiceServer::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "service-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return PORT;
	}

	/** Reloads the data file and forgets what earlier requests changed (passwords, failures). */
	public static synchronized void reset() {
		try {
			String file = System.getProperty("stubs.data", "stubs/data/service-data.json");
			data = GSON.fromJson(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), Data.class);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		failures.clear();
		lockedUntil.clear();
		lastLogin.clear();
	}

	// ---------------------------------------------------------------- data file

	static class Data {
		List<Service> services;
		Update update;
		List<Company> companies;
		List<User> users;
		List<Car> cars;
		List<Point> track;
		List<Alarm> alarms;
		List<Fb> feedback;
		List<Place> places;
	}

	static class Service {
		String name, code, path;
	}

	static class Update {
		int verCode;
		String verName, verInfo, apk;
	}

	static class Company {
		String id, name, cmp;
		int minVersion;
	}

	/** pwd: lowercase hex MD5; status: normal (default), stopped, denied, unchecked. */
	static class User {
		String id, company, name, pwd, status, expires, videoIP, videoUser, videoPwd;
		List<String> groups;
		int videoPort, minInterval;
	}

	/** time: yyyyMMddHHmmss; lat/lng: GPS degrees; videoServer: "ip,port" or empty. */
	static class Car {
		String keyId, carId, carNo, companyId, group, time, termCompany, comeSolarid, videoServer, videoNo;
		int termStatus;
		double speed, lat, lng, direction, distance, feeBalance;
	}

	static class Point {
		String keyId, t;
		double lat, lng;
		long speed;
	}

	static class Alarm {
		String keyId, type, date, desc;
		double speed;
		int duration;
	}

	/** A place for reverse geocoding; lat/lng in the map's (GCJ-02) coordinates, as AMap's web service takes them. */
	static class Place {
		String province, city, district, township, road;
		double lat, lng;
	}

	static class Fb {
		String userId, id, content, time, photos, replyTime, reply, status;
	}

	private static Company companyByName(String name) {
		for (Company c : data.companies) {
			if (c.name.equalsIgnoreCase(String.valueOf(name).trim()) || c.cmp.equalsIgnoreCase(String.valueOf(name).trim())) {
				return c;
			}
		}
		return null;
	}

	private static User user(Company c, String name) {
		for (User u : data.users) {
			if (u.company.equals(c.id) && u.name.equalsIgnoreCase(String.valueOf(name).trim())) {
				return u;
			}
		}
		return null;
	}

	private static User userById(String id) {
		for (User u : data.users) {
			if (u.id.equals(id)) {
				return u;
			}
		}
		return null;
	}

	private static Car car(String keyId) {
		for (Car c : data.cars) {
			if (c.keyId.equals(keyId)) {
				return c;
			}
		}
		return null;
	}

	/** The company's cars (by id, or by CMP when no id is given) in the given groups (none: all). */
	private static List<Car> cars(String companyId, String cmp, List<String> groups) {
		String id = companyId;
		if (id == null || id.isEmpty()) {
			Company c = companyByName(cmp);
			id = c == null ? null : c.id;
		}
		List<Car> list = new ArrayList<>();
		for (Car c : data.cars) {
			if (c.companyId.equals(id) && (groups == null || groups.isEmpty() || groups.contains(c.group))) {
				list.add(c);
			}
		}
		return list;
	}

	private static boolean expired(User u) {
		Date end = parse(u.expires);
		return end != null && end.before(new Date());
	}

	/** Parses the time forms the app sends or stores; null when none fits. */
	private static Date parse(String s) {
		if (s == null) {
			return null;
		}
		for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyyMMddHHmmss", "yyyyMMddHHmm", "yyyy-MM-dd"}) {
			SimpleDateFormat df = new SimpleDateFormat(f, Locale.CHINA);
			df.setLenient(false);
			try {
				Date d = df.parse(s.trim());
				if (df.format(d).equals(s.trim())) {
					return d;
				}
			} catch (Exception e) {
				// next form
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- Hessian services

	static class Common implements CommonAPI {
		@Override
		public List<ServerInfo> getAllServerInfo() {
			List<ServerInfo> list = new ArrayList<>();
			for (Service s : data.services) {
				ServerInfo i = new ServerInfo();
				i.setServerName(s.name);
				i.setServerCode(s.code);
				i.setServerAddress(BASE + s.path);
				list.add(i);
			}
			return list;
		}
	}

	static class Basic implements BasicAPI {
		/** isCheck 1 only for the right MD5 password of a usable account; else an empty refusal. */
		@Override
		public HUser checkUser(String userId, String userPwd, String companyCMP) {
			synchronized (ServiceServer.class) {
				HUser h = new HUser();
				Company c = companyByName(companyCMP);
				User u = c == null ? null : user(c, userId);
				if (u == null || !u.pwd.equalsIgnoreCase(String.valueOf(userPwd)) || u.status != null && !"normal".equals(u.status) || expired(u)) {
					h.setIsCheck(0);
					return h;
				}
				h.setIsCheck(1);
				h.setUserId(u.id);
				h.setCompanyId(c.id);
				h.setCompany_CMP(c.cmp);
				h.setGroupList(new ArrayList<>(u.groups));
				h.setVideoIP(u.videoIP);
				h.setVideoPort(u.videoPort);
				h.setVideoUser(u.videoUser);
				h.setVideoPwd(u.videoPwd);
				return h;
			}
		}

		@Override
		public List<HCarInfo> getCarList(String companyId, String companyCMP, List<String> groupId) {
			List<HCarInfo> list = new ArrayList<>();
			for (Car c : cars(companyId, companyCMP, groupId)) {
				list.add(info(c));
			}
			return list;
		}

		@Override
		public HCarInfo getCarTrem(String keyId) {
			Car c = car(keyId);
			return c == null ? null : info(c);
		}

		@Override
		public List<HCarMsg> getCarMsg(String keyId, String beginTime, String endTime) {
			Date b = parse(beginTime), e = parse(endTime);
			List<HCarMsg> list = new ArrayList<>();
			if (b == null || e == null) {
				return list;
			}
			for (Point p : data.track) {
				Date t = parse(p.t);
				if (p.keyId.equals(keyId) && !t.before(b) && !t.after(e)) {
					HCarMsg m = new HCarMsg();
					m.setKeyId(p.keyId);
					m.setMsgTime(p.t);
					m.setMsgLatitude(p.lat);
					m.setMsgLongitude(p.lng);
					m.setSpeed(p.speed);
					list.add(m);
				}
			}
			list.sort((x, y) -> x.getMsgTime().compareTo(y.getMsgTime()));
			return list;
		}

		/** keyIds: company ids or car keys, comma separated; the newest alarms first, at most the count. */
		@Override
		public List<HAlarmInfo> getAlarm(String keyIds, int alarmType) {
			List<String> keys = Arrays.asList(String.valueOf(keyIds).split(","));
			List<HAlarmInfo> list = new ArrayList<>();
			for (Alarm a : data.alarms) {
				Car c = car(a.keyId);
				if (c != null && (keys.contains(c.companyId) || keys.contains(c.keyId))) {
					HAlarmInfo i = new HAlarmInfo();
					i.setKeyId(a.keyId);
					i.setCarNO(c.carNo);
					i.setAlarmType(a.type);
					i.setAlarmSpeed(a.speed);
					i.setAlarmDuration(a.duration);
					i.setAlarmDate(parse(a.date));
					i.setAlarmDesc(a.desc);
					list.add(i);
				}
			}
			list.sort((x, y) -> y.getAlarmDate().compareTo(x.getAlarmDate()));
			return list.size() > alarmType ? new ArrayList<>(list.subList(0, Math.max(alarmType, 0))) : list;
		}

		/** The cars with a video terminal, page pageNo (from 1) of pageSize rows. */
		@Override
		public List<PmtVCar> getVideoListFullInfoByPage(String businessType, String companyCMPName, List<String> group_ids,
				Integer pageSize, Integer pageNo, String moreRelate) {
			List<PmtVCar> all = new ArrayList<>();
			for (Car c : cars(businessType, companyCMPName, group_ids)) {
				if (c.termCompany == null || c.termCompany.isEmpty()) {
					continue;
				}
				PmtVCar v = new PmtVCar();
				v.setCar_no(c.carNo);
				v.setCompany_id(c.companyId);
				v.setGroupid(c.group);
				v.setLast_latitude(c.lat);
				v.setLast_longitude(c.lng);
				v.setLast_speed(String.valueOf(c.speed));
				v.setLast_time(c.time);
				v.setTermcompany(c.termCompany);
				v.setTerm_status(c.termStatus);
				v.setKey_id(c.keyId);
				v.setComesolarid(c.comeSolarid);
				all.add(v);
			}
			int size = pageSize == null || pageSize <= 0 ? all.size() : pageSize;
			int from = Math.min(all.size(), Math.max(pageNo == null ? 1 : pageNo, 1) * size - size);
			return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
		}

		/** {"status":"0","result":[keyId, terminal company, "ip,port" or ""]}; status "1" for an unknown car. */
		@Override
		public String getVideoInfo(String carNum) {
			Car c = car(carNum);
			JsonObject o = new JsonObject();
			o.addProperty("status", c == null ? "1" : "0");
			JsonArray r = new JsonArray();
			if (c != null) {
				r.add(c.keyId);
				r.add(c.termCompany);
				r.add(c.videoServer == null ? "" : c.videoServer);
			}
			o.add("result", r);
			return o.toString();
		}

		/** The terminal's video number (CJ centre), "" when it has none. */
		@Override
		public String getVideoNoId(String key_id) {
			Car c = car(key_id);
			return c == null || c.videoNo == null ? "" : c.videoNo;
		}

		private static HCarInfo info(Car c) {
			HCarInfo i = new HCarInfo();
			i.setCarId(c.carId);
			i.setCarNo(c.carNo);
			i.setKeyId(c.keyId);
			i.setLastTime(c.time);
			i.setLastLatitude(c.lat);
			i.setLastLongitude(c.lng);
			i.setTermStatus(c.termStatus);
			i.setFeeBalance(c.feeBalance);
			i.setLastSpeed(c.speed);
			i.setTermCompany(c.termCompany);
			i.setComeSolarid(c.comeSolarid);
			i.setDirection(c.direction);
			i.setDistance(c.distance);
			int n = 0;
			for (Alarm a : data.alarms) {
				n += a.keyId.equals(c.keyId) ? 1 : 0;
			}
			i.setAlarminfoCurrent(n);
			return i;
		}
	}

	private static final HessianSkeleton COMMON = new HessianSkeleton(new Common(), CommonAPI.class);
	private static final HessianSkeleton BASIC = new HessianSkeleton(new Basic(), BasicAPI.class);

	/** Reads a Hessian 1 or 2 call and answers in Hessian 2 whatever the call's version. */
	private static byte[] hessian(HessianSkeleton skeleton, InputStream is) throws Exception {
		AbstractHessianInput in;
		if (new HessianInputFactory().readHeader(is) == HessianInputFactory.HeaderType.HESSIAN_2) {
			in = new Hessian2Input(is);
			in.readCall();
		} else {
			in = new HessianInput(is);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Hessian2Output out = new Hessian2Output(bos);
		SerializerFactory f = new SerializerFactory(ServiceServer.class.getClassLoader());
		f.setAllowNonSerializable(true);
		in.setSerializerFactory(f);
		out.setSerializerFactory(f);
		skeleton.invoke(in, out);
		out.close();
		return bos.toByteArray();
	}

	// ---------------------------------------------------------------- web service (Service.asmx)

	/** The fields of a form (application/x-www-form-urlencoded), decoded as a form server does. */
	private static Map<String, String> formFields(String form) {
		Map<String, String> q = new HashMap<>();
		for (String kv : form.split("&")) {
			String[] p = kv.split("=", 2);
			q.put(p[0], URLDecoder.decode(p.length > 1 ? p[1] : "", StandardCharsets.UTF_8));
		}
		return q;
	}

	private static String str(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
	}

	private static synchronized String web(String form) {
		JsonObject info = JsonParser.parseString(formFields(form).getOrDefault("reqData", "")).getAsJsonObject().getAsJsonArray("Info").get(0).getAsJsonObject();
		String method = str(info, "MethodName");
		if ("Login".equals(method)) {
			return login(info).toString();
		} else if ("UpdatePwd".equals(method)) {
			User u = userById(str(info, "UserId"));
			boolean ok = u != null && u.pwd.equalsIgnoreCase(str(info, "UserPwd")) && !str(info, "UserNewPwd").isEmpty();
			if (ok) {
				u.pwd = str(info, "UserNewPwd").toLowerCase(Locale.ROOT);
			}
			return result(ok ? "100" : "114");
		} else if ("GetFeedBackList".equals(method)) {
			return feedBackList(info);
		}
		return result("104");
	}

	private static String result(String code) {
		JsonObject o = new JsonObject();
		o.addProperty("resultCode", code);
		return o.toString();
	}

	/** Login's answer, in LoginResponse's JSON names. */
	private static JsonObject login(JsonObject info) {
		JsonObject r = new JsonObject();
		long now = System.currentTimeMillis();
		Company c = companyByName(str(info, "CompanyName"));
		User u = c == null ? null : user(c, str(info, "UserName"));
		int version = str(info, "Version").matches("\\d+") ? Integer.parseInt(str(info, "Version")) : 0;
		Long last = u == null ? null : lastLogin.get(u.id);
		String code;
		if (c == null) {
			code = "101";
		} else if (!Arrays.asList("android", "ios").contains(str(info, "PType")) || version < c.minVersion) {
			code = "1022";
		} else if (u == null) {
			code = "114";
		} else if (u.minInterval > 0 && last != null && now - last < u.minInterval * 1000L) {
			code = "1023";
		} else {
			lastLogin.put(u.id, now);
			LinkedList<Long> wrong = failures.computeIfAbsent(u.id, k -> new LinkedList<>());
			wrong.removeIf(t -> now - t > HOUR);
			String plain = plainPassword(str(info, "OriginalPass"));
			if (lockedUntil.getOrDefault(u.id, 0L) > now) {
				code = "1024";
			} else if (!u.pwd.equalsIgnoreCase(str(info, "UserPwd"))) {
				// the fifth wrong password within an hour locks the account for half an hour
				wrong.add(now);
				if (wrong.size() >= 5) {
					lockedUntil.put(u.id, now + HOUR / 2);
				}
				code = wrong.size() >= 5 ? "1024" : "114";
			} else if ("stopped".equals(u.status)) {
				code = "108";
			} else if ("denied".equals(u.status)) {
				code = "102";
			} else if (expired(u)) {
				code = "109";
			} else if (plain != null && !STRONG.matcher(plain).matches()) {
				code = "1020";
				r.addProperty("UserId", u.id);
			} else {
				code = "100";
				r.addProperty("IsCheck", "unchecked".equals(u.status) ? "0" : "1");
				r.addProperty("UserId", u.id);
				r.addProperty("CompanyId", c.id);
				r.addProperty("Company_CMP", c.cmp);
				r.addProperty("GroupList", String.join(",", u.groups));
				r.addProperty("VideoIP", u.videoIP);
				r.addProperty("VideoPort", String.valueOf(u.videoPort));
				r.addProperty("VideoUser", u.videoUser);
				r.addProperty("VideoPwd", u.videoPwd);
			}
			if (!"114".equals(code) && !"1024".equals(code)) {
				wrong.clear();
			}
		}
		r.addProperty("resultCode", code);
		return r;
	}

	/** OriginalPass: DES/CBC (key and IV "KEY_HERE", as FormUtils.EncryptAsDoNet) of the plain password; null if unreadable. */
	private static String plainPassword(String enc) {
		try {
			byte[] key = "KEY_HERE".getBytes(StandardCharsets.UTF_8);
			Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
			des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)), new IvParameterSpec(key));
			return new String(des.doFinal(Base64.getMimeDecoder().decode(enc)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** The user's feedback, newest first. */
	private static String feedBackList(JsonObject info) {
		List<FeedBack> list = new ArrayList<>();
		for (Fb f : data.feedback) {
			if (f.userId.equals(str(info, "UserId"))) {
				FeedBack b = new FeedBack();
				b.setFdId(f.id);
				b.setContent(f.content);
				b.setFeedTime(f.time);
				b.setPhotos(f.photos);
				b.setReplyTime(f.replyTime);
				b.setComments(f.reply);
				b.setStatus(f.status);
				list.add(b);
			}
		}
		list.sort((x, y) -> y.getFeedTime().compareTo(x.getFeedTime()));
		JsonObject o = new JsonObject();
		o.addProperty("resultCode", "100");
		o.add("Info", GSON.toJsonTree(list));
		return o.toString();
	}

	// ---------------------------------------------------------------- files

	private static String versionFile() {
		JsonObject o = new JsonObject();
		o.addProperty("verCode", data.update.verCode);
		o.addProperty("verName", data.update.verName);
		o.addProperty("verInfo", data.update.verInfo);
		JsonArray a = new JsonArray();
		a.add(o);
		return a.toString();
	}

	/** A small unsigned archive naming the version: not this app's signed package. */
	private static byte[] updatePackage() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			zip.putNextEntry(new ZipEntry("README.txt"));
			zip.write(("stand-in update package " + data.update.verName + " (" + data.update.verCode + "), unsigned\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bos.toByteArray();
	}

	/** A feedback photo of the company: a tile coloured and striped from its name; null if unknown. */
	private static byte[] photo(String companyId, String name) throws IOException {
		boolean known = false;
		for (Fb f : data.feedback) {
			User u = userById(f.userId);
			known |= u != null && u.company.equals(companyId) && Arrays.asList(f.photos.split(",")).contains(name);
		}
		if (!known) {
			return null;
		}
		int h = name.hashCode();
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(h & 0xffffff));
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		for (int i = 0; i < (h >>> 28) + 1; i++) {
			g.fillRect(10 + i * 18, 10, 10, 100);
		}
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	/** AMap web API v3 geocode/regeo as its documentation gives it: the place nearest the form's location "lng,lat". */
	private static String regeo(String form) {
		// Only location is read. The key, radius, extensions and output parameters are ignored,
		// whereas AMap refuses a request without a valid key and can answer in XML, or add roads
		// and POIs with extensions=all. A missing or malformed location throws here, and handle
		// answers 500 in plain text where AMap answers JSON with status "0".
		String[] at = formFields(form).get("location").split(",");
		double lng = Double.parseDouble(at[0]), lat = Double.parseDouble(at[1]), k = Math.cos(Math.toRadians(lat));
		java.util.function.ToDoubleFunction<Place> metres = p -> Math.hypot(p.lat - lat, (p.lng - lng) * k) * 111320;
		// The nearest listed place is returned however far away it lies, whereas AMap searches
		// only within the radius, which is 1000 metres by default.
		Place p = java.util.Collections.min(data.places, java.util.Comparator.comparingDouble(metres));
		// extensions=base (the SDK's default) as documented: no roads list, the road is the street number's street
		Map<String, Object> street = Map.of("street", p.road, "number", "", "location", p.lng + "," + p.lat, "direction", "",
				"distance", String.format(Locale.US, "%.1f", metres.applyAsDouble(p)));
		Map<String, Object> regeocode = Map.of("formatted_address", p.province + p.city + p.district + p.township + p.road,
				"addressComponent", Map.of("country", "中国", "province", p.province, "city", p.city, "district", p.district, "township", p.township, "streetNumber", street));
		// The answer always carries status "1" and infocode "10000". Its addressComponent holds
		// only these names, without the adcode, citycode and other fields AMap adds.
		return GSON.toJson(Map.of("status", "1", "info", "OK", "infocode", "10000", "regeocode", regeocode));
	}

	// ---------------------------------------------------------------- HTTP

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		int code = 200;
		String type = "text/plain; charset=utf-8";
		byte[] out;
		try {
			if (path.endsWith("/CommonService/commonAPI")) {
				type = "x-application/hessian";
				out = hessian(COMMON, new ByteArrayInputStream(body));
			} else if (path.endsWith("/zsjtService/basicAPI")) {
				type = "x-application/hessian";
				out = hessian(BASIC, new ByteArrayInputStream(body));
			} else if (path.endsWith("/Service.asmx/GetInformation")) {
				String form = body.length > 0 ? new String(body, StandardCharsets.UTF_8) : String.valueOf(ex.getRequestURI().getRawQuery());
				type = "application/json; charset=utf-8";
				out = web(form).getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/v3/geocode/regeo")) {
				type = "application/json;charset=UTF-8";
				out = regeo(body.length > 0 ? new String(body, StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/zsjtService/zsjtnew.txt")) {
				out = versionFile().getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/" + data.update.apk)) {
				type = "application/vnd.android.package-archive";
				out = updatePackage();
			} else if (path.matches("/images/[^/]+/[^/]+")) {
				String[] p = path.split("/");
				out = photo(p[2], p[3]);
				type = "image/png";
			} else {
				out = null;
			}
			if (out == null) {
				code = 404;
				type = "text/plain; charset=utf-8";
				out = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			code = 500;
			type = "text/plain; charset=utf-8";
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
