/*
 * Binds to the Play Store's billing service and keeps it only when in-app billing is supported. It
 * then uses that service for inventory queries, purchase flows and consumption, and checks each
 * purchase's RSA signature against the given Base64 public key. startSetup must report success
 * before any other call, because every service call goes through billing(), which fails while
 * service is null. A purchase is split across two calls: launchPurchaseFlow remembers one request
 * code and listener, and handleActivityResult, which the host activity must call from
 * onActivityResult, finishes it. dispose unbinds and clears the service.
 */
package com.evvovan.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// In-app billing through Play's billing service; a purchase counts only when it verifies.
public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Passed with every service call; ITEM_TYPE limits every query, buy and support check to
	 * one-time in-app products.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	// Play billing response codes
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ERROR = 6;

	private final Context context;
	private final String publicKey;
	/**
	 * Kept so that dispose can unbind; it is null when bindService refused, so dispose then skips
	 * unbindService.
	 */
	private ServiceConnection connection;
	/**
	 * Set only when isBillingSupported answers 0; it is null before setup, after a disconnect and
	 * after dispose, and billing() turns that into BILLING_UNAVAILABLE.
	 */
	private IInAppBillingService service;
	// the purchase flow waiting for its activity result
	private int purchaseRequestCode;
	/**
	 * Non-null only between a started flow and the handleActivityResult that claims it; a second
	 * launch before that overwrites the first listener and code.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
		this.publicKey = base64PublicKey;
	}

	/**
	 * The listener runs once, either at once when binding is refused or later from
	 * onServiceConnected; if the support check answers non-zero, service stays null and later
	 * calls fail.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService billing = IInAppBillingService.Stub.asInterface(binder);
				int response = billing.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
				// An unsupported answer leaves service null, so later calls fail fast with
				// BILLING_UNAVAILABLE instead of reaching a refusing service.
				if (response == 0) service = billing;
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Calls fail until Android reconnects the service; onServiceConnected then runs
				// again and calls the setup listener a second time.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package restricts binding to the Play Store app; Android 5.0 and later
		// reject implicit intents in bindService.
		intent.setPackage("com.android.vending");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose never unbinds a connection that never bound.
			connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, listener);
	}

	// Nothing reads SKU details, so querySkuDetails fetches none.
	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		// The query is not run in the caller's stack: it runs later on the main thread, and the
		// listener is called there too, once the looper gets to it.
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				Inventory inventory = queryInventory();
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refreshed"), inventory);
			} catch (IabException e) {
				// A failure hands the listener the exception's result and a null inventory, so
				// callers must check the result before using the inventory.
				listener.onQueryInventoryFinished(e.getResult(), null);
			}
		});
	}

	private Inventory queryInventory() throws IabException {
		Bundle owned = billing().getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, null);
		// Bundle.getInt gives 0 when RESPONSE_CODE is absent, so an answer without the key counts
		// as success.
		check(owned.getInt("RESPONSE_CODE"), "Error querying purchases");
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		Inventory inventory = new Inventory();
		// The two lists run in parallel, with entry i of the signatures signing entry i of the
		// data. An entry that fails verification is dropped without error, and a later entry with
		// the same SKU replaces an earlier one.
		for (int i = 0; i < data.size(); i++) {
			Purchase purchase = verified(data.get(i), signatures.get(i));
			if (purchase != null) inventory.purchases.put(purchase.getSku(), purchase);
		}
		return inventory;
	}

	/**
	 * Failures are reported to the listener before this returns; success is reported only later,
	 * through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buy = billing().getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, extraData);
			check(buy.getInt("RESPONSE_CODE"), "Unable to buy " + sku);
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			// Stored only after the launch succeeds, so a failed launch never arms
			// handleActivityResult.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
		} catch (IabException e) {
			listener.onIabPurchaseFinished(e.getResult(), null);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(ERROR, "Purchase flow not started"), null);
		}
	}

	// claims only the result of the purchase flow in progress
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the host handle request codes that are not this flow's.
		if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener runs, so a repeated delivery of the same result returns
		// false.
		purchaseListener = null;
		// A missing Intent counts as ERROR, while a missing extra counts as 0 through
		// getIntExtra's default. Because of this, data is never null when the verification below
		// runs.
		int response = data == null ? ERROR : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = resultCode == Activity.RESULT_OK && response == 0
				? verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")) : null;
		// The result is chosen in order: a verified purchase gives 0; any result code other than
		// OK gives USER_CANCELED, whatever the store said; otherwise the store's code is used. For
		// example, RESULT_OK with code 0 and a bad signature gives ERROR 6.
		IabResult result = purchase != null ? new IabResult(0, "Purchase successful")
				: resultCode != Activity.RESULT_OK ? new IabResult(USER_CANCELED, "Purchase canceled")
				: new IabResult(response != 0 ? response : ERROR, "Purchase failed or did not verify");
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Runs synchronously and throws with the store's code on any non-zero answer, using the token
	 * parsed from the purchase JSON.
	 */
	public void consume(Purchase purchase) throws IabException {
		check(billing().consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken()),
				"Error consuming " + purchase.getSku());
	}

	public void dispose() {
		if (connection != null) context.unbindService(connection);
		// A second call does nothing, since connection is already null.
		connection = null;
		service = null;
	}

	private IInAppBillingService billing() throws IabException {
		if (service == null) throw new IabException(new IabResult(BILLING_UNAVAILABLE, "Billing is not set up"));
		return service;
	}

	private static void check(int response, String message) throws IabException {
		if (response != 0) throw new IabException(new IabResult(response, message));
	}

	// null when the signature does not verify
	private Purchase verified(String json, String signature) {
		// Any exception ends in null, including a null json or a JSON that Purchase cannot parse.
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			// The signature covers the exact bytes of the JSON as received, so any re-encoded or
			// reformatted JSON would fail to verify.
			verifier.update(json.getBytes("UTF-8"));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) return new Purchase(json);
		} catch (Exception e) {
			// nor does a key or signature that does not decode
		}
		return null;
	}
}
