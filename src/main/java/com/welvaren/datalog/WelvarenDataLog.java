/*
 * Collects device, app and channel details once per process and sends signed event reports.
 * getInstance creates the single instance, which records screen size, app version, network,
 * operator, device ids and a channel id in its constructor. Each report method builds a URL under
 * ApiConfig.logBaseUrl and a params object, then schedules a task on a 10-thread pool after
 * delaySeconds. The signed reports carry a JSON payload with a time-keyed flag. Static timers
 * track elapsed time and drive the periodic online reports until release cancels them.
 */
package com.welvaren.datalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.welvaren.net.ApiConfig;
import com.welvaren.net.DebugUtil;
import com.welvaren.net.WelvarenParameters;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton. The constructor is private, so get it through getInstance.
 */
public class WelvarenDataLog {

	private final String unknownErrorCode = "-2";
	private final String failureCode = "-1";
	private final String successCode = "1";
	
	private final String networkErrorMessage = "网络链接失败，请重新链接网络";
	private final String dataErrorMessage = "获取数据失败";

	private final int networkErrorCode = 1000001;
	private final int dataErrorCode = 1000002;
	
	private final String channelKey= "channel";
	/**
	 * One prefs file holds the channel id, "roleLevel" and "onlineData".
	 */
	private final String prefsName = "ssjj_info";
	/**
	 * Static and replaced on every getInstance call. The tasks use it for their network calls.
	 */
	static Context appContext ;
	private static WelvarenDataLog instance = null;
	/**
	 * Returned as is when channel resolution throws, so it keeps its "channel_" prefix, unlike the
	 * values read from prefs or the manifest.
	 */
	private static String defaultChannelId="channel_113";
	/**
	 * Every report task runs here. Its threads are never shut down in this class.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(10);
	final String tag = getClass().getSimpleName();

	/**
	 * Reassigned by getLocalChannelId and saveLocalChannelId, always to the same file.
	 */
	SharedPreferences prefs = null;
	
	/**运行计时*/
	private static Timer elapsedTimer;
	/**心跳包定时器*/
	private static Timer heartbeatTimer;
	/**玩家停留定时器*/
	private static Timer onlineTimer;
	
	
	private String deviceId = "";
	private String appVersion = "";
	String sdkVersion = "3.0.1.5";
	String channelId;
	String gameId;
	private String screen = "";
	private String networkMode = "";
	private String mobileOperator = "";

	/**
	 * Used as seconds for the scheduler, and multiplied by 1000 as the first timer delay in ms.
	 * With 0, reports go out at once.
	 */
	private int delaySeconds = 0;//延迟发送
	private long lastUpdateTime = 0;
	/**
	 * Gives the online timer period: 5 * 1000 * 60 = 300000 ms.
	 */
	private int onlineIntervalMinutes = 5;
	int wifiOnlyMode = 0;
	
	private static String localChannelIdKey = "ssjjsylocalchannelId";
	public String android_id = "";

	/**点广告联盟相关参数*/
	private String aidValue = "0";
	private String oidValue = "0";
	private String utmMedium = "";
	private String utmTerm = "";
	private String utmContent = "";
	private String utmCampaign = "";
	
	/**
	 * Returns "" when no channel id has been saved yet.
	 */
	private String getLocalChannelId(Context context){
		 prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return prefs.getString(channelKey, "");
	}

	private void saveLocalChannelId(Context context , String channelId){
		 prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		prefs.edit().putString(channelKey, channelId).commit();
		DebugUtil.debug(tag, "setLocalSavedchannelId: " + channelId);
	}
	
	/**
	 * Copies the six values onto this instance. Later JSON reports include them, and null values
	 * are allowed.
	 */
	private void setUnionParameters(WelvarenParameters params){
		aidValue = params.getValue("aid");
		oidValue = params.getValue("oid");
		utmMedium = params.getValue("utm_medium");
		utmTerm = params.getValue("utm_term");
		utmContent = params.getValue("utm_content");
		utmCampaign = params.getValue("utm_campaign");
		
	}
	
