/*
 * Bridges a Unity game and in-app billing for one full-version product. On create it builds an
 * IabHelper and starts setup; the setup callback queries inventory, and any owned purchase is
 * stored in mPurchase. Ownership is simply whether mPurchase is non-null, and onBuy,
 * checkFullVersion and consumePurchase all read it. Purchase results come back through
 * onActivityResult to the helper, and outcomes reach Unity via UnitySendMessage to the object name
 * recorded by checkFullVersion.
 */
package com.evvovan.relic;

import android.content.Intent;
import android.os.Bundle;

import com.evvovan.billing.IabException;
import com.evvovan.billing.IabHelper;
import com.evvovan.billing.IabResult;
import com.evvovan.billing.Inventory;
import com.evvovan.billing.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class CustomUnityNativeActivity extends UnityPlayerNativeActivity {
	private IabHelper iabHelper;
	/**
	 * Name of the Unity object that receives callbacks, assigned only in checkFullVersion.
	 */
	private String unityObject;
	private static final String SKU_FULL_VERSION = "test_product";
	private static final int RC_EMAIL = 1;
	private static final int RC_IAB = 2;

	/**
	 * Owned full-version purchase or null, filled by the inventory query or a successful purchase
	 * and read as the ownership flag.
	 */
	private Purchase mPurchase;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		iabHelper = new IabHelper(this, constructPublicKey());
		iabHelper.startSetup(onIabSetupFinishedListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result for RC_EMAIL re-queries inventory instead of going to the helper; any other
        // result reaches the helper only while it still exists.
        if (requestCode == RC_EMAIL && resultCode == RESULT_OK) {
            // make sure ownership checks recur
            iabHelper.queryInventoryAsync(onIabQueryInventoryFinishedListener);
        }
        else if (iabHelper == null) return;

        // Pass on the activity result to the helper for handling
        else if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
        	// The helper did not handle the result, so Unity is told the purchase failed and the
        	// base activity gets the result.
        	unityOnPurchaseFinished("false");
            Util.log("Purchase error: " + resultCode);
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Util.log("onActivityResult handled by IABUtil.");
        }
    }

	// destroy billing service
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (iabHelper != null) {
            iabHelper.dispose();
            // Nulling the helper makes onActivityResult and the listeners that check it stop early
            // after destruction.
            iabHelper = null;
        }
    }
    
    // Base64-encoded public key used by the billing helper to verify purchases
    private String constructPublicKey() {

        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    }
	
	private IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = 
		    new IabHelper.OnIabSetupFinishedListener() {
		        @Override
		        public void onIabSetupFinished(IabResult result) 
		        {
		            if (!result.isSuccess()) 
		            {
		              Util.log("Error setting up IAB: " + result);
		            }
		            // Inventory is queried even when setup reported failure, as long as the helper
		            // still exists.
		            if (iabHelper != null) iabHelper.queryInventoryAsync(false, onIabQueryInventoryFinishedListener);
		        }
		    };
	    
	 private IabHelper.QueryInventoryFinishedListener onIabQueryInventoryFinishedListener = 
	    new IabHelper.QueryInventoryFinishedListener() {
	        @Override
	        public void onQueryInventoryFinished(IabResult result,
	                Inventory inventory) {

	            // The purchase is stored before the null-helper and failure checks, so a returned
	            // inventory updates ownership even when a failure is reported.
	            if (inventory != null) {
	            	// set full version flag if owning the product
	                mPurchase = inventory.getPurchase(SKU_FULL_VERSION);
	            }
	            if (iabHelper == null) return;

	            if (result.isFailure()) {
	                Util.log("Error querying inventory: " + result);
	            }
	            else {
	                Util.log("full version is " + _checkFullVersion());
	            }
	        }
	    };
	    
	    private void unityOnPurchaseFinished(String success)
	    {
	    	UnityPlayer.UnitySendMessage(unityObject, "onPurchaseFinished",success);
	    }
	    
	 private IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = 
	    new IabHelper.OnIabPurchaseFinishedListener() {
	        @Override
	        public void onIabPurchaseFinished(IabResult result, 
	                Purchase info) {

	            // A failure sends "false" to Unity, while a success for any SKU other than
	            // SKU_FULL_VERSION sends no message.
	            if (result.isFailure()) {
	            	unityOnPurchaseFinished("false");
	                Util.log("Error purchasing: " + result);
	            }
	            else if (info.getSku().equals(SKU_FULL_VERSION)) {
	                // remember the purchase and notify Unity
	            	mPurchase = info;
	            	unityOnPurchaseFinished("true");
	            }
	        }
	    };


    public void onBuy() {
   		// Owning the product already skips the flow and sends no message to Unity; RC_IAB tags the
   		// result that onActivityResult forwards to the helper.
   		if (!_checkFullVersion()) {
            iabHelper.launchPurchaseFlow(this, SKU_FULL_VERSION, RC_IAB, onIabPurchaseFinishedListener, "");
    	} else {
    		Util.log("player already owns full version");
    	}
	}
    
    public void checkFullVersion(String object) {
    	Util.log("checkFullVersion() : " + _checkFullVersion());
    	unityObject = object;
    	// The reply comes from the cached mPurchase with no new query, so it reflects the last
    	// inventory query or purchase.
    	UnityPlayer.UnitySendMessage(unityObject, "versionQueryCallback", _checkFullVersion() ? "true" : "false");
    }
    
	private boolean _checkFullVersion() {
		return mPurchase != null;
	}
	
	public void consumePurchase()
	{
		try {
			// consume is called directly and an IabException is only logged; mPurchase is kept
			// afterwards, so ownership still reads true.
			if(mPurchase != null)
			iabHelper.consume(mPurchase);
			else
	    		Util.log("Purchase is null");
		} catch (IabException e) {
			Util.log(e.toString());
		}
	}
}
