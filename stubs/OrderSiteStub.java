/*
 * Stand-in for the two order sites that the clients use, NOAA CLASS (/saa/...) and
 * NASA LaRC's order tool (/HORDERBIN/...), on one HTTPS port of this machine. It is not
 * the real sites: it serves only the pages and fields that the clients read, signs in
 * anyone with a non-empty name and password, makes up granules of a fixed length aligned
 * to midnight UTC (CALIOP: day and night halves of each orbit, daynite_flag D, N or
 * both), and keeps each order placed, printing it as a line "order N: ...".
 *
 * Run from the project's folder:  java stubs/OrderSiteStub.java [port]   (default 8443)
 * On first start it makes stubs/localhost.p12, a self-signed certificate for CN=localhost,
 * with keytool; run the program with
 *   -Djavax.net.ssl.trustStore=stubs/localhost.p12 -Djavax.net.ssl.trustStorePassword=changeit
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves every path through one handler on a loopback HTTPS server, using a key pair that keytool
 * creates when the keystore file is missing. Each request's query and body fields are parsed
 * first. Fetching a sign-in page issues a session cookie, which later requests must send, and the
 * sign-in request must succeed before other pages answer. A session keeps a cart plus the time
 * window and area of its latest search, which the order step prints, so the search must come
 * before the order. One shared counter numbers the orders; bad input gets 400 and other failures
 * get 500.
 */
public class OrderSiteStub {
	static final String STORE = "stubs/localhost.p12", PASSWORD = "changeit";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter GRANULE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss'Z'");

	/** A CLASS datatype family: first day of data, satellites, granule length and datatypes. */
	record Family(String dataStart, List<String> satellites, long granuleMillis, List<String> datatypes) {}

	record Granule(String datatype, String satellite, long start) {}

	static class Session {
		boolean signedIn;
		List<Granule> cart = new ArrayList<>();
		String window = "", area = "";
	}

	static final Map<String, Family> FAMILIES = Map.of(
			"ATMS_SDR", new Family("2011-11-08", List.of("NPP"), 32_000, List.of("ATMS_SDR")),
			"CRIS_SDR", new Family("2012-01-19", List.of("NPP"), 32_000, List.of("CRIS_SDR", "CRIS_GEO")),
			"VIIRS_SDR", new Family("2011-11-21", List.of("NPP"), 86_400, List.of("VIIRSDNSDR", "VIIRSM1SDR",
					"VIIRSM2SDR", "VIIRSM3SDR", "VIIRSM4SDR", "VIIRSM5SDR", "VIIRSM6SDR", "VIIRSM7SDR", "VIIRSM8SDR",
					"VIIRSM9SDR", "VIIRM10SDR", "VIIRM11SDR", "VIIRM12SDR", "VIIRM13SDR", "VIIRM14SDR", "VIIRM15SDR",
					"VIIRM16SDR", "VIIRSDNGEO", "VIIRSMTGEO")),
			"GOME", new Family("2007-01-04", List.of("M01", "M02"), 180_000, List.of("GOME")),
			"IASI", new Family("2007-01-04", List.of("M01", "M02"), 180_000, List.of("IASI1CAIP")));
	/** CALIOP: first day of data; each orbit is a day half then a night half of this length. */
	static final String CALIOP_START = "2006-06-13";
	static final long HALF_ORBIT_MILLIS = 48 * 60_000;
	static final int GRANULE_MB = 60;

