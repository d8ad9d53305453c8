/*
 * Stand-in for the app's backend: the HTTP API behind constants/InterfaceConstants (accounts,
 * city/industry/company directory, the user's client lists, chat, feedback, version check, apk
 * download) and the pay page behind InterfaceConstants.getAlipayUrl. It runs on the JDK's
 * com.sun.net.httpserver with Gson, builds its directory from stubserver/seed.json and keeps every
 * write in memory. Billing is not available here: the pay page always answers unpaid.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in server. Start it with {@link #start(int)} (0 picks a free port) and point the app at
 * {@link #url()} through the System property "yellowpages.server".
 */
public class StubServer {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** Key and IV of utils/MCrypt, to read the encrypted page numbers. */
	private static final byte[] KEY = "yp.page.key.0016".getBytes(UTF8);
	private static final byte[] IV = "yp.page.iv..0016".getBytes(UTF8);
	private static final int PAGE_SIZE = 20;
	/** Pages a non-member may open. */
	private static final int FREE_PAGES = 4;
	private static final int MAX_SMS_PER_DAY = 3;

	private HttpServer mHttp;
	private ExecutorService mPool;
	private final SecureRandom mRandom = new SecureRandom();
	private int mSeq = 100;

	// directory, from the seed
	private final JsonArray mCities;
	private final Map<String, String> mCityNames = new LinkedHashMap<String, String>();
	private final String mDefaultCity;
	private final List<String[]> mIndustries = new ArrayList<String[]>();
	private final List<Company> mCompanies = new ArrayList<Company>();
	private final Map<Integer, Company> mCompanyById = new HashMap<Integer, Company>();
	private final Map<String, String> mVipCodes = new HashMap<String, String>();
	private final JsonObject mVersion;
	private final byte[] mApk;

	// accounts and user data
	private final Map<String, User> mAccounts = new HashMap<String, User>();
	private final Map<String, User> mTrials = new HashMap<String, User>();
	private final Map<String, User> mTokens = new HashMap<String, User>();
	private final Map<String, String> mSmsCodes = new HashMap<String, String>();
	private final Map<String, Integer> mSmsCount = new HashMap<String, Integer>();
	private final Map<Integer, byte[]> mImages = new HashMap<Integer, byte[]>();
	private final List<String> mFeedbacks = new ArrayList<String>();
	/** API paths that answer {"error":1} for now, for tests of the app's error handling. */
	public final Set<String> failing = ConcurrentHashMap.newKeySet();

	/** An account: a registered user keyed by mobile number, or a trial user keyed by device id. */
	static class User {
		String uid, username, password, name = "", company = "";
		boolean trial;
		final List<CityEntry> cities = new ArrayList<CityEntry>();
		final LinkedHashSet<Integer> favs = new LinkedHashSet<Integer>();
		final List<Rec> contacts = new ArrayList<Rec>();
		final List<Rec> remarks = new ArrayList<Rec>();
		final List<Rec> calls = new ArrayList<Rec>();
		final List<Rec> reminds = new ArrayList<Rec>();
		final List<Rec> chats = new ArrayList<Rec>();
		/** {localcity, industry, page}, newest first */
		final List<String[]> history = new ArrayList<String[]>();
	}

	/** A city of a user; paid cities carry the membership period (yyyy-MM-dd). */
	static class CityEntry {
		String code, start = "", end = "";
		boolean paid;
	}

	/**
	 * One user record. Contact: text=linkman; remark: text=remark; call: text=linkman; reminder:
	 * text=remark, time=alert time; chat: text=content, type 0 text/1 image, pos 0 service/1 user.
	 */
	static class Rec {
		int id, cid, type, pos;
		String text = "", tel = "";
		long time;
	}

	static class Company {
		int id;
		String city, trade, name, addr, email, intro, curl;
		final JsonArray links = new JsonArray();
	}

