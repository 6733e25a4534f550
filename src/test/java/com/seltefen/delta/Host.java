package com.seltefen.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import stub.server.StubServer;

/** The host's part in tests: the stub server the release URL reaches, and waiting for the next screen. */
final class Host {
	private static StubServer server;

	/** One server per test JVM, on 443 of the address the hosts file gives www.appserver.example. */
	static synchronized StubServer server() {
		if (server == null) {
			try {
				server = StubServer.start(443);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** Stops the server, as when the device is offline; the next server() starts one anew from the seed. */
	static synchronized void stopServer() {
		if (server != null) server.stop();
		server = null;
	}

	/**
	 * Runs the main looper (and lets background threads work) until an activity is started, and
	 * returns its intent, or null after timeoutMs.
	 */
	static Intent nextStarted(long timeoutMs) throws InterruptedException {
		long end = System.nanoTime() + timeoutMs * 1_000_000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null) return i;
			Thread.sleep(20);
		}
		return null;
	}

	/** The next screen the app starts, passing over system ones (such as permission requests); it must be expected. */
	static Intent next(Class<?> expected) throws InterruptedException {
		Intent i;
		do i = nextStarted(8000); while (i != null && i.getComponent() == null);
		assertNotNull("no screen started, expected " + expected.getSimpleName(), i);
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Runs the main looper (letting background threads work) until done holds; fails after 200 rounds and 10 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		until(null, done);
	}

	/** As until(done), and the failure names what was awaited. */
	static void until(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.nanoTime() + 10_000_000_000L;
		for (int n = 0; !done.getAsBoolean(); n++) {
			if (n >= 200 && System.nanoTime() > end) throw new AssertionError(what == null ? "timed out" : "timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private Host() {}
}
