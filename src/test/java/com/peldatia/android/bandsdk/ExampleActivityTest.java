/*
 * Drives ExampleActivity through a whole sign-in. It waits for login to start the sign-in screen
 * and plays the browser's part as U3. It then returns the screen's result to the app and pumps the
 * main looper until shown is set.
 */
package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peldatia.android.bandsdk.activity.BandAuthWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest extends SdkTestSupport {

	@Test
	public void theReadmeExampleSignsInGreetsAndSignsOut() throws Exception {
		ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		app.signIn();
		ShadowActivity.IntentForResult started = null;
		// login starts the screen from a worker thread, so this polls for up to about five
		// seconds.
		for (int i = 0; i < 500 && started == null; i++, Thread.sleep(10)) {
			started = shadowOf(app).getNextStartedActivityForResult();
		}
		BandAuthWebActivity screen = browse(started.intent, "U3").get();
		// receiveResult invokes the app's onActivityResult, which passes the result to the SDK.
		shadowOf(app).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		for (int i = 0; i < 500 && app.shown == null; i++, Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// This text appears only after both getProfile and logout succeeded in order.
		assertEquals("Hello Carol Park, signed out", app.shown);
	}
}
