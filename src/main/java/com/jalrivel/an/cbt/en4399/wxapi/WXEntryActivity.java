/*
 * Reuses the SDK's WXEventHandlerActivity unchanged under this app's wxapi package.
 */
package com.jalrivel.an.cbt.en4399.wxapi;

import com.welvaren.sdk.wxapi.WXEventHandlerActivity;

public class WXEntryActivity extends WXEventHandlerActivity {

}
