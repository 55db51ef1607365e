/*
 * Runnable that builds one event record with eventId "0" from device fields and from values held
 * by the shared WelvarenDataLog, then signs it and sends it as a GET request to url. The JSON
 * text, a seconds timestamp and an MD5 flag over both go into the caller's params. NetUtil.request
 * then runs on WelvarenDataLog.appContext.
 */
package com.welvaren.datalog;

import android.os.Build;

import com.welvaren.net.DebugUtil;
import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenParameters;

import org.json.JSONObject;

/**
 * Activity打开通信Task
 */
class ActivityOpenLogTask implements Runnable{
	
	final WelvarenDataLog dataLog;
	final WelvarenParameters params;
	final String url;

	ActivityOpenLogTask(WelvarenDataLog dataLog,WelvarenParameters params,String url){
		this.dataLog = dataLog;
		this.params = params;
		this.url = url;
	}

	@Override
	public void run() {
		JSONObject jsonObject = new JSONObject();

		// This is the request time in whole seconds, e.g. 12345678 ms becomes "12345". It is
		// separate from eventTime below, which comes from dataLog.startTime.
		String sTime = String.valueOf(System.currentTimeMillis() / 1000L);
		try {
			jsonObject.put("eventId", "0");
			jsonObject.put("ip", "0");
			jsonObject.put("did", dataLog.getDeviceId());
			jsonObject.put("appVersion", dataLog.getAppVersion());
			jsonObject.put("sdkVersion", dataLog.sdkVersion);
			jsonObject.put("channelId", dataLog.channelId);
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
			jsonObject.put("eventTime", String.valueOf(dataLog.startTime));
			
			// This runs after the fixed fields, so whatever it adds ends up in the same serialized
			// data string.
			dataLog.putUnionParameters(jsonObject);
			
			String sData = jsonObject.toString();
			
			DebugUtil.debug(dataLog.tag, "activityOpenLog data: " + sData);
			
	        params.add("time", sTime);
	        // flag is the lowercased MD5 of the data text, then the time, then the fixed key
	        // string. A receiver can only match it from these exact strings, so time and data must
	        // not change after this line.
	        params.add("flag", NetUtil.md5(new StringBuffer().append(sData).append(sTime).append("YOUR_SIGN_KEY").toString()).toLowerCase());
	        params.add("data", sData);
			
		} catch (Exception e) {
		}
		

		try {
			// WelvarenException is only printed here and does not propagate out of run.
			NetUtil.request(WelvarenDataLog.appContext, url, "GET", params, null);
		}  catch (WelvarenException e) {
			e.printStackTrace();
		}
		
	}

	
	
}
