/*
 * Timer job for the online stay report. Each run reads the pending "onlineData" string from the
 * shared prefs and sends it only when a network is available. When wifiOnlyMode is not 0, the
 * recorded network mode must also be wifi. Sending goes through WelvarenDataLog.userOnlineLog,
 * which signs and schedules the request.
 */
package com.welvaren.datalog;

import com.welvaren.net.DebugUtil;

import java.util.TimerTask;

/**用户停留统计*/
class OnlineLogTask extends TimerTask {
	final String uid;
	final String serverId;
	final WelvarenDataLog dataLog;
	OnlineLogTask(WelvarenDataLog dataLog ,String uid, String serverId) {
		this.dataLog = dataLog;
		this.uid = uid;
		this.serverId = serverId;
	}
	
	@Override
	public void run() {
		// Falls back to "" when nothing has been stored.
		String onlineData = dataLog.prefs.getString("onlineData", "");
		
		DebugUtil.debug(dataLog.tag, "tempOnlineData 2:" + onlineData);
		
		//判断是否为网络链接（wifi或者网络），如果是则上报日志，否则不上报
		if (NetUtil.isNetworkAvailable(WelvarenDataLog.appContext)) {
			
			//wifiOnlyMode：0 默认(全网络链接上报) 1 wifi网络上报
			if (dataLog.wifiOnlyMode == 0) {
				
				// uid and serverId are the ones fixed when sendOnlineLog first created this task.
				dataLog.userOnlineLog(onlineData,uid,serverId);
			}else if("wifi".equals(dataLog.getNetworkMode().toLowerCase())){
				
				
				//如果是wifi网络则上报数据
				dataLog.userOnlineLog(onlineData,uid,serverId);
				
			}
			
		}
	}
}
