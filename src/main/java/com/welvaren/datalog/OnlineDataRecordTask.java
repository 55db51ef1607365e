/*
 * Timer task that appends one entry to the "onlineData" string in dataLog.prefs. The entry is the
 * stored roleLevel, an underscore, and startTime rounded down.
 */
package com.welvaren.datalog;

import com.welvaren.net.DebugUtil;

import java.util.Date;
import java.util.TimerTask;

class OnlineDataRecordTask extends TimerTask {

	final WelvarenDataLog dataLog;

	OnlineDataRecordTask(WelvarenDataLog dataLog) {
		this.dataLog = dataLog;
	}

	@Override
	public void run() {
		String entry = dataLog.prefs.getString("roleLevel", "") 
				+ "_"
				+ (dataLog.startTime - dataLog.startTime % 300);
		String onlineData = dataLog.prefs.getString("onlineData", "");
		StringBuffer sb = new StringBuffer(onlineData);
		DebugUtil
				.debug(dataLog.tag, "tempOnlineData:"
						+ sb.equals("") + "  sb：" + sb.length() + " sb:"
						+ sb.toString()
						+ " date:" + new Date(dataLog.startTime - dataLog.startTime % 300000L));
		// Entries are joined with "*". An empty value gives "3_900", and a second run gives
		// "3_900*3_1200".
		if (sb.length() != 0) {
			sb.append("*");
		}
		sb.append(entry);
		// commit() returns only after the write finishes.
		dataLog.prefs.edit().putString("onlineData", sb.toString()).commit();
	}
	
}
