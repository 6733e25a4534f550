package com.seltefen.delta;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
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

	private Host() {}
}