	private void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * aid and oid fall back to "0" when null or empty. The utm fields fall back to "". A
	 * JSONException stops the remaining puts.
	 */
	void putUnionParameters(JSONObject obj){
			try {
				obj.put("aid",  aidValue != null && !aidValue.equals("") ? aidValue : "0");
				obj.put("oid",  oidValue != null && !oidValue.equals("") ? oidValue : "0");
				obj.put("utm_campaign", utmCampaign == null ? "" : utmCampaign);
				obj.put("utm_medium", utmMedium == null ? "" : utmMedium);
				obj.put("utm_term", utmTerm == null ? "" : utmTerm);
				obj.put("utm_content", utmContent == null ? "" : utmContent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
	}

	/**
	 * Unlike putUnionParameters, a null aid or oid becomes "" here, not "0". It also adds
	 * channel_id.
	 */
	public void addUnionParameters(WelvarenParameters params){
		params.add("aid", aidValue == null ? "" : aidValue);
		params.add("oid", oidValue == null ? "" : oidValue);
		params.add("utm_campaign", utmCampaign == null ? "" : utmCampaign);
		params.add("utm_medium", utmMedium == null ? "" : utmMedium);
		params.add("utm_term", utmTerm == null ? "" : utmTerm);
		params.add("utm_content", utmContent == null ? "" : utmContent);
		params.add("channel_id", channelId);
	}
	
	final String getAppVersion() {
		return appVersion;
	}

	/**
	 * Each lookup has its own try, so one failure leaves only that field at its default "".
	 * channelId is resolved before prefs is set here, and resolveChannelId sets prefs itself where
	 * it needs it.
	 */
	private WelvarenDataLog(Context context , String gameId) {
		appContext = context;
		this.channelId = resolveChannelId(context) ;
		this.gameId = gameId;
		prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// 设置屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowMgr = (WindowManager) (context
				.getSystemService(Context.WINDOW_SERVICE));
		windowMgr.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// 获取应用的版本
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			setAppVersion(packInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// 设置网络类型
		setNetworkMode(NetUtil.getNetworkType(context));

		setMobileOperator(NetUtil.getMobileOperator(context));
		// Stored as width*height, for example 1080 and 2340 give "1080*2340".
		setScreen(width + "*" + height);

		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A null id is stored as a fixed run of zeros. An exception, such as a denied
			// permission, leaves deviceId as "".
			String imei = telephonyManager.getDeviceId();
			if (null == imei) {
				imei = "0000000000000";
			}
			setDeviceId(imei);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Tries three sources in order. First a META-INF/channel entry in the APK, whose second "_"
	 * part is used. Then the id saved in prefs. Then the com.welvaren.channelId manifest
	 * meta-data, which is saved for later runs. getChannel scans the APK twice when it finds an
	 * entry.
	 */
	String resolveChannelId(Context context){
		String channel = defaultChannelId;
		try {
			if(getChannel(context) != null){
		   		channel = getChannel(context)[1];
			}else{
				String saved = getLocalChannelId(context);
				// Rejects an empty value and the literal text "null".
				if(!"".equals(saved) && saved.length() !=0 && !saved.equals("null")){
					try {
						channel = saved;
						DebugUtil.debug(tag, "get channelId in local: " + saved);
					} catch (Exception e) {
						return saved;
					}
				} else{
					// A missing meta-data key gives null, and the replace below then throws; the
					// catch returns the default in that case.
					channel = context.getPackageManager().getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA).metaData.getString("com.welvaren.channelId");
					saveLocalChannelId(context, channel);
					DebugUtil.debug(tag, "get channelId in manifest: " + channel);
				}
				// Strips the prefix from the saved or manifest value, for example "channel_113"
				// becomes "113". The saved copy keeps the prefix.
				channel = channel.replace("channel_", "");
			}

		} catch (Exception e) {	
			channel = defaultChannelId;
		}
		return channel;

	}

	private void setScreen(String screen) {
		this.screen = screen;
	}

	final String getScreen() {
		return screen;
	}

	private void setNetworkMode(String networkMode) {
		this.networkMode = networkMode;
	}

	final String getNetworkMode() {
		return networkMode;
	}

	private void setMobileOperator(String mobileOperator) {
		this.mobileOperator = mobileOperator;
	}

	final String getMobileOperator() {
		return mobileOperator;
	}

	private void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	final String getDeviceId() {
		return deviceId;
	}

	/** 计时器，连续运行 */
	private void startElapsedTimer() {
		// A daemon timer, so it does not keep the process alive. It fires first after 1 s, then
		// every second.
		elapsedTimer = new Timer(true);
		elapsedTimer.schedule(new ElapsedTimeTask(this), 1000, 1000);
	}

	/**
	 * Scans the APK zip for the first entry whose name starts with "META-INF/channel" and splits
	 * that name on "_". The zip is closed in finally. For example, "META-INF/channel_abc_1_2"
	 * gives four parts and index 1 is "abc". A name with fewer than four parts throws on the
	 * split[3] read, which is caught, so the method returns null.
	 */
	static public String[] getChannel(Context context) {
		ApplicationInfo appinfo = context.getApplicationInfo();
		String sourceDir = appinfo.sourceDir;
		String ret = "";
		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(sourceDir);
			Enumeration<?> entries = zipfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = ((ZipEntry) entries.nextElement());
				String entryName = entry.getName();
				
				DebugUtil.dev("test", "entryName:" + entryName);
				if (entryName.startsWith("META-INF/channel")) {
					ret = entryName;
					DebugUtil.dev("test", "ret:" + ret);
					break;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		try {
			if (!"".equals(ret)) {
				String[] split = ret.split("_");
				
				DebugUtil.dev("test", "split[0]:" + split[0]);
				DebugUtil.dev("test", "split[1]:" + split[1]);
				DebugUtil.dev("test", "split[2]:" + split[2]);
				DebugUtil.dev("test", "split[3]:" + split[3]);
				
				return  split;
			}
		} catch (Exception e) {
			
		}
		
		
		return null;
	}

	/**
	 * gameId only matters on the first call, because later calls reuse the instance. When
	 * elapsedTimer is null, which is true on the first call and after release, startTime is reset
	 * and a new timer starts.
	 */
	public static synchronized WelvarenDataLog getInstance(Context context,
			String gameId) {
		appContext = context;
		if (instance == null) {
			instance = new WelvarenDataLog(context, gameId);
		}
		if (elapsedTimer == null) {
			instance.initStartTime();
		}

		return instance;
	}

	long startTime;
	private void initStartTime()
	{
		// Epoch seconds; ElapsedTimeTask moves it on each second, and every event sends it as
		// eventTime.
		startTime = System.currentTimeMillis()/1000;
		startElapsedTimer();
	}
	
	public static String advertising_id = "";
	/**获取google advertising_id,该接口会进行网络请求，在子线程执行*/
	public static void initParamsThread(Context context, final InitListener listener)
	{
		 try {
			AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			advertising_id = idInfo.getId();
			if(listener != null)
				listener.onInitComplete();
		} catch (Exception e) {
			if(listener != null)
				listener.onInitComplete();
			e.printStackTrace();
		} 
	}
	
	
	
	/**activity调用前*/
	public void activityBeforeLoginLog()
	{

		final String url = ApiConfig.logBaseUrl + "activity_before_login.php";
		final WelvarenParameters params = new WelvarenParameters();
		
		
		scheduler.schedule(new BeforeLoginLogTask(this, params, url), delaySeconds,
				TimeUnit.SECONDS);
	
	}
	
	/**广告回调*/
	public void activityReceiveLog(final Context context, final WelvarenParameters params)
	{
		
		// The incoming params only supply the six union values. The task gets a fresh, empty
		// params object.
		setUnionParameters(params);

		// Same endpoint as activityOpenLog.
		final String url = ApiConfig.logBaseUrl + "activity_open.php";
		final WelvarenParameters requestParams = new WelvarenParameters();
		
		scheduler.schedule(new ActivityReceiveLogTask(this, context, requestParams, url), delaySeconds,
				TimeUnit.SECONDS);
	
	}
	

	/**激活*/
	public void activityOpenLog()
	{
		
		final String url = ApiConfig.logBaseUrl + "activity_open.php";
		final WelvarenParameters params = new WelvarenParameters();
		
		scheduler.schedule(new ActivityOpenLogTask(this, params, url), delaySeconds,
				TimeUnit.SECONDS);
	}
	
	public void downloadActiveSmallLog()
	{
		
		final String url = ApiConfig.logBaseUrl + "download_activity_small.php";
		final WelvarenParameters params = new WelvarenParameters();
		
		scheduler.schedule(new DownloadActiveSmallLogTask(this, params, url), delaySeconds,
				TimeUnit.SECONDS);
	}

	public void downloadActiveLog() {
		final String url = ApiConfig.logBaseUrl + "download_activity.php";
		final WelvarenParameters params = new WelvarenParameters();
		
		scheduler.schedule(new DownloadActiveLogTask(this, params, url), delaySeconds,
				TimeUnit.SECONDS);
	}

	/**
	 * 登录日志
	 */
	public void loginGameLog(final String uid) {
		
		
		
		final String url = ApiConfig.logBaseUrl + "user_login.php";
		final WelvarenParameters params = new WelvarenParameters();
		scheduler.schedule(new LoginGameTask(this, uid, params, url), delaySeconds,
				TimeUnit.SECONDS);
	}

	/**
	 * 按用户来统计有一个时间间隔，比如5分钟
	 */
	public void sendOnlineLog(final String onlineData,final String uid,final String serverId,
			String gameId) {

		if(heartbeatTimer == null){
			heartbeatTimer = new Timer(true);
			// Heartbeat period 1000 * 60 * 5 = 300000 ms, starting after delaySeconds * 1000 ms.
			heartbeatTimer.schedule(new OnlineDataRecordTask(this), delaySeconds * 1000, 1000 * 60 * 5);
		}
		
		if(onlineTimer == null){
			onlineTimer = new Timer(true);
			// Starts 2 s after the heartbeat timer.
			onlineTimer.schedule(new OnlineLogTask(this, uid, serverId), delaySeconds * 1000 + 2000, onlineIntervalMinutes * 1000 * 60);
		}
	
	}

	/**
	 * If no advertising id has been fetched yet, an OnlineLogThread is started. Otherwise the
	 * timers are started at once through sendOnlineLog.
	 */
	public void userOnlineLog(final Context context, final String onlineData,final String uid,final String serverId,final String gameId){
		/**如果已经取得过advertising_id,就不需要再开线程去取*/
		if(("").equals(advertising_id) ){
			OnlineLogThread thread = new OnlineLogThread(this, context, onlineData, uid, serverId, gameId);
			thread.start();
		}else{
			sendOnlineLog(onlineData,uid, serverId, gameId);
		}
		 
	
	}
	
	/**
	 * Builds and signs the payload on the caller's thread, then schedules only the send. Any
	 * exception while building is swallowed, and the request is still scheduled with whatever
	 * params were added.
	 */
	public void userOnlineLog(final String onlineData,final String uid,final String serverId) {

		final String url = ApiConfig.logBaseUrl + "user_online.php";
		final WelvarenParameters params = new WelvarenParameters();
		JSONObject object = new JSONObject();
		String eventTime = String.valueOf(System.currentTimeMillis() / 1000);

		try {
			object.put("eventId", "0");
			object.put("ip", "0");
			object.put("did", getDeviceId());
			object.put("appVersion", getAppVersion());
			object.put("sdkVersion", sdkVersion);
			object.put("uid", uid);
			object.put("nickname", "0");
			object.put("channelId", channelId);
			object.put("gameId", gameId);
			object.put("areaId", "0");
			object.put("serverId", serverId);
			object.put("os", "android");
			object.put("osVersion", android.os.Build.VERSION.RELEASE == null ? "" : android.os.Build.VERSION.RELEASE);
			object.put("device", android.os.Build.MODEL == null ? "" : android.os.Build.MODEL);
			object.put("deviceType", "android");
			object.put("screen", getScreen());
			object.put("mno", getMobileOperator());
			object.put("nm", getNetworkMode());

			// Kept current by ElapsedTimeTask; the current time is also sent as "time".
			object.put("eventTime", String.valueOf(startTime));
			// Carries the pending stay data that UserOnlineTask clears after a "1" reply.
			object.put("onlineData", onlineData);
			object.put("android_id", android_id);
			object.put("advertising_id", advertising_id);
			
			//加入点广告统计的运营参数
			
			putUnionParameters(object);

			String jsonString = object.toString();
			DebugUtil.debug(tag, "UserOnlineLog data: " + jsonString);
			params.add("time", eventTime);
			// Same signing scheme as the other reports: md5 of JSON, then time, then the fixed
			// key, lower-cased.
			String md5 = NetUtil.md5(new StringBuffer(jsonString).append(
					eventTime).append("YOUR_SIGN_KEY").toString()).toLowerCase();
			params.add("flag", md5);
			params.add("data", jsonString);

            DebugUtil.debug(tag,  "data:" + "userOnlineLog:" + jsonString);
		} catch (Exception e) {
		}

		scheduler.schedule(new UserOnlineTask(this, url, params), delaySeconds,
				TimeUnit.SECONDS);

	}
	/**
	 * 用户角色等级
	 */
	public void roleLevelLog(final String roleLevel,final String uid,final String serverId) {

		final String url = ApiConfig.logBaseUrl + "role_level.php";
		final WelvarenParameters params = new WelvarenParameters();
		JSONObject object = new JSONObject();
		String eventTime = String.valueOf(System.currentTimeMillis() / 1000);

		
		try {
			object.put("eventId", "0");
			object.put("ip", "0");
			object.put("did", getDeviceId());
			object.put("appVersion", getAppVersion());
			object.put("sdkVersion", sdkVersion);
			object.put("uid", uid);
			object.put("nickname", "0");
			object.put("channelId", channelId);
			object.put("gameId", gameId);
			object.put("areaId", "0");
			object.put("serverId", serverId);
			object.put("os", "android");
			object.put("osVersion", android.os.Build.VERSION.RELEASE == null ? "" : android.os.Build.VERSION.RELEASE);
			object.put("device", android.os.Build.MODEL == null ? "" : android.os.Build.MODEL);
			object.put("deviceType", "android");
			object.put("screen", getScreen());
			object.put("mno", getMobileOperator());
			object.put("nm", getNetworkMode());

			object.put("eventTime", String.valueOf(startTime));
			object.put("roleLevel", roleLevel);
			
			//加入点广告统计的运营参数
			
			putUnionParameters(object);

			// Saves the level only after the JSON is built. If an earlier put throws, the save is
			// skipped.
			prefs.edit().putString("roleLevel", roleLevel).commit();
			
			
			String jsonString = object.toString();
			DebugUtil.debug(tag, "RoleLevelLog data: " + jsonString);
			params.add("time", eventTime);
			String md5 = NetUtil.md5(new StringBuffer(jsonString).append(
					eventTime).append("YOUR_SIGN_KEY")
					.toString()).toLowerCase();
			params.add("flag", md5);
			params.add("data", jsonString);
		} catch (Exception e) {
		}

		scheduler.schedule(new RoleLevelTask(this, url, params), delaySeconds,
				TimeUnit.SECONDS);
	}
	
	
	/**
	 * 角色名创建
	 */
	public void createRoleLog(final String roleName,final String uid,final String serverId) {

		final String url = ApiConfig.logBaseUrl + "user_create_role.php";
		final WelvarenParameters params = new WelvarenParameters();
		JSONObject object = new JSONObject();
		String eventTime = String.valueOf(System.currentTimeMillis() / 1000);
	
		
		try {
			object.put("eventId", "0");
			object.put("ip", "0");
			object.put("did", getDeviceId());
			object.put("appVersion", getAppVersion());
			object.put("sdkVersion", sdkVersion);
			object.put("uid", uid);
			object.put("nickname", "0");
			object.put("channelId", channelId);
			object.put("gameId", gameId);
			object.put("areaId", "0");
			object.put("serverId", serverId);
			System.out.println("创建角色id: " + serverId);
			object.put("os", "android");
			object.put("osVersion", android.os.Build.VERSION.RELEASE == null ? "" : android.os.Build.VERSION.RELEASE);
			object.put("device", android.os.Build.MODEL == null ? "" : android.os.Build.MODEL);
			object.put("deviceType", "android");
			object.put("screen", getScreen());
			object.put("mno", getMobileOperator());
			object.put("nm", getNetworkMode());

			object.put("eventTime", String.valueOf(startTime));
			object.put("roleName", roleName);
			
			//加入点广告统计的运营参数
			
			putUnionParameters(object);

		
			String jsonString = object.toString();
            System.out.println("creat role time: " + startTime);
			DebugUtil.debug(tag, "CreatRoleLog data: " + jsonString);
			params.add("time", eventTime);
			String md5 = NetUtil.md5(new StringBuffer(jsonString).append(
					eventTime).append("YOUR_SIGN_KEY")
					.toString()).toLowerCase();
			params.add("flag", md5);
			params.add("data", jsonString);
		} catch (Exception e) {
		}

		scheduler.schedule(new RoleCreateTask(this, url, params), delaySeconds,
				TimeUnit.SECONDS);
	}
	
	/**
     * 释放相关资源
     */
	public void release() {
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		if (onlineTimer != null) {
			onlineTimer.cancel();
			onlineTimer = null;
		}
		if (elapsedTimer != null) {
			elapsedTimer.cancel();
			elapsedTimer = null;
		}
		DebugUtil.debug(tag, "release now");
	}


	

}
