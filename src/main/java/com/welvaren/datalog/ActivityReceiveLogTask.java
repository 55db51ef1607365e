/*
 * Runnable that reports an event with eventId "1" in the same payload shape as the other log
 * tasks. It signs the JSON with the seconds timestamp and the fixed key, adds time, flag and data
 * to params, and sends a GET request to url. It differs in one field: the channel id is resolved
 * from the Context passed in, not read from the stored field.
 */
package com.welvaren.datalog;

import android.content.Context;
import android.os.Build;

import com.welvaren.net.DebugUtil;
import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenParameters;

import org.json.JSONObject;

/**
 * Activity接收通信Task
 */
class ActivityReceiveLogTask implements Runnable {

	final WelvarenDataLog dataLog;
	/**
	 * Used only to resolve the channel id; the request itself uses WelvarenDataLog.appContext.
	 */
	final Context context;
	final WelvarenParameters params;
	final String url;

	ActivityReceiveLogTask(WelvarenDataLog dataLog, Context context,
			WelvarenParameters params, String url) {
		this.dataLog = dataLog;
		this.context = context;
		this.params = params;
		this.url = url;
	}

	@Override
	public void run() {
		JSONObject jsonObject = new JSONObject();

		String sTime = String.valueOf(System.currentTimeMillis() / 1000L);
		try {
			jsonObject.put("eventId", "1");
			jsonObject.put("ip", "0");
			jsonObject.put("did", dataLog.getDeviceId());
			jsonObject.put("appVersion", dataLog.getAppVersion());
			jsonObject.put("sdkVersion", dataLog.sdkVersion);
			// The channel id is looked up through the given Context at run time, instead of being
			// read from dataLog.channelId.
			jsonObject.put("channelId", dataLog.resolveChannelId(context));
			jsonObject.put("gameId", dataLog.gameId);
			jsonObject.put("areaId", "0");
			jsonObject.put("serverId", "0");
			jsonObject.put("os", "android");
			jsonObject.put("osVersion",
					(Build.VERSION.RELEASE == null) ? "" : Build.VERSION.RELEASE);
			jsonObject.put("device", (Build.MODEL == null) ? "" : Build.MODEL);
			jsonObject.put("deviceType", "android");
			jsonObject.put("screen", dataLog.getScreen());
			jsonObject.put("mno", dataLog.getMobileOperator());
			jsonObject.put("nm", dataLog.getNetworkMode());
			// eventTime is dataLog.startTime, not sTime, so the event time and the request time
			// can differ.
			jsonObject.put("eventTime", String.valueOf(dataLog.startTime));

			// Extra fields are added before serializing, so they are covered by the flag
			// signature.
			dataLog.putUnionParameters(jsonObject);

			String sData = jsonObject.toString();

			DebugUtil
					.debug(dataLog.tag, "activityReceiveLog data: " + sData);

			params.add("time", sTime);
			// The hash input is data + time + key, in that order. If data were rebuilt after this
			// point, flag would no longer match the sent data.
			params.add(
					"flag",
					NetUtil.md5(
							new StringBuffer().append(sData).append(sTime)
									.append("YOUR_SIGN_KEY")
									.toString()).toLowerCase());
			params.add("data", sData);

		} catch (Exception e) {
		}

		try {
			// The request runs after the try block. A WelvarenException is printed and goes no
			// further.
			NetUtil.request(WelvarenDataLog.appContext, url, "GET", params, null);
		} catch (WelvarenException e) {
			e.printStackTrace();
		}

	}

}
