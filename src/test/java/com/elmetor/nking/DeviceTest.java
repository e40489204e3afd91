/*
 * Base class for the Robolectric tests: real draw traversals are switched on before each test, and
 * the game's threads are wound down through Ui.drain after it.
 */
package com.elmetor.nking;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/** The app on Robolectric as on a device: drawn for real, and with no thread left between tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DeviceTest {

	// views are drawn and animate as on a device, whatever thread starts the animation
	@Before
	public void drawLikeADevice() {
		ShadowView.setUseRealDrawTraversals(true);
	}

	@After
	public void endTheGamesThreads() {
		// Runs before the next test starts, so no thread left by this one can change that test's
		// state.
		Ui.drain();
	}
}
