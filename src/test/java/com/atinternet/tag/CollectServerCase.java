/*
 * Base for tests that need the whole send path. Each test gets a fresh loopback server on a free
 * port and a fresh ATTag aimed at its /hit path, with site "123". The helpers poll the server's
 * queue while idling the Robolectric main looper, because the local broadcasts that release
 * waiting hits are only delivered there.
 */
package com.atinternet.tag;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import collect.CollectServer;

/**
 * Starts the stub collection server and inits ATTag against it, as an app would; waits for hits
 * while running the main looper, where the local broadcasts are delivered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CollectServerCase {
	protected CollectServer server;
	protected String tvTrackingUrl;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back.
		server = new CollectServer(0);
		String base = "http://127.0.0.1:" + server.getPort();
		tvTrackingUrl = base + "/tvtracking";
		ATTag.init(RuntimeEnvironment.getApplication(), base + "/hit", "123");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The raw query of the next hit. */
	protected String awaitHit() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Idling first delivers pending broadcasts, which may be what starts the send being
			// waited for.
			shadowOf(Looper.getMainLooper()).idle();
			String hit = server.hits.poll(20, TimeUnit.MILLISECONDS);
			if (hit != null)
				return hit;
		}
		// After 10 seconds without a hit the test fails; fail throws, so the return is never
		// reached.
		fail("no hit reached the server");
		return null;
	}

	/** The next hit's params, decoded. */
	protected Map<String, String> awaitHitParams() throws Exception {
		return CollectServer.parse(awaitHit());
	}

	/**
	 * Fails as soon as any hit arrives within millis. Polling in 20 ms steps keeps the looper
	 * running in the meantime.
	 */
	protected void assertNoHitWithin(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(server.hits.poll(20, TimeUnit.MILLISECONDS));
		}
	}
}
