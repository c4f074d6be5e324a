/*
 * Places a data order with a remote web ordering service by filling in its HTML forms over HTTPS
 * with Apache HttpClient. doConnection takes a start and end time, loads settings from
 * order.properties, gets a session cookie and logs in. It then calls last, doLast and doResult in
 * that order, and each posts a form and follows any Location redirect. The steps pass data through
 * fields: last stores the search result page in pageShopCart, and getchecked reads granule ids
 * from it for doLast. doLast stores the order page in page, and doResult reads that page's inputs
 * with Jsoup to submit the final order and print its number.
 */
package com.order.client;

import com.order.main.run;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings("deprecation")
public class CalipsoClient
{
	/**
	 * Default host for every request URL; initProps replaces it with the clipso_host property when
	 * that key is present.
	 */
	private String address = "eosweb.larc.nasa.gov";
	/**
	 * Settings read by initProps; later steps read credentials, dataset, the region string, the
	 * day/night flag and the email from it.
	 */
	private Properties props = new Properties();
	
	/**
	 * Holds the full Cookie header value "THEID=<value>" from getSessionId, or null if no THEID
	 * cookie came back; every later POST sends it.
	 */
	private String sessionId = "";
	// /地球物理数据获取时间范围
	private String timeBegin = "";
	private String timeEnd = "";

	/**
	 * Each of these three fields holds the HTML body of the final redirected response of one step:
	 * the search results, the order form and the finish page. pageShopCart is null until last
	 * follows a redirect, and page is null until doLast follows one.
	 */
	String pageShopCart;
	String page;
	String pageResult;

	public CalipsoClient()
	{

	}

	/**
	 * args[0] and args[1] must both be present, or an ArrayIndexOutOfBoundsException is thrown
	 * before any request. The shared client keeps the session across the login and the three
	 * steps, and the finally block shuts down its connections even when a step throws.
	 */
	public void doConnection(String[] args) throws NoSuchAlgorithmException, KeyManagementException, ClientProtocolException, IOException
	{
		timeBegin = args[0];
		timeEnd = args[1];

		initProps();

		DefaultHttpClient httpClient = new DefaultHttpClient();

		// The connect timeout is 20000 ms and the read timeout is 60000 ms, so a stalled server
		// fails the call with an IOException instead of hanging.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 20000); // 20s
																					// 连接超时
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000); // 60s
																			// 响应超时

