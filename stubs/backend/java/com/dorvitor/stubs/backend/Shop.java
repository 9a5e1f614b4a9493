/*
 * Replacement of the app's backend (stand-in): its data, its state and its web services. Stores,
 * catalogues and a demo account come from the data file; accounts, sessions and orders are kept
 * in memory; every answer is computed from the request and that state.
 */
package com.dorvitor.stubs.backend;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.CRC32;

/**
 * Web services of the stand-in. Errnos are those the app knows (Errno, G20Errno); 30005 answers
 * an unknown session where the app has no own code for it.
 */
class Shop {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
	/** A paid order is ready this many minutes before its pickup slot... */
	private static final int READY_BEFORE = 60;
	/** ...and is running (not yet collected) until this many minutes after it. */
	private static final int COLLECT_AFTER = 120;
	private static final String[] PROFILE = {"gender", "lastname", "firstname", "birthday", "mobile_phone", "zip",
			"city", "address", "optin_email", "optin_mobile_sms", "loyalty_card"};
	private static final String[] STORE = {"id", "name", "address", "zip", "city", "lat", "lng", "phone", "iswo",
			"status", "schedules", "wosschedules", "services"};

	private static class Account {
		String login;
		String password;
		ObjectNode profile;
		List<Integer> favs = new ArrayList<Integer>();
		/** devices that logged in with keepalive, true while they stay connected */
		Map<String, Boolean> devices = new HashMap<String, Boolean>();
		int loyaltyStore;
		int requestedLoyalty;
		boolean savedCard;
	}

	private static class Session {
		String sid;
		Account account;
		String device;
		/** last store named in a request of this session */
		int idstore;
		/** pickup slots given to this session: display text to stored date */
		Map<String, String> slots = new HashMap<String, String>();
		Order unpaid;
	}

	private static class Order {
		int idorder;
		int idhistory;
		int idstore;
		Account account;
		/** the products as priced when ordered, each with its qty */
		List<ObjectNode> lines = new ArrayList<ObjectNode>();
		int total;
		int immediate;
		int deferred;
		Date pickup;
		boolean paid;
		boolean canceled;
		boolean wantOCP;
		/** the billing page's outcome: null, "paid" or "refused" */
		String outcome;
	}

	private final ObjectMapper mMapper = new ObjectMapper();
	private final JsonNode mData;
	private final Map<Integer, JsonNode> mStores = new LinkedHashMap<Integer, JsonNode>();
	/** per store: its catalogue tree, and its products in catalogue order */
	private final Map<Integer, ObjectNode> mMenus = new HashMap<Integer, ObjectNode>();
	private final Map<Integer, Map<Integer, ObjectNode>> mProducts = new HashMap<Integer, Map<Integer, ObjectNode>>();
	/** top-level category of each product */
	private final Map<Integer, JsonNode> mTopOf = new HashMap<Integer, JsonNode>();

	private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
	private final Map<String, Session> mSessions = new HashMap<String, Session>();
	/** paid orders */
	private final List<Order> mOrders = new ArrayList<Order>();
	/** billing references given by do_pay step 1 */
	private final Map<String, Order> mPayments = new HashMap<String, Order>();
	private int mNextOrder = 1001;
	private int mNextHistory = 501;
	private final SecureRandom mRandom = new SecureRandom();

	/** the billing page's decision, refusing by default */
	volatile Predicate<Backend.Payment> decision = p -> false;

	Shop(File data) throws IOException {
		mData = mMapper.readTree(data);
		for (JsonNode s : mData.get("stores")) {
			int id = s.get("id").asInt();
			Map<Integer, ObjectNode> products = new LinkedHashMap<Integer, ObjectNode>();
			ObjectNode root = mMapper.createObjectNode().put("i", 0).put("n", s.get("name").asText()).put("ty", 9);
			ArrayNode tops = root.putArray("c");
			for (JsonNode top : mData.get("catalogue")) {
				ObjectNode n = node(top, s, products, top);
				if (n != null)
					tops.add(n);
			}
			mStores.put(id, s);
			mMenus.put(id, root);
			mProducts.put(id, products);
		}
		long now = now();
		for (JsonNode a : mData.get("accounts")) {
			Account account = new Account();
			account.login = a.get("login").asText();
			account.password = a.get("password").asText().toLowerCase(Locale.ROOT);
			setProfile(account, a);
			mAccounts.put(account.login, account);
			for (JsonNode o : a.path("orders")) {
				Order order = new Order();
				order.idorder = o.get("idorder").asInt();
				order.idstore = o.get("idstore").asInt();
				order.account = account;
				price(order, o.get("lines"));
				order.pickup = new Date(now + o.get("pickupInMinutes").asLong() * 60000);
				order.paid = true;
				order.idhistory = mNextHistory++;
				mOrders.add(order);
			}
		}
	}

