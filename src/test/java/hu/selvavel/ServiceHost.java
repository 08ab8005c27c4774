package hu.selvavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the Android host's part for the app's service: Robolectric only records the started services. */
public class ServiceHost {
	/** Runs every Intent the app started through Updater, then lets the broadcasts arrive. */
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildIntentService(Updater.class, intent).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
