/*
 * Reads a "SATELLITE+SENSOR" argument and two times, reformats the times, and hands them to the
 * client for that sensor. Most clients get the whole args array with the satellite in slot 0,
 * while CALIOP gets only the two times. Any exception prints a stack trace and exits with status
 * 0.
 */
package com.order.main;

import com.order.client.AtmsSdrClient;
import com.order.client.CalipsoClient;
import com.order.client.CrisClient;
import com.order.client.GomeClient;
import com.order.client.IasiClient;
import com.order.client.ViirsClient;

import java.util.Date;

import org.apache.http.client.utils.DateUtils;

public class run {

	/**
	 * Keeps the unsplit first argument, such as "CALIPSO+CALIOP".
	 */
	public static String sat_Index;

	public static void main(String[] args) {
		// Turns off the TLS SNI extension for HTTPS connections made in this JVM.
		System.setProperty("jsse.enableSNIExtension", "false");
		try {
			// Default value when user do not enter any arguments
			if (args.length == 0) {
				args = new String[] { "CALIPSO+CALIOP", "20130302 00:00:00", "20130302 00:00:00" };
			}
			args[1] = getDate(args[1]);
			args[2] = getDate(args[2]);
			// Extract satellite and sensor information ("SATELLITE+SENSOR")
			sat_Index = args[0];
			// The plus is escaped because split takes a regex. An argument without '+' makes
			// satIns[1] throw, which the catch below handles.
			String[] satIns = args[0].split("\\+");
			args[0] = satIns[0];

			switch (satIns[1]) {
			case "ATMS":
				AtmsSdrClient atmsClient = new AtmsSdrClient();
				atmsClient.doConnection(args);
				break;
			case "CALIOP":
				CalipsoClient caliopClient = new CalipsoClient();
				caliopClient.doConnection(new String[] { args[1], args[2] });
				break;
			case "CRIS":
				CrisClient crisClient = new CrisClient();
				crisClient.doConnection(args);
				break;
			case "GOME":
				// METOP-B becomes "M01" and METOP-A becomes "M02", and any other name passes
				// through unchanged.
				if (satIns[0] != null && satIns[0].equals("METOP-B"))
					args[0] = "M01";
				if (satIns[0] != null && satIns[0].equals("METOP-A"))
					args[0] = "M02";
				GomeClient gomeClient = new GomeClient();
				gomeClient.doConnection(args);
				break;
			case "IASI":
				if (satIns[0] != null && satIns[0].equals("METOP-B"))
					args[0] = "M01";
				if (satIns[0] != null && satIns[0].equals("METOP-A"))
					args[0] = "M02";
				IasiClient iasiClient = new IasiClient();
				iasiClient.doConnection(args);
				break;
			case "VIIRS":
				ViirsClient viirsClient = new ViirsClient();
				viirsClient.doConnection(args);
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}

	}

	private static String getDate(String date) {
		// For example, "20130302 00:00:00" becomes "2013-03-02 00:00:00".
		Date result = DateUtils.parseDate(date.trim(), new String[] { "yyyyMMdd HH:mm:ss" });
		return DateUtils.formatDate(result, "yyyy-MM-dd HH:mm:ss");
	}

}