	private StubServer(JsonObject seed) throws IOException {
		mCities = seed.getAsJsonArray("cities");
		for (JsonElement e : mCities) {
			JsonObject c = e.getAsJsonObject();
			mCityNames.put(c.get("code").getAsString(), c.get("name").getAsString());
		}
		mDefaultCity = seed.get("default_city").getAsString();
		for (JsonElement e : seed.getAsJsonArray("vip_codes")) {
			mVipCodes.put(e.getAsJsonObject().get("code").getAsString(), e.getAsJsonObject().get("city").getAsString());
		}
		mVersion = seed.getAsJsonObject("version");
		generateCompanies(seed);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bo);
		// The download is a zip holding only a README.txt line with the seed version, sent with
		// the Android package content type; it is not an installable app package, so an install
		// step after downloading it cannot succeed.
		zip.putNextEntry(new ZipEntry("README.txt"));
		zip.write(("Stand-in package " + mVersion.get("version").getAsString() + " served by stubserver.").getBytes(UTF8));
		zip.closeEntry();
		zip.close();
		mApk = bo.toByteArray();
	}

	/** Builds the companies of every city and industry from the seed templates. */
	private void generateCompanies(JsonObject seed) {
		// The directory is synthetic. Every name, street address, email and contact number is
		// built from the seed word lists and arithmetic on the company id, so the same seed always
		// gives the same invented companies rather than real listings.
		JsonObject t = seed.getAsJsonObject("templates");
		String[] brands = strings(t.getAsJsonArray("brands")), surnames = strings(t.getAsJsonArray("surnames"));
		String[] titles = strings(t.getAsJsonArray("titles")), streets = strings(t.getAsJsonArray("streets"));
		int cid = seed.get("first_cid").getAsInt();
		for (JsonElement ie : seed.getAsJsonArray("industries")) {
			JsonObject ind = ie.getAsJsonObject();
			mIndustries.add(new String[] { ind.get("trade").getAsString(), ind.get("name").getAsString() });
		}
		for (Map.Entry<String, String> city : mCityNames.entrySet()) {
			for (JsonElement ie : seed.getAsJsonArray("industries")) {
				JsonObject ind = ie.getAsJsonObject();
				JsonObject counts = ind.getAsJsonObject("counts");
				int n = (counts.has(city.getKey()) ? counts.get(city.getKey()) : counts.get("*")).getAsInt();
				String[] words = strings(ind.getAsJsonArray("words"));
				for (int i = 0; i < n; i++, cid++) {
					Company c = new Company();
					c.id = cid;
					c.city = city.getKey();
					c.trade = ind.get("trade").getAsString();
					c.name = city.getValue() + brands[i % brands.length] + words[(i / brands.length) % words.length] + "有限公司";
					c.addr = city.getValue() + "市" + streets[cid % streets.length] + (cid % 300 + 1) + "号";
					c.email = "info" + cid + "@example.com";
					c.curl = i % 4 == 3 ? "" : "www.example.com/c" + cid;
					c.intro = i % 7 == 3 ? "" : "<p>" + c.name + "成立于" + (1990 + cid % 25) + "年，主营"
							+ ind.get("name").getAsString() + "相关产品与服务。</p>";
					c.links.add(link(surnames[cid % surnames.length] + titles[cid % titles.length],
							String.format("138%08d", (cid * 7919L) % 100000000L)));
					if (cid % 2 == 0) {
						c.links.add(link(surnames[(cid / 2) % surnames.length] + titles[(cid + 1) % titles.length],
								String.format("159%08d", (cid * 104729L) % 100000000L)));
					}
					mCompanies.add(c);
					mCompanyById.put(c.id, c);
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Java API (server life cycle and test hooks; none of the hooks is reachable over HTTP)

	/** Starts a server with the seed data on the given port (0 = a free port). */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(loadSeed());
		s.mHttp = HttpServer.create(new InetSocketAddress(port), 0);
		s.mPool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		s.mHttp.setExecutor(s.mPool);
		s.mHttp.createContext("/", s::handle);
		s.mHttp.start();
		return s;
	}

	public int port() {
		return mHttp.getAddress().getPort();
	}

	/** "http://localhost:PORT/", the value for the System property "yellowpages.server". */
	public String url() {
		return "http://localhost:" + port() + "/";
	}

	public void stop() {
		mHttp.stop(0);
		mPool.shutdownNow();
	}

	/** Test hook: the API path (e.g. "company/list") that fails with HTTP 500, or null. */
	public volatile String failPath;

	/** Test hook: marks the user (mobile number, or device id of a trial user) paid for a year in the city. */
	public synchronized void markPaid(String username, String cityCode) {
		markPaid(username, cityCode, addYears(date(System.currentTimeMillis()), 1));
	}

	/** Test hook: as markPaid, with the given last day (yyyy-MM-dd); a past day makes the membership expired. */
	public synchronized void markPaid(String username, String cityCode, String endDate) {
		User u = mAccounts.containsKey(username) ? mAccounts.get(username) : mTrials.get(username);
		if (u == null) {
			throw new IllegalArgumentException("no user " + username);
		}
		CityEntry e = entry(u, cityCode, true);
		e.paid = true;
		e.end = endDate;
		e.start = addYears(endDate, -1);
	}

	/** Test hook: the last SMS code sent to the mobile number (also printed to System.out), or null. */
	public synchronized String smsCode(String mobile) {
		return mSmsCodes.get(mobile);
	}

	/**
	 * Test hook: a customer-service message to the user. Returns the chat row as JSON, the payload a
	 * push would carry to the device.
	 */
	public synchronized String postServiceMessage(String username, String content) {
		User u = mAccounts.containsKey(username) ? mAccounts.get(username) : mTrials.get(username);
		if (u == null) {
			throw new IllegalArgumentException("no user " + username);
		}
		// Nothing is pushed to the device. The message is only stored as a service-side chat row
		// (pos 0), so the app sees it on its next chat/list, or when the caller delivers the
		// returned JSON itself.
		Rec r = chat(u, 0, 0, content);
		return chatRow(u, r).toString();
	}

	/** Feedback texts received, as "username|version|text". */
	public synchronized List<String> feedbacks() {
		return new ArrayList<String>(mFeedbacks);
	}

	/** Test hook: publishes an app version (UPDATE_VERSION) and an industry data version (also GET_INDUSTRIES com_version). */
	public synchronized void setVersion(String version, int dataVersion) {
		mVersion.addProperty("version", version);
		mVersion.addProperty("data_version", dataVersion);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stub server running at " + s.url() + " (run the app with -Dyellowpages.server=" + s.url() + ")");
	}

	/** The seed file, read from the project directory (where the tests and exec:java run). */
	private static JsonObject loadSeed() throws IOException {
		InputStream in = new FileInputStream("stubs/stubserver/seed.json");
		try {
			return JsonParser.parseReader(new InputStreamReader(in, UTF8)).getAsJsonObject();
		} finally {
			in.close();
		}
	}

	// ------------------------------------------------------------------------------------------
	// HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "localhost:" + port()) + "/";
			Map<String, String> p = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/")) {
				parseMultipart(body, type, p, files);
			} else {
				parseForm(new String(body, UTF8), p);
			}
			if (path.startsWith("download/") && path.endsWith(".apk")) {
				sendFile(ex, mApk, "application/vnd.android.package-archive");
				return;
			}
			if (path.startsWith("chat_image/")) {
				byte[] img;
				synchronized (this) {
					img = mImages.get(toInt(path.replaceAll("\\D", ""), -1));
				}
				if (img == null) {
					send(ex, 404, "text/plain", "not found".getBytes(UTF8));
				} else {
					sendFile(ex, img, "image/jpeg");
				}
				return;
			}
			if (path.equals("pay/alipay") || path.equals("pay_return/stop")) {
				send(ex, 200, "text/html; charset=utf-8", payPage(path, p, base).getBytes(UTF8));
				return;
			}
			if (path.equals(failPath)) {
				send(ex, 500, "text/plain", "failed".getBytes(UTF8));
				return;
			}
			JsonObject reply = api(path, p, files, base);
			if (reply == null) {
				send(ex, 404, "text/plain", "not found".getBytes(UTF8));
				return;
			}
			System.out.println("[stubserver] " + path + " -> error " + reply.get("error"));
			send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(UTF8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A download with Content-Length; a "Range: bytes=N-" request gets 206, or 416 past the end. */
	private static void sendFile(HttpExchange ex, byte[] data, String type) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-\\d*")) {
			int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			if (from >= data.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				ex.sendResponseHeaders(416, -1);
				ex.close();
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(206, data.length - from);
			OutputStream out = ex.getResponseBody();
			out.write(data, from, data.length - from);
			out.close();
			return;
		}
		send(ex, 200, type, data);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bo.write(buf, 0, n);
		}
		return bo.toByteArray();
	}

	/** application/x-www-form-urlencoded (UTF-8) pairs, also used for query strings. */
	private static void parseForm(String form, Map<String, String> p) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty()) {
				continue;
			}
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** multipart/form-data: text parts go to p (UTF-8), file parts to files. */
	private static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!bm.find()) {
			return;
		}
		byte[] delim = ("--" + bm.group(1)).getBytes(UTF8);
		byte[] blank = "\r\n\r\n".getBytes(UTF8);
		int i = indexOf(body, delim, 0);
		while (i >= 0) {
			int start = i + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			int head = indexOf(body, blank, start);
			if (next < 0 || head < 0 || head > next) {
				break;
			}
			String headers = new String(body, start, head - start, UTF8);
			byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
			String name = attr(headers, "name"), fileName = attr(headers, "filename");
			if (name != null) {
				if (fileName != null) {
					files.put(name, data);
				} else {
					p.put(name, new String(data, UTF8));
				}
			}
			i = next;
		}
	}

	private static String attr(String headers, String key) {
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------------------------------
	// API

	/** The JSON reply for an API path, or null for an unknown path. */
	private synchronized JsonObject api(String path, Map<String, String> p, Map<String, byte[]> files, String base) {
		User u = mTokens.get(s(p, "token"));
		String city = s(p, "localcity");
		if (failing.contains(path)) {
			return err(1);
		}
		switch (path) {
		// ---- accounts
		case "user/login": {
			User a = mAccounts.get(s(p, "username"));
			if (a == null || !a.password.equals(s(p, "password"))) {
				return err(1);
			}
			return userReply(a, newToken(a));
		}
		case "user/register":
			return register(p);
		case "user/logout":
			if (u == null) {
				return err(100);
			}
			mTokens.remove(s(p, "token"));
			return err(0);
		case "user/alt_password":
			if (u == null) {
				return err(100);
			}
			if (u.password == null || !u.password.equals(s(p, "old_pwd"))) {
				return err(1);
			}
			if (s(p, "new_pwd").length() < 6) {
				return err(2);
			}
			u.password = s(p, "new_pwd");
			return err(0);
		case "user/identify_code": {
			String mobile = s(p, "mobile");
			if (!mAccounts.containsKey(mobile)) {
				return err(2);
			}
			String key = mobile + "|" + date(System.currentTimeMillis());
			int sent = mSmsCount.containsKey(key) ? mSmsCount.get(key) : 0;
			if (sent >= MAX_SMS_PER_DAY) {
				return err(1);
			}
			mSmsCount.put(key, sent + 1);
			String code = String.format("%06d", mRandom.nextInt(1000000));
			mSmsCodes.put(mobile, code);
			// No SMS is sent. The code only goes to standard output and to the smsCode hook, so a
			// test has to read it from there.
			System.out.println("[stubserver] SMS to " + mobile + ": 您的验证码是" + code);
			return err(0);
		}
		case "user/get_password": {
			String mobile = s(p, "username");
			User a = mAccounts.get(mobile);
			if (a == null) {
				return err(3);
			}
			if (s(p, "code").isEmpty() || !s(p, "code").equals(mSmsCodes.get(mobile))) {
				return err(2);
			}
			if (s(p, "password").length() < 6) {
				return err(1);
			}
			mSmsCodes.remove(mobile);
			a.password = s(p, "password");
			return err(0);
		}
		case "user/alt_info":
			if (u == null) {
				return err(1);
			}
			if (p.containsKey("name")) {
				u.name = s(p, "name");
			}
			if (p.containsKey("company")) {
				u.company = s(p, "company");
			}
			return err(0);
		case "user/base_info":
			return u == null ? err(100) : userReply(u, null);
		case "user/verify_code": {
			if (u == null) {
				return err(100);
			}
			String code = s(p, "vip_code"), codeCity = mVipCodes.get(code);
			if (codeCity == null) {
				return err(1);
			}
			mVipCodes.remove(code);
			CityEntry e = entry(u, codeCity, true);
			String today = date(System.currentTimeMillis());
			if (!e.paid || e.end.compareTo(today) < 0) {
				e.start = today;
				e.end = today;
			}
			e.paid = true;
			e.end = addYears(e.end, 1);
			JsonObject r = cityJson(u, e);
			r.addProperty("error", 0);
			return r;
		}
		// ---- cities, industries, history
		case "city/list": {
			JsonObject r = new JsonObject();
			r.add("data", mCities.deepCopy());
			r.addProperty("error", 0);
			return r;
		}
		case "city/add_scan":
			if (u == null || city.isEmpty()) {
				return err(1);
			}
			entry(u, city, false);
			return err(0);
		case "industry/list": {
			JsonObject r = listReply(mCityNames.containsKey(city) ? 0 : 1);
			r.addProperty("com_version", mVersion.get("data_version").getAsInt());
			r.addProperty("alltotal", companies(city, null, null).size());
			for (String[] ind : mIndustries) {
				int total = companies(city, ind[0], null).size();
				if (total > 0) {
					r.getAsJsonArray("data").add(obj("trade", ind[0], "name", ind[1], "total", "" + total, "current", "1"));
				}
			}
			return r;
		}
		case "history/list": {
			if (u == null) {
				return listReply(1);
			}
			JsonObject r = listReply(0);
			for (String[] h : u.history) {
				if (city.isEmpty() || city.equals(h[0])) {
					r.getAsJsonArray("data").add(obj("localcity", h[0], "industry", h[1], "page", h[2]));
				}
			}
			return r;
		}
		case "history/del":
			if (u == null) {
				return err(1);
			}
			for (Iterator<String[]> it = u.history.iterator(); it.hasNext();) {
				String[] h = it.next();
				if (h[1].equals(s(p, "industry")) && (city.isEmpty() || city.equals(h[0]))) {
					it.remove();
				}
			}
			return err(0);
		// ---- companies
		case "company/list": {
			if (u == null) {
				return err(100);
			}
			int page = page(s(p, "page"));
			if (page > FREE_PAGES) {
				int member = membership(u, city);
				if (member != 2) {
					return err(member == 3 ? 111 : 110);
				}
			}
			boolean industryMode = "2".equals(s(p, "type"));
			List<Company> list = industryMode ? companies(city, s(p, "industry"), null) : companies(city, null, s(p, "keyword"));
			if (industryMode && !s(p, "industry").isEmpty()) {
				remember(u, city, s(p, "industry"), page);
			}
			return pageReply(u, list, page);
		}
		case "company/name_search": {
			if (u == null) {
				return err(100);
			}
			JsonObject r = listReply(0);
			if (!s(p, "keyword").isEmpty()) {
				for (Company c : companies(city, null, s(p, "keyword"))) {
					if (r.getAsJsonArray("data").size() < PAGE_SIZE) {
						r.getAsJsonArray("data").add(obj("id", "" + c.id, "name", c.name));
					}
				}
			}
			return r;
		}
		case "company/detail": {
			if (u == null) {
				return err(100);
			}
			Company c = mCompanyById.get(toInt(s(p, "cid"), -1));
			if (c == null) {
				return err(1);
			}
			JsonObject r = err(0);
			r.add("info", detail(u, c));
			return r;
		}
		// ---- client lists
		case "client/favorite_list": {
			if (u == null) {
				return err(100);
			}
			List<Company> list = new ArrayList<Company>();
			for (Integer cid : u.favs) {
				if (inCity(mCompanyById.get(cid), city)) {
					list.add(0, mCompanyById.get(cid));
				}
			}
			return pageReply(u, list, page(s(p, "page")));
		}
		case "client/linked_list":
			return u == null ? err(100) : pageReply(u, linked(u, city, toInt(s(p, "type"), 1)), page(s(p, "page")));
		case "client/to_link_list":
			return u == null ? err(100) : pageReply(u, toLink(u, city, toInt(s(p, "type"), 1)), page(s(p, "page")));
		// ---- per-company operations
		case "client/collect": {
			Company c = mCompanyById.get(toInt(s(p, "cid"), -1));
			if (u == null) {
				return err(100);
			}
			if (c == null) {
				return err(1);
			}
			if ("add".equals(s(p, "act"))) {
				u.favs.add(c.id);
			} else if ("del".equals(s(p, "act"))) {
				u.favs.remove(c.id);
			} else {
				return err(1);
			}
			return err(0);
		}
		case "client/mobile": {
			if (u == null) {
				return err(100);
			}
			if ("del".equals(s(p, "act"))) {
				return err(remove(u.contacts, toInt(s(p, "id"), -1)) ? 0 : 1);
			}
			Company c = mCompanyById.get(toInt(s(p, "cid"), -1));
			if (!"add".equals(s(p, "act")) || c == null || s(p, "mobile").isEmpty()) {
				return err(1);
			}
			Rec r = rec(u.contacts, c.id, s(p, "linkman"), s(p, "mobile"), System.currentTimeMillis());
			JsonObject reply = err(0);
			reply.addProperty("id", r.id);
			return reply;
		}
		case "client/remark": {
			if (u == null) {
				return err(100);
			}
			Company c = mCompanyById.get(toInt(s(p, "cid"), -1));
			if (c == null || s(p, "remark").isEmpty()) {
				return err(1);
			}
			Rec r = rec(u.remarks, c.id, s(p, "remark"), "", System.currentTimeMillis());
			JsonObject reply = err(0);
			reply.addProperty("id", r.id);
			reply.addProperty("ctime", time(r.time));
			return reply;
		}
		case "client/called": {
			Company c = mCompanyById.get(toInt(s(p, "cid"), -1));
			if (u == null || c == null) {
				return err(1);
			}
			Rec r = rec(u.calls, c.id, s(p, "linkman"), s(p, "mobile"), System.currentTimeMillis());
			JsonObject reply = err(0);
			reply.addProperty("lastLinkTime", "" + r.time / 1000);
			return reply;
		}
		case "client/remind": {
			if (u == null) {
				return err(100);
			}
			Company c = mCompanyById.get(toInt(s(p, "cid"), -1));
			long at = parseTime(s(p, "alertTime"));
			if (c == null || at < 0) {
				return err(1);
			}
			JsonObject reply = err(0);
			reply.addProperty("id", rec(u.reminds, c.id, s(p, "remark"), "", at).id);
			return reply;
		}
		case "client/remind_list": {
			if (u == null) {
				return listReply(1);
			}
			JsonObject r = listReply(0);
			for (Rec m : u.reminds) {
				r.getAsJsonArray("data").add(obj("id", m.id, "cid", "" + m.cid, "name", mCompanyById.get(m.cid).name,
						"remark", m.text, "alertTime", time(m.time)));
			}
			return r;
		}
		// ---- chat, feedback, version
		case "chat/list": {
			if (u == null) {
				return err(100);
			}
			int held = Math.max(0, toInt(s(p, "limit"), 0));
			int end = Math.max(0, u.chats.size() - held);
			JsonObject r = listReply(0);
			r.addProperty("count", u.chats.size());
			for (Rec m : u.chats.subList(Math.max(0, end - PAGE_SIZE), end)) {
				r.getAsJsonArray("data").add(chatRow(u, m));
			}
			return r;
		}
		case "chat/send": {
			if (u == null) {
				return err(100);
			}
			boolean image = "1".equals(s(p, "type"));
			if (image ? !files.containsKey("file") : s(p, "content").isEmpty()) {
				return err(1);
			}
			Rec m = chat(u, image ? 1 : 0, 1, s(p, "content"));
			String imageUrl = "";
			if (image) {
				mImages.put(m.id, files.get("file"));
				m.text = imageUrl = base + "chat_image/" + m.id + ".jpg";
			}
			JsonObject r = err(0);
			r.addProperty("message_id", m.id);
			r.addProperty("date", time(m.time));
			r.addProperty("content", m.text);
			r.addProperty("imageurl", imageUrl);
			return r;
		}
		case "feedback":
			if (s(p, "feedback").trim().isEmpty()) {
				return err(1);
			}
			mFeedbacks.add(s(p, "username") + "|" + s(p, "version") + "|" + s(p, "feedback"));
			System.out.println("[stubserver] feedback from " + s(p, "username") + ": " + s(p, "feedback"));
			return err(0);
		case "version/update": {
			String version = mVersion.get("version").getAsString();
			int dataVersion = mVersion.get("data_version").getAsInt();
			JsonObject r = obj("error", 0, "version", version, "url", base + "download/yellowpages_" + version + ".apk",
					"remark", mVersion.get("remark").getAsString(), "com_version", dataVersion, "dataVersion", dataVersion);
			r.addProperty("alltotal", companies(city.isEmpty() ? mDefaultCity : city, null, null).size());
			return r;
		}
		default:
			return null;
		}
	}

	private JsonObject register(Map<String, String> p) {
		String city = s(p, "localcity"), imei = s(p, "imei");
		if ("1".equals(s(p, "is_see"))) {
			// 试用: one trial account per device
			User u = mTrials.get(imei);
			if (u == null) {
				u = newUser(true, imei);
				mTrials.put(imei, u);
				entry(u, city.isEmpty() ? mDefaultCity : city, false);
			}
			return userReply(u, newToken(u));
		}
		String username = s(p, "username");
		if (mAccounts.containsKey(username)) {
			return err(1);
		}
		if (username.isEmpty() || s(p, "password").length() < 6 || city.isEmpty()) {
			return err(2);
		}
		// a trial user of this device becomes the new account and keeps its data
		User u = p.containsKey("name") || p.containsKey("company") ? mTrials.remove(imei) : null;
		if (u == null) {
			u = newUser(false, username);
		}
		u.trial = false;
		u.username = username;
		u.password = s(p, "password");
		if (p.containsKey("name")) {
			u.name = s(p, "name");
		}
		if (p.containsKey("company")) {
			u.company = s(p, "company");
		}
		for (Iterator<CityEntry> it = u.cities.iterator(); it.hasNext();) {
			if (!it.next().paid) {
				it.remove();
			}
		}
		entry(u, city, false);
		mAccounts.put(username, u);
		return userReply(u, newToken(u));
	}

	// ------------------------------------------------------------------------------------------
	// model helpers

	private User newUser(boolean trial, String username) {
		User u = new User();
		u.uid = "" + (100000 + ++mSeq);
		u.trial = trial;
		u.username = username;
		return u;
	}

	private String newToken(User u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, u);
		return token;
	}

	/** The user's entry for the city, added (first if paid, else last) when missing. */
	private CityEntry entry(User u, String code, boolean paid) {
		for (CityEntry e : u.cities) {
			if (e.code.equals(code)) {
				return e;
			}
		}
		CityEntry e = new CityEntry();
		e.code = code;
		u.cities.add(paid ? 0 : u.cities.size(), e);
		return e;
	}

	/** 2 = member of the city, 3 = membership ended, 0 = none. */
	private int membership(User u, String city) {
		for (CityEntry e : u.cities) {
			if (e.paid && e.code.equals(city)) {
				return e.end.compareTo(date(System.currentTimeMillis())) >= 0 ? 2 : 3;
			}
		}
		return 0;
	}

	/** User type: "0" trial, "1" registered, "2" member, "3" membership ended. */
	private String userType(User u) {
		String type = u.trial ? "0" : "1";
		for (CityEntry e : u.cities) {
			int m = membership(u, e.code);
			if (m == 2) {
				return "2";
			}
			if (m == 3) {
				type = "3";
			}
		}
		return type;
	}

	private JsonObject cityJson(User u, CityEntry e) {
		int type = e.paid ? membership(u, e.code) : u.trial ? 0 : 1;
		String name = mCityNames.containsKey(e.code) ? mCityNames.get(e.code) : "其他";
		return obj("localcity", e.code, "name", name, "type", type, "startDate", e.start, "endDate", e.end);
	}

	/** The user object (city is a string holding a JSON array), with the token when given. */
	private JsonObject userReply(User u, String token) {
		JsonArray cities = new JsonArray();
		String expiry = "";
		for (CityEntry e : u.cities) {
			cities.add(cityJson(u, e));
			if (e.paid && e.end.compareTo(expiry) > 0) {
				expiry = e.end;
			}
		}
		JsonObject r = obj("error", 0, "uid", u.uid, "username", u.username, "expiryDate", expiry, "type", userType(u),
				"name", u.name, "company", u.company, "city", cities.toString());
		if (token != null) {
			r.addProperty("token", token);
		}
		return r;
	}

	/** Companies of the city (all cities when empty), of the industry and/or with the keyword in the name. */
	private List<Company> companies(String city, String trade, String keyword) {
		List<Company> list = new ArrayList<Company>();
		for (Company c : mCompanies) {
			if (inCity(c, city) && (trade == null || c.trade.equals(trade))
					&& (keyword == null || c.name.contains(keyword))) {
				list.add(c);
			}
		}
		return list;
	}

	private static boolean inCity(Company c, String city) {
		return city.isEmpty() || c.city.equals(city);
	}

	private void remember(User u, String city, String trade, int page) {
		for (Iterator<String[]> it = u.history.iterator(); it.hasNext();) {
			String[] h = it.next();
			if (h[0].equals(city) && h[1].equals(trade)) {
				it.remove();
			}
		}
		u.history.add(0, new String[] { city, trade, "" + page });
	}

	/** Called companies by last call: 1 today, 2 yesterday, 3 earlier in the last 7 days; newest first. */
	private List<Company> linked(User u, String city, int type) {
		long from = type == 1 ? day(0) : type == 2 ? day(-1) : day(-6);
		long to = type == 1 ? day(1) : type == 2 ? day(0) : day(-1);
		final Map<Company, Long> last = new HashMap<Company, Long>();
		for (Rec r : u.calls) {
			last.put(mCompanyById.get(r.cid), r.time);
		}
		List<Company> list = new ArrayList<Company>();
		for (Map.Entry<Company, Long> e : last.entrySet()) {
			if (inCity(e.getKey(), city) && e.getValue() >= from && e.getValue() < to) {
				list.add(e.getKey());
			}
		}
		list.sort((a, b) -> last.get(b).compareTo(last.get(a)));
		return list;
	}

	/** Companies with a reminder due 1 today or 2 tomorrow, by alert time. */
	private List<Company> toLink(User u, String city, int type) {
		long from = day(type == 2 ? 1 : 0), to = day(type == 2 ? 2 : 1);
		List<Rec> due = new ArrayList<Rec>(u.reminds);
		due.sort((a, b) -> Long.compare(a.time, b.time));
		List<Company> list = new ArrayList<Company>();
		for (Rec r : due) {
			Company c = mCompanyById.get(r.cid);
			if (r.time >= from && r.time < to && inCity(c, city) && !list.contains(c)) {
				list.add(c);
			}
		}
		return list;
	}

	private Rec rec(List<Rec> list, int cid, String text, String tel, long time) {
		Rec r = new Rec();
		r.id = ++mSeq;
		r.cid = cid;
		r.text = text;
		r.tel = tel;
		r.time = time;
		list.add(r);
		return r;
	}

	private Rec chat(User u, int type, int pos, String content) {
		Rec r = rec(u.chats, 0, content, "", System.currentTimeMillis());
		r.type = type;
		r.pos = pos;
		return r;
	}

	private static boolean remove(List<Rec> list, int id) {
		for (Iterator<Rec> it = list.iterator(); it.hasNext();) {
			if (it.next().id == id) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	/** The user's latest call to the company (to the number when tel is given), or null. */
	private static Rec lastCall(User u, int cid, String tel) {
		Rec last = null;
		for (Rec r : u.calls) {
			if (r.cid == cid && (tel == null || tel.equals(r.tel))) {
				last = r;
			}
		}
		return last;
	}

	// ------------------------------------------------------------------------------------------
	// reply builders

	/** A company list row. */
	private JsonObject row(User u, Company c) {
		JsonArray userLinks = new JsonArray();
		Rec note = null;
		for (Rec r : u.contacts) {
			if (r.cid == c.id) {
				userLinks.add(obj("id", r.id, "linkman", r.text, "tel", r.tel));
			}
		}
		for (Rec r : u.remarks) {
			if (r.cid == c.id) {
				note = r;
			}
		}
		Rec call = lastCall(u, c.id, null);
		JsonObject o = obj("cid", c.id, "id", c.id, "name", c.name, "com_link", c.links.deepCopy(), "user_link", userLinks,
				"city", toInt(c.city, 0), "is_fav", u.favs.contains(c.id) ? 1 : 0, "is_link", call == null ? 0 : 1);
		o.addProperty("lastLinkTime", call == null ? "" : time(call.time));
		o.addProperty("remark", note == null ? "" : note.text);
		return o;
	}

	/** GET_COMPANT_DETAIL info; contact times in Unix seconds, notes newest first. */
	private JsonObject detail(User u, Company c) {
		JsonArray userLinks = new JsonArray(), comLinks = new JsonArray(), notes = new JsonArray();
		for (Rec r : u.contacts) {
			if (r.cid == c.id) {
				userLinks.add(obj("id", r.id, "linkman", r.text, "tel", r.tel, "lastLinkTime", seconds(lastCall(u, c.id, r.tel))));
			}
		}
		for (JsonElement e : c.links) {
			JsonObject l = e.getAsJsonObject().deepCopy();
			l.addProperty("lastLinkTime", seconds(lastCall(u, c.id, l.get("tel").getAsString())));
			comLinks.add(l);
		}
		for (int i = u.remarks.size() - 1; i >= 0; i--) {
			Rec r = u.remarks.get(i);
			if (r.cid == c.id) {
				notes.add(obj("id", r.id, "remark", r.text, "ctime", time(r.time)));
			}
		}
		Rec call = lastCall(u, c.id, null);
		return obj("id", c.id, "name", c.name, "trade", c.trade, "addr", c.addr, "email", c.email,
				"user_link", obj("total", userLinks.size(), "data", userLinks), "com_link", comLinks,
				"notes", obj("total", notes.size(), "data", notes), "intro", c.intro, "curl", c.curl,
				"is_fav", u.favs.contains(c.id) ? 1 : 0, "lastLinkDate", call == null ? "" : time(call.time));
	}

	private JsonObject chatRow(User u, Rec m) {
		return obj("id", m.id, "content", m.text, "type", m.type, "position", m.pos, "timeline", time(m.time),
				"sendState", 1, "uid", u.uid, "read", 0);
	}

	/** {"error":0,"total":n,"data":[page rows]}, 20 rows a page. */
	private JsonObject pageReply(User u, List<Company> list, int page) {
		JsonObject r = listReply(0);
		r.addProperty("total", list.size());
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
			r.getAsJsonArray("data").add(row(u, list.get(i)));
		}
		return r;
	}

	private static JsonObject err(int code) {
		return obj("error", code);
	}

	private static JsonObject listReply(int code) {
		return obj("error", code, "data", new JsonArray());
	}

	private static JsonObject link(String linkman, String tel) {
		return obj("linkman", linkman, "tel", tel);
	}

	/** A JSON object from key/value pairs (String, Number or JsonElement values). */
	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement) {
				o.add((String) kv[i], (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty((String) kv[i], (Number) v);
			} else {
				o.addProperty((String) kv[i], String.valueOf(v));
			}
		}
		return o;
	}

	// ------------------------------------------------------------------------------------------
	// pay page (billing stand-in: never paid)

	private synchronized String payPage(String path, Map<String, String> p, String base) {
		if (path.equals("pay_return/stop")) {
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>支付</title></head><body><p>支付已取消。</p></body></html>";
		}
		// The page only echoes the order fields, shows a fixed unpaid status and gives a cancel
		// link. No request here marks a city paid, so a membership comes only from
		// user/verify_code or the markPaid hooks.
		User u = mTokens.get(s(p, "token"));
		String city = mCityNames.containsKey(s(p, "city")) ? mCityNames.get(s(p, "city")) : s(p, "city");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>支付</title></head><body>"
				+ "<h3>会员缴费</h3>"
				+ "<p>账号：" + esc(u == null ? "未登录" : u.username) + "</p>"
				+ "<p>城市：" + esc(city) + "　单价：" + esc(s(p, "price")) + "元　人数：" + esc(s(p, "quantity"))
				+ "　合计：" + esc(s(p, "total")) + "元</p>"
				+ "<p id=\"status\">在线支付暂不可用，订单状态：未支付。</p>"
				+ "<p><a id=\"cancel\" href=\"" + base + "pay_return/stop\">返回</a></p>"
				+ "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ------------------------------------------------------------------------------------------
	// small utilities

	private static String s(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String[] strings(JsonArray a) {
		String[] r = new String[a.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = a.get(i).getAsString();
		}
		return r;
	}

	/** The 1-based page from utils/MCrypt hex (AES/CBC, zero padding); absent or unreadable gives 1. */
	private static int page(String hex) {
		try {
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			return Math.max(1, Integer.parseInt(new String(cipher.doFinal(data), UTF8).replace("\0", "").trim()));
		} catch (Exception e) {
			return 1;
		}
	}

	/** Alert time as "yyyy-MM-dd HH:mm:ss" (RemindEntity's form); -1 when unreadable. */
	private static long parseTime(String s) {
		try {
			return fmt("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	/** The server keeps China time (GMT+8), as the app's reminder times are. */
	private static final TimeZone CHINA = TimeZone.getTimeZone("GMT+8");

	private static SimpleDateFormat fmt(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(CHINA);
		return f;
	}

	private static String time(long ms) {
		return fmt("yyyy-MM-dd HH:mm:ss").format(ms);
	}

	private static String date(long ms) {
		return fmt("yyyy-MM-dd").format(ms);
	}

	private static String seconds(Rec call) {
		return call == null ? "" : "" + call.time / 1000;
	}

	private static String addYears(String date, int years) {
		try {
			Calendar c = Calendar.getInstance(CHINA);
			c.setTime(fmt("yyyy-MM-dd").parse(date));
			c.add(Calendar.YEAR, years);
			return date(c.getTimeInMillis());
		} catch (ParseException e) {
			return date;
		}
	}

	/** Midnight in China time, offset days from today. */
	private static long day(int offset) {
		Calendar c = Calendar.getInstance(CHINA);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, offset);
		return c.getTimeInMillis();
	}
}
