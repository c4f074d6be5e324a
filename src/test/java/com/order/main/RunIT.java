/*
 * Runs the packaged jar as a separate process against a stub order server, then checks what the
 * program printed against the lines the stub logged. Before each test a stub process starts on a
 * free port, and the run directory gets a copy of the jar and a rewritten order.properties that
 * points both hosts at that port and gives each job key its own area. order() ties a printed
 * ordernum to the single logged order and its area. The remaining tests check the output when no
 * order should be kept.
 */
package com.order.main;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs target/order.jar as a user does, against the stand-in for the order sites in stubs/,
 * and checks each printed ordernum against the order that the stand-in kept.
 */
class RunIT {
	/**
	 * Working directory of the build, against which target/, stubs/ and order.properties are
	 * resolved.
	 */
	static final Path ROOT = Path.of("").toAbsolutePath();
	/**
	 * The same Java that runs the tests launches both the stub and the jar.
	 */
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	static final String WINDOW = "window=2013-03-02 00:00:00/2013-03-02 01:00:00";

	@TempDir
	Path dir;
	Process stub;
	Properties props = new Properties();

	@BeforeEach
	void startStandIn() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// stub can bind that port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		stub = new ProcessBuilder(JAVA, "stubs/OrderSiteStub.java", "" + port).directory(ROOT.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("stub.log").toFile()).start();
		// Polls the stub's log every 100 ms until it prints listening; the assertion fails early
		// if the process dies or 60 seconds pass.
		for (long end = System.currentTimeMillis() + 60_000; !log().contains("listening"); Thread.sleep(100))
			assertTrue(stub.isAlive() && System.currentTimeMillis() < end, "stand-in did not start: " + log());
		Files.copy(ROOT.resolve("target/order.jar"), dir.resolve("order.jar"));
		try (Reader in = Files.newBufferedReader(ROOT.resolve("order.properties"))) {
			props.load(in);
		}
		props.setProperty("gsics_host", "localhost:" + port);
		props.setProperty("clipso_host", "localhost:" + port);
		// each job's own area, so that an area read under another key shows
		int n = 0;
		// Keys containing + are job names; n rises once per such key, so the first key seen gets
		// 30,60,120,10 and the next 31,61,121,10. Which key gets which area depends on iteration
		// order, but no two keys share one.
		for (String key : props.stringPropertyNames())
			if (key.contains("+"))
				props.setProperty(key, (30 + n) + "," + (60 + n) + "," + (120 + n++) + ",10");
		// The program reads this copy, because it runs with dir as its working directory.
		try (OutputStream out = Files.newOutputStream(dir.resolve("order.properties"))) {
			props.store(out, null);
		}
	}

	@AfterEach
	void stopStandIn() {
		stub.destroy();
	}

	String log() throws Exception {
		return Files.readString(dir.resolve("stub.log"));
	}

	List<String> kept() throws Exception {
		// Only lines shaped like order 12: ... count as kept orders; other log lines are ignored.
		return log().lines().filter(l -> l.matches("order \\d+: .*")).collect(Collectors.toList());
	}

	String run(String... args) throws Exception {
		// UTF-8 stdout matches the decoding below, so non-ASCII output compares exactly; the trust
		// store lets the program's TLS connections accept the stub's certificate.
		List<String> command = new ArrayList<>(List.of(JAVA, "-Dsun.stdout.encoding=UTF-8",
				"-Djavax.net.ssl.trustStore=" + ROOT.resolve("stubs/localhost.p12"),
				"-Djavax.net.ssl.trustStorePassword=changeit", "-jar", "order.jar"));
		command.addAll(List.of(args));
		Process program = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
		// is merged in, so stack traces appear here too.
		String out = new String(program.getInputStream().readAllBytes(), UTF_8);
		program.waitFor();
		return out;
	}

	/** Runs the job and returns the one order the stand-in kept, under the number the program printed. */
	String order(String job, String... args) throws Exception {
		String out = run(args);
		Matcher number = Pattern.compile("ordernum=(\\d+)").matcher(out);
		assertTrue(number.find(), out);
		List<String> kept = kept();
		// Exactly one order must be logged, since each test starts a fresh stub.
		assertEquals(1, kept.size(), log());
		assertTrue(kept.get(0).startsWith("order " + number.group(1) + ": "), kept.get(0));
		// Matching the job's own area from setup catches an area looked up under another job's
		// key.
		assertTrue(kept.get(0).contains(" area=" + props.getProperty(job) + " "), kept.get(0));
		return kept.get(0);
	}

	String order(String job) throws Exception {
		// Passes a one-hour window in the compact date form; the logged order must show it back in
		// the dashed form of WINDOW.
		String order = order(job, job, "20130302 00:00:00", "20130302 01:00:00");
		assertTrue(order.contains(WINDOW), order);
		return order;
	}

	@Test
	void ordersAtms() throws Exception {
		assertTrue(order("NPP+ATMS").contains("datatypes=ATMS_SDR satellite=NPP "));
	}

	@Test
	void ordersCris() throws Exception {
		assertTrue(order("NPP+CRIS").contains("datatypes=CRIS_SDR,CRIS_GEO satellite=NPP "));
	}

	@Test
	void ordersAllNineteenViirsDatatypes() throws Exception {
		String order = order("NPP+VIIRS");
		Matcher datatypes = Pattern.compile("datatypes=(\\S+) satellite=NPP ").matcher(order);
		assertTrue(datatypes.find(), order);
		assertEquals(19, datatypes.group(1).split(",").length, order);
	}

	@Test
	void ordersGomeOfMetopAAsM02() throws Exception {
		assertTrue(order("METOP-A+GOME").contains("datatypes=GOME satellite=M02 "));
	}

	@Test
	void ordersIasiOfMetopBAsM01() throws Exception {
		assertTrue(order("METOP-B+IASI").contains("datatypes=IASI1CAIP satellite=M01 "));
	}

	@Test
	void ordersCaliop() throws Exception {
		assertTrue(order("CALIPSO+CALIOP").contains("dataset=" + props.getProperty("dataset") + " "));
	}

	@Test
	void ordersCaliopOnMarch2nd2013WithoutArguments() throws Exception {
		// With no arguments the program chooses the window itself, and the logged start and end
		// come out equal.
		String order = order("CALIPSO+CALIOP", new String[0]);
		assertTrue(order.contains("window=2013-03-02 00:00:00/2013-03-02 00:00:00 "), order);
	}

	/** CRIS and VIIRS stop at the empty cart; ATMS, GOME and IASI get no confirmation number for the order. */
	@Test
	void printsMinusOneWhereThereIsNoData() throws Exception {
		// A period with no data: every job must print ordernum=-1 as a whole line.
		for (String job : List.of("NPP+CRIS", "NPP+VIIRS", "NPP+ATMS", "METOP-A+GOME", "METOP-B+IASI"))
			assertTrue(run(job, "20050302 00:00:00", "20050302 01:00:00").contains("ordernum=-1\n"), job);
		assertEquals(List.of(), kept());
	}

	@Test
	void caliopWithNoGranulePrintsItsErrorLine() throws Exception {
		String out = run("CALIPSO+CALIOP", "20050302 00:00:00", "20050302 01:00:00");
		// The program's own error line replaces the ordernum output.
		assertTrue(out.contains("出现错误了！！！"), out);
		assertFalse(out.contains("ordernum="), out);
		assertEquals(List.of(), kept());
	}

	@Test
	void aDateInAnotherFormatPrintsAStackTrace() throws Exception {
		String out = run("NPP+ATMS", "2013-03-02 00:00:00", "2013-03-02 01:00:00");
		// Dashed dates are not parsed, and the resulting stack trace reaches the merged output.
		assertTrue(out.contains("java.lang.IllegalArgumentException: Date may not be null"), out);
		assertFalse(out.contains("ordernum="), out);
		assertEquals(List.of(), kept());
	}
}
