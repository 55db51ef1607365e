/*
 * Builds and sends one login report. run fills a JSON object with device, app and channel values
 * read from the shared WelvarenDataLog, signs it, and adds time, flag and data to the params it
 * was given. It then issues one GET to url. loginGameLog schedules it on the log's thread pool.
 * JSON and request errors are printed and dropped, and there is no retry.
 */
package com.welvaren.datalog;

import android.os.Build;

import com.welvaren.net.DebugUtil;
import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenParameters;

import org.json.JSONObject;

/**
 * 上报登录日志
 * */
class LoginGameTask implements Runnable {
	/**
	 * Starts empty when loginGameLog creates it. run adds its three entries to it.
	 */
	final WelvarenParameters params;
	final String uid;
	final String url;
	final WelvarenDataLog dataLog;
	LoginGameTask(WelvarenDataLog dataLog ,String uid, WelvarenParameters params, String url) {
		this.dataLog = dataLog;
		this.uid = uid;
		this.params = params;
		this.url = url;
	}

	@Override
	public void run() {
		JSONObject object = new JSONObject();
		// Current epoch seconds, for example 1700000000123 ms / 1000 = "1700000000". It is sent as
		// "time" and is part of the signed text.
		String eventTime = String.valueOf(System.currentTimeMillis() / 1000);
		try {

			object.put("eventId", "0");
			object.put("ip", "0");
			object.put("did", dataLog.getDeviceId());
			object.put("appVersion", dataLog.getAppVersion());
			object.put("sdkVersion",  dataLog.sdkVersion);
			object.put("uid", uid);
			object.put("nickname", "0");
			object.put("channelId",  dataLog.channelId);
			object.put("gameId", dataLog.gameId);
			object.put("areaId", "0");
			object.put("serverId", "0");
			object.put("os", "android");
			object.put("osVersion",
					android.os.Build.VERSION.RELEASE == null ? ""
							: android.os.Build.VERSION.RELEASE);
			object.put("device", android.os.Build.MODEL == null ? ""
					: android.os.Build.MODEL);
			object.put("deviceType", "android");
			object.put("screen",  dataLog.getScreen());
			object.put("mno",  dataLog.getMobileOperator());
			object.put("nm",  dataLog.getNetworkMode());

			// Sends the log's startTime here, not the local eventTime.
			object.put("eventTime",  String.valueOf( dataLog.startTime));
			object.put("roleLevel", "0");
			// Each login stores "0" as the saved role level, and roleLevelLog later overwrites it.
			dataLog.prefs.edit().putString("roleLevel", "0").commit();

			String jsonString = object.toString();
			params.add("time", eventTime);
			// flag is NetUtil.md5 of the JSON text, then eventTime, then a fixed key string, in
			// that order, lower-cased. Changing any of the three or their order changes the flag.
			String md5 = NetUtil.md5(
					new StringBuffer(jsonString).append(eventTime).append(
							"YOUR_SIGN_KEY").toString())
					.toLowerCase();
			
			params.add("flag", md5);
			params.add("data", jsonString);
			DebugUtil.debug( dataLog.tag, "LoginGameLog data: " + jsonString);
			DebugUtil.debug( dataLog.tag, "md5:" + md5);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs even when building the JSON failed, so the request can go out without flag or data.
		try {
			NetUtil.openUrl(WelvarenDataLog.appContext, url, "GET", params,null);
		} catch (WelvarenException e) {
			e.printStackTrace();
		}
	}
}
