package server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's own server: its data (read from the plain files of the data folder, changed
 * in memory by what clients send; uploaded files are written under the data folder) and the answers
 * it computes from them. PROTOCOL.md lists the requests and the reply shapes.
 */
@SuppressWarnings("unchecked")
class Data {
	/** the two salts the client code writes (a's Activity_Login and b's Login) */
	static final String[] SALTS = { "SALT_PLACEHOLDER", "<LOGIN_SALT>" };
	final StubServer srv;
	Map<String, Object> config, apps, classtree, coldata, orders;
	List<Object> channels, news, users, tools;
	Map<String, Object> surnames;
	final Map<String, List<Object>> schedules = new HashMap<>();
	/** uid -> security code handed out at login */
	final Map<String, String> scodes = new HashMap<>();
	/** uid -> the connections that went "online" (b's MamsServer) */
	final Map<String, List<StubServer.Conn>> online = new HashMap<>();
	/** uid -> pushed lines waiting for the user's next "online" */
	final Map<String, List<String>> waiting = new HashMap<>();
	final List<Map<String, Object>> messages = new ArrayList<>();
	final List<Object> pushed = new ArrayList<>();
	/** click type ("login", "share") -> how often DataInfServer counted it */
	final Map<String, Integer> clicks = new HashMap<>();
	final SecureRandom rnd = new SecureRandom();
	long nextId = 1000, nextMsg = 1;

	Data(StubServer srv) {
		this.srv = srv;
	}

