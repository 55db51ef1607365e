/*
 * Stand-in for the WeChat sign-in handler activity of the full SDK, which is not part of this
 * project: it handles nothing and closes as soon as WeChat opens it, or reopens it with a new
 * intent.
 */
package com.welvaren.sdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXEventHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		finish();
	}

}
