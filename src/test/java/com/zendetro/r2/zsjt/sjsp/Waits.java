/*
 * Polls from the test thread: each pass runs everything queued on the paused main looper, then
 * sleeps 50 ms so background threads can progress.
 */
package com.zendetro.r2.zsjt.sjsp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the paused main looper while background work (threads, Volley, servers) goes on. */
public class Waits {

	/** Idles the main looper until the condition holds; fails after twenty seconds. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so one that becomes true on the last
			// pass still succeeds; a timeout fails the test.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupted sleep fails the test rather than continuing silently.
				throw new AssertionError(e);
			}
		}
	}

	/** Idles the main looper for the given time, for work that shows no sign when it is done. */
	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// do-while makes even a zero wait run one idle pass.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
	}
}
