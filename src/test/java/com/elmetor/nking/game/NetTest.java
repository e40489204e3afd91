/*
 * Runs the network setup of rpsGame against a peer that the test itself plays on the loopback
 * address. wifi fakes a connected Wi-Fi network, startSwap opens the group dialog and picks search
 * or wait, and the test then exchanges datagrams and socket transfers with the game. A successful
 * swap leaves the peer's profile files in slot 0 and restarts through the loader with the peer's
 * address. A failed swap shows an Error alert and restarts a local game. Each test takes fresh
 * server and client ports from a counter.
 */
package com.elmetor.nking.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.elmetor.nking.DeviceTest;
import com.elmetor.nking.R;
import com.elmetor.nking.Ui;
import com.elmetor.nking.share.SpriteCache;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NetTest extends DeviceTest {

	/**
	 * The profile text the test's peer sends; assertSwapped expects it byte for byte in slot 0's
	 * .obj file.
	 */
	static final String PEER = ProfileTest.profile("Peer", 2);
	/**
	 * Moves on by two in each test's setUp, giving 24000 and 24001 to the first test and 24002 and
	 * 24003 to the next.
	 */
	static int nextPort = 24000;

	@Before
	public void setUp() {
		// each test gets its own ports on this machine
		GameSettings.serverPort = nextPort++;
		GameSettings.clientPort = nextPort++;
	}

	/** A Wi-Fi connection whose address is this machine's loopback address. */
	public static void wifi(boolean connected) {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Set through reflection so the network reports WIFI as its type name.
		ReflectionHelpers.setField(network, "mTypeName", "WIFI");
		// With connected false there is no active network at all, while the Wi-Fi manager below is
		// still set up.
		shadowOf(connectivity).setActiveNetworkInfo(connected ? network : null);
		WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifi).setConnectionInfo(info);
		// The DHCP address is the same as the Wi-Fi address, both taken from the loopback address.
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = info.getIpAddress();
		dhcp.netmask = 0x000000FF;
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	static rpsGame networkGame() {
		// server search brings up the group dialog instead of a game.
		return Robolectric.buildActivity(rpsGame.class,
				new Intent().putExtra("server", "search").putExtra("player", 1)).setup().get();
	}

	static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static byte[] readAll(Socket socket) throws IOException {
		// readAllBytes returns only at the end of the stream, so each transfer is one whole
		// connection that the other side closes.
		try (InputStream in = socket.getInputStream()) {
			return in.readAllBytes();
		}
	}

	static void writeAll(Socket socket, byte[] data) throws IOException {
		// Closing the stream closes the socket, which ends the stream that the other side reads.
		try (OutputStream out = socket.getOutputStream()) {
			out.write(data);
		}
	}

	static byte[] file(int slot, String extension) throws IOException {
		// Reads the profile file of a slot, such as slot 1's .dat, from the path that SpriteCache
		// builds.
		return Files.readAllBytes(Paths.get(SpriteCache.buildPath(slot) + extension));
	}

	@Test
	public void theNetworkDialogNeedsAProfileAndWifi() throws IOException {
		wifi(true);
		rpsGame game = networkGame();
		// With no profile in slot 1, the game warns and never opens the group dialog.
		assertTrue(message(latestAlert()).contains("cannot find any profile"));
		assertFalse(game.groupDialog.isShowing());

		ProfileTest.writeProfile(1, ProfileTest.profile("Alice", 2), null);
		wifi(false);
		// The previous game's threads are ended before a new game starts in the same test.
		Ui.drain();
		game = networkGame();
		AlertDialog warning = latestAlert();
		// The message doubles as the failure text, so a wrong warning shows what it said.
		assertTrue(message(warning), message(warning).contains("Wifi"));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click is handled on the main looper, so the looper is idled first.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.groupDialog.isShowing());
		// Without Wi-Fi the dialog opens with no Search button.
		assertEquals(View.GONE, game.groupDialog.findViewById(R.id.search).getVisibility());

		wifi(true);
		Ui.drain();
		game = networkGame();
		assertTrue(game.groupDialog.isShowing());
		assertEquals(View.VISIBLE, game.groupDialog.findViewById(R.id.search).getVisibility());
		game.groupDialog.findViewById(R.id.search).performClick();
		// Searching with an empty Network ID shows a toast and leaves the dialog open.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Network ID"));
		assertTrue(game.groupDialog.isShowing());
	}

	static rpsGame startSwap(String side, String networkId) throws IOException {
		wifi(true);
		ProfileTest.writeProfile(1, ProfileTest.profile("Alice", 2), null);
		rpsGame game = networkGame();
		((EditText) game.groupDialog.findViewById(R.id.groupid)).setText(networkId);
		// Any side other than search clicks wait.
		game.groupDialog.findViewById(side.equals("search") ? R.id.search : R.id.wait).performClick();
		assertFalse(game.groupDialog.isShowing());
		// The swap runs with the game paused by the user.
		assertTrue(game.pausedByUser);
		return game;
	}

	static Intent restart(rpsGame game) {
		// Focus is handed back before the started activity is read.
		game.onWindowFocusChanged(true);
		Intent restart = shadowOf(game).getNextStartedActivity();
		assertEquals(rpsLoader.class.getName(), restart.getComponent().getClassName());
		return restart;
	}

	static void assertRestartsWith(rpsGame game, String server, boolean hosts) {
		Intent restart = restart(game);
		assertEquals(server, restart.getStringExtra("server"));
		// The default is the opposite of hosts, so a missing mode extra fails either way.
		assertEquals(hosts, restart.getBooleanExtra("mode", !hosts));
	}

	static void awaitAlert(String title, int seconds) {
		Ui.until(() -> latestAlert() != null && title.equals(shadowOf(latestAlert()).getTitle().toString()), seconds);
	}

	/** Each side got the other's files: the peer's became the challenger, and the restart says who hosts. */
	static void assertSwapped(rpsGame game, byte[] gotObj, byte[] gotDat, byte[] peerDat, boolean hosts) throws IOException {
		awaitAlert("Success", 10);
		assertArrayEquals(file(1, ".obj"), gotObj);
		assertArrayEquals(file(1, ".dat"), gotDat);
		assertArrayEquals(PEER.getBytes(), file(0, ".obj"));
		assertArrayEquals(peerDat, file(0, ".dat"));
		assertRestartsWith(game, "127.0.0.1", hosts);
	}

	/** The datagram a searching peer broadcasts. */
	static void hello(DatagramSocket sender, String networkId) throws IOException {
		// The datagram holds rps, the network ID and the peer's address, separated by single
		// spaces.
		datagram(sender, "rps " + networkId + " 127.0.0.1");
	}

	/** Sends the text to this machine's discovery port. */
	static void datagram(DatagramSocket sender, String text) throws IOException {
		byte[] data = text.getBytes();
		// Discovery datagrams go to serverPort, while the profile transfers use clientPort.
		sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), GameSettings.serverPort));
	}

	@Test
	public void waitTakesTheMatchingHostAndSwapsProfilesWithIt() throws Exception {
		rpsGame game = startSwap("wait", "red team");
		byte[] peerDat = ProfileTest.png(), gotObj, gotDat;
		try (ServerSocket host = new ServerSocket(GameSettings.clientPort);
				DatagramSocket sender = new DatagramSocket()) {
			// Each accept waits 300 ms, so a hello is resent about every 300 ms, for up to 50
			// tries.
			host.setSoTimeout(300);
			Socket first = null;
			for (int tries = 0; first == null && tries < 50; tries++) {
				hello(sender, "red team");
				try {
					first = host.accept();
				} catch (java.net.SocketTimeoutException notYet) {
				}
			}
			// Once the game has connected, each remaining accept may wait up to 10 s.
			host.setSoTimeout(10000);
			// The order is fixed, with one new connection per file: the game first takes the
			// peer's .obj, then sends its own, then takes the peer's .dat, then sends its own.
			writeAll(first, PEER.getBytes());
			gotObj = readAll(host.accept());
			writeAll(host.accept(), peerDat);
			gotDat = readAll(host.accept());
		}
		// false: the waiting side does not host.
		assertSwapped(game, gotObj, gotDat, peerDat, false);
	}

	@Test
	public void searchServesItsProfileAndTakesThePeers() throws Exception {
		rpsGame game = startSwap("search", "team");
		byte[] peerDat = ProfileTest.png(), gotObj = null, gotDat;
		// Connecting is retried every 100 ms until the game listens, and the test fails after 50
		// refused tries.
		for (int tries = 0; gotObj == null; tries++) {
			try {
				// Here the game serves first: the test reads its .obj, sends the peer's .obj,
				// reads its .dat and sends the peer's .dat.
				gotObj = readAll(new Socket("127.0.0.1", GameSettings.clientPort));
			} catch (java.net.ConnectException notYet) {
				assertTrue(tries < 50);
				Thread.sleep(100);
			}
		}
		writeAll(new Socket("127.0.0.1", GameSettings.clientPort), PEER.getBytes());
		gotDat = readAll(new Socket("127.0.0.1", GameSettings.clientPort));
		writeAll(new Socket("127.0.0.1", GameSettings.clientPort), peerDat);
		// true: the searching side hosts.
		assertSwapped(game, gotObj, gotDat, peerDat, true);
	}

	static void assertFallsBackToALocalGame(rpsGame game, int code) throws IOException {
		awaitAlert("Error", 40);
		assertTrue(message(latestAlert()).contains("(Error code: " + code + ")"));
		// A failed swap leaves no .obj at SpriteCache's path for slot -1.
		assertFalse(new java.io.File(SpriteCache.buildPath(-1) + ".obj").exists());
		assertEquals("local", restart(game).getStringExtra("server"));
	}

	@Test
	public void aHostThatNeverAnswersFallsBackToALocalGame() throws Exception {
		rpsGame game = startSwap("wait", "team");
		try (DatagramSocket sender = new DatagramSocket()) {
			// Cleared so that a result left by an earlier test does not end the loop before a
			// hello is sent.
			GameSettings.lastResult = 0;
			for (int tries = 0; tries < 50 && GameSettings.lastResult == 0; tries++) {
				// Nothing listens on clientPort here, so whatever the game tries there after a
				// hello finds no host.
				hello(sender, "team");
				Thread.sleep(100);
			}
		}
		assertFallsBackToALocalGame(game, 1001);
	}

	@Test
	public void aNetworkIdThatMatchesNoPeerFallsBackToALocalGame() throws Exception {
		rpsGame game = startSwap("wait", "team");
		try (DatagramSocket sender = new DatagramSocket()) {
			Thread.sleep(1000);
			// A hello for another network ID is not a match.
			hello(sender, "other");
			// a message with this ID but no address is no match either
			Thread.sleep(1000);
			datagram(sender, "rps team");
		}
		assertFallsBackToALocalGame(game, 3002);
	}
}
