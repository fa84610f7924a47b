/*
 * Wires UnpaidStore in as the billing service and starts CustomUnityNativeActivity through its
 * full setup. run() then replays a game's call sequence. start is shared with
 * CustomUnityNativeActivityTest, so every test begins with billing already bound.
 */
package com.evvovan.relic;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.ComponentName;

import com.android.vending.billing.UnpaidStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RelicExample {
	// the host's part: billing stand-in bound, activity started
	static ActivityController<CustomUnityNativeActivity> start() {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "UnpaidStore"), new UnpaidStore());
		// setup() runs create, start, resume and the later lifecycle steps before returning.
		ActivityController<CustomUnityNativeActivity> game = Robolectric.buildActivity(CustomUnityNativeActivity.class).setup();
		// Lets posted service connections and their callbacks run before anything else uses the
		// activity.
		idleMainLooper();
		return game;
	}

	// then the game's calls
	@Test
	public void run() {
		// run has no assertions: it passes if none of these calls throws.
		ActivityController<CustomUnityNativeActivity> game = start();
		game.get().checkFullVersion("GameManager");
		game.get().onBuy();
		game.get().consumePurchase();
		game.destroy();
	}
}
