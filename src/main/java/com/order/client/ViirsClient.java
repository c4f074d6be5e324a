/*
 * Drives a scripted web session that logs in to a data archive over HTTPS, submits a VIIRS SDR
 * search into the session's cart and places the order, printing "ordernum=" followed by the
 * confirmation number or -1. doConnection runs the steps in a fixed order: read the session
 * cookie, post the login form, follow its redirect, scrape search defaults, submit the search,
 * read the cart's order size, then place the order. Instance fields carry state between steps:
 * settings loaded by initProps, the search limits scraped by getMiddleParameters for last, and the
 * order size read by getOrderSizeParam for doLast. Each request sends the same cookie string by
 * hand.
 */
package com.order.client;

import com.order.main.run;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Places VIIRS SDR orders.
 */
public class ViirsClient {
	/**
	 * Default host; replaced by the gsics_host property when order.properties loads.
	 */
	private String address = "www.class.ncdc.noaa.gov";
	private Properties props = new Properties();
	/**
	 * Order size sent by doLast; stays "10" when the cart page has no order_size field.
	 */
	private String dataSize = "10";
	private String Satellite = "";

	private String sessionId = "";

	/**
	 * Expected as "date time" with one space, e.g. "2020-01-01 00:00:00"; last splits it into
	 * separate date and time fields.
	 */
	private String timeBegin = "";
	private String timeEnd = "";

	/**
	 * Filled by getMiddleParameters from the search page, or from fallbacks, and posted by last.
	 */
	private String data_start = "";
	private String data_end = "";
	private String max_days_val = "";

