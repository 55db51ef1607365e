/*
 * Listener that sends the online log for an OnlineLogThread: onInitComplete passes that thread's
 * data, uid, server id and game id to dataLog.sendOnlineLog.
 */
package com.welvaren.datalog;

class OnlineLogListener implements InitListener {
	
	final OnlineLogThread thread;

	OnlineLogListener(OnlineLogThread thread) {
		this.thread = thread;
	}

	@Override
	public void onInitComplete() {
		thread.dataLog.sendOnlineLog(thread.onlineData, thread.uid,
				thread.serverId, thread.gameId);
	}

}
