/*
 * Stand-in for Google Play services' AdvertisingIdClient. The real client asks the Play services
 * app on the device for the user's advertising id; here the id is a random UUID made once per
 * process.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

	private static final String ID = UUID.randomUUID().toString();

	/**
	 * Never throws here, unlike the real call, which throws on the main thread.
	 */
	public static Info getAdvertisingIdInfo(Context context) {
		return new Info();
	}

	public static final class Info {

		public String getId() {
			return ID;
		}

	}

}
