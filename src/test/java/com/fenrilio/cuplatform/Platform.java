/*
 * Shared helpers for the tests. use() writes a new platform file and points the
 * cuplatform.platform system property at it, and startList() and openPlay() bring up the
 * activities. waitFor() pumps the main looper while other threads finish their work. Tests call
 * use() before startList(), and may call it again to change what the next fetch returns.
 */
package com.fenrilio.cuplatform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test helper: points the LibAPI stand-in at a platform file of the test's own and drives the looper. */
class Platform {

	/** Writes the lines to a new file and makes it the platform that LibAPI reads. */
	static void use(String... lines) throws IOException {
		File f = File.createTempFile("platform", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		// Only the property moves; earlier files stay until the JVM exits.
		System.setProperty("cuplatform.platform", f.getPath());
	}

	/** Starts the device list as the launcher does and waits until its lists are filled. */
	static ActivityController<DeviceListActivity> startList() {
		ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class,
				new Intent().putExtra("INSDCARD", 0)).setup();
		// The photo list getting an adapter is taken as the sign that loading finished.
		waitFor(() -> ((ListView) c.get().findViewById(R.id.photo_listview)).getAdapter() != null);
		return c;
	}

	/** Runs the main looper until the condition holds, while other threads post to it. */
	static void waitFor(java.util.function.BooleanSupplier condition) {
		// Ten seconds of real time, not looper time, so a condition that never holds ends in an
		// AssertionError instead of a hang.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each pass runs everything posted so far, including results other threads posted
			// since the last pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The short sleep gives other threads time to post before the next idle.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps a row of the live tab as a user does. */
	static void tap(DeviceListActivity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.dev_listview);
		list.performItemClick(null, position, position);
	}

	/** Taps an online camera in the live tab and starts the PlayActivity that the list asks for. */
	static ActivityController<PlayActivity> openPlay(DeviceListActivity a, int position) {
		tap(a, position);
		// setup() runs create, start and resume on the intent the list produced.
		return Robolectric.buildActivity(PlayActivity.class, started(a)).setup();
	}

	/** Waits for the activity that the list starts once StartPlay has answered. */
	static Intent started(Activity a) {
		Intent[] started = new Intent[1];
		// getNextStartedActivity consumes the intent, so it is kept in the array the moment it
		// appears.
		waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		return started[0];
	}
}
