package com.elmetor.nking.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.elmetor.nking.R;
import com.elmetor.nking.Ui;
import com.elmetor.nking.net.GameSession;
import com.elmetor.nking.net.LineConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowView;

import java.io.IOException;

/** The host side of a network game, against a client played by the project's LineConnection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkGameTest {

	@Before
	public void drawLikeADevice() {
		ShadowView.setUseRealDrawTraversals(true);
		GameSettings.clientPort = 25000;
	}

	@After
	public void endTheGamesThreads() {
		GameSession.connected = false;
		GameSession.ready = false;
		Ui.drain();
	}

	/** The client's state line: seed, acknowledged seed, choice, fling, result, round code, paused. */
	static volatile String clientState = "1234,0,1,2,-1,9861007,false";
	static volatile String hostLine = "";

	static String withChecksum(String state) {
		String[] v = state.split(",");
		long sum = 0;
		for (int i = 0; i < 6; i++)
			sum += Long.parseLong(v[i]);
		return state + "," + (sum & 0xFFFF);
	}

	@Test
	public void theHostPlaysRoundsWithItsPeerUntilTheLinkDrops() throws Exception {
		ProfileTest.writeProfile(1, ProfileTest.profile("Alice", 3), null);
		ProfileTest.writeProfile(0, ProfileTest.profile("Peer", 5), null);
		rpsGame game = Robolectric.buildActivity(rpsGame.class, new Intent().putExtra("server", "127.0.0.1")
				.putExtra("mode", true).putExtra("player", 1)).setup().get();
		assertEquals("Peer", GameTest.text(game, R.id.yournick));
		assertEquals(5, GameTest.score(game, R.id.yourscore));

		LineConnection client = new LineConnection("127.0.0.1", GameSettings.clientPort, false);
		assertTrue(client.connect());
		Thread sender = new Thread(() -> {
			try {
				for (long sequence = 1; !Thread.interrupted(); sequence++) {
					client.send(sequence + ":" + withChecksum(clientState));
					Thread.sleep(100);
				}
			} catch (IOException | InterruptedException e) {
			}
		});
		Thread receiver = new Thread(() -> {
			try {
				for (String line; (line = client.receiveLine()) != null; )
					if (line.contains(":"))
						hostLine = line.split(":")[1];
			} catch (IOException e) {
			}
		});
		sender.start();
		receiver.start();

		// the client lost the round (it reports "you win"), so the host takes a part off the peer
		Ui.until(() -> GameTest.score(game, R.id.yourscore) == 4, 60);
		assertEquals(3, GameTest.score(game, R.id.myscore));
		String[] host = hostLine.split(",");
		assertEquals("1234", host[1]);
		assertTrue(Integer.parseInt(host[2]) >= 0 && Integer.parseInt(host[2]) <= 2);
		assertEquals(withChecksum(hostLine.substring(0, hostLine.lastIndexOf(','))), hostLine);

		// the client pauses: the host shows it waits
		clientState = clientState.replace("false", "true");
		Ui.until(() -> game.findViewById(R.id.waiting_msg).getVisibility() == View.VISIBLE, 10);
		clientState = clientState.replace("true", "false");
		Ui.until(() -> game.findViewById(R.id.waiting_msg).getVisibility() == View.GONE, 10);

		RoboMenu menu = new RoboMenu(game);
		game.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(Menu.FIRST + 14)); // Local
		assertNull(menu.findItem(Menu.FIRST + 13)); // no Networking while connected
		game.onWindowFocusChanged(true);

		sender.interrupt();
		client.close();
		Ui.until(() -> game.findViewById(R.id.restart_msg).getVisibility() == View.VISIBLE, 30);
		assertEquals(4, GameTest.score(game, R.id.yourscore));
	}
}