	/**
	 * A catalogue node as the store sells it: categories get ty 4, products ty 3 and the store's
	 * price. Absent products and categories left empty give null.
	 */
	private ObjectNode node(JsonNode n, JsonNode store, Map<Integer, ObjectNode> products, JsonNode top) {
		int id = n.get("i").asInt();
		if (n.has("c")) {
			ObjectNode cat = mMapper.createObjectNode().put("i", id).put("n", n.get("n").asText()).put("ty", 4).put("cid", 1);
			ArrayNode c = cat.putArray("c");
			for (JsonNode child : n.get("c")) {
				ObjectNode x = node(child, store, products, top);
				if (x != null)
					c.add(x);
			}
			return c.size() == 0 ? null : cat;
		}
		for (JsonNode absent : store.get("absent"))
			if (absent.asInt() == id)
				return null;
		ObjectNode p = ((ObjectNode) n).deepCopy().put("ty", 3).put("qty", 0);
		JsonNode price = store.get("prices").get(String.valueOf(id));
		if (price != null)
			p.put("p", price.asInt());
		products.put(id, p);
		mTopOf.put(id, top);
		return p;
	}

	/**
	 * Answers a web service: the JSON text of the answer, or null for an unknown one.
	 */
	synchronized String call(String ws, byte[] body, String base) throws IOException {
		JsonNode req;
		try {
			req = mMapper.readTree(body);
		} catch (JsonProcessingException e) {
			req = null;
		}
		// a body that is no JSON object is answered 30001 (after an empty request, which changes nothing)
		boolean bad = req == null || !req.isObject();
		if (bad)
			req = mMapper.createObjectNode();
		Session s = mSessions.get(str(req, "sid"));
		if (s != null && req.has("idstore"))
			s.idstore = req.get("idstore").asInt();
		ObjectNode res = dispatch(ws, req, s, base);
		return res == null ? null : mMapper.writeValueAsString(bad ? answer(30001) : res);
	}

	private ObjectNode dispatch(String ws, JsonNode req, Session s, String base) throws IOException {
		switch (ws) {
			case "login": return login(req, s, base);
			case "autologin": return autologin(req, base);
			case "logout": return logout(s);
			case "reset_password": return answer(mAccounts.containsKey(lower(str(req, "email"))) ? 0 : 32701);
			case "create_account": return createAccount(req);
			case "update_account": return updateAccount(req, s);
			case "userCheckPass": return answer(s == null ? 310703 : s.account.password.equalsIgnoreCase(str(req, "password")) ? 0 : 310706);
			case "get_loyalty_card": return loyaltyCard(req, s);
			case "get_stores": return stores(req, base);
			case "get_store": return store(req, base);
			case "get_menu": return menu(req, base);
			case "get_promo_products": return products(req, base, p -> p.path("isp").asInt() == 1, true);
			case "get_favorite_products": return favorites(req, s, base);
			case "search": return search(req);
			case "post_basket": return postBasket(req, s, base);
			case "get_pickup_hours": return pickupHours(req, s);
			case "do_pay": return pay(req, s, base);
			case "get_history": return history(s);
			case "get_order": return order(req, s);
			case "cancel_order": return cancel(req, s);
			default: return null;
		}
	}

	// --- accounts and sessions

