package com.welvaren.datalog;

import android.content.Context;

/**
 * 等待参数初始化完成后再发送在线日志
 */
class OnlineLogThread extends Thread {

	final WelvarenDataLog dataLog;
	final Context context;
	/**
	 * Held until initialization finishes, then passed in order to sendOnlineLog.
	 */
	final String param1;
	final String param2;
	final String param3;
	final String param4;

	OnlineLogThread(WelvarenDataLog dataLog, Context context, String param1, String param2, String param3, String param4) {
		this.dataLog = dataLog;
		this.context = context;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.param4 = param4;
	}

	@Override
	public void run() {
		// Runs the parameter initialization on this thread; the listener sends the online log once
		// it completes.
		WelvarenDataLog.initParamsThread(context, new OnlineLogListener(this));
	}

}
