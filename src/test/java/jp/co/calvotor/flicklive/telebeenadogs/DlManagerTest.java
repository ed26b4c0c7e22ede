/*
 * Tests DlManager against FileServer, an in-process HTTP or HTTPS file server, while Recorder
 * turns every callback into a line of text. Each test starts the server and has runAndWait run a
 * download or time-stamp pass into a temporary folder, pumping the Robolectric main looper until
 * the run is over. It then checks the local files and their modification times, the server's
 * request log and the recorded events. tearDown stops the server and clears the JVM-wide
 * Authenticator and proxy properties, so that settings made by one test don't reach the next.
 */
package jp.co.calvotor.flicklive.telebeenadogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DlManagerTest {

	/**
	 * PKCS12 store used by the manager and by startHttps, which loads it as both the server's key
	 * material and its trust material.
	 */
	private static final String KEYSTORE = "src/test/resources/dl.p12";
	/**
	 * Epoch milliseconds that the server sends as Last-Modified; assertLocal expects every
	 * downloaded file to carry exactly this time.
	 */
	private static final long LAST_MODIFIED = 1600000000000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FileServer server = new FileServer();
	private Recorder cb = new Recorder();
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh server, recorder and
	 * manager bound to that recorder.
	 */
	private DlManager manager = DlManager.newInstance(cb);
	private String dir;

	@Before
	public void setUp() {
		// Ends in a separator, because the tests build local paths as dir + name and pass the same
		// string to run().
		dir = folder.getRoot().getPath() + "/";
		server.files.put("a.txt", "alpha".getBytes());
		// A nested path on the server; the tests expect it to be saved locally under its last
		// part, b.txt.
		server.files.put("x/y/b.txt", "bravo bravo".getBytes());
	}

	@After
	public void tearDown() {
		server.stop();
		Authenticator.setDefault(null);
		System.clearProperty("proxySet");
		System.clearProperty("proxyHost");
		System.clearProperty("proxyPort");
	}

	@Test
	public void downloadsFilesUnderTheirNamesWithServerTimes() throws Exception {
		runAndWait(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, server.start(), "a.txt", "x/y/b.txt");

		assertTrue(manager.isComplete());
		assertEquals(DlManager.CDM_ERROR.NON, manager.GetError());
		assertLocal("a.txt", "alpha");
		assertLocal("b.txt", "bravo bravo");
		assertEquals("pre", cb.events.get(0));
		assertTrue(cb.events.contains("background"));
		// 16 is the 5 bytes of alpha plus the 11 of bravo bravo, reported as both total and done
		// at the end.
		assertEquals("progress 16 16", cb.lastProgress());
		assertEquals("post", cb.events.get(cb.events.size() - 1));
	}

	@Test
	public void keepsUpToDateFilesAndFetchesChangedOnesAgain() throws Exception {
		server.files.put("c.txt", "charlie".getBytes());
		String url = server.start();
		runAndWait(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, url, "a.txt", "x/y/b.txt", "c.txt");
		// 10 bytes against the server's 11, so the sizes differ and b.txt is expected to be
		// fetched again.
		Files.write(new File(dir + "b.txt").toPath(), "other size".getBytes());
		// Same size as on the server but one minute older than Last-Modified, so c.txt must be
		// fetched again on its time alone.
		new File(dir + "c.txt").setLastModified(LAST_MODIFIED - 60000);
		server.requests.clear();
		cb.events.clear();

		runAndWait(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, url, "a.txt", "x/y/b.txt", "c.txt");

		assertTrue(manager.isComplete());
		// a.txt matches in both size and time, so no GET for it is expected.
		assertFalse(server.requests.contains("GET /a.txt"));
		assertTrue(server.requests.contains("GET /x/y/b.txt"));
		assertTrue(server.requests.contains("GET /c.txt"));
		assertLocal("b.txt", "bravo bravo");
		assertLocal("c.txt", "charlie");
		// 23 is 5 + 11 + 7: the total still counts the skipped a.txt.
		assertEquals("progress 23 23", cb.lastProgress());
	}

	@Test
	public void resumesAPartialFileOnlyWhereTheServerAcceptsRanges() throws Exception {
		String url = server.start();
		// Two bytes already sit in the temporary file (the name plus tmp), so the request must ask
		// for bytes=2- and only the rest gets appended.
		Files.write(new File(dir + "a.txttmp").toPath(), "al".getBytes());
		runAndWait(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, url, "a.txt");
		assertTrue(server.requests.contains("GET /a.txt Range=bytes=2-"));
		assertLocal("a.txt", "alpha");

		// Without Accept-Ranges the server sends the whole body with 200, and the result must not
		// keep the stale xx.
		server.acceptRanges = false;
		Files.write(new File(dir + "b.txttmp").toPath(), "xx".getBytes());
		runAndWait(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, url, "x/y/b.txt");
		assertTrue(manager.isComplete());
		assertLocal("b.txt", "bravo bravo");
	}

	@Test
	public void readsTheServersTimeStamps() throws Exception {
		runAndWait(DlManager.EXEC_TYPE.EXEC_TYPE_TIMESTAMP, server.start(), "a.txt", "x/y/b.txt");

		assertEquals(LAST_MODIFIED, manager.GetDateList()[0].getTime());
		assertEquals(LAST_MODIFIED, manager.GetDateList()[1].getTime());
		assertEquals(Arrays.asList("HEAD /a.txt", "HEAD /x/y/b.txt"), server.requests);
	}

	@Test
	public void cancelStopsTheRunAndKeepsTheTemporaryFile() throws Exception {
		server.files.put("big.bin", new byte[64 * 1024]);
		// 64 chunks of 1024 bytes at 50 ms each take about 3.2 s, which leaves time to cancel in
		// mid-transfer.
		server.delayMillis = 50;
		manager.run(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, server.start(), new String[]{"big.bin"}, dir);
		// Kept before cancel, so the test can still wait for this task after the manager already
		// reports itself finished.
		DlManager.AsyncDownloadTask task = manager.mTask;
		// Waits for the first progress event, so that some bytes are on disk before cancelling.
		while (cb.lastProgress() == null) {
			idle();
		}

		manager.cancel();

		// CheckFinish is expected to be true right after cancel, even before the task itself ends.
		assertTrue(manager.CheckFinish());
		while (!task.CheckFinish()) {
			idle();
		}
		// A cancelled run must leave no final file, only a partial temporary one.
		assertFalse(new File(dir + "big.bin").exists());
		long partial = new File(dir + "big.bintmp").length();
		assertTrue(partial > 0 && partial < 64 * 1024);
	}

	@Test
	public void reportsEachKindOfError() throws Exception {
		// A known path with a null body makes the server answer 500, where an unknown path gets
		// 404.
		server.files.put("gone.txt", null);
		String url = server.start();
		assertError(url, "missing.txt", DlManager.CDM_ERROR.HTTP_NOT_FOUND);
		assertError(url, "gone.txt", DlManager.CDM_ERROR.HTTP_CODE);
		// Nothing listens on a port just released by freePort, so the connection fails and IO is
		// expected.
		assertError("http://127.0.0.1:" + freePort() + "/", "a.txt", DlManager.CDM_ERROR.IO);
		assertError("htp://127.0.0.1/", "a.txt", DlManager.CDM_ERROR.MALFORMED_URL);
		// A space in the file name is expected to give PROTOCOL, and the time-stamp pass below
		// expects the same.
		assertError(url, "a b.txt", DlManager.CDM_ERROR.PROTOCOL);
		runAndWait(DlManager.EXEC_TYPE.EXEC_TYPE_TIMESTAMP, url, "a b.txt");
		assertEquals(DlManager.CDM_ERROR.PROTOCOL, manager.GetError());
		// A HEAD reply without Content-Length is expected to end in the catch-all ANY.
		server.headLength = false;
		assertError(url, "a.txt", DlManager.CDM_ERROR.ANY);
		server.headLength = true;
		// Lets the next two requests through and answers 500 to the ones after, so a download that
		// needs a third request fails with HTTP_CODE.
		server.answers = server.requests.size() + 2;
		assertError(url, "a.txt", DlManager.CDM_ERROR.HTTP_CODE);

		server.stop();
		// password is read only when listen() creates the context, so it takes a new server to
		// turn authentication on.
		server = new FileServer();
		server.files.put("a.txt", "alpha".getBytes());
		server.password = "secret";
		// The manager has no credentials here, so the 401 must surface as UNAUTHORIZED.
		assertError(server.start(), "a.txt", DlManager.CDM_ERROR.UNAUTHORIZED);
	}

	@Test
	public void downloadsBehindBasicAuthentication() throws Exception {
		// The server checks only the password, so any user name passes.
		server.password = "secret";
		manager.setBasicAuthentication("user", "secret");

		runAndWait(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, server.start(), "a.txt");

		assertTrue(manager.isComplete());
		assertLocal("a.txt", "alpha");
	}

	@Test
	public void httpsUsesTheKeyStoreAndAsksTheCallbackAboutTheHostName() throws Exception {
		String url = server.startHttps();
		manager.setKeyStore(KEYSTORE);
		manager.setKeyStorePassword("testtest");
		// Matches the TLSv1.2 context that startHttps builds.
		manager.setSecureSocketProtocolName("TLSv1.2");

		// With the host accepted, the download must succeed, and the callback must have been asked
		// about 127.0.0.1.
		cb.acceptHost = true;
		runAndWait(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, url, "a.txt");
		assertTrue(manager.isComplete());
		assertLocal("a.txt", "alpha");
		assertTrue(cb.events.contains("verify 127.0.0.1"));

		cb.acceptHost = false;
		// Rejecting the host name is expected to fail the connection as IO.
		assertError(url, "x/y/b.txt", DlManager.CDM_ERROR.IO);
	}

	@Test
	public void plainHttpGoesThroughTheProxy() throws Exception {
		server.start();
		// Points the static proxy setting at the local server; tearDown clears it afterwards.
		DlManager.setProxy("127.0.0.1", String.valueOf(server.server.getAddress().getPort()));

		// files.test never has to resolve, because the request goes to the proxy, which sees the
		// absolute URI.
		runAndWait(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, "http://files.test/", "a.txt");

		assertTrue(manager.isComplete());
		assertLocal("a.txt", "alpha");
		assertTrue(server.requests.contains("GET http://files.test/a.txt"));
	}

	@Test
	public void anEmptyListIsCompleteAtOnce() throws Exception {
		// No files and nothing listening on the port, yet the run must complete.
		runAndWait(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, "http://127.0.0.1:" + freePort() + "/");

		assertTrue(manager.isComplete());
		// 100 100 is the fixed pair reported for an empty list.
		assertEquals("progress 100 100", cb.lastProgress());
	}

	@Test
	public void laterRunsReportToTheNewCallback() throws Exception {
		String url = server.start();
		Recorder second = new Recorder();
		// Replaces the callback given to newInstance; only the second recorder may receive events.
		manager.setCallBacks(second);

		runAndWait(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, url, "a.txt");

		assertTrue(cb.events.isEmpty());
		// 5 is the length of alpha.
		assertEquals("progress 5 5", second.lastProgress());
	}

	private void runAndWait(DlManager.EXEC_TYPE type, String url, String... files) throws Exception {
		manager.run(type, url, files, dir);
		long deadline = System.currentTimeMillis() + 30000;
		// Waits for both conditions, because status FINISHED is set only after the task's
		// main-thread end, so its last callbacks are recorded before the asserts; it fails after
		// 30 s.
		while (!manager.CheckFinish() || manager.mTask.getStatus() != AsyncTask.Status.FINISHED) {
			assertTrue("the run did not finish", System.currentTimeMillis() < deadline);
			idle();
		}
	}

	private static void idle() throws InterruptedException {
		// Runs what has been posted to the main looper, where the main-thread callbacks arrive,
		// then yields to the worker thread.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}

	private void assertError(String url, String file, DlManager.CDM_ERROR error) throws Exception {
		// Clearing first makes the contains check below see only this run's events.
		cb.events.clear();
		runAndWait(DlManager.EXEC_TYPE.EXEC_TYPE_DOWNLOAD, url, file);
		assertEquals(error, manager.GetError());
		assertTrue(cb.events.contains("error " + error));
		// A run that ends in an error must never count as complete.
		assertFalse(manager.isComplete());
	}

	private void assertLocal(String name, String content) throws IOException {
		File file = new File(dir + name);
		assertArrayEquals(content.getBytes(), Files.readAllBytes(file.toPath()));
		// The local modification time must equal the server's Last-Modified.
		assertEquals(LAST_MODIFIED, file.lastModified());
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, which is released again when the socket closes
		// on return.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Records each callback as a line. */
	static class Recorder extends DlCallBackBase {
		/**
		 * The worker and main threads add events while the test thread reads them, hence a list
		 * that is safe for concurrent use.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();
		/**
		 * Volatile because it is set by the test thread and read on the worker thread during
		 * host-name checks.
		 */
		volatile boolean acceptHost;

		/**
		 * Returns the last progress line, or null if none has arrived yet.
		 */
		String lastProgress() {
			String last = null;
			for (String event : events) {
				if (event.startsWith("progress")) last = event;
			}
			return last;
		}

		@Override public void onPreExecute(DlManager.AsyncDownloadTask task) { events.add("pre"); }
		@Override public void doInBackground(DlManager.AsyncDownloadTask task, Integer... params) { events.add("background"); }
		@Override public void onProgressUpdate(DlManager.AsyncDownloadTask task, int total, int done) { events.add("progress " + total + " " + done); }
		@Override public void onPostExecute(DlManager.AsyncDownloadTask task, Integer result) { events.add("post"); }
		@Override public void onError(Exception e, DlManager.CDM_ERROR error) { events.add("error " + error); }
		@Override public boolean verifierHostname(String hostname, SSLSession session) {
			events.add("verify " + hostname);
			return acceptHost;
		}
	}

	/**
	 * Serves files on 127.0.0.1: HEAD with Content-Length and Last-Modified, GET with the body, or
	 * 206 and the rest from a Range offset while it accepts ranges. A file mapped to null answers 500,
	 * and so does every request after the first {@code answers}. Each request is logged as
	 * "METHOD URI", with its Range if it has one.
	 */
	static class FileServer implements HttpHandler {
		/**
		 * Filled by the tests before start; the handler threads only read it.
		 */
		final Map<String, byte[]> files = new HashMap<>();
		final List<String> requests = new CopyOnWriteArrayList<>();
		volatile boolean acceptRanges = true;
		volatile boolean headLength = true;
		/**
		 * Number of requests served normally before every reply becomes 500; MAX_VALUE means no
		 * limit.
		 */
		volatile int answers = Integer.MAX_VALUE;
		/**
		 * Pause after each 1024-byte chunk of a GET body.
		 */
		int delayMillis;
		/**
		 * When set before start, listen() puts Basic authentication in front of every path.
		 */
		String password;
		private HttpServer server;

		String start() throws IOException {
			// Port 0 makes the system choose a free port, which is read back in listen.
			return listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
		}

		String startHttps() throws Exception {
			char[] pass = "testtest".toCharArray();
			java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream(KEYSTORE), pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext context = SSLContext.getInstance("TLSv1.2");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context) {
				@Override
				public void configure(HttpsParameters params) {
					SSLParameters ssl = context.getDefaultSSLParameters();
					// Requires a client certificate, so the manager must present the key from its
					// key store.
					ssl.setNeedClientAuth(true);
					params.setSSLParameters(ssl);
				}
			});
			return listen(https, "https");
		}

		private String listen(HttpServer created, String scheme) {
			server = created;
			if (password != null) {
				// Realm files; checkCredentials compares only the password and ignores the user.
				server.createContext("/", this).setAuthenticator(new BasicAuthenticator("files") {
					@Override
					public boolean checkCredentials(String user, String pass) {
						return password.equals(pass);
					}
				});
			} else {
				server.createContext("/", this);
			}
			server.start();
			// Base URL with a trailing slash, so the tests can append file paths directly.
			return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/";
		}

		void stop() {
			if (server != null) server.stop(0);
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String range = exchange.getRequestHeaders().getFirst("Range");
			String method = exchange.getRequestMethod();
			// Logged before any checks, so requests that fail also appear in the log.
			requests.add(method + " " + exchange.getRequestURI() + (range == null ? "" : " Range=" + range));
			// Drops the leading slash to get the map key; for a proxied absolute URI, getPath
			// still gives /a.txt.
			String path = exchange.getRequestURI().getPath().substring(1);
			// requests.size() already counts this request, so answers = n serves the first n
			// requests normally.
			byte[] body = requests.size() > answers ? null : files.get(path);
			if (body == null) {
				// -1 means a reply with no body.
				exchange.sendResponseHeaders(files.containsKey(path) ? 500 : 404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Last-Modified",
					DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(LAST_MODIFIED).atOffset(ZoneOffset.UTC)));
			int from = 0;
			if (acceptRanges) {
				exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
				// For bytes=2- the substring from index 6 up to the final dash is 2; only the
				// open-ended form is read.
				if (range != null) from = Integer.parseInt(range.substring(6, range.length() - 1));
			}
			if (method.equals("HEAD")) {
				// The length -1 below sends no body, so Content-Length is set by hand to carry the
				// size on HEAD.
				if (headLength) exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				// 206 only for a real offset; the length is what remains, so a.txt from offset 2
				// sends 5 - 2 = 3 bytes.
				exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
				// Writes the body in flushed 1024-byte chunks with a pause after each; a client
				// that drops mid-body, as on cancel, makes a write throw, and the catch ends the
				// reply quietly.
				try (OutputStream out = exchange.getResponseBody()) {
					for (int at = from; at < body.length; at += 1024) {
						out.write(body, at, Math.min(1024, body.length - at));
						out.flush();
						sleep();
					}
				} catch (IOException cancelled) {
					// The client went away.
				}
			}
			exchange.close();
		}

		private void sleep() {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, which catching InterruptedException clears.
				Thread.currentThread().interrupt();
			}
		}
	}
}
