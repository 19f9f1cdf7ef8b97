/*
 * Runs a loopback HTTP server on a free port that keeps the last request's body and Cookie header
 * and replies with whatever answer holds, then calls RequestParser and SpeechNetServer against it.
 * A fresh server is started before each test and stopped after it.
 */
package com.norsarix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsarix.exception.SpeechServiceException;
import com.norsarix.operation.AbstractAsyncOperation;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request rules the update check rests on, against a server that records what it gets. */
@RunWith(RobolectricTestRunner.class)
public class RequestParserTest {
	private HttpServer server;
	private String url;
	/**
	 * The default reply is an empty JSON object; tests change it before making the request.
	 */
	private volatile String answer = "{}";
	private volatile String body;
	private volatile String cookie;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			cookie = ex.getRequestHeaders().getFirst("Cookie");
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// An empty answer is sent with length -1, which HttpServer treats as no body; the
			// empty-body test depends on this.
			ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/check";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void updateCheckPostsFormFieldsThenSessionCookie() {
		new SpeechNetServer().getUpdateInfo(url);
		assertTrue(body, body.matches("(?=.*device_type=android)(?=.*app_id=MyNewWorld)(?=.*app_ver=1).*"));
		// The cookie is set only after the first request, so only the second request can carry it.
		RequestParser.buildSessionCookie("abc");
		new SpeechNetServer().getUpdateInfo(url);
		assertEquals("X-SPEECH-SESS-ID=abc", cookie);
	}

	@Test
	public void arrayBodyComesBackUnderArrayWithResponseCode() throws Exception {
		answer = "[1,2]";
		// A top-level JSON array comes back wrapped under the key "array", next to the HTTP status
		// under RESPONSE_CODE.
		JSONObject result = RequestParser.getParseData(url, null, NetConnect.POST);
		assertEquals(2, result.getJSONArray("array").length());
		assertEquals(200, result.getInt(RequestParser.RESPONSE_CODE));
	}

	@Test
	public void emptyBodyThrowsRuntimeCodeOnlyOnOperationThread() {
		answer = "";
		final String[] codes = new String[2];
		try {
			RequestParser.getParseData(url, null, NetConnect.POST);
		} catch (SpeechServiceException e) {
			codes[0] = e.getErrorCode();
		}
		// The same request made inside an operation's run yields the error code with the RUNTIME
		// prefix.
		new AbstractAsyncOperation() {
			@Override
			protected void exec() {
				try {
					RequestParser.getParseData(url, null, NetConnect.POST);
				} catch (SpeechServiceException e) {
					codes[1] = e.getErrorCode();
				}
			}

			@Override
			protected void post() {
			}

			@Override
			public OperationPriority getPriority() {
				return OperationPriority.USER;
			}
		}.run();
		// run was called directly, so the operation ran on the test thread; handleNetwkFailure is
		// reset before the assertions, where a failure would skip the reset.
		RequestParser.handleNetwkFailure.remove();
		assertEquals(SpeechServiceException.ERROR_NET_CODE, codes[0]);
		assertEquals(RequestParser.RUNTIME + SpeechServiceException.ERROR_NET_CODE, codes[1]);
	}
}
