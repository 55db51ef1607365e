package com.welvaren.datalog;

import java.util.TimerTask;

/**
 * 运行计时: run every second, moves dataLog.startTime on by one second.
 */
class ElapsedTimeTask extends TimerTask {

	final WelvarenDataLog dataLog;

	ElapsedTimeTask(WelvarenDataLog dataLog) {
		this.dataLog = dataLog;
	}

	@Override
	public void run() {
		// Counts ticks, not elapsed time, so a delayed timer makes startTime fall behind.
		dataLog.startTime++;
	}

}
