// Stand-in of the app's backend: one HTTPS API for all its host names, routed by path, state in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
	static final String STORE = "stubs/server/server.p12", FILES_HOST = "https://dc.backend.example";

	static class Reg { String token, code, cc; boolean trusted, verified; }
	static class User { String msisdn, token, cc, regid = "", picture = ""; Set<String> contacts = new LinkedHashSet<String>(); }

	static HttpsServer server;
	static ExecutorService pool;
	static SecureRandom rnd = new SecureRandom();
	static String line;
	static int seq;
	static Map<String, Reg> regs;
	static Map<String, User> users;
	static Map<String, String> sms, calls;
	static Set<String> callsAsked;
	static Map<String, List<Map<String, String>>> pushes;
	static Map<String, Object[]> web; // path -> {content type, bytes}
	static Map<Integer, Set<String>> posts; // cid -> author and recipients
	static Map<Integer, Object[]> pending; // nid -> {user, "feed" or "comments", JSON}
	static Map<String, JSONObject> sent; // user + uuid -> reply

	public static synchronized void start() throws Exception {
		regs = new HashMap<String, Reg>(); users = new HashMap<String, User>(); sms = new HashMap<String, String>();
		calls = new HashMap<String, String>(); callsAsked = new LinkedHashSet<String>(); pushes = new HashMap<String, List<Map<String, String>>>();
		web = new HashMap<String, Object[]>(); posts = new HashMap<Integer, Set<String>>();
		pending = new LinkedHashMap<Integer, Object[]>(); sent = new HashMap<String, JSONObject>();
		line = "1" + digits(9);
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(STORE);
		ks.load(in, pw);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(pool = Executors.newCachedThreadPool());
		server.createContext("/", Backend::exchange);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
		}
		server = null;
	}

	// What the phone network and the push service deliver
	public static synchronized String smsCode(String number) { return sms.get(number); }

	public static synchronized String callingFrom(String number) { return calls.get(number); }
	public static synchronized boolean callAsked(String number) { return callsAsked.contains(number); }

	public static synchronized List<Map<String, String>> takePushes(String number) {
		List<Map<String, String>> l = pushes.remove(number);
		return l == null ? new ArrayList<Map<String, String>>() : l;
	}

	// A page (or image) of the web, served on every host name at this path
	public static synchronized void serve(String path, String type, byte[] body) { web.put(path, new Object[]{type, body}); }

	static void exchange(HttpExchange ex) {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Object[] r;
			try {
				r = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Content-Type"), body);
			} catch (Exception e) {
				e.printStackTrace();
				r = error(400);
			}
			byte[] out = (byte[]) r[2];
			ex.getResponseHeaders().set("Content-Type", (String) r[1]);
			ex.sendResponseHeaders((Integer) r[0], out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ex.close();
	}

	static synchronized Object[] answer(String method, String path, String type, byte[] body) throws Exception {
		if (method.equals("GET")) {
			Object[] f = web.get(path);
			return f == null ? error(404) : new Object[]{200, f[0], f[1]};
		}
		List<String> p = new ArrayList<String>();
		for (String s : path.split("/"))
			if (!s.isEmpty())
				p.add(s);
		if (p.size() < 3)
			return error(404);
		Map<String, String> f = new HashMap<String, String>();
		Map<String, Object[]> files = new LinkedHashMap<String, Object[]>();
		parse(type, body, f, files);
		String route = p.get(0) + "/" + p.get(1), n = p.get(2);
		if (route.equals("users/create"))
			return create(n, f);
		if (route.equals("users/process") && p.size() > 3) {
			Reg r = regs.get(p.get(3));
			if (r == null || !r.token.equals(f.get("token")))
				return error(401);
			calls.put(p.get(3), line);
			callsAsked.add(p.get(3));
			return ok(new JSONObject());
		}
		User u = users.get(n);
		if (u == null || !u.token.equals(f.get("token")))
			return error(401);
		if (route.equals("users/update")) {
			if (f.containsKey("gcm_regid"))
				u.regid = f.get("gcm_regid");
			if (files.containsKey("uploaded_file")) {
				u.picture = store(files.get("uploaded_file"));
				for (User o : users.values())
					for (String raw : o.contacts)
						if (o != u && norm(o, raw).equals(n))
							push(o, "contact_update", "msisdns", entries(raw, u).toString());
			}
			return ok(new JSONObject());
		}
		if (route.equals("contacts/create")) {
			u.contacts.add(f.get("contact_msisdn"));
			return ok(contact(u, f.get("contact_msisdn")));
		}
		if (route.equals("contacts/update")) {
			if (!u.contacts.remove(entry(u, f.get("omsisdn"))))
				return error(404);
			u.contacts.add(f.get("nmsisdn"));
			return ok(contact(u, f.get("nmsisdn")));
		}
		if (route.equals("contacts/delete") || route.equals("contacts/confirm")) {
			String raw = entry(u, f.containsKey("contact_msisdn") ? f.get("contact_msisdn") : f.get("msisdn"));
			if (raw == null)
				return error(404);
			if (route.endsWith("delete"))
				u.contacts.remove(raw);
			return ok(new JSONObject());
		}
		if (route.equals("notifications/confirm") && p.size() > 3) {
			Object[] note = pending.get(Integer.valueOf(p.get(3)));
			if (note == null || !note[0].equals(n))
				return error(404);
			pending.remove(Integer.valueOf(p.get(3)));
			return ok(new JSONObject());
		}
		if (route.equals("posts/getall")) {
			JSONObject all = new JSONObject().put("feed", new JSONArray()).put("comments", new JSONArray());
			for (Iterator<Object[]> it = pending.values().iterator(); it.hasNext();) {
				Object[] note = it.next();
				if (note[0].equals(n)) {
					all.getJSONArray((String) note[1]).put(note[2]);
					it.remove();
				}
			}
			JSONArray contacts = new JSONArray();
			for (String raw : u.contacts) {
				User c = users.get(norm(u, raw));
				if (c != null)
					contacts.put(entries(raw, c).get(0));
			}
			return ok(all.put("contacts", contacts));
		}
		String key = n + " " + f.get("uuid");
		if (f.get("uuid") != null && sent.containsKey(key))
			return ok(sent.get(key));
		long ts = System.currentTimeMillis() / 1000;
		JSONObject reply = new JSONObject().put("ts", ts);
		if (route.equals("posts/create")) {
			Set<String> members = new LinkedHashSet<String>();
			members.add(n);
			JSONArray to = new JSONObject(f.get("json_permi")).getJSONArray("msisdns");
			for (int i = 0; i < to.length(); i++)
				members.add(to.getString(i));
			int cid = ++seq;
			posts.put(cid, members);
			JSONArray images = new JSONArray();
			for (Map.Entry<String, Object[]> e : files.entrySet())
				if (e.getKey().equals("uploaded_file") || e.getKey().equals("snapshot") || e.getKey().startsWith("images"))
					images.put(store(e.getValue()));
			JSONObject post = new JSONObject().put("cid", cid).put("msisdn", n).put("text", f.containsKey("text") ? f.get("text") : "")
					.put("ts", ts).put("json_permission", f.get("json_permi")).put("img_url", images.length() > 0 ? images : "")
					.put("vid_url", file(files, "uploaded_vfile")).put("audio_url", file(files, "uploaded_afile"));
			deliver(members, n, "NEW_POST", "post", "feed", post);
			reply.put("cid", cid);
		} else if (route.equals("comments/create") && p.size() > 3) {
			Set<String> members = posts.get(Integer.valueOf(p.get(3)));
			if (members == null)
				return error(404);
			if (!members.contains(n))
				return error(403);
			boolean sound = "true".equals(f.get("sound_enabled"));
			JSONObject comment = new JSONObject().put("cid", Integer.valueOf(p.get(3))).put("bid", ++seq).put("comment_msisdn", n)
					.put("text", f.containsKey("text") ? f.get("text") : "").put("ts", ts).put("sound_enabled", sound)
					.put("img_url", file(files, "uploaded_file")).put("audio_url", file(files, "uploaded_afile"));
			deliver(members, n, sound ? "sound_sticker" : "NEW_COMMENT", "COMMENT", "comments", comment);
		} else
			return error(404);
		if (f.get("uuid") != null)
			sent.put(key, reply);
		return ok(reply);
	}

	static Object[] create(String n, Map<String, String> f) throws Exception {
		Reg r = regs.get(n);
		if (f.containsKey("actv-user")) {
			if (r == null || !f.containsKey("fs")) {
				r = new Reg();
				r.token = Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong());
				r.code = digits(4);
				r.cc = f.get("country_code");
				regs.put(n, r);
				calls.remove(n);
			}
			if (f.containsKey("ss")) {
				r.trusted = true;
				return json(201, new JSONObject().put("token", r.token));
			}
			sms.put(n, r.code);
			if (!f.containsKey("fs"))
				calls.put(n, line);
			return ok(new JSONObject().put("token", r.token).put("calling-from", line));
		}
		if (r == null || !r.token.equals(f.get("token")))
			return error(401);
		if (f.containsKey("verify-user")) {
			if (f.containsKey("ss") ? !r.trusted && !calls.containsKey(n) : !r.code.equals(f.get("reg_code")))
				return error(403);
			r.verified = true;
			return ok(new JSONObject());
		}
		if (!f.containsKey("perm-user") || !r.verified)
			return error(403);
		regs.remove(n);
		User u = users.get(n);
		boolean joined = u == null;
		if (joined) {
			u = new User();
			u.msisdn = n;
			users.put(n, u);
		}
		u.token = r.token;
		u.cc = r.cc == null ? "" : r.cc;
		u.regid = f.get("gcm_regid");
		u.contacts.clear();
		JSONArray list = new JSONArray(f.get("contacts"));
		JSONArray known = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			u.contacts.add(list.getString(i));
			User c = users.get(norm(u, list.getString(i)));
			if (c != null && c != u)
				known.put(entries(list.getString(i), c).get(0));
		}
		if (joined)
			for (User o : users.values())
				for (String raw : o.contacts)
					if (o != u && norm(o, raw).equals(n)) {
						push(o, "contact_update", "msisdns", entries(raw, u).toString());
						push(o, "account_joined_taza", "msisdns", new JSONArray().put(new JSONArray().put(n).put(n).put(n)).toString());
					}
		return ok(new JSONObject().put("msisdns", known));
	}

	// A number as the owner's phone book holds it, in the international form users are known by
	static String norm(User owner, String raw) {
		String d = raw.replaceAll("[^0-9]", "");
		if (d.startsWith("00"))
			return d.substring(2);
		if (d.startsWith("0"))
			return owner.cc + d.substring(1);
		return users.containsKey(d) || !users.containsKey(owner.cc + d) ? d : owner.cc + d;
	}

	// The owner's phone-book entry for a number, matched by its digits without leading zeros, as the app's contacts table keeps them
	static String entry(User owner, String number) {
		String key = number.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
		for (String raw : owner.contacts)
			if (raw.replaceAll("[^0-9]", "").replaceFirst("^0+", "").equals(key))
				return raw;
		return null;
	}

	static JSONObject contact(User u, String raw) throws Exception {
		User c = users.get(norm(u, raw));
		return new JSONObject().put("has_app", c == null ? "0" : "1").put("img_profile", c == null ? "" : c.picture).put("nmsisdn", norm(u, raw));
	}

	static JSONArray entries(String raw, User c) {
		return new JSONArray().put(new JSONArray().put(raw).put(c.picture).put(c.msisdn));
	}

	static void deliver(Set<String> members, String from, String action, String key, String kind, JSONObject item) throws Exception {
		for (String m : members) {
			User u = users.get(m);
			if (u == null || m.equals(from))
				continue;
			int nid = ++seq;
			pending.put(nid, new Object[]{m, kind, item});
			push(u, action, key, new JSONObject().put("nid", nid).put(key.toLowerCase(), item).toString());
		}
	}

	// GCM reaches only a phone that registered with it
	static void push(User u, String action, String key, String value) {
		if (u.regid == null || u.regid.isEmpty() || u.regid.equals("-1"))
			return;
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("action", action);
		extras.put(key, value);
		if (!pushes.containsKey(u.msisdn))
			pushes.put(u.msisdn, new ArrayList<Map<String, String>>());
		// Kept in memory until takePushes drains it, where GCM itself would deliver the message to
		// the phone.
		pushes.get(u.msisdn).add(extras);
	}

	static String file(Map<String, Object[]> files, String name) {
		return files.containsKey(name) ? store(files.get(name)) : "";
	}

	// {file name, bytes} -> its URL
	static String store(Object[] file) {
		String name = (String) file[0], type = URLConnection.guessContentTypeFromName(name);
		String path = "/files/" + (++seq) + (name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "");
		web.put(path, new Object[]{type == null ? "application/octet-stream" : type, file[1]});
		return FILES_HOST + path;
	}

	static void parse(String type, byte[] body, Map<String, String> fields, Map<String, Object[]> files) {
		if (type == null || !type.contains("boundary="))
			return;
		String all = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		for (int at = all.indexOf(sep); at >= 0;) {
			int next = all.indexOf("\r\n" + sep, at + sep.length()), head = all.indexOf("\r\n\r\n", at);
			if (next < 0 || head < 0 || head > next)
				break;
			String h = all.substring(at, head), name = attr(h, "name"), file = attr(h, "filename");
			byte[] data = all.substring(head + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			if (file != null)
				files.put(name, new Object[]{file, data});
			else if (name != null)
				fields.put(name, new String(data, StandardCharsets.UTF_8));
			at = next + 2;
		}
	}

	static String attr(String head, String key) {
		int i = head.indexOf("; " + key + "=\"");
		return i < 0 ? null : head.substring(i + key.length() + 4, head.indexOf('"', i + key.length() + 4));
	}

	static String digits(int count) {
		String s = String.valueOf(1 + rnd.nextInt(9));
		while (s.length() < count)
			s += rnd.nextInt(10);
		return s;
	}

	static Object[] ok(JSONObject o) { return json(200, o); }

	static Object[] error(int status) { return json(status, new JSONObject()); }

	static Object[] json(int status, JSONObject o) {
		return new Object[]{status, "application/json", o.toString().getBytes(StandardCharsets.UTF_8)};
	}
}
