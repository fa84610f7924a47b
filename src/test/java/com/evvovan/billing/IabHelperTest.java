/*
 * Robolectric tests that bind IabHelper to a fake store through the shadow application. In one
 * test the store answers with a bundle the test fills, signed with a fresh RSA key pair; in the
 * other, binding is refused. The listeners store what they receive in the fields. setUp and query
 * idle the main looper, because setup and queries report through posted callbacks.
 */
package com.evvovan.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.UnpaidStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
	private static final String PURCHASE = "{\"productId\":\"sku\",\"purchaseToken\":\"token\"}";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new key pair for each test instance: the public half goes to IabHelper, and the private
	 * half signs PURCHASE.
	 */
	private final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	/**
	 * Tests reset these to null before a call, so an assertion proves that the callback ran anew.
	 */
	private IabResult result;
	private Inventory inventory;

	// a paid store, among the tests alone: it answers what the test puts in
	private final Bundle answer = new Bundle();
	/**
	 * Both overridden calls return the same bundle, so the purchase lists and BUY_INTENT share it.
	 * It has no RESPONSE_CODE, so both calls read as code 0. The support check (0) and consume (8)
	 * come from UnpaidStore.
	 */
	private final UnpaidStore paid = new UnpaidStore() {
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			return answer;
		}
	};

	/**
	 * Declares Exception because the field initializer for keys calls
	 * KeyPairGenerator.getInstance, which throws a checked exception.
	 */
	public IabHelperTest() throws Exception {
	}

	private IabHelper setUp() {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Store"), paid);
		// Encoded the same Base64 way that IabHelper.verified decodes.
		IabHelper helper = new IabHelper(app, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
		helper.startSetup(r -> result = r);
		// Runs the posted onServiceConnected, so result holds the setup outcome before the test
		// goes on.
		idleMainLooper();
		return helper;
	}

	private void query(IabHelper helper) {
		helper.queryInventoryAsync((r, i) -> { result = r; inventory = i; });
		idleMainLooper();
	}

	private void buy(IabHelper helper) {
		// Request code 2 is what handleActivityResult must be given to claim this flow.
		helper.launchPurchaseFlow(Robolectric.setupActivity(Activity.class), "sku", 2, (r, p) -> result = r, "");
	}

	@Test
	public void paidStore() throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		// PURCHASE is plain ASCII, so the default charset gives the same bytes as the UTF-8 that
		// IabHelper verifies.
		signer.update(PURCHASE.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
		// the second purchase carries the first one's signature
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(PURCHASE, PURCHASE.replace("sku", "other"))));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of(signature, signature)));
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		IabHelper helper = setUp();
		query(helper);
		// The first entry verifies; the second fails because its JSON differs from what the
		// signature covers, so it never reaches the inventory.
		assertEquals("sku", inventory.getPurchase("sku").getSku());
		assertNull(inventory.getPurchase("other"));
		// a flow claims only its own request code; a cancel fails
		buy(helper);
		// Code 1 is not the pending code 2, so the flow stays armed for the next call.
		assertFalse(helper.handleActivityResult(1, Activity.RESULT_CANCELED, null));
		// A canceled result gives USER_CANCELED.
		assertTrue(helper.handleActivityResult(2, Activity.RESULT_CANCELED, null));
		assertTrue(result.isFailure());
		// the store refuses to consume
		try {
			// UnpaidStore answers 8, so check throws.
			helper.consume(inventory.getPurchase("sku"));
			fail();
		} catch (IabException refused) {
		}
	}

	@Test
	public void unboundStoreFailsWithoutThrowing() {
		// bindService now returns false, so setup reports BILLING_UNAVAILABLE before returning and
		// service stays null.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		IabHelper helper = setUp();
		assertTrue(result.isFailure());
		result = null;
		query(helper);
		assertTrue(result.isFailure());
		// The failure path of queryInventoryAsync passes a null inventory.
		assertNull(inventory);
		result = null;
		buy(helper);
		// billing() throws before any activity is involved, so the failure arrives synchronously.
		assertTrue(result.isFailure());
	}
}