	private ObjectNode login(JsonNode req, Session s, String base) {
		String login = lower(str(req, "login"));
		Account a = login == null ? null : mAccounts.get(login);
		boolean ok = a != null && a.password.equalsIgnoreCase(str(req, "password"));
		if (str(req, "sid") != null) {
			// checks the password of the logged-in user; the session stays as it is
			if (s == null)
				return answer(32602);
			if (!ok || a != s.account)
				return answer(32601);
			ObjectNode res = answer(0).put("sid", s.sid);
			res.set("user", user(a, base));
			return res;
		}
		if (!ok)
			return answer(32601);
		String device = req.path("keepalive").asBoolean() ? str(req, "deviceid") : null;
		if (device != null)
			a.devices.put(device, true);
		return session(a, device, base);
	}

	/**
	 * The token is the app's: md5 of login#md5password#deviceid (Tools.genAuthToken).
	 */
	private ObjectNode autologin(JsonNode req, String base) {
		String token = str(req, "authtoken");
		for (Account a : mAccounts.values())
			for (Map.Entry<String, Boolean> d : a.devices.entrySet())
				if (md5(a.login + "#" + a.password + "#" + d.getKey()).equals(token))
					return d.getValue() ? session(a, d.getKey(), base) : answer(33002);
		return answer(33001);
	}

	private ObjectNode logout(Session s) {
		if (s != null) {
			mSessions.remove(s.sid);
			if (s.device != null)
				s.account.devices.put(s.device, false);
		}
		return answer(0);
	}

	private ObjectNode session(Account a, String device, String base) {
		Session s = newSession(a);
		s.device = device;
		ObjectNode res = answer(0).put("sid", s.sid);
		res.set("user", user(a, base));
		return res;
	}

	private Session newSession(Account a) {
		Session s = new Session();
		s.sid = hex(16);
		s.account = a;
		mSessions.put(s.sid, s);
		return s;
	}

	private ObjectNode createAccount(JsonNode req) {
		JsonNode u = req.path("user");
		String login = lower(str(u, "login"));
		String password = str(u, "password");
		if (login == null || !login.contains("@") || password == null || !password.matches("[0-9a-fA-F]{32}"))
			return answer(32502);
		if (mAccounts.containsKey(login))
			return answer(32501);
		if (!loyaltyCardValid(u))
			return answer(34010);
		Account a = new Account();
		a.login = login;
		a.password = password.toLowerCase(Locale.ROOT);
		setProfile(a, u);
		mAccounts.put(login, a);
		return answer(0).put("sid", newSession(a).sid);
	}

	private ObjectNode updateAccount(JsonNode req, Session s) {
		if (s == null)
			return answer(32901);
		JsonNode u = req.path("user");
		String login = lower(str(u, "login"));
		String password = str(u, "password");
		Account a = s.account;
		if (!u.isObject() || login != null && !login.contains("@") || password != null && !password.matches("[0-9a-fA-F]{32}"))
			return answer(30001);
		if (login != null && !login.equals(a.login) && mAccounts.containsKey(login))
			return answer(32501);
		if (!loyaltyCardValid(u))
			return answer(34010);
		if (login != null && !login.equals(a.login)) {
			mAccounts.remove(a.login);
			a.login = login;
			mAccounts.put(login, a);
		}
		if (password != null)
			a.password = password.toLowerCase(Locale.ROOT);
		setProfile(a, u);
		return answer(0);
	}

	/** A loyalty card number is 13 digits. */
	private static boolean loyaltyCardValid(JsonNode user) {
		String card = str(user, "loyalty_card");
		return card == null || card.isEmpty() || card.matches("[0-9]{13}");
	}

	/** The profile is replaced by the one sent: the app leaves empty fields out. */
	private void setProfile(Account a, JsonNode user) {
		a.profile = mMapper.createObjectNode();
		for (String key : PROFILE)
			if (user.hasNonNull(key))
				a.profile.set(key, user.get(key));
		a.favs.clear();
		for (JsonNode f : user.path("favorites_stores")) {
			int id = f.isObject() ? f.path("id").asInt() : f.asInt();
			if (mStores.containsKey(id))
				a.favs.add(id);
		}
	}

