/*
 * Automates an order against a web data archive over HTTPS. It loads settings from
 * order.properties, opens a session to get a JSESSIONID cookie, logs in with the configured user
 * and password, then walks the search, order, cart and checkout pages in a fixed sequence.
 * doConnection drives the flow, and the helpers share state through instance fields:
 * getMiddleParameters fills data_start, data_end and max_days_val for last(), and
 * getOrderSizeParam fills dataSize for doLast(), so each producer must run before its consumer.
 * The session cookie string is passed to each request as a Cookie header. The result is printed as
 * "ordernum=" followed by the confirmation number, or -1 when none is found.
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

public class GomeClient {
	private String address = "www.class.ncdc.noaa.gov"; // 定義address
	private Properties props = new Properties(); // 屬性值
	/**
	 * Order size posted by doLast; it stays "10" when the cart page has no order_size marker.
	 */
	private String dataSize = "10";
	private String Satellite = "";
	private String sessionId = "";
	/**
	 * timeBegin and timeEnd must each hold a date and a time separated by a space, since last()
	 * reads parts [0] and [1] of a split on " ".
	 */
	private String timeBegin = "";
	private String timeEnd = "";
	/**
	 * Filled by getMiddleParameters from the search page, with fallbacks, and posted unchanged by
	 * last().
	 */
	private String data_start = "";
	private String data_end = "";
	private String max_days_val = "";

	/**
	 * Expects at least three arguments: satellite, begin timestamp and end timestamp; fewer raises
	 * ArrayIndexOutOfBoundsException before any request is made.
	 */
	public void doConnection(String[] args) throws NoSuchAlgorithmException, KeyManagementException, ClientProtocolException, IOException {
		// 接受引數
		Satellite = args[0]; // 衛星
		timeBegin = args[1]; // 時間段
		timeEnd = args[2]; // 時間段
		// Must run before any URL is built, because it may replace address with the gsics_host
		// property.
		initProps(); // 載入配置檔案
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20 * 1000); // 連線超時20秒
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60 * 1000);
		try {
			// 使用系統預設的憑證驗證
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// Null arguments make the context use the default key managers, trust managers and
			// secure random source.
			sslcontext.init(null, null, null);

			SSLSocketFactory sf = new SSLSocketFactory(sslcontext);

			// Registers the socket factory for https on port 443 so every request in this flow
			// goes through that context.
			Scheme sch = new Scheme("https", 443, sf);
			httpClient.getConnectionManager().getSchemeRegistry().register(sch);

			// 登录并获取密匙
			sessionId = getSessionId(httpClient);
			HttpPost httppost = new HttpPost("https://" + address + "/saa/products/j_security_check");
			List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
			form.add(new BasicNameValuePair("j_username", props.getProperty("gsics_user"))); // 变量
			form.add(new BasicNameValuePair("j_password", props.getProperty("gsics_pass")));
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(form);
			httppost.setEntity(formEntity);
			httppost.setHeader(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
			httppost.setHeader(new BasicHeader("Accept-Encoding", "gzip, deflate"));
			httppost.setHeader(new BasicHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3"));
			httppost.setHeader(new BasicHeader("Connection", "keep-alive"));
			httppost.setHeader(new BasicHeader("Cookie", sessionId));
			httppost.setHeader(new BasicHeader("Host", address));
			httppost.setHeader(new BasicHeader("Referer", "https://rda.ucar.edu/cgi-bin/login?resource=%2Fsaa%2Fproducts%2Fwelcome"));
			httppost.setHeader(new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:12.0) Gecko/20100101 Firefox/12.0 FirePHP/0.7.1"));
			httppost.setHeader(new BasicHeader("x-insight", "activate"));
			HttpResponse response = httpClient.execute(httppost);
			HttpEntity entity = response.getEntity();
			// 从首次响应的Location标签获取重定向URL
			Header[] headers = response.getAllHeaders();
			String location = "";
			// If several Location headers exist, the last one wins; with none, location stays
			// empty.
			for (Header header : headers) {
				if ("Location".equals(header.getName())) {
					location = header.getValue();
				}
			}
			// Releases the login response body so the connection can be reused for the redirect
			// request.
			EntityUtils.consume(entity);
			HttpGet get = new HttpGet(location);
			response = httpClient.execute(get);
			EntityUtils.consume(response.getEntity());
			// Order matters here: the search parameters feed last(), and getOrderSizeParam sets
			// dataSize before doLast() places the order.
			getMiddleParameters(httpClient, sessionId);
			last(httpClient, sessionId);
			getOrderSizeParam(httpClient, sessionId);
			EntityUtils.consume(response.getEntity());
			doLast(httpClient, sessionId);
		} finally {
			// Shutting down in finally closes the connections even when a step throws.
			httpClient.getConnectionManager().shutdown();
		}
	}

	// 讀取配置檔案
	private void initProps() {
		// Takes the path of the code source, drops its last 10 characters, and looks for
		// order.properties in the resulting directory.
		String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath(); // 先取得當前執行之Root目錄
		path = path.substring(0, path.length() - 10); // 剪掉末尾10個字元
		try {
			InputStream is = new FileInputStream(new File(path + "/order.properties"));
			this.props.load(is);
			this.address = props.getProperty("gsics_host", address);
		} catch (IOException e) {
			// On a read failure the stack trace is printed and props stays empty, so later
			// getProperty calls return null and address keeps its default.
			e.printStackTrace();
		}
	}

	/**
	 * Reads the property named by run.sat_Index as a comma list in the order nlat, wlon, elon,
	 * slat; for example "60,-10,40,30" gives nlat 60 and slat 30. Keys are compared with ==, so
	 * they match only the same string instance, such as the literals passed by last(); any other
	 * key returns null. A list with fewer than four entries throws ArrayIndexOutOfBoundsException
	 * for the missing index.
	 */
	private String getRange(String key) {
		String temp = null;
		String[] strArr = props.getProperty(run.sat_Index).split(",");
		if (key == "nlat") {
			temp = strArr[0];
		}
		if (key == "wlon") {
			temp = strArr[1];
		}
		if (key == "elon") {
			temp = strArr[2];
		}
		if (key == "slat") {
			temp = strArr[3];
		}
		return temp;
	}

	// 帶form-data的POST請求
	private void last(DefaultHttpClient httpclient, String sessionId) throws ClientProtocolException, IOException {
		// Submits the search form that adds matching GOME files to the cart. The response body is
		// discarded, and the cart is read later by getOrderSizeParam.
		HttpPost httpost = new HttpPost("https://" + address + "/saa/prod/orderNow");
		// 設定請求頭與表單內容
		httpost.setHeader("Cookie", sessionId);
		List<NameValuePair> formList = new ArrayList<NameValuePair>();
		formList.add(new BasicNameValuePair("search_opt", "SC"));
		formList.add(new BasicNameValuePair("gid_pattern", ""));
		formList.add(new BasicNameValuePair("orb_pattern", ""));
		// Selects file names of the form GOME_XXX_1B_M plus two digits, then an eight-digit date
		// in the 2000s with a valid month and day, then at most 83 more characters.
		formList.add(new BasicNameValuePair("dsname_pattern", "^GOME_XXX_1B_M\\d\\d_20\\d\\d(0[1-9]|1[012])([012][0-9]|3[01])(.{0,83})$"));
		formList.add(new BasicNameValuePair("nlat", getRange("nlat")));
		formList.add(new BasicNameValuePair("wlon", getRange("wlon")));
		formList.add(new BasicNameValuePair("elon", getRange("elon")));
		formList.add(new BasicNameValuePair("slat", getRange("slat")));
		formList.add(new BasicNameValuePair("minDiff", "0.0"));
		formList.add(new BasicNameValuePair("data_start", data_start));
		formList.add(new BasicNameValuePair("data_end", data_end));
		formList.add(new BasicNameValuePair("max_days_val", max_days_val));
		// Example: timeBegin "2015-01-01 00:00:00" yields start_date "2015-01-01" and start_time
		// "00:00:00".
		formList.add(new BasicNameValuePair("start_date", timeBegin.split(" ")[0]));
		formList.add(new BasicNameValuePair("start_time", timeBegin.split(" ")[1]));
		formList.add(new BasicNameValuePair("end_date", timeEnd.split(" ")[0]));
		formList.add(new BasicNameValuePair("end_time", timeEnd.split(" ")[1]));
		formList.add(new BasicNameValuePair("between_through", "T"));
		formList.add(new BasicNameValuePair("Satellite", Satellite));
		formList.add(new BasicNameValuePair("max_sum_hits", "1000"));
		formList.add(new BasicNameValuePair("lrg_max_sum_hits", "3000"));
		formList.add(new BasicNameValuePair("brk_srch_hrs_qs", "240"));
		formList.add(new BasicNameValuePair("bulk_order", "N"));
		formList.add(new BasicNameValuePair("limit_search", "Y"));
		formList.add(new BasicNameValuePair("max_lat_range", "180"));
		formList.add(new BasicNameValuePair("max_lon_range", "360"));
		formList.add(new BasicNameValuePair("datatype_family", "GOME"));
		UrlEncodedFormEntity form = new UrlEncodedFormEntity(formList);
		httpost.setEntity(form);
		HttpResponse response = httpclient.execute(httpost);
		EntityUtils.consume(response.getEntity());
	}

	// 獲取訂單號
	private void doLast(DefaultHttpClient httpclient, String sessionId) throws ClientProtocolException, IOException {
		// Places the order from the cart, using the order_size found earlier and the configured
		// email.
		HttpPost httpost = new HttpPost("https://" + address + "/saa/products/shop");
		// 設定請求頭與表單內容
		httpost.setHeader("Cookie", sessionId);
		List<NameValuePair> formList = new ArrayList<NameValuePair>();
		formList.add(new BasicNameValuePair("page", "cart"));
		formList.add(new BasicNameValuePair("cocoon-action", "PlaceOrder"));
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
		// cocoon-action is added twice, so the encoded body carries that pair twice.
		formList.add(new BasicNameValuePair("cocoon-action", "PlaceOrder"));
		formList.add(new BasicNameValuePair("Reset", "Reset"));
		formList.add(new BasicNameValuePair("order_now_GOME", "on"));
		UrlEncodedFormEntity form = new UrlEncodedFormEntity(formList);
		httpost.setEntity(form);
		HttpResponse response = httpclient.execute(httpost);
		String res = EntityUtils.toString(response.getEntity());

		// 提取訂單號
		int indexOf = res.indexOf("Your confirmation number is:");
		if (indexOf == -1) {
			System.out.println("ordernum=-1");
			return;
		}
		String confirmationTail = res.substring(indexOf + 28);
		String orderNum = confirmationTail.substring(0, confirmationTail.indexOf(".")).trim();
		EntityUtils.consume(response.getEntity());
		System.out.println("ordernum=" + orderNum.trim());

	}

	/**
	 * Reads the cart page to copy the value of the order_size input into dataSize.
	 */
	private void getOrderSizeParam(DefaultHttpClient httpclient, String sessionId) throws ClientProtocolException, IOException {
		HttpPost httpostUse = new HttpPost("https://" + address + "/saa/products/shopping_cart");
		httpostUse.setHeader("Cookie", sessionId);
		HttpResponse responseUse = httpclient.execute(httpostUse);
		String pageShopCart = EntityUtils.toString(responseUse.getEntity());
		// 取得order_size的值 給doLast();
		int indexOfSta = pageShopCart.indexOf("order_size");
		int indexOfEnd = Math.min(pageShopCart.indexOf("order_size") + 50, pageShopCart.length());
		if (indexOfSta == -1) {
			return;
		}
		String subString = pageShopCart.substring(indexOfSta, indexOfEnd);
		// Adding 7 skips value= plus the opening quote, so for order_size" value="42"> the slice
		// is "42". If "\">" is not within the window, substring throws.
		int order_size_begin = subString.indexOf("value=") + 7;
		int order_size_end = subString.indexOf("\">");
		dataSize = subString.substring(order_size_begin, order_size_end);
		EntityUtils.consume(responseUse.getEntity());
	}

	// 根據已有的賬戶資訊登入獲取cookie中JSESSIONID的sessionId值
	private String getSessionId(DefaultHttpClient httpClient) throws ClientProtocolException, IOException {
		String res = null;
		// POSTs to the login page only so that the server sets a session cookie in the client's
		// cookie store.
		String url = "https://" + address + "/saa/products/classlogin?resource=%2Fsaa%2Fproducts%2Fwelcome";
		HttpPost post = new HttpPost(url);
		HttpResponse response = httpClient.execute(post);
		// 檢視所有的cookies
		CookieStore cookieStore = httpClient.getCookieStore();
		List<Cookie> cookieList = cookieStore.getCookies();
		// Returns "JSESSIONID=" plus the cookie value, taking the last match. It returns null when
		// no such cookie exists.
		for (Cookie cookie : cookieList) {
			if ("JSESSIONID".equals(cookie.getName())) {
				res = "JSESSIONID=" + cookie.getValue(); // Cookie: JSESSIONID=xxxxx
			}
		}
		EntityUtils.consume(response.getEntity());
		return res;
	}

	// 從搜尋頁面取得data_start、data_end、max_days_val
	private void getMiddleParameters(DefaultHttpClient httpClient, String sessionId) throws ClientProtocolException, IOException {
		// 造出search object
		String url = "https://" + address + "/saa/products/search?sub_id=0&datatype_family=GOME";
		// Each value is cut from value=" to just before the first ">" after the field name, which
		// drops the closing quote; for data_start" value="2007-02-28"> the result is 2007-02-28.
		HttpGet get = new HttpGet(url);
		get.setHeader("Cookie", sessionId);
		HttpResponse response = httpClient.execute(get);
		String page = EntityUtils.toString(response.getEntity());
		// 起始時間
		if (page.indexOf("data_start") != -1) {
			String dataStartTail = page.substring(page.indexOf("data_start"));
			data_start = dataStartTail.substring(dataStartTail.indexOf("value=") + 7, dataStartTail.indexOf(">") - 1);
		} else {
			// Fallbacks when a field is absent from the page: a fixed start of 2007-02-28, today's
			// date as the end, and 365 as the maximum day count.
			data_start = "2007-02-28";
		}
		// 結束時間-的改為當前日期
		if (page.indexOf("data_end") != -1) {
			String dataEndTail = page.substring(page.indexOf("data_end"));
			data_end = dataEndTail.substring(dataEndTail.indexOf("value=") + 7, dataEndTail.indexOf(">") - 1);
		} else {
			data_end = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		}
		// 最大天數
		if (page.indexOf("max_days_val") != -1) {
			String maxDaysTail = page.substring(page.indexOf("max_days_val"));
			max_days_val = maxDaysTail.substring(maxDaysTail.indexOf("value=") + 7, maxDaysTail.indexOf(">") - 1);
		} else {
			max_days_val = "365";
		}
		EntityUtils.consume(response.getEntity());
	}
}
