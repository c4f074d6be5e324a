/*
 * Logs in to a remote data archive's web interface, searches for IASI data for one satellite over
 * a time window, reads the order size from the cart and places the order, then prints the
 * confirmation number. doConnection is the only public entry point. It fills fields from its
 * arguments and order.properties, then runs the private steps in a fixed order on one HttpClient,
 * so they share its cookies and TLS setup. getMiddleParameters must run before last, which posts
 * the values it stores. getOrderSizeParam must run before doLast, which posts dataSize. The result
 * goes to standard output as a line starting with ordernum=.
 */
package com.order.client;

import com.order.main.run;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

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
import org.apache.http.util.EntityUtils;

public class IasiClient {
	/**
	 * Host for every request; initProps replaces it with the gsics_host property when that key is
	 * present.
	 */
	private String address = "www.class.ncdc.noaa.gov";

	/**
	 * properties
	 */
	private Properties props = new Properties();

	/**
	 * Order size posted by doLast; it stays at ten unless getOrderSizeParam finds an order_size
	 * field on the cart page.
	 */
	private String dataSize = "10";

	/**
	 * Satellite name from args[0], sent unchanged as the Satellite form field in last.
	 */
	private String Satellite = "";

	/**
	 * Jsessionid
	 */
	private String sessionId = "";

	/**
	 * start Date 2014-06-15 00:00:00
	 */
	private String timeBegin = "";

	/**
	 * end Date 2014-06-20 00:00:00
	 */
	private String timeEnd = "";

	/**
	 * data_start, data_end and max_days_val are scraped or defaulted by getMiddleParameters and
	 * echoed back in the search form by last, so they are empty until that method runs.
	 */
	private String data_start = "";

	private String data_end = "";

	private String max_days_val = "";

	/**
	 * handle request
	 * 
	 * @param args
	 *            satellite, begin time and end time
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	public void doConnection(String[] args) throws NoSuchAlgorithmException,
			KeyManagementException, ClientProtocolException, IOException {
		// args must hold at least three entries, and both times must be a date and a time
		// separated by one space, because last splits them and reads index 1.
		Satellite = args[0];
		timeBegin = args[1];
		timeEnd = args[2];
		// Properties are loaded before any request, since the host, credentials, search bounds and
		// email all come from them.
		initProps();

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			/**
			 * https scheme restricted to TLS
			 */
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// Null arguments make the context use the default key managers, trust managers and
			// random source.
			sslcontext.init(null, null, null);
			// Anonymous factory that, for each layered socket, keeps only enabled protocols whose
			// names start with TLS; a socket offering SSLv3 and TLSv1.2, for example, keeps only
			// TLSv1.2.
			SSLSocketFactory sf = new SSLSocketFactory(sslcontext) {

				public Socket createSocket(Socket socket, String host,
						int port, boolean autoClose) throws IOException,
						UnknownHostException {
					SSLSocket sslSocket = (SSLSocket) super.createSocket(socket,
							host, port, autoClose);
					List<String> protocols = new ArrayList<String>();
					for (String protocol : sslSocket.getEnabledProtocols()) {
						if (protocol.startsWith("TLS")) {
							protocols.add(protocol);
						}
					}
					sslSocket.setEnabledProtocols(protocols
							.toArray(new String[protocols.size()]));
					return sslSocket;
				}

			};

			// Registering this scheme for https on port 443 sends every https request on this
			// client through the filtering factory.
			Scheme sch = new Scheme("https", 443, sf);
			httpClient.getConnectionManager().getSchemeRegistry().register(sch);

			/**
			 * login and get sessionid
			 */
			sessionId = getSessionId(httpClient);

