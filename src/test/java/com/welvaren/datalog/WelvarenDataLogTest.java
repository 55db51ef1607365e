/*
 * Tests the data log singleton against a local LogServer: each test gets a fresh instance aimed at
 * that server, calls a log method or task, then takes the next report from the server's queue and
 * checks its endpoint, signature and JSON fields. Other tests read the instance's shared
 * preferences to see what it stores or clears, swap the network the shadow ConnectivityManager
 * reports, or watch startTime to see the timers run and stop.
 */
package com.welvaren.datalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welvaren.logserver.LogServer;
import com.welvaren.net.ApiConfig;
import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WelvarenDataLogTest {

	static final String GAME_ID = "1001";

	Context context;
	LogServer server;
	WelvarenDataLog log;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Port 0 makes the server take a free port, and logBaseUrl is set before the instance is
		// made so each endpoint it builds points at this server.
		server = new LogServer(0);
		ApiConfig.logBaseUrl = "http://127.0.0.1:" + server.getPort() + "/";
		log = freshInstance();
	}

	@After
	public void tearDown() {
		// Release stops the instance's timers so they do not keep running into the next test.
		log.release();
		server.stop();
	}

	/** The singleton outlives a test, so each test drops it and starts from getInstance. */
	WelvarenDataLog freshInstance() throws Exception {
		// The static instance field is read and cleared by reflection; the old instance is
		// released first so its timers stop, and advertising_id is emptied so tests that expect it
		// to be fetched start from "".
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
		// A report can arrive after the log call returns, so this waits up to five seconds;
		// reports queue in arrival order, so each call checks the oldest one not yet taken.
		LogServer.Report report = server.reports.poll(5, TimeUnit.SECONDS);
		assertNotNull("no report at " + endpoint, report);
		assertEquals(endpoint, report.endpoint);
		assertTrue(report.signed);
		return new JSONObject(report.data);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 50 times at 100 ms, about five seconds, then asserts once more so a timeout
		// fails the test.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	String stored(String key) {
		return log.prefs.getString(key, "");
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

	@Test
	public void eachLogCallReachesItsEndpoint() throws Exception {
		log.activityBeforeLoginLog();
		assertTrue(next("activity_before_login.php").has("aid"));
		log.downloadActiveSmallLog();
		assertFalse(next("download_activity_small.php").has("aid"));
		log.downloadActiveLog();
		assertFalse(next("download_activity.php").has("aid"));

		log.createRoleLog("hero", "u1", "s2");
		JSONObject role = next("user_create_role.php");
		assertEquals("hero", role.getString("roleName"));
		assertEquals("s2", role.getString("serverId"));

		log.roleLevelLog("7", "u1", "s2");
		assertEquals("7", next("role_level.php").getString("roleLevel"));
		// roleLevelLog also stores the level, and loginGameLog then resets the stored level to
		// "0".
		assertEquals("7", stored("roleLevel"));

		log.loginGameLog("u1");
		assertEquals("u1", next("user_login.php").getString("uid"));
		assertEquals("0", stored("roleLevel"));
	}

	@Test
	public void adCallbackFieldsGoIntoTheReportsAndTheCallersParameters() throws Exception {
		WelvarenParameters ad = new WelvarenParameters();
		ad.add("aid", "");
		ad.add("oid", "9");
		ad.add("utm_campaign", "spring");
		ad.add("utm_medium", "banner");
		log.activityReceiveLog(context, ad);
		JSONObject data = next("activity_open.php");
		assertEquals("1", data.getString("eventId"));
		// The receive path sends eventId "1" where activityOpenLog sends "0"; an empty aid goes
		// out as "0", and a utm field never added goes out as "".
		assertEquals("0", data.getString("aid"));
		assertEquals("9", data.getString("oid"));
		assertEquals("spring", data.getString("utm_campaign"));
		assertEquals("", data.getString("utm_term"));

		WelvarenParameters params = new WelvarenParameters();
		log.addUnionParameters(params);
		// Unlike the report, the caller's parameters get aid back as "" and also get channel_id.
		assertEquals("", params.getValue("aid"));
		assertEquals("banner", params.getValue("utm_medium"));
		assertEquals("113", params.getValue("channel_id"));
	}

	@Test
	public void onlineReportAnsweredOneClearsTheStoredData() throws Exception {
		// onlineData is seeded so the test can see a "1" reply to a signed report clear it; the
		// clearing may land after next returns, hence await.
		log.prefs.edit().putString("onlineData", "3_900").commit();
		log.userOnlineLog("3_900", "u1", "s1");
		JSONObject data = next("user_online.php");
		assertEquals("3_900", data.getString("onlineData"));
		assertEquals("s1", data.getString("serverId"));
		await(() -> stored("onlineData").isEmpty());
	}

	@Test
	public void onlineDataIsKeptOnAnyOtherReplyOrAFailedRequest() throws Exception {
		log.prefs.edit().putString("onlineData", "3_900").commit();
		WelvarenParameters badFlag = new WelvarenParameters();
		badFlag.add("time", "1");
		badFlag.add("flag", "0");
		badFlag.add("data", "{}");
		// A wrong flag makes the server answer "-1", and run() executes on the test thread, so the
		// kept value can be checked at once.
		new UserOnlineTask(log, ApiConfig.logBaseUrl + "user_online.php", badFlag).run();
		assertFalse(server.reports.take().signed);
		assertEquals("3_900", stored("onlineData"));

		server.stop();
		String unreachable = ApiConfig.logBaseUrl + "user_online.php";
		try {
			// This direct call shows the stopped server's URL really fails, so the next run takes
			// the failure path instead of getting a reply.
			NetUtil.openUrl(context, unreachable, "GET", badFlag, null);
			fail("no WelvarenException");
		} catch (WelvarenException expected) {
		}
		new UserOnlineTask(log, unreachable, badFlag).run();
		assertEquals("3_900", stored("onlineData"));
	}

	long now() {
		return System.currentTimeMillis() / 1000;
	}

	@Test
	public void onlineLogFetchesTheAdIdThenReportsTheHeartbeatEntries() throws Exception {
		log.prefs.edit().putString("roleLevel", "5").commit();
		log.userOnlineLog(context, "", "u9", "s9", GAME_ID);
		JSONObject data = next("user_online.php");
		assertEquals("u9", data.getString("uid"));
		assertEquals("s9", data.getString("serverId"));
		assertEquals(WelvarenDataLog.advertising_id, data.getString("advertising_id"));
		assertFalse(WelvarenDataLog.advertising_id.isEmpty());
		// Entries read level_time: 5 is the seeded roleLevel, and the time is seconds rounded down
		// to a 300-second step, e.g. 1000 gives 900, so it lies within 305 seconds of now.
		String[] entry = data.getString("onlineData").split("_");
		assertEquals("5", entry[0]);
		assertEquals(0, Long.parseLong(entry[1]) % 300);
		assertTrue(now() - Long.parseLong(entry[1]) < 305);
		await(() -> stored("onlineData").isEmpty());
	}

	@Test
	public void initParamsThreadSetsTheAdIdAndCallsTheListener() {
		boolean[] called = new boolean[1];
		// The flag is checked straight after the call, so the listener must have run before
		// initParamsThread returns.
		WelvarenDataLog.initParamsThread(context, () -> called[0] = true);
		assertTrue(called[0]);
		assertFalse(WelvarenDataLog.advertising_id.isEmpty());
	}

	@Test
	public void onlineTimerReportsOnlyOnAnAllowedNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getActiveNetworkInfo();
		// The offline run and the mobile run under wifiOnlyMode 1 assert nothing themselves; the
		// first report taken must be the wifi one, so a report from either earlier run would fail
		// the uid check.
		shadowOf(cm).setActiveNetworkInfo(null);
		new OnlineLogTask(log, "offline", "s").run();
		log.wifiOnlyMode = 1;
		shadowOf(cm).setActiveNetworkInfo(mobile);
		new OnlineLogTask(log, "mobile", "s").run();

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		log = freshInstance();
		log.wifiOnlyMode = 1;
		new OnlineLogTask(log, "wifi", "s").run();
		JSONObject data = next("user_online.php");
		assertEquals("wifi", data.getString("uid"));
		assertEquals("wifi", data.getString("nm"));
	}

	@Test
	public void channelComesFromTheApkThenThePreferenceThenTheManifestThenTheDefault()
			throws Exception {
		String apk = context.getApplicationInfo().sourceDir;
		// The channel comes from a META-INF entry name in the APK zip: channel_abc_x_y gives
		// "abc", while channel_abc_x, one part shorter, gives null.
		context.getApplicationInfo().sourceDir = zipWith("META-INF/channel_abc_x_y");
		assertEquals("abc", log.resolveChannelId(context));
		context.getApplicationInfo().sourceDir = zipWith("META-INF/channel_abc_x");
		assertNull(WelvarenDataLog.getChannel(context));
		// sourceDir is put back so the later steps fall through to the preference and the
		// manifest.
		context.getApplicationInfo().sourceDir = apk;

		log.prefs.edit().putString("channel", "channel_77").commit();
		// A stored "channel_77" resolves to "77"; with preferences cleared "113" is returned and
		// stored as "channel_113", and without the metadata entry the prefix stays.
		assertEquals("77", log.resolveChannelId(context));
		log.prefs.edit().clear().commit();
		assertEquals("113", log.resolveChannelId(context));
		assertEquals("channel_113", stored("channel"));

		log.prefs.edit().clear().commit();
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.remove("com.welvaren.channelId");
		assertEquals("channel_113", log.resolveChannelId(context));
	}

	String zipWith(String entry) throws Exception {
		File file = File.createTempFile("channel", ".apk");
		file.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.closeEntry();
		}
		return file.getPath();
	}

	@Test
	public void releaseStopsTheTimersAndGetInstanceRestartsTheClock() throws Exception {
		// startTime begins within two seconds of the clock in seconds; set to 100, it has moved
		// past 100 after 1.5 s, so the one-second timer runs.
		assertTrue(now() - log.startTime < 2);
		log.startTime = 100;
		Thread.sleep(1500);
		assertTrue(log.startTime > 100);
		log.userOnlineLog(context, "", "u1", "s1", GAME_ID);
		next("user_online.php");

		log.release();
		// After release startTime stays at 100; getInstance then restarts the clock on the same
		// object log still points to, and it reports again.
		log.startTime = 100;
		Thread.sleep(1200);
		assertEquals(100, log.startTime);
		WelvarenDataLog.getInstance(context, GAME_ID);
		assertTrue(now() - log.startTime < 2);
		log.userOnlineLog(context, "", "u2", "s1", GAME_ID);
		assertEquals("u2", next("user_online.php").getString("uid"));
	}

}
