package com.welvaren.datalog;

import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenParameters;

/**
 * Sends a prebuilt role level request once; a WelvarenException is printed and dropped.
 */
class RoleLevelTask implements Runnable {
	final WelvarenParameters params;
	final String url;
	final WelvarenDataLog dataLog;
	RoleLevelTask(WelvarenDataLog dataLog,String url, WelvarenParameters params) {
		this.dataLog = dataLog;
		this.params = params;
		this.url = url;
	}

	@Override
	public void run() {
		try {
			NetUtil.openUrl(WelvarenDataLog.appContext, url, "GET", params,null);
		} catch (WelvarenException e) {
			e.printStackTrace();
		}
	}
}