		try
		{
			SSLContext sslcontext = SSLContext.getInstance("TLS");

			// 使用默认的证书校验
			sslcontext.init(null, null, null);

			// Registering this scheme makes every https URL on port 443 use the TLS context built
			// above.
			SSLSocketFactory sf = new SSLSocketFactory(sslcontext);
			Scheme sch = new Scheme("https", 443, sf);
			httpClient.getConnectionManager().getSchemeRegistry().register(sch);

			// This must run before the login, because the login POST sends the returned cookie
			// string as its Cookie header.
			sessionId = getSessionId(httpClient);

			// 登录
			HttpPost httppost = new HttpPost("https://" + address + "/HORDERBIN/HTML_Start.cgi");
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			// A missing clipso_user or clipso_pass property makes trim throw a
			// NullPointerException here.
			form.add(new BasicNameValuePair("Login", props.getProperty("clipso_user").trim()));
			form.add(new BasicNameValuePair("Password", props.getProperty("clipso_pass").trim()));
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(form);
			httppost.setEntity(formEntity);

			// These headers make the login request look like one sent by a browser.
			httppost.setHeader(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
			httppost.setHeader(new BasicHeader("Accept-Encoding", "gzip, deflate"));
			httppost.setHeader(new BasicHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3"));
			httppost.setHeader(new BasicHeader("Connection", "keep-alive"));
			httppost.setHeader(new BasicHeader("Cookie", sessionId));
			httppost.setHeader(new BasicHeader("Host", address));
			httppost.setHeader(new BasicHeader("Referer", "https://eosweb.larc.nasa.gov/HORDERBIN/HTML_Login.cgi"));
			httppost.setHeader(
					new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.86 Safari/537.36"));

			HttpResponse response = httpClient.execute(httppost);
			HttpEntity entity = response.getEntity();
			Header[] headers = response.getAllHeaders();
			String location = "";
			for (Header header : headers)
			{
				if ("Location".equals(header.getName()))
				{
					location = header.getValue();
				}
			}
			// Consuming the body frees the connection for the next request. The login page content
			// itself is not used.
			EntityUtils.consume(entity);

			// The order matters: doLast reads pageShopCart, which last sets, and doResult reads
			// page, which doLast sets.
			last(httpClient, sessionId);
			System.out.println("-----");

			doLast(httpClient, sessionId);

			doResult(httpClient, sessionId);
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}

	private void initProps()
	{
		// The properties file is found beside the running code: the code-source path is cut by a
		// fixed character count and "/order.properties" is appended.
		String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		// 去除路径末尾的10个字符
		path = path.substring(0, path.length() - 10);
		try
		{
			InputStream is = new FileInputStream(new File(path + "/order.properties"));
			props.load(is);
			// If the file cannot be read, the stack trace is printed and props stays empty, so
			// later trim calls on its values throw a NullPointerException.
			address = props.getProperty("clipso_host", address);
		}
		catch (IOException e){e.printStackTrace();}
	}

	/**
	 * 得到卫星的区域范围
	 */
	private String getRange(String key)
	{
		// The property named by run.sat_Index holds four comma-separated values in the order north
		// latitude, west longitude, east longitude, south latitude. For example, "40, 100, 120,
		// 20" with key "wlon" gives parts[1] " 100", which is trimmed to "100". Any other key
		// leaves temp null, so the return line throws.
		String temp = null;

		String[] parts = props.getProperty(run.sat_Index).split(",");
		if (key == "nlat")
		{
			temp = parts[0];
		}
		if (key == "wlon")
		{
			temp = parts[1];
		}
		if (key == "elon")
		{
			temp = parts[2];
		}
		if (key == "slat")
		{
			temp = parts[3];
		}

		return temp.trim();
	}


	/**
	 * POST Request
	 * 
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private void last(DefaultHttpClient httpclient, String sessionId) throws ClientProtocolException, IOException
	{
		// 提交form

		HttpPost httpost = new HttpPost("https://" + address + "/HORDERBIN/HTML_Results.cgi");
		// Step one posts the dataset, the time window and the region bounds to the results page.
		// The service answers with a redirect.
		httpost.setHeader("Cookie", sessionId);

		List<NameValuePair> formList = new ArrayList<NameValuePair>();
		formList.add(new BasicNameValuePair("dataset", props.getProperty("dataset")));
		formList.add(new BasicNameValuePair("start_date", timeBegin));
		formList.add(new BasicNameValuePair("end_date", timeEnd));
		formList.add(new BasicNameValuePair("maxLat",getRange("nlat")));
		formList.add(new BasicNameValuePair("minLon",getRange("wlon")));
		formList.add(new BasicNameValuePair("maxLon",getRange("elon")));
		formList.add(new BasicNameValuePair("minLat",getRange("slat")));
		formList.add(new BasicNameValuePair("daynite_flag", props.getProperty("daynite_flag").trim()));
		formList.add(new BasicNameValuePair("usertype", "4,24,25"));
		formList.add(new BasicNameValuePair("dataset", ""));
		formList.add(new BasicNameValuePair("results", "Get Results"));

		UrlEncodedFormEntity form = new UrlEncodedFormEntity(formList);
		httpost.setEntity(form);
		HttpResponse response = httpclient.execute(httpost);

		// 302 跳转
		HttpEntity entity = response.getEntity();

		EntityUtils.consume(entity);
		// For each Location header, the same form entity is posted again to the redirect target.
		// UrlEncodedFormEntity is repeatable, so sending it twice works. The resulting page is
		// kept in pageShopCart for getchecked.
		Header[] headers = response.getAllHeaders();
		String location = "";
		for (Header header : headers)
		{
			if ("Location".equals(header.getName()))
			{
				location = header.getValue();
				httpost = new HttpPost(location);
				httpost.setHeader("Cookie", sessionId);
				httpost.setEntity(form);
				response = httpclient.execute(httpost);

				// 200 ok
				entity = response.getEntity();
				pageShopCart = EntityUtils.toString(entity);
				EntityUtils.consume(entity);
			}
		}
	}

	/**
	 * Step two posts one "gran" pair for each granule id that getchecked found in pageShopCart,
	 * along with the delivery options and the email. The page at the end of the redirect goes into
	 * page for doResult.
	 */
	private void doLast(DefaultHttpClient httpclient, String sessionId) throws ClientProtocolException, IOException
	{
		// post
		HttpPost httpost = new HttpPost("https://" + address + "/HORDERBIN/HTML_Order.cgi");
		httpost.setHeader("Cookie", sessionId);

		List<NameValuePair> formList = new ArrayList<NameValuePair>();
		formList.add(new BasicNameValuePair("granule_idpass", "0"));
		formList.add(new BasicNameValuePair("browseImage", "0"));
		// If last followed no redirect, pageShopCart is still null when getchecked parses it.
		List<String> list = getchecked();
		for (int i = 0; i < list.size(); i++)
		{
			formList.add(new BasicNameValuePair("gran", list.get(i)));
		}
		formList.add(new BasicNameValuePair("files", "Read"));
		formList.add(new BasicNameValuePair("datafmt", "Uncompressed"));
		formList.add(new BasicNameValuePair("ship_email", props.getProperty("email").trim()));
		formList.add(new BasicNameValuePair("user_org", "FTP"));
		formList.add(new BasicNameValuePair("start_date", timeBegin));
		formList.add(new BasicNameValuePair("end_date", timeEnd));
		formList.add(new BasicNameValuePair("maxLat", "maxLat"));
		formList.add(new BasicNameValuePair("minLat", "minLat"));
		formList.add(new BasicNameValuePair("maxLon", "maxLon"));
		formList.add(new BasicNameValuePair("minLon", "minLon"));

		UrlEncodedFormEntity form = new UrlEncodedFormEntity(formList);
		httpost.setEntity(form);
		HttpResponse response = httpclient.execute(httpost);

		// 302 跳转
		HttpEntity entity = response.getEntity();
		String pageShopCart = EntityUtils.toString(entity);

		EntityUtils.consume(response.getEntity());

		// As in last, each Location header causes a repeat POST. Only the body of the redirected
		// response is stored in page.
		Header[] headers = response.getAllHeaders();
		String location = "";
		for (Header header : headers)
		{
			if ("Location".equals(header.getName()))
			{
				location = header.getValue();

				httpost = new HttpPost(location);

				// 指定HTTP请求头为刚刚登录得到的cookie中THEID
				httpost.setHeader("Cookie", sessionId);
				httpost.setEntity(form);
				response = httpclient.execute(httpost);

				// 200 ok
				entity = response.getEntity();
				page = EntityUtils.toString(entity);

				EntityUtils.consume(entity);
			}
		}

	}

	/**
	 * Step three copies the order page's hidden input values into the finish form, so doLast must
	 * have filled page first.
	 */
	private void doResult(DefaultHttpClient httpclient, String sessionId) throws ClientProtocolException, IOException
	{
		// post
		HttpPost httpost = new HttpPost("https://" + address + "/HORDERBIN/HTML_Finish.cgi");
		httpost.setHeader("Cookie", sessionId);

		List<NameValuePair> formList = new ArrayList<NameValuePair>();
		List<String> granules = new ArrayList<String>();
		List<String> granuleSizes = new ArrayList<String>();

		Document doc = Jsoup.parse(page);
		Elements elementsGra = doc.getElementsByAttributeValue("name", "granules");
		Elements elementsSize = doc.getElementsByAttributeValue("name", "granule_size");
		Elements elementsDataSet = doc.getElementsByAttributeValue("name", "dataSet");
		Elements elementsDataSet_Size = doc.getElementsByAttributeValue("name", "dataSet_size");
		Elements elementsOrder_list = doc.getElementsByAttributeValue("name", "order_list");
		Elements elementsTotal = doc.getElementsByAttributeValue("name", "Total");

		for (Element ele : elementsGra)
		{
			String gran = ele.val();
			granules.add(gran);
		}
		for (Element eleSize : elementsSize)
		{
			String granSize = eleSize.val();
			granuleSizes.add(granSize);
		}
		// 点击Submit Order请求参数
		for (int i = 0; i < granules.size(); i++)
		{
			formList.add(new BasicNameValuePair("granules", granules.get(i)));
			formList.add(new BasicNameValuePair("granule_size", granuleSizes.get(i)));
		}
		// A missing dataSet, dataSet_size, order_list or Total input makes get(0) throw here. The
		// catch prints the error and ends the JVM, so no order is submitted.
		try
		{
			formList.add(new BasicNameValuePair("dataSet", elementsDataSet.get(0).val()));
			formList.add(new BasicNameValuePair("dataSet_size", elementsDataSet_Size.get(0).val()));
			formList.add(new BasicNameValuePair("order_list", elementsOrder_list.get(0).val()));
			formList.add(new BasicNameValuePair("format", "FTP"));
			formList.add(new BasicNameValuePair("email", props.getProperty("email").trim()));
			formList.add(new BasicNameValuePair("Total", elementsTotal.get(0).val()));
			formList.add(new BasicNameValuePair("files", "Read"));
			formList.add(new BasicNameValuePair("browsformat", ""));
			formList.add(new BasicNameValuePair("dataFmtID", "1"));
			formList.add(new BasicNameValuePair("initial", "A"));
			formList.add(new BasicNameValuePair("st1", ""));
			formList.add(new BasicNameValuePair("phone", ""));
			formList.add(new BasicNameValuePair("st2", ""));
			formList.add(new BasicNameValuePair("st3", ""));
			formList.add(new BasicNameValuePair("city", ""));
			formList.add(new BasicNameValuePair("st", ""));
			formList.add(new BasicNameValuePair("zip", ""));
			formList.add(new BasicNameValuePair("county", ""));

		}
		catch (Exception e)
		{
			System.out.println("出现错误了！！！");
			e.printStackTrace();
			System.exit(0);
		}


		UrlEncodedFormEntity form = new UrlEncodedFormEntity(formList);
		httpost.setEntity(form);
		HttpResponse response = httpclient.execute(httpost);

		// 302 跳转
		HttpEntity entity = response.getEntity();
		EntityUtils.consume(response.getEntity());

		Header[] headers = response.getAllHeaders();
		String location = "";
		for (Header header : headers)
		{
			if ("Location".equals(header.getName()))
			{
				// The redirected finish page is parsed for the order-number input. If that input
				// is missing, get(0) throws an IndexOutOfBoundsException after the order has
				// already been posted.
				location = header.getValue();

				httpost = new HttpPost(location);

				// 指定HTTP请求头为刚刚登录得到的cookie中THEID
				httpost.setHeader("Cookie", sessionId);
				httpost.setEntity(form);
				response = httpclient.execute(httpost);

				// 200 ok
				entity = response.getEntity();
				pageResult = EntityUtils.toString(entity);
				Document docResult = Jsoup.parse(pageResult);
				Elements eleResult = docResult.getElementsByAttributeValue("name", "order_num ");
				System.out.println("ordernum=" + eleResult.get(0).val().trim());
				EntityUtils.consume(entity);
			}
		}

	}

	/**
	 * Fetches the shopping cart page over plain http and works out where the order_size value
	 * sits. It takes a 50-character window that starts at "order_size". The begin index skips the
	 * six characters of value= plus the opening quote, and the end index stops at the closing
	 * quote and bracket. For example, the window order_size" value="123"> gives begin 19 and end
	 * 22, which covers "123". The offsets are computed but not returned. If "order_size" is
	 * absent, or fewer than 50 characters follow it, substring throws.
	 */
	private void getOrderSizeParam(DefaultHttpClient httpclient, String sessionId) throws ClientProtocolException, IOException
	{

		HttpPost httpostUse = new HttpPost("http://" + address + "/saa/products/shopping_cart");
		// 指定HTTP请求头为刚刚登录得到的cookie中THEID
		httpostUse.setHeader("Cookie", sessionId);

		HttpResponse responseUse = httpclient.execute(httpostUse);

		String pageShopCart = EntityUtils.toString(responseUse.getEntity());
		int indexOfSta = pageShopCart.indexOf("order_size");
		int indexOfEnd = pageShopCart.indexOf("order_size") + 50;
		String subString = pageShopCart.substring(indexOfSta, indexOfEnd);
		int order_size_begin = subString.indexOf("value=") + 7;
		int order_size_end = subString.indexOf("\">");
		EntityUtils.consume(responseUse.getEntity());

	}

	/**
	 * The GET stores the server's cookies in the client's cookie store, which is then searched for
	 * THEID. If several THEID cookies are present, the last one wins.
	 */
	private String getSessionId(DefaultHttpClient httpClient) throws ClientProtocolException, IOException
	{
		// get sessionId
		String res = null;
		String url = "https://" + address + "/HORDERBIN/HTML_Start.cgi";
		HttpGet post = new HttpGet(url);
		HttpResponse response = httpClient.execute(post);

		CookieStore cookieStore = httpClient.getCookieStore();
		List<Cookie> cookieList = cookieStore.getCookies();
		for (Cookie cookie : cookieList)
		{
			if ("THEID".equals(cookie.getName()))
			{
				res = "THEID=" + cookie.getValue();
			}
		}

		EntityUtils.consume(response.getEntity());

		return res;
	}

	// 得到所有name为gran的复选框的值
	public List<String> getchecked()
	{
		// Reads the value attribute of every element named "gran", in document order. An empty
		// list means doLast sends no granule pairs.
		List<String> list = new ArrayList<String>();

		Document doc = Jsoup.parse(pageShopCart);
		Elements elements = doc.getElementsByAttributeValue("name", "gran");
		for (Element link : elements)
		{
			String granule = link.val();
			list.add(granule);
		}

		return list;
	}

	/**
	 * Prints the order-page inputs that doResult uses; page must already be set. Each list is
	 * printed after every addition, so three granules print [a], [a, b] and [a, b, c].
	 */
	public void getElem()
	{
		List<String> granules = new ArrayList<String>();
		List<String> granuleSizes = new ArrayList<String>();

		Document doc = Jsoup.parse(page);

		Elements elementsGra = doc.getElementsByAttributeValue("name", "granules");
		Elements elementsSize = doc.getElementsByAttributeValue("name", "granule_size");

		Elements elementsDataSet = doc.getElementsByAttributeValue("name", "dataSet");
		Elements elementsDataSet_Size = doc.getElementsByAttributeValue("name", "dataSet_size");
		Elements elementsOrder_list = doc.getElementsByAttributeValue("name", "order_list");
		Elements elementsTotal = doc.getElementsByAttributeValue("name", "Total");

		// Any of these get(0) calls throws if page lacks that input.
		System.out.println(elementsDataSet_Size.get(0).val());
		System.out.println(elementsDataSet.get(0).val());
		System.out.println(elementsOrder_list.get(0).val());
		System.out.println(elementsDataSet_Size.get(0).val());

		for (Element ele : elementsGra)
		{
			String gran = ele.val();
			granules.add(gran);

			System.out.println(granules);
		}

		for (Element eleSize : elementsSize)
		{
			String granSize = eleSize.val();
			granuleSizes.add(granSize);

			System.out.println(granuleSizes);
		}

	}

}
