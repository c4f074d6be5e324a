/*
 * Places a CrIS data order on a web ordering site by replaying a browser session over HTTPS with
 * Apache HttpClient, then prints the order number. doConnection stores the satellite and time
 * range from its arguments, loads order.properties, gets a JSESSIONID cookie, posts the login form
 * and follows the Location redirect. It then calls getMiddleParameters, last, getOrderSizeParam
 * and doLast in that order. These steps share fields: getMiddleParameters fills data_start,
 * data_end and max_days_val, which last sends, and getOrderSizeParam overwrites dataSize, which
 * doLast sends. The result is an "ordernum=" line on standard output, with -1 when no confirmation
 * number was found or the cart reported a zero order size.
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
 * One instance holds the state of one order run, and later steps read fields written by earlier
 * ones, so the private steps only work in the sequence doConnection runs them.
 */
public class CrisClient{
	
	/**
	 * Default host, replaced by the gsics_host property in initProps when order.properties defines
	 * it.
	 */
	private String address = "www.class.ncdc.noaa.gov";
	/**
	 * Filled by initProps; read for gsics_user, gsics_pass, email, gsics_host and the region entry
	 * keyed by run.sat_Index.
	 */
	private Properties props = new Properties();
	
	/**
	 * Sent as order_size by doLast; "10" stays only if getOrderSizeParam finds no order_size field
	 * in the cart page.
	 */
	private String dataSize = "10";
	
	private String Satellite = "";
	/**
	 * Holds "JSESSIONID=<value>" for explicit Cookie headers, or null if the login page set no
	 * such cookie.
	 */
	private String sessionId = "";
	private String timeBegin = "";
	private String timeEnd = "";
		
