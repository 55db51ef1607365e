/*
 * Runnable that sends a signed event with eventId "0" to url by GET. Unlike the activity tasks, it
 * adds no extra fields through putUnionParameters and writes no debug log. It puts time in
 * seconds, the MD5 flag and the data JSON into params before the request.
 */
package com.welvaren.datalog;

import android.os.Build;

import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenParameters;

import org.json.JSONObject;

/**
 * 上报日志Task
 */
class DownloadActiveLogTask implements Runnable{
	
	final WelvarenDataLog dataLog;
	final WelvarenParameters params;
	final String url;

	DownloadActiveLogTask(WelvarenDataLog dataLog,WelvarenParameters params,String url){
		this.dataLog = dataLog;
		this.params = params;
		this.url = url;
	}

	@Override
	public void run() {
		JSONObject jsonObject = new JSONObject();

		// Truncating division to seconds, e.g. 5999 ms gives "5".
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
			
			// Only the fixed fields above are serialized. Nothing is merged from
			// putUnionParameters here.
			String sData = jsonObject.toString();
			
	        params.add("time", sTime);
	        // flag is the lowercased MD5 of data + time + fixed key. It must be computed from the
	        // same sData and sTime strings that are sent.
	        params.add("flag", NetUtil.md5(new StringBuffer().append(sData).append(sTime).append("YOUR_SIGN_KEY").toString()).toLowerCase());
	        params.add("data", sData);
			
		} catch (Exception e) {
		}
		

		try {
			// A WelvarenException is only printed, so run returns normally.
			NetUtil.request(WelvarenDataLog.appContext, url, "GET", params, null);
		}  catch (WelvarenException e) {
			e.printStackTrace();
		}
		
	}

	
	
}
