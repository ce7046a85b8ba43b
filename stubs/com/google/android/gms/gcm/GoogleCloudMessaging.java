package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/*
 * Stand-in for Google Cloud Messaging, which no package registry serves and which can't be
 * reached here. register() makes the registration id from its input; nothing is ever pushed.
 */
public class GoogleCloudMessaging {

	private final String packageName;

	private GoogleCloudMessaging(Context context) {
		packageName = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		StringBuilder id = new StringBuilder(packageName);
		for (String senderId : senderIds) {
			id.append(':').append(senderId);
		}
		return "gcm-" + Integer.toHexString(id.toString().hashCode());
	}
}