	/**
	 * These three are scraped by getMiddleParameters, with fallbacks, and echoed back in the
	 * search form posted by last.
	 */
	private String data_start = "";
	private String data_end = "";
	private String max_days_val = "";
	
	
	/**
	 * args[0] is the satellite; args[1] and args[2] must each hold a date and a time separated by
	 * one space, because last splits them on a space and reads both parts.
	 */
	public void doConnection(String args[]) throws NoSuchAlgorithmException, KeyManagementException, ClientProtocolException, IOException{
		
		Satellite = args[0];
		timeBegin = args[1];
		timeEnd = args[2];
		
		initProps();
		//创建HttpClient实例
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Timeouts are in milliseconds: 20 s to connect and 60 s waiting for data on a socket.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),20000);// 设置连接超时
		HttpConnectionParams.setSoTimeout(httpClient.getParams(),60000);// 设置询问超时
		try {
			
			// 使用默认的证书校验建立https连接
            SSLContext sslcontext = SSLContext.getInstance("TLS");   
            // Null key managers, trust managers and random source make the context use the JVM's
            // default providers.
            sslcontext.init(null, null, null);   
            SSLSocketFactory sf = new SSLSocketFactory(sslcontext);
            // Registering the factory for https on port 443 makes every later https request on
            // this client use it.
            Scheme sch = new Scheme("https", 443, sf);   
            httpClient.getConnectionManager().getSchemeRegistry().register(sch);			
			// The session cookie has to exist before login, because the login POST sends it as a
			// Cookie header.
			sessionId = getSessionId( httpClient );
			//模拟登陆,按照抓取的报文进行模拟
            HttpPost httppost = new HttpPost("https://" + address + "/saa/products/j_security_check");       //建立http POST请求
            List <NameValuePair> form = new ArrayList <NameValuePair> ();
            // Credentials come from order.properties; a missing key gives a null value.
            form.add(new BasicNameValuePair("j_username", props.getProperty("gsics_user")));
            form.add(new BasicNameValuePair("j_password",  props.getProperty("gsics_pass")));
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(form);
            httppost.setEntity(formEntity);
            
            //设置请求头报文
            httppost.setHeader(new BasicHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
            httppost.setHeader(new BasicHeader("Accept-Encoding", "gzip, deflate"));
            httppost.setHeader(new BasicHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3"));
            httppost.setHeader(new BasicHeader("Connection", "keep-alive"));
            httppost.setHeader(new BasicHeader("Cookie", sessionId));
            httppost.setHeader(new BasicHeader("Host", address));
            httppost.setHeader(new BasicHeader("Referer", "https://rda.ucar.edu/cgi-bin/login?resource=%2Fsaa%2Fproducts%2Fwelcome"));
            httppost.setHeader(new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:12.0) Gecko/20100101 Firefox/12.0 FirePHP/0.7.1"));
            httppost.setHeader(new BasicHeader("x-insight", "activate"));
            // The login answer is a redirect that is not followed for a POST, so its Location
            // header is read by hand below.
            HttpResponse response = httpClient.execute(httppost);               //执行这次请求，然后抓取响应页面  
			HttpEntity entity = response.getEntity();        //获得返回的页面实体对象
			
			// 保持与原site同步，所以获得报头中的Location跳转地址
			Header[] headers = response.getAllHeaders();
			
			String location = "";
			// If several Location headers arrive, the last one wins.
			for(Header header : headers) {
				if("Location".equals(header.getName())){
					location = header.getValue(); // Location: https://www.class.ncdc.noaa.gov/saa/products/welcome 
				}
			}
			
		    // The entity is consumed so the connection is released before the next request on the
		    // same client.
		    EntityUtils.consume(entity);                             //释放http请求所占用资源
		    
		    //这里模拟访问跳转之后的页面
            HttpGet get = new HttpGet(location);            
            
            //执行请求，访问跳转过之后的页面
            response = httpClient.execute(get);	
            // Visiting the redirect target finishes the login inside this session before any order
            // page is requested.
            EntityUtils.consume(response.getEntity()); // 释放资源
          
            //此时开始正式的操作
    		// 根据表单设置一些中间参数
    		getMiddleParameters(httpClient, sessionId);

    		// Must run after getMiddleParameters, since it posts the data_start, data_end and
    		// max_days_val values scraped there.
    		last(httpClient, sessionId);

    		// Must run before doLast, since it sets the dataSize that doLast submits.
    		getOrderSizeParam(httpClient, sessionId);
    		
    		EntityUtils.consume(response.getEntity()); // 释放资源
    		
    		doLast(httpClient, sessionId);

		} finally {
            // Closes all pooled connections even when a step throws.
            httpClient.getConnectionManager().shutdown();				
		}
	}
	
	/**
	 * Drops the last 10 characters of the code source path, so "/opt/app/lib/client.jar" becomes
	 * "/opt/app/lib/" and the file read is order.properties beside the jar; on IOException the
	 * trace is printed and address keeps its default.
	 */
	private void initProps() {
		String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		path = path.substring(0, path.length() - 10);
		try {
			InputStream is = new FileInputStream(new File(path + "/order.properties"));
			props.load(is);
			address = props.getProperty("gsics_host", address);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits the property named by run.sat_Index on commas in the order north lat, west lon, east
	 * lon, south lat; with "60,70,140,10" the key "elon" gives "140", and any other key gives
	 * null.
	 */
	private String getRange(String key){
		
		String temp = null;
		
		// 按卫星(Satellite)的不同，设定相应的经纬度
		String strArr[] = props.getProperty(run.sat_Index).split(",");
		
		if(key == "nlat"){
		 	temp = strArr[0];// N.Lat 纬度
		}
		if(key == "wlon"){
			temp = strArr[1];// W.Lon 经度
		}
		if(key == "elon"){
			temp =  strArr[2];// E.Lon 经度
		}
		if(key == "slat"){
			temp = strArr[3];// S.Lat 纬度
		}
		
		return temp;
	}

	
	/**
	 * Posts the search criteria to orderNow and discards the reply; its effect is read later from
	 * the cart page by getOrderSizeParam.
	 */
	private void last(DefaultHttpClient httpclient ,String sessionId)
			throws ClientProtocolException, IOException {
		
        HttpPost httpost = new HttpPost("https://" + address + "/saa/prod/orderNow");             
		httpost.setHeader("Cookie", sessionId);
		
		List<NameValuePair> formList = new ArrayList<NameValuePair>();// POST传输方式
		formList.add(new BasicNameValuePair("search_opt", "SC"));
		formList.add(new BasicNameValuePair("gid_pattern", "^(NPP)\\d{12}$"));
		formList.add(new BasicNameValuePair("orb_pattern", "^(\\d{1,})$"));
		formList.add(new BasicNameValuePair("dsname_pattern", "^((\\w{5})_NPP|\\w{5}-\\w{5}_NPP)_D20\\d\\d(0[1-9]|1[012])([012][0-9]|3[01]).*$"));
		formList.add(new BasicNameValuePair("nlat", getRange("nlat")));
		formList.add(new BasicNameValuePair("wlon", getRange("wlon")));
		formList.add(new BasicNameValuePair("elon", getRange("elon")));
		formList.add(new BasicNameValuePair("slat", getRange("slat")));
		formList.add(new BasicNameValuePair("minDiff", "0.1"));
		formList.add(new BasicNameValuePair("data_start", data_start));
		formList.add(new BasicNameValuePair("data_end", data_end));
		formList.add(new BasicNameValuePair("max_days_val", max_days_val));
		
		// A value such as "D T" gives start_date D and start_time T; the end time is split the
		// same way.
		formList.add(new BasicNameValuePair("start_date", timeBegin.split(" ")[0]));
		formList.add(new BasicNameValuePair("start_time", timeBegin.split(" ")[1]));
		formList.add(new BasicNameValuePair("end_date", timeEnd.split(" ")[0]));
		formList.add(new BasicNameValuePair("end_time", timeEnd.split(" ")[1]));
		formList.add(new BasicNameValuePair("between_through", "T"));
		
		// Both Datatype pairs are kept in the encoded form, so SDR and GEO granules are both
		// requested.
		formList.add(new BasicNameValuePair("Datatype", "CRIS_SDR"));
		formList.add(new BasicNameValuePair("Datatype", "CRIS_GEO"));
		formList.add(new BasicNameValuePair("Satellite", Satellite));
		
		formList.add(new BasicNameValuePair("max_sum_hits", "1000"));
		formList.add(new BasicNameValuePair("lrg_max_sum_hits", "3000"));
		formList.add(new BasicNameValuePair("brk_srch_hrs_qs", "168"));
		formList.add(new BasicNameValuePair("bulk_order", "N"));
		formList.add(new BasicNameValuePair("limit_search", "Y"));
		formList.add(new BasicNameValuePair("max_lat_range", "180"));
		formList.add(new BasicNameValuePair("max_lon_range", "360"));
		formList.add(new BasicNameValuePair("datatype_family", "CRIS_SDR"));
		
		UrlEncodedFormEntity form = new UrlEncodedFormEntity(formList);
		httpost.setEntity(form);		
		HttpResponse response = httpclient.execute(httpost);						
		EntityUtils.consume(response.getEntity());
		
	}
	
	
	
	/**
	 * Submits the cart as an order, with dataSize and the email property, and extracts the
	 * confirmation number from the HTML reply.
	 */
	private void doLast(DefaultHttpClient httpclient, String sessionId) throws ClientProtocolException, IOException {
		
		HttpPost httpostUse = new HttpPost("https://" + address
				+ "/saa/products/shop");

		httpostUse.setHeader("Cookie", sessionId);

		// 设置post的表单头

		List<NameValuePair> formList = new ArrayList<NameValuePair>();// post传输方式

		formList.add(new BasicNameValuePair("page", "cart"));
		formList.add(new BasicNameValuePair("encryption", ""));
		formList.add(new BasicNameValuePair("ekey", "N"));
		formList.add(new BasicNameValuePair("delivery_method", ""));
		formList.add(new BasicNameValuePair("price_est", "0"));
		formList.add(new BasicNameValuePair("quantity_est", "0"));
		formList.add(new BasicNameValuePair("product_number", ""));
		formList.add(new BasicNameValuePair("order_size", dataSize));// 要爬取的数据个数
		formList.add(new BasicNameValuePair("email", props.getProperty("email")));
		formList.add(new BasicNameValuePair("order_comment", ""));
		formList.add(new BasicNameValuePair("deliv_manifest_opt", "N"));
		formList.add(new BasicNameValuePair("deliv_checksum_opt", "N"));
		formList.add(new BasicNameValuePair("np_comp_opt", "7"));
		formList.add(new BasicNameValuePair("np_geo_pack", "Y"));
		formList.add(new BasicNameValuePair("np_subset", "N"));
		formList.add(new BasicNameValuePair("cocoon-action", "PlaceOrder"));

		formList.add(new BasicNameValuePair("Reset", "Reset"));
		formList.add(new BasicNameValuePair("order_now_CRIS_SDR", "on"));

		UrlEncodedFormEntity form = new UrlEncodedFormEntity(formList);
		httpostUse.setEntity(form);

		// 执行模拟请求

		HttpResponse response = httpclient.execute(httpostUse);
		// 获取返回的信息

		String res = EntityUtils.toString(response.getEntity());

		String confirmationText = "Your confirmation number is:";
		// The number is the text after the marker up to the next '.', trimmed: "...is: 12345.
		// Thank" gives "12345".
		int indexOf = res.indexOf(confirmationText);
		if(indexOf == -1){
			System.out.println("ordernum=-1");
			return;
		}
		String confirmationTail = res.substring(indexOf + confirmationText.length());
		String orderNum = confirmationTail.substring(0, confirmationTail.indexOf(".")).trim();
		EntityUtils.consume(response.getEntity());

		System.out.println("ordernum="+orderNum.trim());
	}
	
	/**
	 * 
	 * 模拟请求数据完毕，进入到提交页面之后，开始请求数据大小、数据条数等信息。
	 * 
	 * @param httpclient
	 * @param sessionId
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private void getOrderSizeParam(DefaultHttpClient httpclient,
			String sessionId) throws ClientProtocolException, IOException {
		
		// Reads order_size from the first occurrence of that name in the cart page.
		HttpPost httpostUse = new HttpPost("https://" + address + "/saa/products/shopping_cart");             		// 请求购物车页面
		      
		httpostUse.setHeader("Cookie", sessionId);        
        HttpResponse responseUse = httpclient.execute(httpostUse);               		// 执行这次请求，然后抓取响应页面
        String pageShopCart = EntityUtils.toString(responseUse.getEntity());
        int indexOfSta = pageShopCart.indexOf("order_size");
        // The search window is at most 50 characters from order_size, clipped at the end of the
        // page.
        int indexOfEnd = Math.min(pageShopCart.indexOf("order_size") + 50, pageShopCart.length());
        if(indexOfSta == -1){
        	return;
        }
        
        String subString = pageShopCart.substring(indexOfSta, indexOfEnd);
        // Adding 7 skips value=" (six characters plus the quote); for order_size" value="42"> the
        // slice between that point and "> is "42".
        int order_size_begin = subString.indexOf("value=") + 7;
        int order_size_end = subString.indexOf("\">");
		dataSize = subString.substring(order_size_begin, order_size_end);
		
		// A zero size means the search matched nothing; System.exit ends the JVM here, so doLast
		// and the finally block in doConnection do not run.
		if(dataSize.equals("0")){
			System.out.println("ordernum=-1");
			System.exit(0);
		}
		EntityUtils.consume(responseUse.getEntity());
	}
	
	
	/**
	 * 
	 * 先请求到sessionId，然后再使用正常方式进行登陆请求模拟。
	 * 
	 * @return 返回一个sessionId，代替原Cookie。相当于Cookie值。
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private String getSessionId(DefaultHttpClient httpClient) throws ClientProtocolException, IOException {
		
		// Stays null when the response sets no JSESSIONID cookie.
		String res = null;

		String url = "https://" + address + "/saa/products/classlogin?resource=%2Fsaa%2Fproducts%2Fwelcome";
		HttpPost post = new HttpPost(url);
		// Cookies set by this response go into the client's cookie store, which is read next.
		HttpResponse response = httpClient.execute(post);
		
		CookieStore cookieStore = httpClient.getCookieStore();
		List<Cookie> cookieList = cookieStore.getCookies();
		// If the store holds more than one JSESSIONID, the last one in the list wins.
		for(Cookie cookie : cookieList) {
			if("JSESSIONID".equals(cookie.getName())) {
				res = "JSESSIONID=" + cookie.getValue();
			}
		}
		
		EntityUtils.consume(response.getEntity()); // 释放资源
		
		
		return res;
	}
	
	/**
	 * 通过模拟请求抓取，提交订单需要携带的一些必要的信息，这些参数为之后的订单号必须携带。<br>
	 * 
	 * data_start: 数据开始时间<br>
	 * data_end: 数据结束时间<br>
	 * max_days_val: 数据区间天数<br>
	 * 
	 * @param httpClient
	 * @param sessionId
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private void getMiddleParameters(DefaultHttpClient httpClient, String sessionId)
			throws ClientProtocolException, IOException {
		
		// This search page carries the hidden data_start, data_end and max_days_val inputs that
		// the orderNow form expects.
		String url = "https://" + address + "/saa/products/search?sub_id=0&datatype_family=CRIS_SDR";
		HttpGet get = new HttpGet(url);
		get.setHeader("Cookie", sessionId);
		HttpResponse response = httpClient.execute(get);
		
		String res = "";
		String page = EntityUtils.toString(response.getEntity());
		
		// 只要从data开始截取就可以
		if(page.indexOf("data_start") != -1) {
			 res = page.substring(page.indexOf("data_start"));
			 // Adding 7 skips value=", and the -1 drops the quote before the first '>', so
			 // data_start" value="X"> yields X.
			 data_start = res.substring(res.indexOf("value=") + 7, res.indexOf(">") - 1);
		} else {
			// When a field is missing, a fixed start date, today's date in yyyy-MM-dd in the JVM's
			// time zone, and 365 days are used instead.
			data_start = "2008-04-30";
		}
		
		if(page.indexOf("data_end") != -1) {
			res = page.substring(page.indexOf("data_end"));
			data_end = res.substring(res.indexOf("value=") + 7, res.indexOf(">") - 1);
		} else {
			data_end = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		}
		
		if(page.indexOf("max_days_val") != -1) {
			res = page.substring(page.indexOf("max_days_val"));
			max_days_val = res.substring(res.indexOf("value=") + 7, res.indexOf(">") - 1);
		} else {
			max_days_val = "365";
		}
		
		EntityUtils.consume(response.getEntity()); // 释放资源
	}

}
