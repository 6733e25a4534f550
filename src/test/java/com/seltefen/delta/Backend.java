package com.seltefen.delta;

import stub.server.StubServer;

/** The stub server the app's release URL reaches in tests: one per test JVM, on 443. */
final class Backend {
	private static StubServer server;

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

	private Backend() {}
}