	public void doConnection(String[] args) throws NoSuchAlgorithmException,
			KeyManagementException, ClientProtocolException, IOException {
		// args must hold at least three entries (satellite, begin, end), or an
		// ArrayIndexOutOfBoundsException is thrown before any request.
		Satellite = args[0];
		timeBegin = args[1];
		timeEnd = args[2];
		initProps();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Connection attempts give up after 20 s and socket reads after 60 s of silence.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
		try {
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// Passing nulls makes the TLS context use the platform's default key managers, trust
			// managers and random source.
			sslcontext.init(null, null, null);
			SSLSocketFactory sf = new SSLSocketFactory(sslcontext);
			Scheme sch = new Scheme("https", 443, sf);
			httpClient.getConnectionManager().getSchemeRegistry().register(sch);

			// read cookie
			sessionId = getSessionId(httpClient);
			// log in
			HttpPost httppost = new HttpPost("https://" + address
					+ "/saa/products/j_security_check");
			// Credentials come from gsics_user and gsics_pass; if the properties failed to load,
			// both values are null.
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("j_username", props
					.getProperty("gsics_user")));
			form.add(new BasicNameValuePair("j_password", props
					.getProperty("gsics_pass")));
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(form);
			httppost.setEntity(formEntity);
			httppost.setHeader(new BasicHeader(
					"Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
			httppost.setHeader(new BasicHeader("Accept-Encoding", "gzip, deflate"));
			httppost.setHeader(new BasicHeader("Accept-Language",
					"zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3"));
			httppost.setHeader(new BasicHeader("Connection", "keep-alive"));
			// Sends the cookie captured by getSessionId as a literal header; it has the form
			// "JSESSIONID=value".
			httppost.setHeader(new BasicHeader("Cookie", sessionId));
			httppost.setHeader(new BasicHeader("Host", address));
			httppost.setHeader(new BasicHeader("Referer",
					"https://rda.ucar.edu/cgi-bin/login?resource=%2Fsaa%2Fproducts%2Fwelcome"));
			httppost.setHeader(new BasicHeader(
					"User-Agent",
					"Mozilla/5.0 (Windows NT 6.1; rv:12.0) Gecko/20100101 Firefox/12.0 FirePHP/0.7.1"));
			httppost.setHeader(new BasicHeader("x-insight", "activate"));
			// log in
			HttpResponse response = httpClient.execute(httppost);
			HttpEntity entity = response.getEntity();

			// The login reply is expected to redirect; the last Location header found is followed
			// next.
			Header[] headers = response.getAllHeaders();
			String location = "";
			for (Header h : headers) {
				if ("Location".equals(h.getName())) {
					location = h.getValue();
				}
			}
			EntityUtils.consume(entity);

			HttpGet get = new HttpGet(location);
			response = httpClient.execute(get);
			EntityUtils.consume(response.getEntity());
			// These calls depend on each other: last posts limits scraped here, and
			// getOrderSizeParam reads the cart that last filled.
			getMiddleParameters(httpClient, sessionId);
			last(httpClient, sessionId);
			getOrderSizeParam(httpClient, sessionId);
			EntityUtils.consume(response.getEntity());
			doLast(httpClient, sessionId);
		} finally {
			// Runs even when a step throws, releasing every pooled connection.
			httpClient.getConnectionManager().shutdown();
		}
	}

	private void initProps() {
		String path = this.getClass().getProtectionDomain().getCodeSource()
				.getLocation().getPath();
		// Drops the last ten characters of the code-source path, so order.properties is looked up
		// in the directory that remains.
		path = path.substring(0, path.length() - 10);
		try {
			InputStream is = new FileInputStream(new File(path + "/order.properties"));
			props.load(is);
			address = props.getProperty("gsics_host", address);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getRange(String key) {
		String temp = null;
		// The property named by run.sat_Index must hold four comma-separated values in the order
		// nlat, wlon, elon, slat; "60,70,140,10" gives nlat 60, wlon 70, elon 140, slat 10.
		String arr[] = props.getProperty(run.sat_Index).split(",");
		// Callers pass string literals, and == matches them because identical literals share one
		// interned instance; any other key returns null.
		if (key == "nlat") {
			temp = arr[0];
		}
		if (key == "wlon") {
			temp = arr[1];
		}
		if (key == "elon") {
			temp = arr[2];
		}
		if (key == "slat") {
			temp = arr[3];
		}
		return temp;
	}

	/**
	 * Submits the search form to orderNow, bounding it by the box from getRange, the time window,
	 * and the scraped data_start, data_end and max_days_val.
	 */
	private void last(DefaultHttpClient httpclient, String sessionId)
			throws ClientProtocolException, IOException {
		// 编制用户表单
		HttpPost httpost = new HttpPost("https://" + address
				+ "/saa/prod/orderNow");
		httpost.setHeader("Cookie", sessionId);
		List<NameValuePair> formList = new ArrayList<NameValuePair>();

		formList.add(new BasicNameValuePair("search_opt", "SC"));
		formList.add(new BasicNameValuePair("gid_pattern", "^(NPP)\\d{12}$"));
		formList.add(new BasicNameValuePair("orb_pattern", "^(\\d{1,})$"));
		formList.add(new BasicNameValuePair(
				"dsname_pattern",
				"^((\\w{5})_(NPP|J01)|\\w{5}-\\w{5}_(NPP|J01))_D20\\d\\d(0[1-9]|1[012])([012][0-9]|3[01]).*$"));

		formList.add(new BasicNameValuePair("nlat", getRange("nlat")));
		formList.add(new BasicNameValuePair("wlon", getRange("wlon")));
		formList.add(new BasicNameValuePair("elon", getRange("elon")));
		formList.add(new BasicNameValuePair("slat", getRange("slat")));

		formList.add(new BasicNameValuePair("minDiff", "0.1"));

		formList.add(new BasicNameValuePair("data_start", data_start));
		formList.add(new BasicNameValuePair("data_end", data_end));
		formList.add(new BasicNameValuePair("max_days_val", max_days_val));
		// "2020-01-01 00:00:00" yields start_date "2020-01-01" and start_time "00:00:00"; a value
		// without a space throws ArrayIndexOutOfBoundsException here.
		formList.add(new BasicNameValuePair("start_date", timeBegin.split(" ")[0]));
		formList.add(new BasicNameValuePair("start_time", timeBegin.split(" ")[1]));
		formList.add(new BasicNameValuePair("end_date", timeEnd.split(" ")[0]));
		formList.add(new BasicNameValuePair("end_time", timeEnd.split(" ")[1]));

		formList.add(new BasicNameValuePair("between_through", "T"));

		// Each Datatype pair is encoded as its own form field, so the server receives the key once
		// per product type.
		formList.add(new BasicNameValuePair("Datatype", "VIIRSDNSDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRSM1SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRSM2SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRSM3SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRSM4SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRSM5SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRSM6SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRSM7SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRSM8SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRSM9SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRM10SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRM11SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRM12SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRM13SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRM14SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRM15SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRM16SDR"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRSDNGEO"));
		formList.add(new BasicNameValuePair("Datatype", "VIIRSMTGEO"));

		formList.add(new BasicNameValuePair("Satellite", Satellite));
		formList.add(new BasicNameValuePair("max_sum_hits", "1000"));
		formList.add(new BasicNameValuePair("lrg_max_sum_hits", "2000"));
		formList.add(new BasicNameValuePair("brk_srch_hrs_qs", "12"));
		formList.add(new BasicNameValuePair("bulk_order", "N"));
		formList.add(new BasicNameValuePair("limit_search", "Y"));
		formList.add(new BasicNameValuePair("max_lat_range", "180"));
		formList.add(new BasicNameValuePair("max_lon_range", "360"));
		formList.add(new BasicNameValuePair("datatype_family", "VIIRS_SDR"));

		// 封装表单
		UrlEncodedFormEntity form = new UrlEncodedFormEntity(formList);
		httpost.setEntity(form);
		HttpResponse response = httpclient.execute(httpost);
		// The reply body is only drained to free the connection; the next cart request on the same
		// session shows the outcome.
		EntityUtils.consume(response.getEntity());

	}

	/**
	 * Places the order from the cart using dataSize and the email property, then scrapes the
	 * confirmation number from the reply page.
	 */
	private void doLast(DefaultHttpClient httpclient, String sessionId)
			throws ClientProtocolException, IOException {
		// 编制用户表单
		HttpPost httpost = new HttpPost("https://" + address
				+ "/saa/products/shop");
		httpost.setHeader("Cookie", sessionId);
		List<NameValuePair> formList = new ArrayList<NameValuePair>();
		formList.add(new BasicNameValuePair("page", "cart"));
		formList.add(new BasicNameValuePair("encryption", ""));
		formList.add(new BasicNameValuePair("ekey", "N"));
		formList.add(new BasicNameValuePair("delivery_method", ""));
		formList.add(new BasicNameValuePair("price_est", "0"));
		formList.add(new BasicNameValuePair("quantity_est", "0"));
		formList.add(new BasicNameValuePair("product_number", ""));
		formList.add(new BasicNameValuePair("order_size", dataSize));
		formList.add(new BasicNameValuePair("email", props.getProperty("email")));
		formList.add(new BasicNameValuePair("order_comment", ""));
		formList.add(new BasicNameValuePair("deliv_manifest_opt", "N"));
		formList.add(new BasicNameValuePair("deliv_checksum_opt", "N"));
		formList.add(new BasicNameValuePair("np_comp_opt", "7"));
		formList.add(new BasicNameValuePair("np_geo_pack", "N"));
		formList.add(new BasicNameValuePair("np_subset", "N"));
		formList.add(new BasicNameValuePair("cocoon-action", "PlaceOrder"));
		formList.add(new BasicNameValuePair("Reset", "Reset"));
		formList.add(new BasicNameValuePair("order_now_VIIRS_SDR", "on"));

		// 封装表单
		UrlEncodedFormEntity form = new UrlEncodedFormEntity(formList);
		httpost.setEntity(form);

		HttpResponse response = httpclient.execute(httpost);
		String res = EntityUtils.toString(response.getEntity());
		int indexOf = res.indexOf("Your confirmation number is:");
		// A page without the confirmation phrase is reported as ordernum=-1.
		if (indexOf == -1) {
			System.out.println("ordernum=-1");
			return;
		}
		// 28 is the length of "Your confirmation number is:", so the tail starts right after the
		// colon; " 1234567." yields "1234567".
		String confirmationTail = res.substring(indexOf + 28);
		String orderNum = confirmationTail.substring(0, confirmationTail.indexOf(".")).trim();
		EntityUtils.consume(response.getEntity());
		System.out.println("ordernum=" + orderNum.trim());
	}

	private void getOrderSizeParam(DefaultHttpClient httpclient,
			String sessionId) throws ClientProtocolException, IOException {
		HttpPost httpostUse = new HttpPost("https://" + address
				+ "/saa/products/shopping_cart");
		httpostUse.setHeader("Cookie", sessionId);
		HttpResponse responseUse = httpclient.execute(httpostUse);
		String pageShopCart = EntityUtils.toString(responseUse.getEntity());

		// Only a 50-character window starting at the first "order_size" is scanned, clipped to the
		// page length.
		int indexOfSta = pageShopCart.indexOf("order_size");
		int indexOfEnd = Math.min(pageShopCart.indexOf("order_size") + 50, pageShopCart.length());
		if (indexOfSta == -1) {
			return;
		}
		String subString = pageShopCart.substring(indexOfSta, indexOfEnd);
		// The +7 skips value=" (six characters plus the quote); for order_size" value="42"> the
		// value runs up to the closing quote, giving "42".
		int order_size_begin = subString.indexOf("value=") + 7;
		int order_size_end = subString.indexOf("\">");
		dataSize = subString.substring(order_size_begin, order_size_end);
		// An empty cart means nothing to order; System.exit does not return, so the process ends
		// here and doLast is never reached.
		if (dataSize.equals("0")) {
			System.out.println("ordernum=-1");
			System.exit(0);
		}
		EntityUtils.consume(responseUse.getEntity());
	}

	/**
	 * Opens the login page so the client's cookie store receives a session cookie, and returns it
	 * as "JSESSIONID=value"; returns null when no such cookie arrives, and the last match wins if
	 * there are several.
	 */
	private String getSessionId(DefaultHttpClient httpClient)
			throws ClientProtocolException, IOException {
		String res = null;
		String url = "https://" + address
				+ "/saa/products/classlogin?resource=%2Fsaa%2Fproducts%2Fwelcome";
		HttpPost post = new HttpPost(url);
		HttpResponse response = httpClient.execute(post);
		CookieStore cookieStore = httpClient.getCookieStore();
		List<Cookie> cookieList = cookieStore.getCookies();
		for (Cookie cookie : cookieList) {
			if ("JSESSIONID".equals(cookie.getName())) {
				res = "JSESSIONID=" + cookie.getValue();
			}
		}
		EntityUtils.consume(response.getEntity());
		return res;

	}

	/**
	 * Scrapes three hidden-field values from the VIIRS_SDR search page, each falling back to a
	 * fixed default when its name is absent.
	 */
	private void getMiddleParameters(DefaultHttpClient httpClient,
			String sessionId) throws ClientProtocolException, IOException {
		String url = "https://" + address
				+ "/saa/products/search?sub_id=0&datatype_family=VIIRS_SDR";
		HttpGet get = new HttpGet(url);
		get.setHeader("Cookie", sessionId);
		HttpResponse response = httpClient.execute(get);

		String html = EntityUtils.toString(response.getEntity());
		if (html.indexOf("data_start") != -1) {
			String dataStartSection = html.substring(html
					.indexOf("data_start"));
			// Takes the text after value=" up to one character before the first '>' after the
			// name, dropping the closing quote; value="2012-01-19"> yields 2012-01-19.
			data_start = dataStartSection.substring(
					dataStartSection.indexOf("value=") + 7,
					dataStartSection.indexOf(">") - 1);
		} else {
			data_start = "2007-02-28";
		}

		if (html.indexOf("data_end") != -1) {
			String dataEndSection = html.substring(html
					.indexOf("data_end"));
			data_end = dataEndSection.substring(
					dataEndSection.indexOf("value=") + 7,
					dataEndSection.indexOf(">") - 1);
		} else {
			// Falls back to today's date, formatted as yyyy-MM-dd.
			data_end = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		}

		if (html.indexOf("max_days_val") != -1) {
			String maxDaysSection = html.substring(html
					.indexOf("max_days_val"));
			max_days_val = maxDaysSection.substring(
					maxDaysSection.indexOf("value=") + 7,
					maxDaysSection.indexOf(">") - 1);
		} else {
			max_days_val = "365";
		}
		EntityUtils.consume(response.getEntity());

	}
}
