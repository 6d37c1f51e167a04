/*
 * Checks CrashHandler's upload paths against a local HttpServer that records each post's query and
 * body and answers with reply. Each test gets a fresh handler pointed at that server and a default
 * handler that stores whatever is passed on. The tests then assert on the posts, on CrashStorage's
 * kept records and on passedOn.
 */
package com.testin.agent.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.testin.agent.util.CrashStorage;
import com.testin.agent.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	Context app = RuntimeEnvironment.getApplication();
	ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * The server answers on its own threads, so the list must tolerate concurrent writes and
	 * reads.
	 */
	List<String> posts = new CopyOnWriteArrayList<>();
	/**
	 * {"en":0} is taken as accepted; the refusal test switches to {"en":1}.
	 */
	String reply = "{\"en\":0}";
	Throwable passedOn;
	HttpServer server;
	CrashHandler handler;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into NetworkUtil.server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cpi/crash", exchange -> {
			posts.add(exchange.getRequestURI().getQuery() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] body = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		NetworkUtil.server = "http://127.0.0.1:" + server.getAddress().getPort();
		Field instance = CrashHandler.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the singleton makes getInstance build a new handler after this test's default
		// is set; that default is the handler it must pass crashes on to.
		instance.set(null, null);
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn = e);
		handler = CrashHandler.getInstance(app);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	JSONArray report(int i) throws Exception {
		assertTrue(posts.get(i).startsWith("action=submore "));
		// A submore body is a JSON array of reports, each with a type and its data.
		return new JSONArray(posts.get(i).substring("action=submore ".length()));
	}

	@Test
	public void uncaughtExceptionPostsOneSubmitReportThenCallsPreviousHandler() throws Exception {
		RuntimeException crash = new RuntimeException("boom");
		handler.uncaughtException(Thread.currentThread(), crash);
		assertEquals(1, posts.size());
		JSONObject submit = report(0).getJSONObject(0);
		assertEquals("submit", submit.getString("type"));
		assertTrue(submit.getJSONObject("data").getString("stack").contains("boom"));
		assertSame(crash, passedOn);
	}

	@Test
	public void refusedReportKeepsCrashesWithFailedCount() throws Exception {
		reply = "{\"en\":1}";
		handler.submitCrash(CrashStorage.create(app, 0, 10, "", "first", ""));
		handler.submitCrash(CrashStorage.create(app, 0, 10, "", "second", ""));
		// After the first refusal only "first" is kept. The second post carries it as the cache
		// report at index 1, and that refusal raises its failed to 1 while "second" joins with 0.
		assertEquals("first", report(1).getJSONObject(1).getJSONArray("data").getJSONObject(0).getString("stack"));
		JSONArray kept = CrashStorage.load(app);
		assertEquals(2, kept.length());
		assertEquals(1, kept.getJSONObject(0).getInt("failed"));
	}

	@Test
	public void offlineCrashIsStoredAndGoesOutWithTheNextReport() throws Exception {
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		handler.uncaughtException(Thread.currentThread(), new RuntimeException("offline"));
		assertEquals(0, posts.size());
		assertEquals(1, CrashStorage.load(app).length());
		shadowOf(network).setActiveNetworkInfo(online);
		handler.submitCrash(CrashStorage.create(app, 0, 10, "", "online", ""));
		// Index 0 is the new submit; index 1 carries the record kept while offline, and a
		// successful post empties the store.
		JSONObject cached = report(0).getJSONObject(1);
		assertEquals("cache", cached.getString("type"));
		assertTrue(cached.getJSONArray("data").getJSONObject(0).getString("stack").contains("offline"));
		assertEquals(0, CrashStorage.load(app).length());
	}

	@Test
	public void reportAsyncPostsOneExceptionReportOnly() throws Exception {
		handler.reportAsync(1, "stack", "address");
		// Polls up to 500 times at 10 ms, about five seconds, for reported, which the report
		// thread sets last.
		for (int i = 0; i < 500 && !handler.reported; i++) {
			Thread.sleep(10);
		}
		// The second call after reported is true must post nothing more.
		handler.reportAsync(1, "stack", "address");
		assertEquals(1, posts.size());
		assertEquals("exception", report(0).getJSONObject(0).getString("type"));
	}

	@Test
	public void reportExceptionPostsStackUnderEtAsSdkcatch() throws Exception {
		CrashHandler.reportException(new Exception("caught"));
		assertTrue(posts.get(0).startsWith("action=sdkcatch "));
		// 16 is the length of "action=sdkcatch " with its space.
		assertTrue(new JSONObject(posts.get(0).substring(16)).getString("et").contains("caught"));
	}
}
