/*
 * Checks under Robolectric that the WeChat entry activity is exported, so another app may start
 * it, and that it is already finishing once created.
 */
package com.jalrivel.an.cbt.en4399.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	@Test
	public void weChatOpensTheExportedEntryActivityAndItCloses() throws Exception {
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
				new ComponentName("com.jalrivel.an.cbt.en4399",
						"com.jalrivel.an.cbt.en4399.wxapi.WXEntryActivity"), 0);
		assertTrue(info.exported);
		// setup() runs create, start and resume, so the activity must begin finishing within that
		// lifecycle.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}

}