	private ObjectNode user(Account a, String base) {
		ObjectNode u = a.profile.deepCopy();
		u.put("login", a.login);
		if (!"Mme".equalsIgnoreCase(u.path("gender").asText()))
			u.put("gender", "M");
		u.put("loyalty_store_id", a.loyaltyStore).put("requested_loyalty", a.requestedLoyalty);
		ArrayNode favs = u.putArray("favorites_stores");
		for (int id : a.favs)
			favs.add(storeJson(mStores.get(id), base));
		return u;
	}

	private static boolean loyaltyOK(Account a) {
		return a.profile.path("loyalty_card").asText().length() > 0 || a.loyaltyStore != 0 || a.requestedLoyalty != 0;
	}

	/** No store is sent: the request is made for the last store the session named. */
	private ObjectNode loyaltyCard(JsonNode req, Session s) {
		if (str(req, "sid") == null)
			return answer(34001);
		if (s == null)
			return answer(34002);
		Account a = s.account;
		if (a.profile.path("loyalty_card").asText().length() > 0)
			return answer(34004);
		if (a.requestedLoyalty != 0)
			return answer(34003);
		a.requestedLoyalty = 1;
		a.loyaltyStore = s.idstore != 0 || a.favs.isEmpty() ? s.idstore : a.favs.get(0);
		return answer(0);
	}

	// --- stores and catalogues

	private ObjectNode storeJson(JsonNode s, String base) {
		ObjectNode n = mMapper.createObjectNode();
		for (String key : STORE)
			n.set(key, s.get(key));
		n.put("url_img", base + "/img/stores/" + s.get("id").asInt() + ".png");
		return n;
	}

	private ObjectNode stores(JsonNode req, String base) {
		String search = str(req, "search");
		String[] terms = search == null ? new String[0] : plain(search).trim().split("\\s+");
		List<JsonNode> list = new ArrayList<JsonNode>();
		for (JsonNode s : mStores.values()) {
			String text = plain(s.get("name").asText() + " " + s.get("city").asText() + " " + s.get("zip").asText());
			boolean keep = !req.path("isweborder").asBoolean() || s.get("iswo").asBoolean();
			for (String t : terms)
				keep &= text.contains(t);
			if (keep)
				list.add(s);
		}
		String coords = str(req, "coords");
		if (coords != null) {
			final double lat, lng;
			try {
				lat = Double.parseDouble(coords.split(",")[0]);
				lng = Double.parseDouble(coords.split(",")[1]);
			} catch (RuntimeException e) {
				return answer(30001);
			}
			list.sort(Comparator.comparingDouble(s -> Math.hypot(s.get("lat").asDouble() - lat,
					(s.get("lng").asDouble() - lng) * Math.cos(Math.toRadians(lat)))));
		}
		ObjectNode res = answer(0);
		ArrayNode stores = res.putArray("stores");
		for (JsonNode s : list)
			stores.add(storeJson(s, base));
		ObjectNode def = res.putObject("servicesDef");
		def.set("services", mData.get("services"));
		def.putObject("imgurl").put("0", base + "/img/services/");
		return res;
	}

	private ObjectNode store(JsonNode req, String base) {
		JsonNode s = mStores.get(req.path("idstore").asInt());
		if (s == null)
			return answer(30001);
		ObjectNode store = storeJson(s, base);
		store.set("notifyPhone", s.get("notifyPhone"));
		ObjectNode res = answer(0);
		res.set("store", store);
		return res;
	}

	/** 31302 for an unknown store, 31301 for one that takes no web order, else 0. */
	private int closed(JsonNode req) {
		JsonNode s = mStores.get(req.path("idstore").asInt());
		return s == null ? 31302 : s.get("iswo").asBoolean() && s.get("status").asInt() == 1 ? 0 : 31301;
	}

