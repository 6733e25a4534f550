package util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
	/**
	 * Closes the stream when there is one. A failure to close is ignored, so this is safe in a
	 * finally block or a catch clause.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}
}