	static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
	static final AtomicInteger ORDERS = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		if (!new File(STORE).exists()) {
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			int exit = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
					"-storetype", "PKCS12", "-keystore", STORE, "-storepass", PASSWORD, "-keypass", PASSWORD)
					.inheritIO().start().waitFor();
			if (exit != 0)
				throw new IllegalStateException("keytool failed: " + exit);
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(STORE)) {
			store.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (IllegalArgumentException e) {
				send(exchange, 400, e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, e.toString());
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("order sites stand-in listening on https://localhost:" + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, List<String>> form = form(ex);
		String path = ex.getRequestURI().getPath();
		boolean get = ex.getRequestMethod().equals("GET");
		if (path.equals("/saa/products/classlogin") || get && path.equals("/HORDERBIN/HTML_Start.cgi")) {
			String id = UUID.randomUUID().toString().replace("-", "");
			SESSIONS.put(id, new Session());
			ex.getResponseHeaders().add("Set-Cookie", (path.startsWith("/saa") ? "JSESSIONID=" : "THEID=") + id + "; Path=/");
			send(ex, 200, "<form method=\"post\">Sign in</form>");
			return;
		}
		Session session = session(ex, path.startsWith("/saa") ? "JSESSIONID" : "THEID");
		if (session == null) {
			send(ex, 403, "No session: open the sign-in page first.");
			return;
		}
		if (path.equals("/saa/products/j_security_check") || path.equals("/HORDERBIN/HTML_Start.cgi")) {
			boolean larc = path.startsWith("/HORDERBIN");
			session.signedIn = !first(form, larc ? "Login" : "j_username").isEmpty()
					&& !first(form, larc ? "Password" : "j_password").isEmpty();
			if (!session.signedIn)
				send(ex, 401, "Sign-in failed.");
			else if (larc)
				send(ex, 200, "Welcome.");
			else
				redirect(ex, "/saa/products/welcome");
			return;
		}
		if (!session.signedIn) {
			send(ex, 403, "Please sign in.");
			return;
		}
		switch (path) {
		case "/saa/products/welcome" -> send(ex, 200, "Welcome to CLASS.");
		case "/saa/products/search" -> {
			Family family = family(first(form, "datatype_family"));
			send(ex, 200, "<form>" + hidden("data_start", family.dataStart())
					+ hidden("data_end", "" + LocalDate.now(ZoneOffset.UTC)) + hidden("max_days_val", "14") + "</form>");
		}
		case "/saa/prod/orderNow" -> {
			Family family = family(first(form, "datatype_family"));
			String area = area(form, "nlat", "wlon", "elon", "slat");
			long from = millis(first(form, "start_date") + " " + first(form, "start_time"));
			long to = millis(first(form, "end_date") + " " + first(form, "end_time"));
			List<String> datatypes = form.getOrDefault("Datatype", family.datatypes());
			int added = 0;
			for (String datatype : datatypes)
				for (String satellite : form.getOrDefault("Satellite", List.of()))
					if (family.datatypes().contains(datatype) && family.satellites().contains(satellite))
						for (long start : starts(family.dataStart(), family.granuleMillis(), from, to)) {
							session.cart.add(new Granule(datatype, satellite, start));
							added++;
						}
			session.window = window(from, to);
			session.area = area;
			send(ex, 200, added + " granules added to your shopping cart.");
		}
		case "/saa/products/shopping_cart" -> send(ex, 200, "<form>" + hidden("order_size", "" + session.cart.size())
				+ "</form><p>" + session.cart.size() + " granules in your shopping cart.</p>");
		case "/saa/products/shop" -> {
			if (session.cart.isEmpty())
				throw new IllegalArgumentException("Your shopping cart is empty.");
			int number = keep("datatypes=" + distinct(session.cart, Granule::datatype) + " satellite="
					+ distinct(session.cart, Granule::satellite), session.window, session.area, first(form, "email"),
					session.cart.size());
			session.cart.clear();
			send(ex, 200, "Your confirmation number is: " + number + ". The data will be sent to "
					+ first(form, "email"));
		}
		case "/HORDERBIN/HTML_Results.cgi" -> redirect(ex, "/HORDERBIN/HTML_Granules.cgi");
		case "/HORDERBIN/HTML_Granules.cgi" -> {
			String dataset = form.getOrDefault("dataset", List.of()).stream().filter(d -> !d.isEmpty())
					.findFirst().orElse("");
			String area = area(form, "maxLat", "minLon", "maxLon", "minLat");
			long from = millis(first(form, "start_date")), to = millis(first(form, "end_date"));
			String flag = first(form, "daynite_flag");
			StringBuilder page = new StringBuilder("<form method=\"post\">");
			for (long start : dataset.isEmpty() ? List.<Long>of() : starts(CALIOP_START, HALF_ORBIT_MILLIS, from, to)) {
				String half = start / HALF_ORBIT_MILLIS % 2 == 0 ? "D" : "N";
				if (flag.equals(half) || !flag.equals("D") && !flag.equals("N"))
					page.append("<input type=\"checkbox\" name=\"gran\" value=\"").append(dataset).append('.')
							.append(GRANULE_TIME.format(Instant.ofEpochMilli(start).atOffset(ZoneOffset.UTC)))
							.append(half).append("\">");
			}
			session.window = window(from, to);
			session.area = area;
			send(ex, 200, page + "</form>");
		}
		case "/HORDERBIN/HTML_Order.cgi" -> redirect(ex, "/HORDERBIN/HTML_Confirm.cgi");
		case "/HORDERBIN/HTML_Confirm.cgi" -> {
			List<String> granules = form.getOrDefault("gran", List.of());
			StringBuilder page = new StringBuilder("<form method=\"post\">");
			for (String granule : granules)
				page.append(hidden("granules", granule)).append(hidden("granule_size", "" + GRANULE_MB));
			if (!granules.isEmpty()) {
				String dataset = granules.get(0).substring(0, granules.get(0).lastIndexOf('.'));
				String total = "" + GRANULE_MB * granules.size();
				page.append(hidden("dataSet", dataset)).append(hidden("dataSet_size", total))
						.append(hidden("order_list", String.join(",", granules))).append(hidden("Total", total));
			} else
				page.append("No granule was selected.");
			send(ex, 200, page + "</form>");
		}
		case "/HORDERBIN/HTML_Finish.cgi" -> {
			List<String> granules = form.getOrDefault("granules", List.of());
			int number = keep("dataset=" + first(form, "dataSet"), session.window, session.area,
					first(form, "email"), granules.size());
			redirect(ex, "/HORDERBIN/HTML_Done.cgi?order_num=" + number);
		}
		case "/HORDERBIN/HTML_Done.cgi" -> send(ex, 200, "Your order is placed. Order number: <input type=\"text\" "
				+ "name=\"order_num\" value=\"" + first(form, "order_num") + "\">");
		default -> send(ex, 404, "Not found: " + path);
		}
	}

	/** Starts of the granules of this length, aligned to midnight UTC, from dataStart on, that overlap from..to. */
	static List<Long> starts(String dataStart, long length, long from, long to) {
		List<Long> starts = new ArrayList<>();
		long first = Math.max(from, LocalDate.parse(dataStart).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
		for (long start = Math.floorDiv(first, length) * length; start <= to; start += length)
			starts.add(start);
		return starts;
	}

	static int keep(String what, String window, String area, String email, int granules) {
		int number = ORDERS.incrementAndGet();
		System.out.println("order " + number + ": " + what + " window=" + window + " area=" + area + " email="
				+ email + " granules=" + granules);
		return number;
	}

	/** The area as nlat,wlon,elon,slat: four numbers, north above south. */
	static String area(Map<String, List<String>> form, String nlat, String wlon, String elon, String slat) {
		try {
			double north = Double.parseDouble(first(form, nlat)), south = Double.parseDouble(first(form, slat));
			Double.parseDouble(first(form, wlon));
			Double.parseDouble(first(form, elon));
			if (north > south)
				return String.join(",", first(form, nlat), first(form, wlon), first(form, elon), first(form, slat));
		} catch (NumberFormatException e) {
		}
		throw new IllegalArgumentException("Invalid area: the latitudes and longitudes must be numbers, north above south.");
	}

	static Family family(String name) {
		Family family = FAMILIES.get(name);
		if (family == null)
			throw new IllegalArgumentException("Unknown datatype family: " + name);
		return family;
	}

	static long millis(String time) {
		return LocalDateTime.parse(time.trim(), TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	static String window(long from, long to) {
		return TIME.format(Instant.ofEpochMilli(from).atOffset(ZoneOffset.UTC)) + "/"
				+ TIME.format(Instant.ofEpochMilli(to).atOffset(ZoneOffset.UTC));
	}

	static String distinct(List<Granule> granules, java.util.function.Function<Granule, String> field) {
		return granules.stream().map(field).distinct().collect(Collectors.joining(","));
	}

	static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">";
	}

	static String first(Map<String, List<String>> form, String name) {
		return form.getOrDefault(name, List.of("")).get(0);
	}

	static Session session(HttpExchange ex, String cookie) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String part : header.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair[0].equals(cookie) && pair.length == 2 && SESSIONS.containsKey(pair[1]))
					return SESSIONS.get(pair[1]);
			}
		return null;
	}

	/** The query's and the urlencoded body's fields, each with all its values in order. */
	static Map<String, List<String>> form(HttpExchange ex) throws IOException {
		Map<String, List<String>> form = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (pair.isEmpty())
				continue;
			String[] kv = pair.split("=", 2);
			form.computeIfAbsent(URLDecoder.decode(kv[0], UTF_8), k -> new ArrayList<>())
					.add(kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		return form;
	}

	static void redirect(HttpExchange ex, String path) throws IOException {
		ex.getResponseHeaders().set("Location", "https://" + ex.getRequestHeaders().getFirst("Host") + path);
		send(ex, 302, "Moved.");
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