	/**
	 * The cid is a checksum of the catalogue answer, so it changes only with it; a request that
	 * already has that cid gets the cid alone, and the app replays its cache.
	 */
	private ObjectNode menu(JsonNode req, String base) throws IOException {
		int err = closed(req);
		if (err != 0)
			return answer(err);
		ObjectNode parts = mMapper.createObjectNode();
		parts.set("menu", mMenus.get(req.get("idstore").asInt()));
		parts.set("imgurl", imgurl(base));
		ObjectNode categories = parts.putObject("categories");
		categories.setAll((ObjectNode) mData.get("categories"));
		ObjectNode urls = categories.putObject("imgurl");
		for (int i = 0; i < 5; i++)
			urls.put(String.valueOf(i), base + "/img/cat/");
		parts.set("mentions", mentions());
		CRC32 crc = new CRC32();
		crc.update(mMapper.writeValueAsBytes(parts));
		int cid = (int) (crc.getValue() & 0x3fffffff) + 1;
		ObjectNode res = answer(0).put("cid", cid);
		if (!String.valueOf(cid).equals(str(req, "cid")))
			res.setAll(parts);
		return res;
	}

	/** Product pictures (0 list, 3 full size) and product pages (4). */
	private ArrayNode imgurl(String base) {
		ArrayNode a = mMapper.createArrayNode();
		for (int i = 0; i < 4; i++)
			a.add(base + "/img/products/");
		return a.add(base + "/pages/product/");
	}

	private ObjectNode mentions() {
		return mMapper.createObjectNode().put("1", mData.get("mentions").asText());
	}

	/** The store's products that are kept, under their top-level categories. */
	private ArrayNode groups(int idstore, Predicate<ObjectNode> keep) {
		ArrayNode res = mMapper.createArrayNode();
		Map<Integer, ArrayNode> byTop = new HashMap<Integer, ArrayNode>();
		for (ObjectNode p : mProducts.get(idstore).values()) {
			if (!keep.test(p))
				continue;
			JsonNode top = mTopOf.get(p.get("i").asInt());
			ArrayNode c = byTop.get(top.get("i").asInt());
			if (c == null) {
				c = res.addObject().put("i", top.get("i").asInt()).put("n", top.get("n").asText()).put("ty", 4).putArray("c");
				byTop.put(top.get("i").asInt(), c);
			}
			c.add(p);
		}
		return res;
	}

	private ObjectNode products(JsonNode req, String base, Predicate<ObjectNode> keep, boolean emptyMenu) {
		int err = closed(req);
		if (err != 0)
			return answer(err);
		ObjectNode res = answer(0);
		ArrayNode menu = groups(req.get("idstore").asInt(), keep);
		if (menu.size() > 0 || emptyMenu)
			res.set("menu", menu);
		res.set("imgurl", imgurl(base));
		res.set("mentions", mentions());
		return res;
	}

	/** The user's usual products: those of their orders in this store. */
	private ObjectNode favorites(JsonNode req, Session s, String base) {
		if (s == null)
			return answer(30005);
		final Set<Integer> usual = new HashSet<Integer>();
		for (Order o : mOrders)
			if (o.account == s.account && !o.canceled && o.idstore == req.path("idstore").asInt())
				for (ObjectNode line : o.lines)
					usual.add(line.get("i").asInt());
		return products(req, base, p -> usual.contains(p.get("i").asInt()), false);
	}

	private ObjectNode search(JsonNode req) {
		int err = closed(req);
		if (err != 0)
			return answer(err);
		final String term = plain(String.valueOf(str(req, "term"))).trim();
		ObjectNode res = answer(0);
		res.set("nodes", term.isEmpty() ? mMapper.createArrayNode()
				: groups(req.get("idstore").asInt(), p -> plain(p.get("n").asText()).contains(term)));
		return res;
	}

	// --- orders and payment