			/**
			 * /saa/products/j_security_check
			 */
			HttpPost httppost = new HttpPost("https://" + address
					+ "/saa/products/j_security_check");
			// Login fields come from gsics_user and gsics_pass; the session cookie from
			// getSessionId is sent explicitly along with the browser-like headers below.
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("j_username", props
					.getProperty("gsics_user")));
			form.add(new BasicNameValuePair("j_password", props
					.getProperty("gsics_pass")));
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(form);
			httppost.setEntity(formEntity);
			httppost.setHeader(new BasicHeader("Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8"));
			httppost.setHeader(new BasicHeader("Accept-Encoding",
					"gzip, deflate, sdch"));
			httppost.setHeader(new BasicHeader("Accept-Language", "zh-CN,zh;q=0.8"));
			httppost.setHeader(new BasicHeader("Connection", "keep-alive"));
			httppost.setHeader(new BasicHeader("Cookie", sessionId));
			httppost.setHeader(new BasicHeader("Host", address));
			httppost.setHeader(new BasicHeader("Referer", "http://www.nsof.class.noaa.gov/saa/products/welcome"));
			httppost.setHeader(new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.75 Safari/537.36"));
			httppost.setHeader(new BasicHeader("x-insight", "activate"));
			HttpResponse response = httpClient.execute(httppost);
			HttpEntity entity = response.getEntity();

			/**
			 * get location
			 */
			Header[] headers = response.getAllHeaders();
			// If several Location headers appear, the last one wins; following the login redirect
			// with a GET completes the login within the same session.
			String location = "";
			for (Header header : headers) {
				if ("Location".equals(header.getName())) {
					location = header.getValue();
				}
			}

			// Each entity is consumed before the next request so the client's connection is
			// released for reuse.
			EntityUtils.consume(entity);

			HttpGet get = new HttpGet(location);
			response = httpClient.execute(get);
			entity = response.getEntity();
			EntityUtils.consume(entity);

			/**
			 * https://www.class.ncdc.noaa.gov/saa/products/search?sub_id=0&
			 * datatype_family=IASI
			 */
			getMiddleParameters(httpClient, sessionId);

			/**
			 * /saa/prod/orderNow
			 */
			last(httpClient, sessionId);

			/**
			 * /saa/products/shopping_cart
			 */
			getOrderSizeParam(httpClient, sessionId);

			/**
			 * /saa/products/shop
			 */
			doLast(httpClient, sessionId);

		} finally {
			// Shutting down in finally closes connections whether the order succeeded or any step
			// threw.
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * load order.properties from the directory of the code source
	 */
	private void initProps() {
		// The code source location is the jar or class directory this class was loaded from.
		String path = this.getClass().getProtectionDomain().getCodeSource()
				.getLocation().getPath();
		// Drops the last ten characters of that path, so order.properties must sit in what
		// remains; for example /opt/app/abcdefghi/ becomes /opt/app/ and the file is read from
		// there.
		path = path.substring(0, path.length() - 10);
		try {
			InputStream is = new FileInputStream(new File(path
					+ "/order.properties"));
			props.load(is);
			address = props.getProperty("gsics_host", address);
		} catch (IOException e) {
			// A missing or unreadable file is only printed; props then stays empty and address
			// keeps its default, so later property lookups return null.
			e.printStackTrace();
		}
	}

	/**
	 * get one bound of the search area for the current satellite
	 * 
	 * @param key
	 *            nlat, wlon, elon or slat
	 * @return the bound, or null for any other key
	 */
	private String getRange(String key) {
		String temp = null;
		// The property named by run.sat_Index holds four comma-separated bounds in the order nlat,
		// wlon, elon, slat; with 80,-20,40,10 a wlon lookup gives -20.
		String[] strArr = props.getProperty(run.sat_Index).split(",");
		if (key == "nlat")
			temp = strArr[0];
		if (key == "wlon")
			temp = strArr[1];
		if (key == "elon")
			temp = strArr[2];
		if (key == "slat")
			temp = strArr[3];
		return temp;
	}

	/**
	 * Submits the IASI search with the stored time window, the bounds and the scraped limits,
	 * which fills this session's cart on the server; the response body is discarded.
	 */
	private void last(DefaultHttpClient httpclient, String sessionId)
			throws ClientProtocolException, IOException {
		HttpPost httpost = new HttpPost("https://" + address + "/saa/prod/orderNow");
		httpost.setHeader("Cookie", sessionId);
		List<NameValuePair> formList = new ArrayList<NameValuePair>();
		formList.add(new BasicNameValuePair("search_opt", "SC"));
		formList.add(new BasicNameValuePair("gid_pattern", ""));
		formList.add(new BasicNameValuePair("orb_pattern", ""));
		formList.add(new BasicNameValuePair("dsname_pattern", "^IASI(_CCR|_L02|_XXX_1C|-OLR_V1R0)_M\\d\\d(_V|_)(\\d{14}|\\d{8}|\\d{6})(_\\d{8}(.{0,65})|Z_\\d{14}Z(.{0,65}))?$"));
		formList.add(new BasicNameValuePair("nlat", getRange("nlat")));
		formList.add(new BasicNameValuePair("wlon", getRange("wlon")));
		formList.add(new BasicNameValuePair("elon", getRange("elon")));
		formList.add(new BasicNameValuePair("slat", getRange("slat")));
		formList.add(new BasicNameValuePair("minDiff", "0.0"));
		formList.add(new BasicNameValuePair("data_start", data_start));
		formList.add(new BasicNameValuePair("data_end", data_end));
		formList.add(new BasicNameValuePair("max_days_val", max_days_val));
		// Each time string is split on its space: the part before goes to the date field and the
		// part after to the time field.
		formList.add(new BasicNameValuePair("start_date", timeBegin.split(" ")[0]));
		formList.add(new BasicNameValuePair("start_time", timeBegin.split(" ")[1]));
		formList.add(new BasicNameValuePair("end_date", timeEnd.split(" ")[0]));
		formList.add(new BasicNameValuePair("end_time", timeEnd.split(" ")[1]));
		formList.add(new BasicNameValuePair("between_through", "T"));
		formList.add(new BasicNameValuePair("Datatype", "IASI1CAIP"));
		formList.add(new BasicNameValuePair("max_sum_hits", "1000"));
		formList.add(new BasicNameValuePair("lrg_max_sum_hits", "3000"));
		formList.add(new BasicNameValuePair("brk_srch_hrs_qs", "168"));
		formList.add(new BasicNameValuePair("bulk_order", "N"));
		formList.add(new BasicNameValuePair("limit_search", "Y"));
		formList.add(new BasicNameValuePair("max_lat_range", "180"));
		formList.add(new BasicNameValuePair("max_lon_range", "360"));
		formList.add(new BasicNameValuePair("datatype_family", "IASI"));
		formList.add(new BasicNameValuePair("Satellite", Satellite));

		UrlEncodedFormEntity form = new UrlEncodedFormEntity(formList);
		httpost.setEntity(form);
		HttpResponse response = httpclient.execute(httpost);
		EntityUtils.consume(response.getEntity());
	}

	/**
	 * Places the cart order with the cart size and the configured email, then scrapes the
	 * confirmation number from the reply.
	 */
	private void doLast(DefaultHttpClient httpclient, String sessionId)
			throws ClientProtocolException, IOException {
		HttpPost httpost = new HttpPost("https://" + address + "/saa/products/shop");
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
		formList.add(new BasicNameValuePair("cocoon-action", "PlaceOrder"));
		formList.add(new BasicNameValuePair("Reset", "Reset"));
		formList.add(new BasicNameValuePair("order_now_IASI", "on"));

		UrlEncodedFormEntity form = new UrlEncodedFormEntity(formList);
		httpost.setEntity(form);
		HttpResponse response = httpclient.execute(httpost);
		String res = EntityUtils.toString(response.getEntity());

		// Without the confirmation text, prints ordernum=-1 and returns without reading further.
		int indexOf = res.indexOf("Your confirmation number is:");
		if (indexOf == -1) {
			System.out.println("ordernum=-1");
			return;
		}
		// The marker is 28 characters long, so the tail starts right after the colon; the number
		// runs up to the next period and is trimmed, so " 12345. Thank you" yields 12345.
		String confirmationTail = res.substring(indexOf + 28);
		String orderNum = confirmationTail.substring(0, confirmationTail.indexOf(".")).trim();

		EntityUtils.consume(response.getEntity());
		
		System.out.println("ordernum="+orderNum.trim());
	}

	/**
	 * read the order size from /saa/products/shopping_cart
	 * 
	 * @param httpclient
	 * @param sessionId
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private void getOrderSizeParam(DefaultHttpClient httpclient, String sessionId)
			throws ClientProtocolException, IOException {
		// Posts with no body only to fetch the cart page for this session.
		HttpPost httpostUse = new HttpPost("https://" + address + "/saa/products/shopping_cart");
		httpostUse.setHeader("Cookie", sessionId);

		HttpResponse responseUse = httpclient.execute(httpostUse);
		String pageShopCart = EntityUtils.toString(responseUse.getEntity());
		// Looks only at a 50-character window starting at order_size, clamped to the page length
		// so a match near the end does not run past it.
		int indexOfSta = pageShopCart.indexOf("order_size"), indexOfEnd = Math.min(pageShopCart
				.indexOf("order_size") + 50, pageShopCart.length());
		// If the page has no order_size, dataSize keeps its previous value.
		if (indexOfSta == -1) {
			return;
		}

		String subString = pageShopCart.substring(indexOfSta, indexOfEnd);
		// Skipping seven characters passes value= and its opening quote, and the value ends before
		// the quote that closes the tag, so order_size" value="25"> yields 25.
		int order_size_begin = subString.indexOf("value=") + 7, order_size_end = subString
				.indexOf("\">");
		dataSize = subString.substring(order_size_begin, order_size_end);

		EntityUtils.consume(responseUse.getEntity());
	}

	/**
	 * get sessionID
	 * 
	 * @param httpClient
	 * @return the JSESSIONID cookie as "JSESSIONID=value", or null
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private String getSessionId(DefaultHttpClient httpClient)
			throws ClientProtocolException, IOException {
		// Stays null if the server sets no JSESSIONID cookie.
		String res = null;

		String url = "https://" + address
				+ "/saa/products/classlogin?resource=%2Fsaa%2Fproducts%2Fwelcome%3B";

		// Posting to the login page makes the server start a session; the cookie is then read from
		// the client's store, where the last JSESSIONID found wins.
		HttpPost post = new HttpPost(url);
		HttpResponse response = httpClient.execute(post);

		CookieStore cookieStore = httpClient.getCookieStore();
		List<Cookie> cookieList = cookieStore.getCookies();
		for (Cookie cookie : cookieList) {
			if ("JSESSIONID".equals(cookie.getName())) {
				res = "JSESSIONID=" + cookie.getValue();

			}
		}

		HttpEntity entity = response.getEntity();
		EntityUtils.consume(entity);

		return res;
	}

	/**
	 * get parameteres data_start data_end max_days_val
	 * 
	 * @param httpClient
	 * @param sessionId
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private void getMiddleParameters(DefaultHttpClient httpClient,
			String sessionId) throws ClientProtocolException, IOException {
		// Loads the IASI search page to read the values that the search form expects back.
		String url = "https://" + address + "/saa/products/search?sub_id=0&datatype_family=IASI";

		HttpGet get = new HttpGet(url);
		get.setHeader("Cookie", sessionId);

		HttpResponse response = httpClient.execute(get);
		String page = EntityUtils.toString(response.getEntity());
		// Each value is cut from the first occurrence of its name: from seven characters past
		// value= to one before the next >, so value="abc"> gives abc. When the name is absent, a
		// default is used instead.
		if (page.indexOf("data_start") != -1) {
			String dataStartPart = page.substring(page.indexOf("data_start"));
			data_start = dataStartPart.substring(
					dataStartPart.indexOf("value=") + 7,
					dataStartPart.indexOf(">") - 1);
		} else {
			// Fixed fallback start date used when the page has no data_start.
			data_start = "2007-02-28";
		}

		if (page.indexOf("data_end") != -1) {
			String dataEndPart = page.substring(page.indexOf("data_end"));
			data_end = dataEndPart.substring(dataEndPart.indexOf("value=") + 7,
					dataEndPart.indexOf(">") - 1);
		} else {
			// Fallback end date is today in the local time zone, formatted year-month-day.
			data_end = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		}

		if (page.indexOf("max_days_val") != -1) {
			String maxDaysPart = page.substring(page.indexOf("max_days_val"));
			max_days_val = maxDaysPart.substring(
					maxDaysPart.indexOf("value=") + 7,
					maxDaysPart.indexOf(">") - 1);
		} else {
			// Fallback limit of 365 days when the page has no max_days_val.
			max_days_val = "365";
		}

		EntityUtils.consume(response.getEntity());
	}

}
