/*
 * Places an ATMS_SDR data order on a web ordering service by scripting its HTML form flow over
 * HTTPS, then prints the confirmation number it gets back. doConnection runs the steps in a fixed
 * order: get a session cookie, log in with credentials from order.properties, follow the login
 * redirect, scrape the search-form defaults, submit the search, read the cart's order size, then
 * place the order. The scraped values and the order size are kept in fields so that later steps
 * can post them. Every request after login sends the same cookie header, and the one HTTP client
 * is shut down whether the flow finishes or throws.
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

public class AtmsSdrClient {
	
	/**
	 * Default host, replaced by the gsics_host property when initProps finds it.
	 */
	private String address="www.class.ncdc.noaa.gov";
	private Properties  props=new Properties();
	/**
	 * Posted as order_size when the order is placed; stays "10" unless getOrderSizeParam finds a
	 * value on the cart page.
	 */
	private String dataSize="10";
	private String Satellite="";
	/**
	 * Holds a whole cookie header such as "JSESSIONID=abc", or null when the service set no
	 * JSESSIONID cookie.
	 */
	private String sessionId = "";	
	//input param here
	private String timeBegin="";
	private String timeEnd="";
	/**
	 * Filled by getMiddleParameters from the search page and posted back unchanged by last.
	 */
	private String data_start="";
	private String data_end="";
	private String max_days_val="";
	
	/**
	 * Takes arg[0] as the satellite and arg[1] and arg[2] as begin and end times written "date
	 * time". The steps after login must run in this order, because each one relies on session
	 * state on the server or on fields set by the step before it.
	 */
	public void doConnection(String[] arg) throws NoSuchAlgorithmException, KeyManagementException, ClientProtocolException, IOException{

		this.Satellite=arg[0];
		this.timeBegin=arg[1];
		this.timeEnd=arg[2];
		
		initProps();
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// Allows 20 seconds to connect and 60 seconds of socket inactivity on each read.
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 20000);
		HttpConnectionParams.setSoTimeout(httpclient.getParams(),60000);
		try {
			
			// default trust managers validate the server certificate
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(null, null, null);

			SSLSocketFactory sf = new SSLSocketFactory(sslcontext);
			Scheme sch = new Scheme("https", 443, sf);
			
			// Registering this scheme sends every https request on port 443 through the TLS
			// context above.
			httpclient.getConnectionManager().getSchemeRegistry().register(sch);	
			//获取session ID	
			sessionId = getSessionId(httpclient);
			
			// Login posts gsics_user and gsics_pass together with the session cookie obtained just
			// before.
			HttpPost httppost = new HttpPost("https://" + address + "/saa/products/j_security_check");
			
			List<NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("j_username", props.getProperty("gsics_user")));
	        nvps.add(new BasicNameValuePair("j_password", props.getProperty("gsics_pass")));
	        
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nvps);
	        httppost.setEntity(formEntity);

	        httppost.setHeader(new BasicHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
	        httppost.setHeader(new BasicHeader("Accept-Encoding","gzip, deflate"));
	        httppost.setHeader(new BasicHeader("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3"));
	        httppost.setHeader(new BasicHeader("Connection", "keep-alive"));
	        httppost.setHeader(new BasicHeader("Cookie", sessionId));
	        httppost.setHeader(new BasicHeader("Host", address));
	        httppost.setHeader(new BasicHeader("Referer", "https://rda.ucar.edu/cgi-bin/login?resource=%2Fsaa%2Fproducts%2Fwelcome"));
	        httppost.setHeader(new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:12.0) Gecko/20100101 Firefox/12.0 FirePHP/0.7.1"));
	        httppost.setHeader(new BasicHeader("x-insight", "activate"));
	        
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        
	        // The login response redirects. The last Location header found is fetched with a GET
	        // to finish the login.
	        String location="";
	        Header[] lh = response.getAllHeaders();
	        for(Header hh:lh){
	        	if("Location".equals(hh.getName())){
	        		location=hh.getValue();
	        	}
	        }
	        // Consuming the entity releases the connection so the client can reuse it for the next
	        // request.
	        EntityUtils.consume(entity);
	        HttpGet httpGet = new HttpGet(location);
	        
	        response=httpclient.execute(httpGet);
			
	        entity = response.getEntity();
	        EntityUtils.consume(entity);
	        getMiddleParameters(httpclient, sessionId);
	        last(httpclient, sessionId);
	        getOrderSizeParam(httpclient,sessionId);
	        doLast(httpclient, sessionId);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Looks for order.properties in the directory left after removing the last ten characters of
	 * this class's code-source path. A failed read is only printed, which leaves props empty and
	 * address at its default.
	 */
	private void initProps(){
		String rootPath=getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		rootPath=rootPath.substring(0,rootPath.length()-10);
	    try {
			InputStream is=new FileInputStream(new File(rootPath+"/order.properties"));
			props.load(is);
			address=props.getProperty("gsics_host",address);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits the property named by run.sat_Index into the order nlat,wlon,elon,slat, so
	 * "60,70,140,10" gives "70" for wlon. Any other key returns null.
	 */
	private String getRange(String key){
		String temp = null;
		 String[] strArr = props.getProperty(run.sat_Index).split(",");
		 if(key == "nlat"){
			 temp = strArr[0];
		 }
		 if(key == "wlon"){
			 temp = strArr[1];
		 }
		 if(key == "elon"){
			 temp = strArr[2];
		 }
		 if(key == "slat"){
			 temp = strArr[3];
		 }
		return temp ;
	}
	
	/**
	 * Submits the search form with the stored time range, bounding box, satellite and scraped
	 * limits. The server keeps the matches in the session cart that getOrderSizeParam and doLast
	 * then read.
	 */
	private void last(DefaultHttpClient httpclient,String sessionId) throws ClientProtocolException, IOException{
		
		HttpPost httpost = new HttpPost("https://" + address + "/saa/prod/orderNow");
		httpost.setHeader("Cookie", sessionId);
		 
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
		nvps.add(new BasicNameValuePair("search_opt", "SC"));
		nvps.add(new BasicNameValuePair("gid_pattern", "^(NPP)\\d{12}$"));
		nvps.add(new BasicNameValuePair("orb_pattern", "^(\\d{1,})$"));
		nvps.add(new BasicNameValuePair("dsname_pattern", "^((\\w{5})_(NPP|J01)|\\w{5}-\\w{5}_(NPP|J01))_D20\\d\\d(0[1-9]|1[012])([012][0-9]|3[01]).*$"));
		
		nvps.add(new BasicNameValuePair("nlat",  getRange("nlat")));
		nvps.add(new BasicNameValuePair("wlon",  getRange("wlon")));
		nvps.add(new BasicNameValuePair("elon",  getRange("elon")));
		nvps.add(new BasicNameValuePair("slat", getRange("slat")));
		
		nvps.add(new BasicNameValuePair("minDiff", "0.1"));
		nvps.add(new BasicNameValuePair("data_start", data_start));
		nvps.add(new BasicNameValuePair("data_end", data_end));
		nvps.add(new BasicNameValuePair("max_days_val", max_days_val));
		// Splitting on the space turns "2015-03-01 00:00:00" into date "2015-03-01" and time
		// "00:00:00". A value without a space throws at index 1.
		nvps.add(new BasicNameValuePair("start_date", timeBegin.split(" ")[0]));//date
		nvps.add(new BasicNameValuePair("start_time", timeBegin.split(" ")[1]));//time
		nvps.add(new BasicNameValuePair("end_date", timeEnd.split(" ")[0]));//date
		nvps.add(new BasicNameValuePair("end_time", timeEnd.split(" ")[1]));//time
		nvps.add(new BasicNameValuePair("between_through", "T"));
		nvps.add(new BasicNameValuePair("Datatype", "ATMS_SDR"));
		nvps.add(new BasicNameValuePair("Node", "B"));
		nvps.add(new BasicNameValuePair("Satellite", Satellite));
		
		nvps.add(new BasicNameValuePair("max_sum_hits", "1000"));
		nvps.add(new BasicNameValuePair("lrg_max_sum_hits", "3000"));
		nvps.add(new BasicNameValuePair("brk_srch_hrs_qs", "168"));
		nvps.add(new BasicNameValuePair("bulk_order", "N"));
		nvps.add(new BasicNameValuePair("limit_search", "Y"));
		nvps.add(new BasicNameValuePair("max_lat_range", "180")); 
		nvps.add(new BasicNameValuePair("max_lon_range", "360"));
		nvps.add(new BasicNameValuePair("datatype_family", "ATMS_SDR"));
		UrlEncodedFormEntity form = new UrlEncodedFormEntity(nvps);
		httpost.setEntity(form);

		HttpResponse response = httpclient.execute(httpost);
		EntityUtils.consume(response.getEntity());
	}
	
	/**
	 * Places the order for whatever the session cart holds, with the email from order.properties
	 * and the size found earlier.
	 */
	private void doLast(DefaultHttpClient httpclient,String sessionId) throws ClientProtocolException, IOException{

		HttpPost httpost = new HttpPost("https://" + address + "/saa/products/shop");  
		httpost.setHeader("Cookie", sessionId);
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();  
		nvps.add(new BasicNameValuePair("page", "cart"));

		nvps.add(new BasicNameValuePair("encryption", ""));  
		nvps.add(new BasicNameValuePair("ekey", "N"));
		nvps.add(new BasicNameValuePair("delivery_method", "")); 
		nvps.add(new BasicNameValuePair("price_est", "0"));
		nvps.add(new BasicNameValuePair("quantity_est", "0"));
		nvps.add(new BasicNameValuePair("product_number", ""));
		nvps.add(new BasicNameValuePair("order_size", dataSize)); 
		 
		nvps.add(new BasicNameValuePair("email", props.getProperty("email"))); 

		nvps.add(new BasicNameValuePair("order_comment", ""));
		nvps.add(new BasicNameValuePair("deliv_manifest_opt", "N"));
		nvps.add(new BasicNameValuePair("deliv_checksum_opt", "N"));
		nvps.add(new BasicNameValuePair("np_comp_opt", "7"));//compressing
		nvps.add(new BasicNameValuePair("np_geo_pack", "Y"));
		nvps.add(new BasicNameValuePair("np_subset", "N"));
		nvps.add(new BasicNameValuePair("cocoon-action", "PlaceOrder"));		
		nvps.add(new BasicNameValuePair("Reset", "Reset"));
		nvps.add(new BasicNameValuePair("order_now_ATMS_SDR", "on"));
		
		UrlEncodedFormEntity form = new UrlEncodedFormEntity(nvps);
		httpost.setEntity(form);

		HttpResponse response = httpclient.execute(httpost);    
		String res = EntityUtils.toString(response.getEntity());
		// The marker text is 28 characters long. From "Your confirmation number is: 12345.
		// Thanks", the tail " 12345. Thanks" is cut at the first dot and trimmed to "12345".
		int indexOf = res.indexOf("Your confirmation number is:");
		// With no confirmation on the page, the caller still gets one output line, ordernum=-1.
		if(indexOf == -1){
			System.out.println("ordernum=-1");
			return;
		}
		String confirmationTail = res.substring(indexOf + 28);
		String orderNum = confirmationTail.substring(0,confirmationTail.indexOf("."));
		orderNum = orderNum.trim();
		EntityUtils.consume(response.getEntity());
		System.out.println("ordernum="+orderNum.trim());
	}
	
	/**
	 * Reads order_size from the cart page, looking only within the 50 characters that follow the
	 * first "order_size".
	 */
	private void getOrderSizeParam(DefaultHttpClient httpclient,String sessionId) throws ClientProtocolException, IOException{
		HttpPost httpostUse = new HttpPost("https://" + address + "/saa/products/shopping_cart");
		httpostUse.setHeader("Cookie", sessionId);
		
		HttpResponse responseUse = httpclient.execute(httpostUse);
		String pageShopCart = EntityUtils.toString(responseUse.getEntity());
		
		int indexOfSta = pageShopCart.indexOf("order_size");
		int indexOfEnd = Math.min(pageShopCart.indexOf("order_size")+50, pageShopCart.length());
		// If the cart page has no order_size, dataSize keeps its current value.
		if(indexOfSta == -1){
			return;
		}
		
		String subString = pageShopCart.substring(indexOfSta, indexOfEnd);
		// Adding 7 skips `value="` including its opening quote, so `order_size" value="42">` gives
		// "42".
		int order_size_begin = subString.indexOf("value=")+7;
		int order_size_end = subString.indexOf("\">");
		dataSize = subString.substring(order_size_begin, order_size_end);
		
		EntityUtils.consume(responseUse.getEntity());
	}
	
	/**
	 * A POST to the login page makes the server set JSESSIONID in the client's cookie store. If
	 * several cookies have that name, the last one in the list wins.
	 */
	private String getSessionId(DefaultHttpClient httpClient) throws ClientProtocolException, IOException {

		String res = null;
		 
		String url = "https://" + address + "/saa/products/classlogin?resource=%2Fsaa%2Fproducts%2Fwelcome";
		HttpPost post = new HttpPost(url);
		HttpResponse response = httpClient.execute(post);
		CookieStore cookieStore = httpClient.getCookieStore();
		List<Cookie> cookieList = cookieStore.getCookies();
		for (Cookie cookie : cookieList) {
			if(("JSESSIONID").equals(cookie.getName()))
				res = "JSESSIONID=" + cookie.getValue();
		}
		EntityUtils.consume(response.getEntity());
		return res;
	}
	
	private void getMiddleParameters(DefaultHttpClient httpClient, String sessionId) throws ClientProtocolException, IOException {
		
		String url = "https://" + address + "/saa/products/search?sub_id=0&datatype_family=ATMS_SDR";
		HttpGet get = new HttpGet(url);
		get.setHeader("Cookie", sessionId);
		HttpResponse response = httpClient.execute(get);
		String html = EntityUtils.toString(response.getEntity());
		
		// For `data_start" value="2012-01-01">`, the value starts 7 characters after "value=" and
		// stops one character before the first ">", which gives "2012-01-01". If the field is
		// missing, the date 2007-02-28 is used.
		if(html.indexOf("data_start")!=-1){	
			String sb = html.substring(html.indexOf("data_start"));
			data_start = sb.substring(sb.indexOf("value=")+7, sb.indexOf(">")-1);

		}else{
			data_start = "2007-02-28";
		}	
		
		if(html.indexOf("data_end")!=-1){		
			String se = html.substring(html.indexOf("data_end"));
			data_end = se.substring(se.indexOf("value=")+7, se.indexOf(">")-1);
		}else{
			// A missing data_end falls back to today's date in yyyy-MM-dd form.
			data_end = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		}	
		
		if(html.indexOf("max_days_val")!=-1){
			String sm = html.substring(html.indexOf("max_days_val"));
			max_days_val = sm.substring(sm.indexOf("value=")+7, sm.indexOf(">")-1);

		}else{
			// A missing max_days_val falls back to 365.
			max_days_val = "365";
		}
		EntityUtils.consume(response.getEntity());
	}
}