	/**
	 * Checks a basket ([{"id","qty"}]) against the order's store catalogue and prices it into the
	 * order: 0, 31601 (invalid) or 31602 (over the maximum amount).
	 */
	private int price(Order o, JsonNode basket) {
		Map<Integer, ObjectNode> products = mProducts.get(o.idstore);
		if (basket == null || !basket.isArray() || basket.size() == 0)
			return 31601;
		Map<Integer, Integer> qty = new LinkedHashMap<Integer, Integer>();
		for (JsonNode line : basket) {
			JsonNode id = line.path("id");
			JsonNode q = line.path("qty");
			if (!id.canConvertToInt() || !q.canConvertToInt() || q.asInt() < 1 || line.path("child").size() > 0
					|| !products.containsKey(id.asInt()))
				return 31601;
			Integer before = qty.get(id.asInt());
			qty.put(id.asInt(), q.asInt() + (before == null ? 0 : before));
		}
		for (Map.Entry<Integer, Integer> e : qty.entrySet()) {
			ObjectNode p = products.get(e.getKey()).deepCopy().put("qty", e.getValue());
			int n = e.getValue();
			if (p.path("vw").asInt() > 0 && p.path("vw").asInt() * n > p.path("mw").asInt())
				return 31601;
			o.lines.add(p);
			o.total += p.get("p").asInt() * n;
			if (p.path("isp").asInt() == 1) {
				int discount = p.path("dp").asInt() * Math.min(n / Math.max(1, p.path("np").asInt()), 10);
				if (p.path("dt").asInt() == 0)
					o.deferred += discount;
				else
					o.immediate += discount;
			}
		}
		if (o.total > mData.get("maxAmount").asInt())
			return 31602;
		return o.total < mData.get("minAmount").asInt() ? 31601 : 0;
	}

	/** What the card is charged: the immediate discounts go to loyalty card holders. */
	private static int amount(Order o) {
		return o.total - (loyaltyOK(o.account) ? o.immediate : 0);
	}

	private ObjectNode postBasket(JsonNode req, Session s, String base) {
		if (s == null)
			return answer(30005);
		int err = closed(req);
		if (err != 0)
			return answer(err);
		Order o = new Order();
		o.idstore = req.get("idstore").asInt();
		o.account = s.account;
		err = price(o, req.get("basket"));
		if (err != 0)
			return answer(err);
		o.idorder = mNextOrder++;
		s.unpaid = o;
		ObjectNode res = answer(0).put("idorder", o.idorder);
		ArrayNode pay = res.putArray("pay");
		pay.addObject().put("id", 1).put("img", base + "/img/payment/1.png").put("canOCP", 0).put("isOCP", 0);
		if (s.account.savedCard)
			pay.addObject().put("id", 2).put("img", base + "/img/payment/2.png").put("canOCP", 0).put("isOCP", 1);
		return res;
	}

	private ObjectNode pickupHours(JsonNode req, Session s) {
		if (s == null)
			return answer(30005);
		int err = closed(req);
		if (err != 0)
			return answer(err);
		int offset = req.path("offset").asInt(0);
		List<Date> slots = slots(mStores.get(req.get("idstore").asInt()), offset + req.path("limit").asInt(15));
		ObjectNode res = answer(0);
		ArrayNode hours = res.putArray("pickuphours");
		SimpleDateFormat day = new SimpleDateFormat("EEEE dd/MM 'de' HH'h'mm", Locale.FRENCH);
		SimpleDateFormat hour = new SimpleDateFormat("HH'h'mm", Locale.FRENCH);
		for (int i = offset; i < slots.size(); i++) {
			Date d = slots.get(i);
			String display = day.format(d) + " à " + hour.format(new Date(d.getTime() + step() * 60000L));
			display = display.substring(0, 1).toUpperCase(Locale.FRENCH) + display.substring(1);
			String stored = new SimpleDateFormat(DATE_FORMAT).format(d);
			s.slots.put(display, stored);
			hours.addObject().put("stored", stored).put("display", display);
		}
		return res;
	}

	private int step() {
		return mData.get("pickup").get("step").asInt();
	}

