package cn.torralor.exitpage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.AdServer;

/**
 * Starts the stand-in ad server once and points the library's test hosts at it through the JVM's
 * proxy settings; waits for the library's worker threads while idling the paused main looper.
 */
public final class StandIn {
	private static final AdServer server;

	static {
		try {
			// Port 0 lets the system pick a free port; port() reports which one it chose.
			server = AdServer.start(0);
		} catch (java.io.IOException e) {
			// A failure here fails class initialisation for every test that touches StandIn.
			throw new IllegalStateException(e);
		}
		System.setProperty("exitpage.testServer", "true");
		System.setProperty("javax.xml.parsers.SAXParserFactory", "standin.AndroidSaxParserFactory");
		// Plain HTTP goes through this proxy, so the library's test hosts reach the local server.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	private StandIn() {
	}

	public static AdServer server() {
		return server;
	}

	/** How many requests for path the stand-in has had. */
	public static long requests(String path) {
		return server.requests().stream().filter(path::equals).count();
	}

	/** Idles the main looper until the condition holds, for at most ten seconds; returns it. */
	public static boolean await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The main looper is paused, so posted messages run only when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
	}
}
