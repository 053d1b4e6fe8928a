/*
 * Stand-in for the wait between retries in the Amazon Appstore SDK's command service client
 * (com.amazon.a.a.n.a.d in amazon-appstore-sdk 3.0.2). With no Amazon Appstore on the device every
 * command fails to bind, and the SDK retries it six times, sleeping 100 ms, doubling, on its own
 * thread with Thread.sleep: 6.3 s of real time per command before it answers FAILED. Here the same
 * retries wait on the device clock instead (SystemClock.sleep, which Robolectric's clock advances
 * at once), so the SDK answers FAILED within the test. The retry count and delays are the SDK's.
 */
package com.rensazo.camu;

import android.os.SystemClock;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.amazon.a.a.n.a.d", isInAndroidSdk = false)
public class ShadowAmazonCommandRetry {

	/**
	 * One failed attempt: no retries left stops retrying; otherwise one less left, wait the
	 * current delay and double it. The retry state holds a (retries left), b (retry again) and
	 * c (delay in ms).
	 */
	@Implementation
	protected static void a(@ClassName("com.amazon.a.a.d.b") Object error,
			@ClassName("com.amazon.a.a.n.a.d$a") Object retry) {
		int left = ReflectionHelpers.getField(retry, "a");
		if (left == 0) {
			ReflectionHelpers.setField(retry, "b", false);
			return;
		}
		ReflectionHelpers.setField(retry, "a", left - 1);
		ReflectionHelpers.setField(retry, "b", true);
		long delay = ReflectionHelpers.getField(retry, "c");
		SystemClock.sleep(delay);
		ReflectionHelpers.setField(retry, "c", delay * 2);
	}
}
