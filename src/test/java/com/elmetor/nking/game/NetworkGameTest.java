/*
 * Plays network games on rpsGame over a LineConnection on the loopback address, with the test
 * acting as the other side. play sends that side's state lines with a sequence number and a
 * checksum every 100 ms, and keeps the game's latest state in gameLine. The tests then drive and
 * check the scores, pausing and the end of the link. The games read their profiles from slots 1
 * and 0, written through ProfileTest, and the static session flags are cleared after each test.
 */
package com.elmetor.nking.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.elmetor.nking.DeviceTest;
import com.elmetor.nking.R;
import com.elmetor.nking.Ui;
import com.elmetor.nking.net.GameSession;
import com.elmetor.nking.net.LineConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.io.IOException;
import java.util.function.Supplier;

/** The host side of a network game, against a client played by the project's LineConnection. */
public class NetworkGameTest extends DeviceTest {

	@Before
	public void onItsOwnPort() {
		// A fixed port for both tests, set before the game or the connection is built.
		GameSettings.clientPort = 25000;
	}

	@After
	public void disconnect() {
		// GameSession's flags are static, so they are reset for the next test.
		GameSession.connected = false;
		GameSession.ready = false;
	}

	/** The client's state line: seed, acknowledged seed, choice, fling, result, round code, paused. */
	static volatile String clientState = "1234,0,1,2,-1,9861007,false";
	/**
	 * Written by the receiver thread and read by the test thread, hence volatile; in the second
	 * test the sender's supplier reads it too.
	 */
	static volatile String gameLine = "";

	public static String withChecksum(String state) {
		String[] v = state.split(",");
		// The first six fields are summed as longs and the low 16 bits are appended, leaving out
		// the paused field. The default line sums to 9862243, which gives a checksum of 31843. A
		// negative sum keeps its two's-complement low bits, so -1 gives 65535.
		long sum = 0;
		for (int i = 0; i < 6; i++)
			sum += Long.parseLong(v[i]);
		return state + "," + (sum & 0xFFFF);
	}

	/**
	 * Sends the peer's state line every 100 ms and keeps the game's latest line in gameLine; the
	 * thread returned reads until the game drops the link.
	 */
	static Thread play(LineConnection peer, Supplier<String> state) {
		Thread sender = new Thread(() -> {
			try {
				for (long sequence = 1; !Thread.interrupted(); sequence++) {
					// A line reads like 1:1234,0,1,2,-1,9861007,false,31843, with the sequence
					// counting up from 1.
					peer.send(sequence + ":" + withChecksum(state.get()));
					Thread.sleep(100);
				}
			} catch (IOException | InterruptedException e) {
			}
		});
		Thread receiver = new Thread(() -> {
			try {
				for (String line; (line = peer.receiveLine()) != null; )
					if (line.contains(":"))
						gameLine = line.split(":")[1];
			} catch (IOException e) {
			}
		});
		sender.start();
		receiver.start();
		// Only the receiver is returned; the sender stops when it is interrupted, as by Ui.drain
		// after the test, or when a send throws.
		return receiver;
	}

	@Test
	public void theHostPlaysRoundsWithItsPeerUntilTheLinkDrops() throws Exception {
		ProfileTest.writeProfile(1, ProfileTest.profile("Alice", 3), null);
		ProfileTest.writeProfile(0, ProfileTest.profile("Peer", 5), null);
		// mode true makes this game the host, and the peer's profile is read from slot 0.
		rpsGame game = Robolectric.buildActivity(rpsGame.class, new Intent().putExtra("server", "127.0.0.1")
				.putExtra("mode", true).putExtra("player", 1)).setup().get();
		assertEquals("Peer", GameTest.text(game, R.id.yournick));
		assertEquals(5, GameTest.score(game, R.id.yourscore));

		LineConnection client = new LineConnection("127.0.0.1", GameSettings.clientPort, false);
		assertTrue(client.connect());
		play(client, () -> clientState);
		// the client lost the round (it reports "you win"), so the host takes a part off the peer
		Ui.until(() -> GameTest.score(game, R.id.yourscore) == 4, 60);
		assertEquals(3, GameTest.score(game, R.id.myscore));
		String[] host = gameLine.split(",");
		// The host echoes the client's seed 1234 in its second field and its own choice, 0 to 2,
		// in the third, and its checksum follows the same rule as withChecksum.
		assertEquals("1234", host[1]);
		assertTrue(Integer.parseInt(host[2]) >= 0 && Integer.parseInt(host[2]) <= 2);
		assertEquals(withChecksum(gameLine.substring(0, gameLine.lastIndexOf(','))), gameLine);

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

		// Closing the link ends the game, and the peer keeps the 4 parts it had.
		client.close();
		Ui.until(() -> game.findViewById(R.id.restart_msg).getVisibility() == View.VISIBLE, 30);
		assertEquals(4, GameTest.score(game, R.id.yourscore));
	}

	@Test
	public void theClientSendsItsSeedAndItsResultToTheHost() throws Exception {
		ProfileTest.writeProfile(1, ProfileTest.profile("Alice", 3), null);
		ProfileTest.writeProfile(0, ProfileTest.profile("Peer", 5), null);
		// Its connect waits for the game, so it runs on its own thread, which is joined for up to
		// 30 s once the game is built.
		LineConnection host = new LineConnection("127.0.0.1", GameSettings.clientPort, true);
		Thread listen = new Thread(host::connect);
		listen.start();
		rpsGame game = Robolectric.buildActivity(rpsGame.class, new Intent().putExtra("server", "127.0.0.1")
				.putExtra("mode", false).putExtra("player", 1)).setup().get();
		listen.join(30000);
		// Cleared because gameLine is static and still holds the previous test's last line.
		gameLine = "";
		// the host acknowledges whatever seed the client last sent, and picks rock and a fling up
		Thread receiver = play(host, () -> "0," + (gameLine.isEmpty() ? "0" : gameLine.split(",")[0]) + ",0,2,-100,-100,false");
		// the fling round's heads move at once, and the arrows show when the centre one is there
		rpsHeadFrame frame = game.findViewById(R.id.frame);
		Ui.until(() -> GameTest.roundOn(frame), 30);
		Ui.until(() -> frame.showArrows, 1);

		// The scores 3 and 5 start at 8, so a total of 7 means one round has been scored.
		Ui.until(() -> GameTest.score(game, R.id.myscore) + GameTest.score(game, R.id.yourscore) == 7, 60);
		// The sixth field of the game's line then starts with 98610, and the client's seed is
		// positive.
		Ui.until(() -> gameLine.split(",")[5].startsWith("98610"), 10);
		assertTrue(GameSession.seed > 0);

		// Exit stops the session, and the host sees the link go
		shadowOf(game).clickMenuItem(Menu.FIRST + 6);
		// Exit closes the link, so the host's receiveLine ends and the receiver thread returns.
		Ui.until(() -> !receiver.isAlive(), 10);
		host.close();
	}
}
