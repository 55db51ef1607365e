package com.welvaren.datalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvaren.logserver.LogServer;
import com.welvaren.net.ApiConfig;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelvarenDataLogTest {

	static final String GAME_ID = "1001";

	Context context;
	LogServer server;
	WelvarenDataLog log;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new LogServer(0);
		ApiConfig.logBaseUrl = "http://127.0.0.1:" + server.getPort() + "/";
		log = freshInstance();
	}

	@After
	public void tearDown() {
		log.release();
		server.stop();
	}

	/** The singleton outlives a test, so each test drops it and starts from getInstance. */
	WelvarenDataLog freshInstance() throws Exception {
		Field instance = WelvarenDataLog.class.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			((WelvarenDataLog) instance.get(null)).release();
		}
		instance.set(null, null);
		WelvarenDataLog.advertising_id = "";
		return WelvarenDataLog.getInstance(context, GAME_ID);
	}

	/** The next report the server took, which must be signed and at endpoint. */
	JSONObject next(String endpoint) throws Exception {
		LogServer.Report report = server.reports.poll(5, TimeUnit.SECONDS);
		assertNotNull("no report at " + endpoint, report);
		assertEquals(endpoint, report.endpoint);
		assertTrue(report.signed);
		return new JSONObject(report.data);
	}

	@Test
	public void getInstanceReadsTheDeviceAndActivityOpenLogReachesTheServer() throws Exception {
		log.activityOpenLog();
		JSONObject data = next("activity_open.php");
		assertEquals(GAME_ID, data.getString("gameId"));
		assertEquals("0", data.getString("eventId"));
		assertEquals("1.0", data.getString("appVersion"));
		assertEquals("113", data.getString("channelId"));
		assertEquals("0000000000000", data.getString("did"));
		assertTrue(data.getString("screen").matches("\\d+\\*\\d+"));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - data.getLong("eventTime")) < 5);
		assertEquals("0", data.getString("aid"));
	}

}
