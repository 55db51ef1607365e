/*
 * Callback fired when parameter initialization is complete.
 */
package com.welvaren.datalog;

/**
 * 参数初始化完成的回调
 */
public interface InitListener {
	
	public void onInitComplete();
	
}
