/*
 * Thread that holds one online-log payload. When run, it calls WelvarenDataLog.initParamsThread
 * with an OnlineLogListener, which sends the payload through sendOnlineLog once initialization
 * completes. All fields are final and are set in the constructor, before start.
 */
package com.welvaren.datalog;

import android.content.Context;

/**
 * 等待参数初始化完成后再发送在线日志
 */
class OnlineLogThread extends Thread {

	final WelvarenDataLog dataLog;
	final Context context;
	final String onlineData;
	final String uid;
	final String serverId;
	final String gameId;

	OnlineLogThread(WelvarenDataLog dataLog, Context context, String onlineData, String uid, String serverId, String gameId) {
		this.dataLog = dataLog;
		this.context = context;
		this.onlineData = onlineData;
		this.uid = uid;
		this.serverId = serverId;
		this.gameId = gameId;
	}

	@Override
	public void run() {
		// The payload is not sent directly here. The listener sends it later, in onInitComplete.
		WelvarenDataLog.initParamsThread(context, new OnlineLogListener(this));
	}

}
