/*
 * Test helper that drives Robolectric's main looper by hand while the app's background threads run
 * in real time. until polls a condition, advancing the looper and sleeping in 20 ms steps. drain
 * stops the game, then uses until to interrupt app threads until none are left.
 */
package com.elmetor.nking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmetor.nking.game.rpsGame;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Lets the app's own threads run in real time while the main looper follows them. */
public final class Ui {

	private Ui() {
	}

	/**
	 * Ends the game's threads between tests, as the end of its process would on a device: the
	 * game is paused and stopped, and each thread of the app is interrupted until none is left.
	 */
	public static void drain() {
		// paused is set through reflection because the test cannot write it directly, unlike
		// gameRunning.
		ReflectionHelpers.setStaticField(rpsGame.class, "paused", true);
		rpsGame.gameRunning = false;
		until(() -> {
			boolean running = false;
			// A thread counts as the app's if any frame of its stack is in the app's package,
			// which includes threads that the test classes start themselves. The calling thread is
			// skipped because its own stack always holds such frames.
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement frame : thread.getValue())
					if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.elmetor.nking.")) {
						thread.getKey().interrupt();
						running = true;
					}
			// This is true only on a pass that finds no such thread, so a thread that ignores
			// interruption makes drain fail after 20 s.
			return !running;
		}, 20);
	}

	/** Runs the main looper until the condition holds, failing after the given seconds. */
	public static void until(BooleanSupplier condition, int seconds) {
		// The deadline is in milliseconds; the long multiply keeps large second counts from
		// overflowing int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("gave up after " + seconds + " s");
			// idleFor moves the looper's clock on by 20 ms and runs whatever falls due, and the
			// real sleep lets the other threads progress between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait quietly, without the condition holding and without
				// failing.
				return;
			}
		}
	}
}
