/*
 * Sends one online report as a GET and inspects the reply. A reply of exactly "1" clears the
 * stored "onlineData". Any other reply, or a WelvarenException, leaves the data in place for the
 * next OnlineLogTask run to send again.
 */
package com.welvaren.datalog;

import com.welvaren.net.DebugUtil;
import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenParameters;

class UserOnlineTask implements Runnable {
	final String url;
	final WelvarenParameters params;
	final WelvarenDataLog dataLog;
	UserOnlineTask(WelvarenDataLog dataLog ,String url, WelvarenParameters params) {
		this.dataLog=dataLog;
		this.url = url;
		this.params = params;
	}

	@Override
	public void run() {
		try {
			String rlt = NetUtil.openUrl(WelvarenDataLog.appContext, url, "GET", params, null);

			DebugUtil.debug(dataLog.tag, "rlt##########: " + rlt);

			// The comparison is exact, so "1 " or "ok" does not clear the data.
			if("1".equals(rlt)){
				dataLog.prefs.edit().putString("onlineData", "").commit();
			}
			
		} catch (WelvarenException e) {
			e.printStackTrace();
		}

	}
}
