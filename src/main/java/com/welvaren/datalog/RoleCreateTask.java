/*
 * Sends a prebuilt role creation request once as a GET. A WelvarenException is printed and
 * dropped, with no retry.
 */
package com.welvaren.datalog;

import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenParameters;

class RoleCreateTask implements Runnable {
	final String url;
	final WelvarenParameters params;
	final WelvarenDataLog dataLog;
	RoleCreateTask(WelvarenDataLog dataLog ,String url, WelvarenParameters params) {
		this.dataLog=dataLog;
		this.url = url;
		this.params = params;
	}

	@Override
	public void run() {
		try {
			// params already hold time, flag and data from createRoleLog.
			NetUtil
					.openUrl(WelvarenDataLog.appContext, url, "GET", params,
							null);
			
		} catch (WelvarenException e) {
			e.printStackTrace();
		}

	}
}