	Object read(String name) throws IOException {
		return Json.parse(new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8));
	}

	File file(String path) {
		return new File(srv.dir, path);
	}

	synchronized void load() throws IOException {
		config = (Map<String, Object>) read("config.json");
		channels = (List<Object>) read("channels.json");
		news = (List<Object>) read("news.json");
		users = (List<Object>) read("users.json");
		apps = (Map<String, Object>) read("apps.json");
		tools = (List<Object>) read("tools.json");
		classtree = (Map<String, Object>) read("classtree.json");
		coldata = (Map<String, Object>) read("coldata.json");
		orders = (Map<String, Object>) read("orders.json");
		surnames = (Map<String, Object>) read("surnames.json");
		for (Object o : (List<Object>) read("schedules.json")) {
			Map<String, Object> s = (Map<String, Object>) o;
			schedules.computeIfAbsent(s(s, "uid"), k -> new ArrayList<>()).add(s);
			nextId = Math.max(nextId, Long.parseLong(s(s, "id")) + 1);
		}
		for (Object u : users)
			nextId = Math.max(nextId, Long.parseLong(s((Map<String, Object>) u, "id")) + 1);
		for (Object n : news)
			if (!s((Map<String, Object>) n, "pushtime").isEmpty())
				pushed.add(pushItem((Map<String, Object>) n));
	}

	static String s(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v == null ? "" : v instanceof String ? (String) v : StubServer.dec(v);
	}

	String cfg(String k) {
		return s(config, k);
	}

	static String md5(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b))
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(String s) {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	synchronized String token(int n) {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(abc.charAt(rnd.nextInt(abc.length())));
		return b.toString();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// ---------------------------------------------------------------- users

	Map<String, Object> user(String idOrName) {
		for (Object o : users) {
			Map<String, Object> u = (Map<String, Object>) o;
			if (s(u, "id").equals(idOrName) || s(u, "loginname").equals(idOrName) || s(u, "phone").equals(idOrName))
				return u;
		}
		return null;
	}

	boolean ok(List<String> a) {
		return a.size() > 2 && a.get(2).equals(scodes.get(a.get(1)));
	}

	String face(String id) {
		return "/style/face/upload/user_" + id + ".jpg";
	}

	/** the file served at path: a user's face is the default picture until one is uploaded */
	File served(String path) {
		File f = file(path);
		return f.isFile() || !path.startsWith("/style/face/upload/") ? f : file("/style/face/default.jpg");
	}

	String fileMd5(String path) {
		try {
			return md5(Files.readAllBytes(served(path).toPath()));
		} catch (IOException e) {
			return "";
		}
	}

	/** a user as get_user_info / get_different_user send it (no password) */
	Map<String, Object> info(Map<String, Object> u) {
		Map<String, Object> m = new LinkedHashMap<>(u);
		m.remove("password");
		String id = s(u, "id");
		m.put("id", Long.valueOf(id));
		String face = face(id);
		m.put("faceurl", face);
		m.put("facemd5", fileMd5(face));
		m.put("bigfaceurl", face);
		m.put("bigfacemd5", fileMd5(face));
		m.remove("hash");
		m.put("hash", md5(Json.str(m)));
		return m;
	}

	String login(List<String> a) {
		if (a.size() < 4)
			return "-100";
		Map<String, Object> u = user(a.get(1));
		if (u == null)
			return "-200";
		String inner = md5(s(u, "password"));
		boolean good = false;
		for (String salt : SALTS)
			for (String in : new String[] { inner, inner.toUpperCase() })
				good |= md5(in + salt + a.get(3)).equalsIgnoreCase(a.get(2));
		if (!good)
			return "-300";
		String id = s(u, "id");
		String sc = scodes.computeIfAbsent(id, k -> token(16));
		return "+" + Json.str(List.of(Long.valueOf(id), sc));
	}

	/** a new account; null when the name or phone is taken */
	Map<String, Object> register(String name, String pwd, String phone, String sex, String group, String role) {
		if (name.isEmpty() || pwd.isEmpty() || user(name) != null || (!phone.isEmpty() && user(phone) != null))
			return null;
		Map<String, Object> u = new LinkedHashMap<>();
		u.put("id", nextId++);
		u.put("loginname", name);
		u.put("password", pwd);
		u.put("phone", phone);
		u.put("sex", sex);
		u.put("groupname", group);
		u.put("groupid", idOf("groupid", "groupname", group));
		u.put("rolename", role);
		u.put("roleid", role.isEmpty() ? 0 : idOf("roleid", "rolename", role));
		for (String k : List.of("work_phone", "address", "qq", "mail", "description"))
			u.put(k, "");
		u.put("birthday", 0);
		u.put("disabled_send_sms", "0");
		users.add(u);
		return u;
	}

	/** the id of a department or role by its name; a new name gets the next free id */
	Object idOf(String idKey, String nameKey, String name) {
		long max = 0;
		for (Object o : users) {
			Map<String, Object> u = (Map<String, Object>) o;
			if (s(u, nameKey).equals(name))
				return u.get(idKey);
			max = Math.max(max, Long.parseLong(s(u, idKey).isEmpty() ? "0" : s(u, idKey)));
		}
		return max + 1;
	}

	/** the list of {id,name} of a user field pair (groups, roles) */
	List<Object> distinct(String idKey, String nameKey) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Object o : users) {
			Map<String, Object> u = (Map<String, Object>) o;
			if (!s(u, nameKey).isEmpty())
				m.put(s(u, idKey), Map.of("id", u.containsKey(idKey) ? u.get(idKey) : "", "name", s(u, nameKey)));
		}
		return new ArrayList<>(m.values());
	}

	List<String> onlineIds() {
		List<String> l = new ArrayList<>();
		for (Map.Entry<String, List<StubServer.Conn>> e : online.entrySet())
			if (!e.getValue().isEmpty())
				l.add(e.getKey());
		return l;
	}

	/** sends a line to a user's online connections, or keeps it for the next "online" */
	void deliver(String uid, String line) {
		List<StubServer.Conn> l = online.get(uid);
		if (l == null || l.isEmpty())
			waiting.computeIfAbsent(uid, k -> new ArrayList<>()).add(line);
		else
			for (StubServer.Conn c : l)
				c.send(line);
	}

	/** ends a user's session: the security code is dropped and online connections get "-400" */
	synchronized void kick(String uid) {
		scodes.remove(uid);
		List<StubServer.Conn> l = online.remove(uid);
		if (l != null)
			for (StubServer.Conn c : l)
				c.send("-400");
	}

	// ---------------------------------------------------------------- news

	Map<String, Object> article(String aid) {
		for (Object o : news)
			if (s((Map<String, Object>) o, "aid").equals(aid))
				return (Map<String, Object>) o;
		return null;
	}

	/** a news item as content.php / search.php list it */
	Map<String, Object> item(Map<String, Object> n, String type) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("type", type);
		m.put("id", s(n, "aid"));
		m.put("title", s(n, "title"));
		m.put("litpic", s(n, "litpic"));
		m.put("url", url(n));
		m.put("click", s(n, "click"));
		m.put("stime", s(n, "pubdate"));
		m.put("pubdate", s(n, "pubdate"));	// a0's list rows show it
		m.put("source", s(n, "source"));
		m.put("linktype", s(n, "linktype"));
		m.put("video", s(n, "video").isEmpty() ? "" : "video");
		return m;
	}

	static String url(Map<String, Object> n) {
		return s(n, "linktype").equals("url") ? s(n, "url") : "/cms/m/body.php?ajax&aid=" + s(n, "aid");
	}

	/** a news item as the push channel and get_news send it */
	Map<String, Object> pushItem(Map<String, Object> n) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("aid", Long.valueOf(s(n, "aid")));
		for (String k : new String[] { "title", "description", "pushtime", "litpic", "click", "pubdate" })
			m.put(k, k.equals("pushtime") ? (Object) Long.valueOf(s(n, k).isEmpty() ? "" + now() : s(n, k)) : s(n, k));
		m.put("url", url(n));
		m.put("source", s(n, "source"));
		return m;
	}

	/** pushes one news item to the listeners of the news channel; false for an unknown aid */
	synchronized boolean pushNews(String aid) {
		Map<String, Object> n = article(aid);
		if (n == null)
			return false;
		n.put("pushtime", "" + now());
		Map<String, Object> p = pushItem(n);
		pushed.removeIf(o -> ((Map<String, Object>) o).get("aid").equals(p.get("aid")));
		pushed.add(p);
		srv.relay(cfg("news_channel"), "+" + Json.str(p));
		return true;
	}

	List<Object> inChannel(String typeid) {
		List<Object> l = new ArrayList<>();
		for (Object o : news)
			if (s((Map<String, Object>) o, "typeid").equals(typeid))
				l.add(o);
		return l;
	}

	Object content(String typeid, int page) {
		int size = Integer.parseInt(cfg("pagesize"));
		Map<String, Object> r = new LinkedHashMap<>();
		List<Object> slider = new ArrayList<>(), body = new ArrayList<>();
		boolean mixed = typeid.isEmpty() || typeid.equals("0");
		List<Object> chans = mixed ? channels : new ArrayList<>();
		if (!mixed)
			for (Object c : channels)
				if (s((Map<String, Object>) c, "typeid").equals(typeid))
					chans.add(c);
		for (Object c : chans) {
			Map<String, Object> ch = (Map<String, Object>) c;
			List<Object> all = inChannel(s(ch, "typeid")), list = new ArrayList<>();
			int from = mixed ? 0 : (page - 1) * size;
			for (int i = from; i < Math.min(all.size(), from + size); i++) {
				Map<String, Object> n = (Map<String, Object>) all.get(i);
				list.add(item(n, s(n, "type").isEmpty() ? "normal" : s(n, "type")));
				if (page == 1 && "1".equals(s(n, "banner")))
					slider.add(item(n, "big"));
			}
			if (!list.isEmpty())
				body.add(Map.of("name", s(ch, "typename"), "list", list));
		}
		if (page == 1)
			r.put("webslider", slider);
		r.put("body", body);
		List<Object> flat = new ArrayList<>();	// a0's lists read the items as one "list"
		for (Object o : body)
			flat.addAll((List<Object>) ((Map<String, Object>) o).get("list"));
		r.put("list", flat);
		return r;
	}

	Object search(String title, int page) {
		int size = Integer.parseInt(cfg("pagesize"));
		List<Object> hits = new ArrayList<>(), list = new ArrayList<>();
		for (Object o : news)
			if (!title.isEmpty() && s((Map<String, Object>) o, "title").toLowerCase().contains(title.toLowerCase()))
				hits.add(o);
		for (int i = (page - 1) * size; i >= 0 && i < Math.min(hits.size(), page * size); i++)
			list.add(item((Map<String, Object>) hits.get(i), "normal"));
		return Map.of("list", list, "pagecount", (hits.size() + size - 1) / size);
	}

	/** body.php: the article's lines; null for an unknown aid */
	synchronized Object body(String aid) {
		Map<String, Object> n = article(aid);
		if (n == null)
			return null;
		long click = Long.parseLong(s(n, "click").isEmpty() ? "0" : s(n, "click")) + 1;
		n.put("click", "" + click);
		List<Object> l = new ArrayList<>(List.of("title:" + s(n, "title"), "source:" + s(n, "source"),
				"pubdate:" + s(n, "pubdate"), "click:" + click));
		l.addAll((List<Object>) n.get("body"));
		if (!s(n, "video").isEmpty()) {
			l.add("video:" + s(n, "video"));
			l.add("video_img:" + s(n, "litpic"));
		}
		return l;
	}

	// ---------------------------------------------------------------- line protocol

	/** line protocol: the answer to one request (elements already URL-decoded) */
	String answer(StubServer.Conn c, List<String> a) throws IOException {
		String cmd = a.isEmpty() ? "" : a.get(0);
		switch (cmd) {
		case "checkfileexists":
			return a.size() > 1 && stored(a.get(1)).isFile() ? "+" + a.get(1) : "-1";
		case "adduploadfile": {
			String t = token(12);
			file("files").mkdirs();
			Files.write(file("files/tmp_" + t).toPath(), new byte[0]);
			return "+" + t;
		}
		case "uploadfile":
			return upload(c, a);
		case "uploadcompleted":
			return completed(a);
		case "downloadfile":
			return download(c, a);
		default:
			return locked(c, a, cmd);
		}
	}

	synchronized String locked(StubServer.Conn c, List<String> a, String cmd) throws IOException {
		switch (cmd) {
		case "indexlogo":
			return file(cfg("indexlogo")).isFile() ? cfg("indexlogo") : "";
		case "login":
			return login(a);
		case "reg": {
			while (a.size() < 7)
				a.add("");
			return register(a.get(3), a.get(2), a.get(1), a.get(4), a.get(5), a.get(6)) == null ? "-1" : "+ok";
		}
		case "reg_device": {
			String dev = a.size() > 1 ? a.get(1) : "";
			return "+" + Json.str(List.of(md5("device:" + dev).substring(0, 12)));
		}
		case "heart":
			return "+";
		case "datainf":
			return "+" + clicks.merge(a.size() > 1 ? a.get(1) : "", 1, Integer::sum);
		default:
			break;
		}
		if (!ok(a))
			return "-400";
		String uid = a.get(1);
		Map<String, Object> me = user(uid);
		switch (cmd) {
		case "online":
			online.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(c);
			c.uid = uid;
			c.send("+");
			List<String> w = waiting.remove(uid);
			if (w != null)
				for (String l : w)
					c.send(l);
			return null;
		case "get_user_info": {
			Map<String, Object> u = user(a.size() > 3 ? a.get(3) : uid);
			return "+" + Json.str(u == null ? Map.of("id", a.get(3).matches("\\d+") ? (Object) Long.valueOf(a.get(3)) : a.get(3), "delete", "1") : info(u));
		}
		case "upload_user_face": {
			byte[] img = Base64.getMimeDecoder().decode(a.get(3).replace(' ', '+'));
			String path = "/style/face/upload/user_" + uid + ".jpg";
			file(path).getParentFile().mkdirs();
			Files.write(file(path).toPath(), img);
			return "+" + path;
		}
		case "edit_user_info": {
			Map<String, Object> m = Json.obj(a.get(3));
			if (m == null)
				return "-100";
			for (Map.Entry<String, Object> e : m.entrySet())
				if (List.of("work_phone", "address", "qq", "mail", "description", "sex", "birthday").contains(e.getKey()))
					me.put(e.getKey(), e.getValue());
			return "+";
		}
		case "getapplist": {
			Map<String, Object> r = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : apps.entrySet()) {
				Map<String, Object> app = new LinkedHashMap<>((Map<String, Object>) e.getValue());
				app.put("iconhash", fileMd5(s(app, "iconurl")));
				r.put(e.getKey(), app);
			}
			return "+" + Json.str(r);
		}
		case "get_news":
			return "+" + Json.str(pushed);
		case "get_tool_app_list": {
			List<Object> r = new ArrayList<>();
			for (Object o : tools) {
				Map<String, Object> t = new LinkedHashMap<>((Map<String, Object>) o);
				t.put("md5", fileMd5(s(t, "url")));
				for (String k : new String[] { "url", "icon_url" })
					if (s(t, k).startsWith("/"))
						t.put(k, "http://" + c.s.getLocalAddress().getHostAddress() + (srv.getHttpPort() == 80 ? "" : ":" + srv.getHttpPort()) + s(t, k));
				r.add(t);
			}
			return "+" + Json.str(r);
		}
		case "get_contacts_group":
			return "+" + Json.str(distinct("groupid", "groupname"));
		case "get_role_list":
			return "+" + Json.str(distinct("roleid", "rolename"));
		case "get_baijiaxing":
			return "+" + Json.str(surnames);
		case "get_online_data":
		case "get_online_user_list":
			return "+" + Json.str(onlineIds());
		case "get_different_user": {
			Map<String, Object> have = a.size() > 3 ? Json.obj(a.get(3)) : null;
			have = have == null ? new HashMap<>() : new HashMap<>(have);
			List<Object> r = new ArrayList<>();
			for (Object o : users) {
				Map<String, Object> u = info((Map<String, Object>) o);
				Object h = have.remove(s(u, "id"));
				if (h == null || !h.toString().equals(s(u, "hash")))
					r.add(u);
			}
			for (String id : have.keySet())
				r.add(Map.of("id", id.matches("\\d+") ? (Object) Long.valueOf(id) : id, "delete", "1"));
			return "+" + Json.str(r);
		}
		case "send":
			return send(uid, a);
		case "get_chat_list": {
			Map<String, Long> groups = new LinkedHashMap<>();
			for (Map<String, Object> m : messages)
				if (((List<Object>) m.get("group")).contains(Long.valueOf(uid)))
					groups.put(Json.str(m.get("group")), (Long) m.get("time"));
			List<Map.Entry<String, Long>> l = new ArrayList<>(groups.entrySet());
			l.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
			List<Object> r = new ArrayList<>();
			for (Map.Entry<String, Long> e : l)
				r.add(Map.of("group", Json.parse(e.getKey()), "time", e.getValue()));
			return "+" + Json.str(r);
		}
		case "audio_chat": {
			List<Object> peers = Json.arr(a.get(3));
			int n = 0;
			for (Object p : peers == null ? List.of() : peers) {
				List<StubServer.Conn> l = online.get(StubServer.dec(p));
				if (l != null)
					for (StubServer.Conn o : l) {
						o.send("+" + Json.str(Map.of("audio_chat", Map.of("from", Long.valueOf(uid), "action", a.get(4)))));
						n++;
					}
			}
			return "+" + n;
		}
		case "getmamsclasstree": {
			Object t = classtree.get(a.size() > 3 ? a.get(3) : "");
			return t == null ? "-100" : "+" + Json.str(t);
		}
		case "getmamscoldata": {
			Object d = coldata.get(a.get(3));
			return d == null ? "-100" : "+" + Json.str(d);
		}
		case "getmamsdata": {
			Map<String, Object> node = node(classtree, a.size() > 3 ? a.get(3) : "");
			if (node == null)
				return "-100";
			List<Object> rows = new ArrayList<>();
			for (Map.Entry<String, Object> e : coldata.entrySet()) {
				Map<String, Object> r = new LinkedHashMap<>((Map<String, Object>) e.getValue());
				if (!s(r, "classid").equals(a.get(3)))
					continue;
				r.put("id", Long.parseLong(e.getKey()));
				r.put("contents", s(r, "author") + " " + s(r, "date"));
				if (node.get("copy") instanceof Map)
					r.put("copy", node.get("copy"));
				r.put("link_name", s(node, "link_name"));
				rows.add(r);
			}
			return "+" + Json.str(Map.of("list", rows, "check", 1, "handle", 1, "type", s(node, "mode")));
		}
		case "saveschedule":
			return saveSchedule(uid, a.get(3));
		case "getschedule":
			return "+" + Json.str(schedules.getOrDefault(a.size() > 3 ? a.get(3) : uid, List.of()));
		case "delschedule": {
			List<Object> l = schedules.getOrDefault(uid, new ArrayList<>());
			return l.removeIf(o -> s((Map<String, Object>) o, "id").equals(a.get(3))) ? "+" + a.get(3) : "-100";
		}
		default:
			return "-100";
		}
	}

	String send(String uid, List<String> a) {
		List<Object> to = Json.arr(a.get(3));
		Map<String, Object> head = Json.obj(a.get(4));
		List<Object> items = Json.arr(a.get(5));
		if (to == null || items == null)
			return "-100";
		TreeSet<Long> group = new TreeSet<>();
		group.add(Long.valueOf(uid));
		for (Object o : to)
			group.add(Long.valueOf(StubServer.dec(o)));
		long id = nextMsg++, t = now();
		Map<String, Object> h = new LinkedHashMap<>();
		h.put("elbefen-send-from-id", Long.valueOf(uid));
		h.put("elbefen-send-time", t);
		h.put("elbefen-send-group", new ArrayList<>(group));
		h.put("alarm-level", head == null || head.get("alarm-level") == null ? 0 : head.get("alarm-level"));
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", id);
		m.put("content", Json.str(items));
		m.put("headers", h);
		String line = "+" + Json.str(m);
		messages.add(new HashMap<>(Map.of("group", new ArrayList<>(group), "time", t, "line", line)));
		for (Long r : group)
			if (r != Long.parseLong(uid))
				deliver("" + r, line);
		return "+" + Json.str(List.of(id, t));
	}

	String saveSchedule(String uid, String json) {
		List<Object> in = Json.arr(json);
		if (in == null)
			return "-100";
		List<Object> ids = new ArrayList<>();
		for (Object o : in) {
			Map<String, Object> s = new LinkedHashMap<>((Map<String, Object>) o);
			String owner = s(s, "uid").isEmpty() ? uid : s(s, "uid");
			List<Object> l = schedules.computeIfAbsent(owner, k -> new ArrayList<>());
			if (s(s, "id").isEmpty())
				s.put("id", nextId++);
			else
				l.removeIf(x -> s((Map<String, Object>) x, "id").equals(s(s, "id")));
			s.put("id", Long.valueOf(s(s, "id")));
			s.put("uid", owner);
			s.put("creator", Long.valueOf(uid));
			l.add(s);
			ids.add(s.get("id"));
		}
		return "+" + Json.str(ids);
	}

	// ---------------------------------------------------------------- file channel

	File stored(String fileId) {
		return file("files/" + new File(fileId).getName());
	}

	String upload(StubServer.Conn c, List<String> a) throws IOException {
		File f = file("files/tmp_" + new File(a.get(1)).getName());
		if (!f.isFile() || a.size() < 4)
			return "-1";
		int len = Integer.parseInt(a.get(3));
		c.send("+");
		byte[] b = c.readBytes(len);
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.seek(Long.parseLong(a.get(2)));
			r.write(b);
		}
		return "+" + (Long.parseLong(a.get(2)) + len);
	}

	String completed(List<String> a) throws IOException {
		File f = file("files/tmp_" + new File(a.get(1)).getName());
		if (!f.isFile())
			return "0";
		byte[] b = Files.readAllBytes(f.toPath());
		if (!md5(b).equalsIgnoreCase(a.get(2)) || (a.size() > 4 && b.length != Long.parseLong(a.get(4)))) {
			Files.write(f.toPath(), new byte[0]);
			return "-1";
		}
		String id = (md5(b) + "." + a.get(3)).toLowerCase();
		Files.move(f.toPath(), stored(id).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return "+" + id;
	}

	String download(StubServer.Conn c, List<String> a) throws IOException {
		File f = stored(a.get(1));
		if (!f.isFile())
			return "-1";
		long off = Long.parseLong(a.get(2));
		int len = (int) Math.max(0, Math.min(Long.parseLong(a.get(3)), f.length() - off));
		byte[] b = new byte[len];
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			r.seek(off);
			r.readFully(b);
		}
		synchronized (c) {
			c.send("+ " + len + " " + f.length());
			c.write(b);
		}
		return "+";
	}

	// ---------------------------------------------------------------- connections

	/** a connection starts listening to a broadcast channel */
	void listening(StubServer.Conn c, String chan) {
		Map<String, Object> n = article(cfg("push_aid"));
		if (!chan.equals(cfg("news_channel")) || n == null)
			return;
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(Long.parseLong(cfg("push_delay")));
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (s(n, "pushtime").isEmpty())
					n.put("pushtime", "" + now());
				Map<String, Object> p = pushItem(n);
				if (!pushed.contains(p))
					pushed.add(p);
				c.send("+" + Json.str(p));
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** a connection has closed */
	synchronized void gone(StubServer.Conn c) {
		if (c.uid != null && online.containsKey(c.uid))
			online.get(c.uid).remove(c);
	}

	// ---------------------------------------------------------------- HTTP

	/** HTTP: {content type, body} of a computed page, or null for a static file */
	synchronized Object[] page(String path, Map<String, String> q, String ct, byte[] body, String cookie) {
		String json = "application/json; charset=utf-8", html = "text/html; charset=utf-8";
		int page = q.getOrDefault("page", "1").matches("\\d+") ? Integer.parseInt(q.getOrDefault("page", "1")) : 1;
		switch (path) {
		case "/cms/m/typename.php":
		case "/cms/typename.php": {
			// a0 also reads load_num (pages of the channel) here, and its web version each channel's page
			int size = Integer.parseInt(cfg("pagesize"));
			List<Object> l = new ArrayList<>();
			for (Object o : channels) {
				String id = s((Map<String, Object>) o, "typeid");
				l.add(Map.of("typeid", id, "typename", s((Map<String, Object>) o, "typename"), "url", "/cms/list.php?typeid=" + id,
						"load_num", "" + (id.matches("0?") ? 1 : (inChannel(id).size() + size - 1) / size)));
			}
			return new Object[] { json, Json.str(l) };
		}
		case "/cms/list.php": {
			StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>News</title></head><body>");
			for (Object o : inChannel(q.getOrDefault("typeid", "")))
				b.append("<p><a href=\"/cms/view.php?aid=").append(s((Map<String, Object>) o, "aid")).append("\">")
						.append(esc(s((Map<String, Object>) o, "title"))).append("</a></p>");
			return new Object[] { html, b.append("</body></html>").toString() };
		}
		case "/cms/view.php": {
			Map<String, Object> n = article(q.getOrDefault("aid", ""));
			if (n == null)
				return new Object[] { 404, "text/plain", "no such article" };
			StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(s(n, "title")))
					.append("</title><meta name=\"description\" content=\"").append(esc(s(n, "description")))
					.append("\"><meta name=\"imgurl\" content=\"").append(esc(s(n, "litpic"))).append("\"></head><body>");
			for (Object line : (List<Object>) n.get("body"))
				b.append(line.toString().startsWith("img:") ? "<img src=\"" + esc(line.toString().substring(4)) + "\">"
						: "<p>" + esc(line.toString().substring(line.toString().indexOf(':') + 1)) + "</p>");
			if (!s(n, "video").isEmpty())
				b.append("<div><img src=\"").append(esc(s(n, "litpic"))).append("\"><div><video src=\"").append(esc(s(n, "video")))
						.append("\"></video></div></div>");
			return new Object[] { html, b.append("</body></html>").toString() };
		}
		case "/cms/m/content.php":
			return new Object[] { json, Json.str(content(q.getOrDefault("typeid", ""), page)) };
		case "/cms/m/search.php":
			return new Object[] { json, Json.str(search(q.getOrDefault("title", "").trim(), page)) };
		case "/cms/m/body.php": {
			Object b = body(q.getOrDefault("aid", ""));
			return b == null ? new Object[] { 404, "text/plain", "no such article" } : new Object[] { json, Json.str(b) };
		}
		case "/cms/m/globalparameter.php":
			return new Object[] { json, Json.str(Map.of("success", "1", "msg", Json.str(Map.of("iconurl", "http://" + q.get("Host") + cfg("iconurl"))))) };
		case "/register/":
		case "/register/index.php": {
			String phone = q.getOrDefault("phone", "").trim(), pwd = q.getOrDefault("pwd", "");
			String name = q.getOrDefault("name", "").trim().isEmpty() ? phone : q.get("name").trim();
			String[] f = { "phone", "Mobile number", "name", "Name", "pwd", "Password" };
			if (!q.containsKey("phone"))
				return new Object[] { html, form("Register", "/register/index.php", "", f) };
			if (phone.isEmpty() || register(name, pwd, phone, "", "", "") == null)
				return new Object[] { html, form("Register", "/register/index.php", "That number or name is taken, or a field is empty.", f) };
			return new Object[] { html, "<html><body><p>Registered " + esc(phone) + ".</p><script>window.elbefen.mobile_register_complete("
					+ Json.str(phone) + "," + Json.str(pwd) + ");</script></body></html>" };
		}
		case "/web/return_password.php": {
			if (!q.containsKey("name"))
				return new Object[] { html, form("Reset password", path, "", "name", "Name", "phone", "Phone", "pwd", "New password") };
			Map<String, Object> u = user(q.get("name").trim());
			boolean good = u != null && s(u, "phone").equals(q.getOrDefault("phone", "").trim()) && !q.getOrDefault("pwd", "").isEmpty();
			if (good)
				u.put("password", q.get("pwd"));
			return new Object[] { html, form("Reset password", path, good ? "The password is changed." : "No user with that name and phone.",
					"name", "Name", "phone", "Phone", "pwd", "New password") };
		}
		case "/web/proxy.php":
			return proxy(q, html);
		case "/web/jiaodangfei_proxy.php": {
			Map<String, String> ck = StubServer.query(cookie == null ? null : cookie.replace("; ", "&").replace(";", "&"));
			ck.putAll(q);
			if (!ok(List.of("", ck.getOrDefault("uid", ""), ck.getOrDefault("scode", ""))))
				return new Object[] { json, Json.str(Map.of("errorcode", -400, "msg", "not logged in")) };
			Object o = orders.get(q.getOrDefault("id", ""));
			return new Object[] { json, o == null ? Json.str(Map.of("errorcode", 1, "msg", "no such order"))
					: Json.str(Map.of("errorcode", 0, "data", Json.str(o))) };
		}
		case "/web/fileUp.php":
		case "/fileUp.php":
			return fileUp(ct, body, json);
		default:
			return null;
		}
	}

	Object[] proxy(Map<String, String> q, String html) {
		if (!ok(List.of("", q.getOrDefault("uid", ""), q.getOrDefault("scode", ""))))
			return new Object[] { html, "<html><body><p>Please log in.</p><a href=\"/login.php\">login</a></body></html>" };
		StringBuilder b = new StringBuilder("<html><head><title>Work</title></head><body><h3>")
				.append(esc(q.getOrDefault("url", q.getOrDefault("goto", "")))).append("</h3>");
		if (q.containsKey("note")) {
			Map<String, Object> u = user(q.get("uid"));
			List<Object> notes = (List<Object>) u.computeIfAbsent("notes", k -> new ArrayList<>());
			notes.add((q.get("note") + " " + q.getOrDefault("date", "") + " " + q.getOrDefault("files", "")).trim());
		}
		for (Map.Entry<String, String> e : q.entrySet())
			if (e.getKey().startsWith("c_") || e.getKey().equals("classid") || e.getKey().equals("step"))
				b.append("<p>").append(esc(e.getKey())).append(": ").append(esc(e.getValue())).append("</p>");
		Object notes = user(q.get("uid")).get("notes");
		if (notes != null)
			for (Object n : (List<Object>) notes)
				b.append("<li>").append(esc(n.toString())).append("</li>");
		b.append("<form method=\"post\" action=\"/web/proxy.php\">");
		for (Map.Entry<String, String> e : q.entrySet())
			if (!List.of("note", "date", "files").contains(e.getKey()))
				b.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\">");
		// the fields the app's form bridge (MyWebview) fills in: a date picker, an upload (fileUp.php
		// answers the file, add_file_item lists it as a download_file link the app's image viewer
		// opens), a phone link
		b.append("<p>Date <input id=\"date\" name=\"date\" mobile_input_type=\"date\"></p><input type=\"hidden\" id=\"files\" name=\"files\">")
				.append("<div mobile_input_type=\"uploadfile\" mobile_input_style=\"\" mobile_result_id=\"mobile_res_files\" mobile_file_list=\"files_list\"")
				.append(" mobile_file_size_limit=\"10\" mobile_upload_url=\"fileUp.php?action=upfile\"></div><ul id=\"files_list\"></ul>")
				.append("<script>function add_file_item(f,id){var i=document.getElementById(id);i.value+=(i.value?',':'')+f.id;")
				.append("var a=document.createElement('a');a.setAttribute('mobile_input_type','download_file');a.setAttribute('mobile_file_dir','fileup/'+f.id);")
				.append("a.textContent=f.name;var li=document.createElement('li');li.appendChild(a);document.getElementById(id+'_list').appendChild(li);}</script>")
				.append("<p><a href=\"tel:").append(esc(s(user(q.get("uid")), "phone"))).append("\">").append(esc(s(user(q.get("uid")), "phone"))).append("</a></p>");
		return new Object[] { html, b.append("<input name=\"note\"><input type=\"submit\" value=\"Save\"></form></body></html>").toString() };
	}

	Object[] fileUp(String ct, byte[] body, String json) {
		int bi = ct == null ? -1 : ct.indexOf("boundary=");
		if (bi < 0)
			return new Object[] { json, Json.str(Map.of("state", "ERROR", "msg", "not multipart")) };
		byte[] sep = ("--" + ct.substring(bi + 9).replace("\"", "").split(";")[0]).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = null;
		String name = "", fname = "";
		int p = indexOf(body, sep, 0);
		while (p >= 0) {
			int hs = p + sep.length + 2, he = indexOf(body, "\r\n\r\n".getBytes(), hs), next = indexOf(body, sep, hs);
			if (he < 0 || next < 0)
				break;
			String head = new String(body, hs, he - hs, StandardCharsets.UTF_8);
			byte[] part = java.util.Arrays.copyOfRange(body, he + 4, next - 2);
			if (head.contains("name=\"upfile\"")) {
				data = part;
				int f = head.indexOf("filename=\"");
				if (f >= 0)
					fname = head.substring(f + 10, head.indexOf('"', f + 10));
			} else if (head.contains("name=\"mobile_file_post_name\"")) {
				name = StubServer.dec(new String(part, StandardCharsets.UTF_8));
			}
			p = next;
		}
		if (data == null)
			return new Object[] { json, Json.str(Map.of("state", "ERROR", "msg", "no upfile part")) };
		String title = name.isEmpty() ? fname : name;
		String ext = title.contains(".") ? title.substring(title.lastIndexOf('.')).toLowerCase() : "";
		String path = "/fileup/" + md5(data) + ext;
		try {
			file("fileup").mkdirs();
			Files.write(file(path).toPath(), data);
		} catch (IOException e) {
			return new Object[] { json, Json.str(Map.of("state", "ERROR", "msg", e.toString())) };
		}
		return new Object[] { json, Json.str(Map.of("state", "SUCCESS", "url", path, "title", title, "original", title,
				"size", data.length, "fileid", md5(data) + ext, "id", md5(data) + ext, "name", title)) };
	}

	/** the class tree node with this id, at any depth of any tree */
	static Map<String, Object> node(Map<String, Object> tree, String id) {
		for (Map.Entry<String, Object> e : tree.entrySet()) {
			if (!(e.getValue() instanceof Map))
				continue;
			Map<String, Object> n = (Map<String, Object>) e.getValue();
			if (e.getKey().equals(id) && n.containsKey("name"))
				return n;
			Map<String, Object> found = node(n.get("class") instanceof Map ? (Map<String, Object>) n.get("class") : n, id);
			if (found != null)
				return found;
		}
		return null;
	}

	static int indexOf(byte[] h, byte[] n, int from) {
		outer: for (int i = Math.max(0, from); i <= h.length - n.length; i++) {
			for (int j = 0; j < n.length; j++)
				if (h[i + j] != n[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String form(String title, String action, String msg, String... fields) {
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(title)
				.append("</title></head><body><h3>").append(title).append("</h3><p>").append(esc(msg))
				.append("</p><form method=\"post\" action=\"").append(action).append("\">");
		for (int i = 0; i + 1 < fields.length; i += 2)
			b.append("<p>").append(fields[i + 1]).append(" <input name=\"").append(fields[i]).append("\"")
					.append(fields[i].equals("pwd") ? " type=\"password\"" : "").append("></p>");
		return b.append("<input type=\"submit\" value=\"OK\"></form></body></html>").toString();
	}
}
