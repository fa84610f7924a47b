/*
 * Robolectric tests that start CustomUnityNativeActivity against UnpaidStore through
 * RelicExample.start, after which checkFullVersion("X") runs once per test. Each test checks which
 * paths ran by counting exact log lines, among them the UnityPlayer stub's
 * "object.method(message)" entries.
 */
package com.evvovan.relic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityNativeActivityTest {
	private ActivityController<CustomUnityNativeActivity> controller;
	private CustomUnityNativeActivity activity;

	@Before
	public void start() {
		controller = RelicExample.start();
		activity = controller.get();
		activity.checkFullVersion("X");
	}

	/**
	 * Counts lines whose text matches exactly, across all log tags.
	 */
	private static long logged(String message) {
		return ShadowLog.getLogs().stream().filter(l -> l.msg.equals(message)).count();
	}

	@Test
	public void startUpAndCheckFullVersion() {
		// With UnpaidStore owning nothing, the check reports false once, both in the log and to
		// object X.
		assertEquals(1, logged("full version is false"));
		assertEquals(1, logged("X.versionQueryCallback(false)"));
	}

	@Test
	public void unpaidBuyAndConsume() {
		activity.onBuy();
		// UnpaidStore refuses the buy intent with code 6, so the purchase callback reports false.
		assertEquals(1, logged("X.onPurchaseFinished(false)"));
		activity.consumePurchase();
		assertEquals(1, logged("Purchase is null"));
	}

	@Test
	public void activityResults() {
		// The second "full version is false" appears only after the looper idles, and no purchase
		// callback fires for request code 1.
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		idleMainLooper();
		assertEquals(2, logged("full version is false"));
		assertEquals(0, logged("X.onPurchaseFinished(false)"));
		activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
		// Request code 2 with a cancel gives exactly one purchase callback reporting false.
		assertEquals(1, logged("X.onPurchaseFinished(false)"));
	}

	@Test
	public void destroyUnbinds() {
		controller.destroy();
		// Destroying the activity leaves exactly one unbound service connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