	/**
	 * The first slots of the store's drive schedule that start after the preparation delay.
	 */
	private List<Date> slots(JsonNode store, int count) {
		JsonNode pickup = mData.get("pickup");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now());
		Calendar end = (Calendar) c.clone();
		end.add(Calendar.DAY_OF_MONTH, pickup.get("days").asInt());
		c.add(Calendar.MINUTE, pickup.get("delay").asInt());
		if (c.get(Calendar.SECOND) > 0 || c.get(Calendar.MILLISECOND) > 0)
			c.add(Calendar.MINUTE, 1);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.MINUTE, (step() - c.get(Calendar.MINUTE) % step()) % step());
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		List<Date> res = new ArrayList<Date>();
		while (res.size() < count && c.before(end)) {
			String from = hm.format(c.getTime());
			String to = hm.format(new Date(c.getTimeInMillis() + step() * 60000L));
			for (JsonNode sch : store.get("wosschedules"))
				if ("1".equals(sch.path("weekday" + (c.get(Calendar.DAY_OF_WEEK) - 1)).asText())
						&& from.compareTo(sch.path("beginTime").asText()) >= 0 && to.compareTo(from) > 0
						&& to.compareTo(sch.path("endTime").asText()) <= 0) {
					res.add(c.getTime());
					break;
				}
			c.add(Calendar.MINUTE, step());
		}
		return res;
	}

	/**
	 * Step 1 pays the session's unpaid order: by the billing page (its url, and the app's host it
	 * returns to), or at once with the saved card. Step 2 reads the billing page's outcome.
	 */
	private ObjectNode pay(JsonNode req, Session s, String base) throws IOException {
		if (s == null)
			return answer(30005);
		Order o = s.unpaid;
		if (o == null || o.idstore != req.path("idstore").asInt())
			return answer(30001);
		if (req.path("step").asInt() == 2) {
			String url = String.valueOf(str(req, "url"));
			String ref = Backend.param(url.indexOf('?') < 0 ? null : url.substring(url.indexOf('?') + 1), "ref");
			if (ref == null || mPayments.get(ref) != o)
				return answer(30001);
			if (o.outcome == null)
				return answer(32003);
			if (!o.outcome.equals("paid"))
				return answer(32002);
			paid(s, o);
			return answer(0);
		}
		int pid = req.path("pid").asInt();
		Date pickup = null;
		try {
			String stored = s.slots.get(str(req, "remarks"));
			if (stored != null)
				pickup = new SimpleDateFormat(DATE_FORMAT).parse(stored);
		} catch (ParseException e) {
			pickup = null;
		}
		if (pickup == null || pickup.getTime() < now() || pid != 1 && !(pid == 2 && s.account.savedCard))
			return answer(30001);
		o.pickup = pickup;
		o.wantOCP = req.path("wantOCP").asInt() == 1;
		o.outcome = null;
		if (pid == 2) {
			if (!decide(o, true))
				return answer(32002);
			paid(s, o);
			return answer(0);
		}
		String ref = hex(16);
		mPayments.put(ref, o);
		return answer(0).put("url", base + "/billing/pay?ref=" + ref).put("host", new URL(base).getHost());
	}

	private boolean decide(Order o, boolean oneClick) {
		return decision.test(new Backend.Payment(o.idorder, o.idstore, amount(o), o.account.login, oneClick));
	}

	private void paid(Session s, Order o) {
		o.paid = true;
		o.idhistory = mNextHistory++;
		if (o.wantOCP)
			o.account.savedCard = true;
		s.unpaid = null;
		mOrders.add(o);
	}

	/**
	 * The billing page: it decides once on the payment, then returns to the app's host with its
	 * outcome. Null for an unknown reference.
	 */
	synchronized String billingPage(String ref, String base) throws IOException {
		Order o = ref == null ? null : mPayments.get(ref);
		if (o == null)
			return null;
		if (o.outcome == null)
			o.outcome = decide(o, false) ? "paid" : "refused";
		String back = base + "/billing/return?ref=" + ref + "&result=" + o.outcome;
		return new String(Backend.file("billing.html"), "UTF-8")
				.replace("%AMOUNT%", String.format(Locale.FRENCH, "%.2f", amount(o) / 100.0))
				.replace("%RESULT%", o.outcome.equals("paid") ? "Paiement accepté" : "Paiement refusé")
				.replace("%RETURN%", Backend.escape(back));
	}

	synchronized String productName(String idstore, String id) {
		try {
			Map<Integer, ObjectNode> products = mProducts.get(Integer.parseInt(idstore));
			ObjectNode p = products == null ? null : products.get(Integer.parseInt(id));
			return p == null ? null : p.get("n").asText();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Order head as the app's Order class reads it. */
	private ObjectNode orderJson(Order o, JsonNode store) {
		return mMapper.createObjectNode().put("idorder", o.idorder).put("idhistory", o.idhistory)
				.put("idstore", store.get("id").asInt()).put("storename", store.get("name").asText())
				.put("date", new SimpleDateFormat(DATE_FORMAT).format(o.pickup));
	}

	/**
	 * The user's paid orders, latest pickup first: running until collected (ready an hour before
	 * the slot), then past. Product prices are line totals here.
	 */
	private ObjectNode history(Session s) {
		if (s == null)
			return answer(30005);
		List<Order> orders = new ArrayList<Order>();
		for (Order o : mOrders)
			if (o.account == s.account)
				orders.add(o);
		orders.sort((a, b) -> b.pickup.compareTo(a.pickup));
		long now = now();
		ObjectNode res = answer(0);
		ArrayNode history = res.putArray("history");
		for (Order o : orders) {
			boolean running = !o.canceled && now < o.pickup.getTime() + COLLECT_AFTER * 60000L;
			ObjectNode n = orderJson(o, mStores.get(o.idstore)).put("recallable", running)
					.put("isReady", running && now >= o.pickup.getTime() - READY_BEFORE * 60000L)
					.put("isCanceled", o.canceled);
			ObjectNode basket = n.putObject("basket").put("total", o.total).put("immediatePromoPrice", o.immediate)
					.put("diferePromoPrice", o.deferred).put("isPromoPresent", o.immediate + o.deferred > 0);
			boolean alcohol = false;
			ArrayNode products = basket.putArray("products");
			for (ObjectNode line : o.lines) {
				products.add(line.deepCopy().put("p", line.get("p").asInt() * line.get("qty").asInt()));
				alcohol |= line.path("a").asInt() == 1;
			}
			basket.put("hasAlcool", alcohol);
			history.add(n);
		}
		return res;
	}

	/**
	 * A past order's products at today's prices in the store asked for; those it does not sell
	 * are marked r:1 (price 0 keeps the app's).
	 */
	private ObjectNode order(JsonNode req, Session s) {
		if (s == null)
			return answer(32401);
		Order h = null;
		for (Order o : mOrders)
			if (o.account == s.account && o.idhistory == req.path("idhistory").asInt())
				h = o;
		if (h == null)
			return answer(32402);
		JsonNode store = mStores.get(req.path("idstore").asInt());
		if (store == null)
			return answer(31302);
		Map<Integer, ObjectNode> sold = mProducts.get(store.get("id").asInt());
		ObjectNode order = orderJson(h, store);
		ArrayNode products = order.putObject("basket").putArray("products");
		for (ObjectNode line : h.lines) {
			ObjectNode now = sold.get(line.get("i").asInt());
			ObjectNode p = (now != null ? now : line).deepCopy().put("qty", line.get("qty").asInt()).put("r", now != null ? 0 : 1);
			if (now == null)
				p.put("p", 0);
			products.add(p);
		}
		ObjectNode res = answer(0);
		res.set("order", order);
		return res;
	}

	/** Cancels the session's unpaid order, or a paid one that is not ready yet. */
	private ObjectNode cancel(JsonNode req, Session s) {
		if (s == null)
			return answer(30005);
		int id = req.path("idorder").asInt();
		if (s.unpaid != null && s.unpaid.idorder == id) {
			s.unpaid = null;
			return answer(0);
		}
		for (Order o : mOrders)
			if (o.account == s.account && o.idorder == id && !o.canceled
					&& now() < o.pickup.getTime() - READY_BEFORE * 60000L) {
				o.canceled = true;
				return answer(0);
			}
		return answer(30001);
	}

	// --- helpers

	/** The JDK's clock (Date's), for slots, payments and history alike, in and out of a test sandbox. */
	private static long now() {
		return new Date().getTime();
	}

	private ObjectNode answer(int errno) {
		return mMapper.createObjectNode().put("errno", errno);
	}

	/** A string parameter; JSON null and a missing key are both null. */
	private static String str(JsonNode req, String key) {
		JsonNode v = req.get(key);
		return v == null || v.isNull() ? null : v.asText();
	}

	private static String lower(String s) {
		return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
	}

	/** Lower case without accents, for searches. */
	private static String plain(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		mRandom.nextBytes(b);
		return hex(b);
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
