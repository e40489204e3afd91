/*
 * Drives the networking over loopback sockets. A host GameSession accepts a LineConnection client
 * and applies its numbered, checksummed state lines. ClientTransfer and ServerTransfer report
 * failures through their status and GameSettings.lastResult. Discovery derives its broadcast
 * address from the Wi-Fi netmask. The threads share GameSession's static fields, and the @After
 * method clears running to stop them.
 */
package com.elmetor.nking.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.elmetor.nking.game.NetworkGameTest.withChecksum;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.elmetor.nking.DeviceTest;
import com.elmetor.nking.Ui;
import com.elmetor.nking.game.GameSettings;
import com.elmetor.nking.game.NetTest;
import com.elmetor.nking.game.rpsGame;
import com.elmetor.nking.lan.Discovery;
import com.elmetor.nking.share.SpriteCache;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;

public class NetRulesTest extends DeviceTest {

	@After
	public void endTheThreads() {
		GameSession.running = false;
	}

	@Test
	public void theHostTakesCheckedLinesInOrderWithTheRoundCodesSwapped() throws Exception {
		GameSettings.isServer = true;
		rpsGame.gameRunning = true;
		GameSession host = new GameSession(new Handler(Looper.getMainLooper()), "127.0.0.1", 25200, true);
		// startSession blocks until a client connects, so it runs on its own thread, and join
		// waits for it before startThreads.
		Thread listen = new Thread(host::startSession);
		listen.start();
		LineConnection client = new LineConnection("127.0.0.1", 25200, false);
		assertTrue(client.connect());
		listen.join();
		host.startThreads();

		// The number before the colon orders the lines. Ui.until polls until the host's reader
		// thread has applied the line, giving up after 5.
		client.send("5:" + withChecksum("77,0,2,-1,1,9861006,false"));
		Ui.until(() -> GameSession.remoteAction == 9861007, 5);
		assertEquals(77, GameSession.seed);
		assertEquals(2, GameSession.remoteChoice);
		assertEquals(-1, GameSession.remoteRound);
		assertEquals(1, GameSession.remoteTag);

		// a line out of order, or with a wrong checksum, is ignored
		client.send("4:" + withChecksum("78,0,0,1,-1,9861007,false"));
		client.send("6:79,0,1,2,-1,9861007,false,1");
		client.send("Polling");
		// Nothing should change here, so there is no condition to wait on; the sleep only gives
		// the host time.
		Thread.sleep(300);
		assertEquals(77, GameSession.seed);
		assertEquals(9861007, GameSession.remoteAction);

		client.send("7:" + withChecksum("80,0,1,2,0,9861008,false"));
		Ui.until(() -> GameSession.remoteAction == 9861008, 5);
		assertEquals(80, GameSession.seed);
		host.stop();
		client.close();
	}

	@Test
	public void transfersReportFailures() throws Exception {
		ClientTransfer refused = new ClientTransfer("127.0.0.1", 25201);
		// No server listens on 25201, so the connection is refused, giving status -1 and code
		// 1001.
		refused.run();
		assertEquals(-1, refused.getStatus());
		assertEquals(1001, GameSettings.lastResult);

		GameSettings.localGame = new SpriteCache();
		GameSettings.localGame.slot = 2;
		ServerTransfer noProfile = new ServerTransfer(25202);
		noProfile.start();
		// Retries 100 ms apart, at most 50 times, until the server listens. The read blocks until
		// the server writes or closes.
		for (int tries = 0; noProfile.getStatus() == 0 && tries < 50; tries++) {
			try (Socket client = new Socket("127.0.0.1", 25202)) {
				client.getInputStream().read();
			} catch (java.net.ConnectException notYet) {
				Thread.sleep(100);
			}
		}
		noProfile.join();
		assertEquals(-1, noProfile.getStatus());
		assertEquals(1003, GameSettings.lastResult);
	}

	@Test
	public void theBroadcastAddressFollowsTheWifiNetmask() {
		NetTest.wifi(true);
		Discovery discovery = new Discovery(RuntimeEnvironment.getApplication());
		assertArrayEquals(new byte[] {127, 0, 0, 1}, discovery.getLocalAddress());
		assertArrayEquals(new byte[] {127, -1, -1, -1}, (byte[]) ReflectionHelpers.getField(discovery, "broadcastAddress"));

		// without a lease for this address, the network is taken as a /24
		WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		// An empty DhcpInfo gives no netmask, so the fallback /24 yields 127.0.0.255.
		Shadows.shadowOf(wifi).setDhcpInfo(new DhcpInfo());
		discovery = new Discovery(RuntimeEnvironment.getApplication());
		assertArrayEquals(new byte[] {127, 0, 0, -1}, (byte[]) ReflectionHelpers.getField(discovery, "broadcastAddress"));
	}
}
