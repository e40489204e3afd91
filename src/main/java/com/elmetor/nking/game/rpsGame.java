/*
 * Runs a rock-paper-scissors style duel on one Activity screen, against built-in computer
 * opponents or a network peer reached through GameSession. startNewGame builds the views, loads
 * the two head sprites and starts a GameStartThread. Each round then runs on a worker thread in
 * run(), which paces itself with sleepInterruptibly, spins the two hand panels, settles the
 * opponent's choice and posts message codes through uiHandler. dispatchMessage turns the same
 * codes into icon, score and sound changes. The static flags gameRunning and paused and the static
 * sleepScale are shared by the UI thread and the worker. A score is the owning head's
 * getLastMoveIndex, and a score of zero ends the game.
 */
package com.elmetor.nking.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.elmetor.nking.R;
import com.elmetor.nking.ads.BannerAd;
import com.elmetor.nking.net.GameSession;
import com.elmetor.nking.share.SpriteCache;
import com.elmetor.nking.share.SpriteLoader;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class rpsGame extends Activity implements Runnable {
	/**
	 * Option-menu item ids built on Menu.FIRST; onPrepareOptionsMenu adds items with them and
	 * onOptionsItemSelected switches on them, so each id has to stay distinct.
	 */
	private final int musicItemId = Menu.FIRST + 8;
	private final int muteItemId = Menu.FIRST + 7;
	private final int loadProfileC = Menu.FIRST + 5;
	private final int loadProfileB = Menu.FIRST + 4;
	private final int loadProfileA = Menu.FIRST + 3;
	private final int editProfileC = Menu.FIRST + 2;
	private final int editProfileB = Menu.FIRST + 1;
	private final int editProfileA = Menu.FIRST + 0;
	private final int exitItemId = Menu.FIRST + 6;
	private final int networkItemId = Menu.FIRST + 13;
	private final int localItemId = Menu.FIRST + 14;
	private final int replayItemId = Menu.FIRST + 15;
	private final int pauseItemId = Menu.FIRST + 11;
	private final int resumeItemId = Menu.FIRST + 12;

	/**
	 * Message codes passed between the worker thread, the handler and dispatchMessage; I_WIN,
	 * U_WIN and WE_TIE also serve as sound selectors in playSound and as values of lastOutcome.
	 */
	private static final int APPLAUSE = 9861032;
	private static final int ENDGAME = 9861033;
	private static final int GOT_ABC = 9861001;
	private static final int GOT_GO = 9861003;
	private static final int GOT_READY = 9861002;
	private static final int CLEAR_COUNT = 9861004;
	private static final int UPDATE_SCORE = 9861005;
	public static final int I_WIN = 9861006;
	public static final int U_WIN = 9861007;
	static final int WE_TIE = 9861008;
	private static final int ALL_READY = 9861009;
	static final int NEXT_ROUND = 9861010;
	private static final int OH_NO = 9861011;
	private static final int NEXT_REQ = 104523;
	static final int SHOW_RECORD = 9861020;
	private static final int GO_OVER = 9861021;
	private static final int LOST_CON = 9861777;
	private static final int TIE_MSG = 98610015;
	static final int SHOW_READY = 7891008;
	static final int SHOW_GO = 7891009;
	static final int REMOVE_GO = 7891010;
	public static final int SEARCH_START = 557001;
	public static final int WAIT_START = 557000;
	public static final int NETWORK_BUSY = 557002;
	public static final int NETWORK_DONE = 557003;
	public static final int NETWORK_ERROR = 557004;
	static final int MINI_WAIT = 107550;
	static final int DIALOG_DONE = 107551;

	/**
	 * Static so that the worker and the static sleep helpers can see them; clearing gameRunning
	 * makes a sleepInterruptibly call that is held by a pause return true, which ends the round.
	 */
	public static boolean gameRunning = false;
	public static boolean waitingForSignal = false;

	private BannerAd adController;
	private rpsHeadFrame headFrame;
	private rpsHeadView myHead;
	private rpsHeadView yourHead;
	private rpsImageView oldPhotoView;
	private rpsImageView newPhotoView;
	private FingerSpinner handPanelAlt;
	private FingerSpinner handPanel;
	private ImageView countOne;
	private ImageView countTwo;
	private ImageView countThree;
	private ImageView pauseIcon;
	private ImageView readyIcon;
	private ImageView goIcon;
	private ImageView winIcon;
	private ImageView loseIcon;
	private ImageView ohnoIcon;
	private ImageView drawIcon;
	private ImageView waitingIcon;
	private ImageView gameOverView;
	private TextView myScoreView;
	private TextView yourScoreView;
	private TextView myNickView;
	private TextView yourNickView;
	private Random random;
	private Animation rotateAnim;
	private Animation downAnim;
	private Animation rightAnim;
	private Animation removalAnim;
	private Animation enterAnim;
	private Animation leftAnim;
	private MediaPlayer bgmPlayer;
	private MediaPlayer sfxPlayer;
	private Thread worker;
	/**
	 * Set by pauseGame and cleared when focus returns; while it is true, every sleepInterruptibly
	 * call spins after its sleep.
	 */
	private static boolean paused = false;
	boolean pausedByUser = false;
	/**
	 * Scales every sleep in the round; startNewGame sets it to 1.5. In local play startRound also
	 * uses its value to tell which computer opponent is active.
	 */
	public static float sleepScale;
	GameSession engine;
	Dialog groupDialog;
	private ProgressDialog progressDialog;
	private AnimationDrawable gameOverAnim;

	/**
	 * 0 while playing; GO_OVER after endGame, which swaps Pause for Replay in the menu; NEXT_REQ
	 * makes the next focus gain restart through rpsLoader.
	 */
	private int gameState = 0;
	private boolean finishing = false;
	private int myScore = 0;
	private int yourScore = 0;
	/**
	 * Result of the last decided round, handed to headFrame.startRound when ALL_READY arrives.
	 */
	private boolean lastRoundWon = true;
	/**
	 * Advanced only in network games by startRound; run() also reads its parity for the local tie
	 * shift.
	 */
	private int roundCount = 0;
	/**
	 * Set once the countdown ends; until then the menu key is swallowed and focus regain does not
	 * restart the music.
	 */
	boolean startedFlag = false;
	/**
	 * Outcome code of the current round, read by SHOW_RECORD to decide which head loses a piece; 0
	 * means none yet.
	 */
	private int lastOutcome = 0;
	/**
	 * One flag per profile slot; false hides that slot's Load entry, so the profile in use cannot
	 * be loaded again.
	 */
	private boolean[] profileLoadable = new boolean[3];
	
	boolean muted;

	/**
	 * Receives the message codes that run() and others post from the worker thread.
	 */
	Handler uiHandler = new GameHandler(this);

	// 1 when yourChoice beats herChoice, -1 when it loses, 0 on a tie;
	// the host of a network game takes the peer's negated result instead.
	private int resolveOutcome(int yourChoice, int herChoice) {
		// Choices are 0, 1, 2 in a cycle where a value beats the one just below it and 0 beats 2:
		// yours 2 against hers 1 gives 1, yours 0 against hers 2 gives 1, yours 1 against hers 2
		// gives -1.
		int result = -1;
		if (yourChoice == herChoice)
			result = 0;
		if ((yourChoice == herChoice + 1) || (yourChoice == 0 && herChoice == 2))
			result = 1;
		// The non-host publishes its own result in remoteTag. The host polls every 100 scaled ms
		// until remoteTag leaves -100 and returns its negation, so a peer result of 1 becomes -1
		// here. If the wait is interrupted, the host keeps its local result.
		if (GameSession.connected) {
			if (GameSession.isHost) {
				do {
					synchronized (this) {
						if (GameSession.remoteTag != -100) {
							return -GameSession.remoteTag; // not result
						}
					}
				} while (!sleepInterruptibly(100));
			} else {
				GameSession.remoteTag = result;
			}
		}
		return result;
	}
	
	/**
	 * Polls waitingForSignal every 100 scaled ms and gives up by clearing the flag itself after
	 * 101 polls; at sleepScale 1.5 that is about 15 seconds. A final 1500 scaled ms pause follows
	 * unless an interrupt cut the wait short.
	 */
	public static void waitForSignal() {
		int loops = 0;
		
		while(waitingForSignal) {
			if (sleepInterruptibly(100))
				return;
			loops++;
			if(loops > 100)
				waitingForSignal = false;
		}
		sleepInterruptibly(1500);
	}

	/**
	 * Keeps the first 10 characters; a shorter name makes substring throw, and the catch leaves
	 * the whole name in place.
	 */
	private static void setShortText(TextView textView, String aName) {
		String sName = aName;
		try {
			sName = aName.substring(0, 10);
		}
		catch (StringIndexOutOfBoundsException e) {
		}
		textView.setText(sName);
	}

	/**
	 * Resets every per-game field and rebuilds the screen, so it has to run before any round or
	 * menu touches the views.
	 */
	final void startNewGame() {
		this.muted = GameSettings.muted;
		
		this.gameState = 0;
		finishing = false;
		myScore = 0;
		yourScore = 0;
		lastRoundWon = true;
		lastOutcome = 0;
		startedFlag = false;
		pausedByUser = false;
		// 1.5 is the starting pace and, in local play, also marks the first computer opponent.
		sleepScale = 1.5f;
		if(GameSettings.densityLevel == 1) {
			setContentView(R.layout.game3x2);
		} else {
			setContentView(R.layout.game);
		}
		
		Time now = new Time();
		now.setToNow();
		// Seeded from the current time, so opponent choices and the lose animation differ from
		// game to game.
		random = new Random(now.normalize(false));
		
		for(int loop = 0; loop < 3; loop++)
			profileLoadable[loop] = true;
		
		paused = false;
		gameRunning = true;
		if (GameSettings.remoteGame == null)
			GameSettings.remoteGame = new SpriteCache();
		if(GameSettings.localGame.slot == -1)
			GameSettings.localGame.slot = 1;
		// Fallback order for the local profile: its saved slot first, then slots 1 to 3, and if
		// none loads, a random built-in sprite 100, 101 or 102 placed in slot 1.
		if(!GameSettings.localGame.load(GameSettings.localGame.slot)) {
			int loop;
			for(loop = 0; loop < 3; loop++)
				if(GameSettings.localGame.load(loop + 1))
					break;
			if (loop == 3) {
				GameSettings.localGame = 
					(new SpriteLoader(this)).loadSprite(100 + random.nextInt(3));
				GameSettings.localGame.slot = 1;
			}
		}
		// The slot now in use is hidden from the Load submenu.
		profileLoadable[GameSettings.localGame.slot - 1] = false;
		
		View showView = findViewById(R.id.show);
		View showmeView = findViewById(R.id.showme);
		this.handPanelAlt = new FingerSpinner(this, showmeView, R.id.paper_f, R.id.rock_f, R.id.scissors_f);
		this.handPanel = new FingerSpinner(this, showView, R.id.paper, R.id.rock, R.id.scissors);
		myHead = (rpsHeadView) findViewById(R.id.me);
		yourHead = (rpsHeadView) findViewById(R.id.you);
		myHead.setGameData(GameSettings.localGame);
		// The previous opponent bitmap is recycled before it is replaced by built-in sprite 100.
		if(GameSettings.remoteGame.bitmap != null)
			GameSettings.remoteGame.bitmap.recycle();
		GameSettings.remoteGame = 
			(new SpriteLoader(this)).loadSprite(100);
		// With a server address other than "search", the opponent is first read from slot 0; if
		// that load fails, its slot is set to 100.
		if(GameSettings.serverAddress != null && 
				GameSettings.serverAddress.equals("search") == false) {
			if(GameSettings.remoteGame.load(0) == false)
				GameSettings.remoteGame.slot = 100;
		}
		yourHead.setGameData(GameSettings.remoteGame);
		findViewById(R.id.gaming).setVisibility(View.VISIBLE);
		newPhotoView = (rpsImageView) findViewById(R.id.newphoto);
		oldPhotoView = (rpsImageView) findViewById(R.id.oldphoto);
		yourNickView = (TextView) findViewById(R.id.yournick);
		setShortText(yourNickView, GameSettings.remoteGame.name);
		myNickView = (TextView) findViewById(R.id.mynick);
		setShortText(myNickView, GameSettings.localGame.name);
		findViewById(R.id.restart_msg).setVisibility(View.GONE);
		pauseIcon = ((ImageView) findViewById(R.id.pause));
		readyIcon = ((ImageView) findViewById(R.id.ready));
		goIcon = ((ImageView) findViewById(R.id.go));
		countOne = ((ImageView) findViewById(R.id.one));
		countOne.setAlpha(50);
		countTwo = ((ImageView) findViewById(R.id.two));
		countTwo.setAlpha(50);
		countThree = ((ImageView) findViewById(R.id.three));
		countThree.setAlpha(50);

		uiHandler.sendEmptyMessage(CLEAR_COUNT);
		myScoreView = (TextView) findViewById(R.id.myscore);
		// Scores are not counters; they are the number of remaining moves on each head, so they
		// shrink as rounds are lost.
		myScore = myHead.getLastMoveIndex();
		myScoreView.setText(Integer.toString(myScore));
		yourScoreView = (TextView) findViewById(R.id.yourscore);
		yourScore = yourHead.getLastMoveIndex();
		yourScoreView.setText(Integer.toString(yourScore));

		adController = new BannerAd((AdView) findViewById(R.id.ads));
		adController.enable();
		headFrame = (rpsHeadFrame) findViewById(R.id.frame);
		headFrame.init(uiHandler, myHead, yourHead);
		rpsFingerView leftHand = (rpsFingerView) findViewById(R.id.lefthand);
		rpsFingerView rightHand = (rpsFingerView) findViewById(R.id.righthand);
		leftHand.setPose(0);
		rightHand.setPose(1);
		headFrame.setFingers(leftHand, rightHand);
		winIcon = ((ImageView) findViewById(R.id.got_win));
		loseIcon = ((ImageView) findViewById(R.id.got_lose));
		ohnoIcon = ((ImageView) findViewById(R.id.got_ohno));
		drawIcon = ((ImageView) findViewById(R.id.got_draw));
		waitingIcon = ((ImageView) findViewById(R.id.waiting_msg));
		removalAnim = AnimationUtils.loadAnimation(this, R.anim.removal);
		enterAnim = AnimationUtils.loadAnimation(this, R.anim.msg_enter);
		rotateAnim = AnimationUtils
				.loadAnimation(this, R.anim.msg_rotate);
		downAnim = AnimationUtils.loadAnimation(this, R.anim.msg_down);
		rightAnim = AnimationUtils.loadAnimation(this, R.anim.msg_right);
		leftAnim = AnimationUtils.loadAnimation(this, R.anim.msg_left);
		GameAnimationListener animListener = new GameAnimationListener(this);
		enterAnim.setAnimationListener(animListener);
		rotateAnim.setAnimationListener(animListener);
		downAnim.setAnimationListener(animListener);
		rightAnim.setAnimationListener(animListener);

		this.roundCount = 0;
		
		// "search" opens the network dialog with the game paused, then clears the address so that
		// a later restart does not reopen it.
		if(GameSettings.serverAddress != null && 
				GameSettings.serverAddress.equals("search")) {
			pauseGame();
			showNetworkDialog();
			GameSettings.serverAddress = null;
		}
		// Started last, after all views, listeners and animations are in place.
		new GameStartThread(this).start();
	}

	// the countdown is over: the menu key and the music restart may now act
	final void setControlHandlers() {
		startedFlag = true;
	}

	// holds the game while the profiles are exchanged, so that regaining focus does not resume it
	final void prepareNetworkSynch() {
		pausedByUser = true;
		pauseGame();
	}

	/**
	 * Sleeps t scaled by sleepScale, so 100 at 1.5 is 150 ms. It returns true when interrupted.
	 * After sleeping it yields while the game is paused and returns true if the game stops during
	 * the pause. Every caller treats true as "abandon this step".
	 */
	public static boolean sleepInterruptibly(int t) {
		try {
			Thread.sleep((int) (sleepScale * t));
		} catch (InterruptedException e) {
			return true;
		}
		while(paused) {
			if(!gameRunning)
				return true;
			Thread.yield();
		}
		return false;
	}

	final void startRound() {
		
		// In network play the pace tightens as rounds pass: sleepScale becomes 0.9 at round 6, 0.8
		// at 9, 0.7 at 12, 0.6 at 15 and 0.5 at 18. Before round 6 it stays at 1.5.
		if(GameSession.connected) {
			roundCount += 1;
			switch (this.roundCount) {
			case 6:
				rpsGame.sleepScale = 0.9f;
				break;
			case 9:
				rpsGame.sleepScale = 0.8f;
				break;
			case 12:
				rpsGame.sleepScale = 0.7f;
				break;
			case 15:
				rpsGame.sleepScale = 0.6f;
				break;
			case 18:
				rpsGame.sleepScale = 0.5f;
				break;
			}
		}
		
		if (myScore == 0)
			endGame(U_WIN);
		else {

			// In local play, running out the opponent's moves brings on the next computer
			// opponent. At 1.5 sprite 101 is loaded and the pace becomes 1.0; at 1.0 sprite 102 is
			// loaded and the pace becomes 0.5; at 0.5 the player wins. The exact float comparisons
			// work because these literals are the values assigned here.
			if (yourScore == 0) {
				if(GameSession.connected) {
					endGame(I_WIN);
					return;
				} else {
					if(rpsGame.sleepScale == 1.5f) {
						GameSettings.remoteGame = 
							(new SpriteLoader(this)).loadSprite(101);
						rpsGame.sleepScale = 1.0f;
					} else if(rpsGame.sleepScale == 1.0f) {
						GameSettings.remoteGame = 
							(new SpriteLoader(this)).loadSprite(102);
						rpsGame.sleepScale = 0.5f;
					} else if(rpsGame.sleepScale == 0.5f) {
						endGame(I_WIN);
						return;
					}
					yourHead.setGameData(GameSettings.remoteGame);
					yourScore = yourHead.getLastMoveIndex();
					yourScoreView.setText(Integer.toString(yourScore));
					setShortText(yourNickView, GameSettings.remoteGame.name);
				}
			}
			// Each round gets a fresh worker thread that runs run().
			worker = new Thread(this);
			worker.start();
		}
	}

	/**
	 * Only one effect plays at a time, because the previous player is released first. Codes
	 * without a case return silently.
	 */
	private void playSound(int code) {
		releaseSfx();
		int sfxID;
		switch (code) {
		case 986050:
			sfxID = R.raw.oh_my_goodness;
			break;
		case 986051:
			sfxID = R.raw.yaa_hoo;
			break;
		case I_WIN:
			sfxID = R.raw.win;
			break;
		case U_WIN:
			sfxID = R.raw.you_lose;
			break;
		case WE_TIE:
			sfxID = R.raw.draw;
			break;
		case ALL_READY:
			sfxID = R.raw.start_horn;
			break;
		case OH_NO:
			sfxID = R.raw.ooh_no;
			break;
		case APPLAUSE:
			sfxID = R.raw.applause;
			break;
		case ENDGAME:
			sfxID = R.raw.game_over;
			break;
		default:
			return;
		}
		// Every failure is swallowed, so a missing clip or player only means silence.
		if(GameSettings.muted == false) {
			try {
				sfxPlayer = MediaPlayer.create(this, sfxID);
				sfxPlayer.setLooping(false);
				sfxPlayer.stop();
				sfxPlayer.prepare();
				sfxPlayer.start();
				// Restarts the background music if it had stopped, for example after a pause
				// released it.
				if (!bgmPlayer.isPlaying())
					playBgm();
			} catch (IllegalStateException ise) {
			} catch (NullPointerException npe) {
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Stop and release; a null player or one already released lands in the catches, so repeated
	 * calls are harmless.
	 */
	private void releaseSfx() {
		try {
			this.sfxPlayer.stop();
			this.sfxPlayer.release();
		} catch (NullPointerException npe) {
		} catch (IllegalStateException ise) {
		}
		System.gc();
	}

	/**
	 * Opens the profile editor through an implicit intent carrying the slot and the mute setting.
	 * When no activity answers, a dialog offers an install and the game carries on. On success the
	 * game stops and finishing is set, so onDestroy kills the process.
	 */
	private void openEditor(int slot) {
		Intent editor = new Intent();
		editor.setAction("com.elmetor.comicface.EDITOR");
		editor.addCategory(Intent.CATEGORY_DEFAULT);
		editor.putExtra("player", slot);
		editor.putExtra("mute", GameSettings.muted);
		try {
			this.startActivity(editor);
		} catch (ActivityNotFoundException e) {
			(new AlertDialog.Builder(this))
					.setTitle("Warning")
					.setMessage(
							"Sorry, we cannot find the program of "
									+ this.getResources().getString(
											R.string.next_name)
									+ ".  It may not be installed yet.  "
									+ "Please install it frist.")
					.setPositiveButton("Install", new InstallClickListener(this))
					.setNegativeButton("OK", null).show();
			return;
		}
		gameRunning = false;
		if (worker != null)
			worker.interrupt();
		finishing = true;
		finish();
	}

	/**
	 * Same stop-and-release pattern as releaseSfx, for the music player.
	 */
	final void releaseBgm() {
		try {
			bgmPlayer.stop();
			bgmPlayer.release();
		} catch (NullPointerException npe) {
		} catch (IllegalStateException ise) {
		}
		System.gc();
	}

	/**
	 * Nothing happens if the slot fails to load. The score and nickname are refreshed only while
	 * myScore is non-zero, so a lost game keeps its final display.
	 */
	private void loadProfileSlot(int slot) {
		if (GameSettings.localGame.load(slot)) {
			myHead.setGameData(GameSettings.localGame);
			if (myScore != 0) {
				myScore = myHead.getLastMoveIndex();
				myScoreView.setText(Integer.toString(myScore));
				setShortText(myNickView, GameSettings.localGame.name);
			}
			profileLoadable[slot - 1] = false;
		}
	}

	/**
	 * Creates a new looping player for the music each time; pauseGame and endGame release the
	 * previous one through releaseBgm.
	 */
	final void playBgm() {
		if(GameSettings.muted == false) {
			try {
				bgmPlayer = MediaPlayer.create(this, R.raw.bgmusic1);
				bgmPlayer.setLooping(true);
				bgmPlayer.stop();
				bgmPlayer.prepare();
				bgmPlayer.start();
			} catch (IllegalStateException ise) {
			} catch (NullPointerException npe) {
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * GO_OVER keeps the waiting icon hidden and makes the menu offer Replay. The worker is
	 * interrupted so that its next sleep abandons the round. The scene picks which head is marked
	 * as loser; LOST_CON marks neither.
	 */
	private void endGame(int scene) {
		if(GameSession.connected)
			this.engine.stop();
		this.adController.requestShow();
		this.gameState = GO_OVER;
		gameRunning = false;
		this.releaseBgm();
		this.releaseSfx();
		if(worker != null)
			worker.interrupt();
		this.waitingIcon.setVisibility(View.GONE);
		this.gameOverView = ((ImageView)this
				.findViewById(R.id.gameover));
		this.gameOverView.setVisibility(View.VISIBLE);
		switch (scene) {
		case I_WIN:
			yourHead.markLoser();
			this.gameOverView.setBackgroundResource(R.anim.game_win);
			playSound(APPLAUSE);
			break;
		case U_WIN:
			myHead.markLoser();
			this.gameOverView.setBackgroundResource(R.anim.game_lose);
			playSound(ENDGAME);
			break;
		case LOST_CON:
			this.gameOverView.setBackgroundResource(R.anim.lose_connection);
			playSound(ENDGAME);
			break;
		}
		this.gameOverAnim = (AnimationDrawable) this.gameOverView
				.getBackground();
		// The chosen animation is set to loop, so it keeps playing until the activity is left.
		this.gameOverAnim.setOneShot(false);
		this.gameOverAnim.start();
		
		findViewById(R.id.restart_msg).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Needs at least one saved profile. It then checks that the active network is Wi-Fi and
	 * connected. Without Wi-Fi, only the warning is shown and the search button is hidden;
	 * ShowDialogListener handles the OK choice. The dialog is sized to the layout's measured size.
	 */
	private void showNetworkDialog() {
		this.groupDialog = 
			new Dialog(this, R.style.Theme_pfDialog);
		if(!hasAnyProfile()) return;
		LinearLayout linearLayout = 
			(LinearLayout)LayoutInflater
			.from(rpsGame.this)
			.inflate(R.layout.groupid, null);
		EditText editText = 
			(EditText) linearLayout
			.findViewById(R.id.groupid);
		boolean showDialog = true;
		boolean wifiConnected = false;
		NetworkInfo networkInfo =
			((ConnectivityManager)getSystemService(
					CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (networkInfo == null
				|| !networkInfo.getTypeName().equals("WIFI")
				|| !networkInfo.isConnected()) {
			wifiConnected = false;
			DialogInterface.OnClickListener listener = 
				new ShowDialogListener(this);
			(new AlertDialog.Builder(this))
					.setTitle("Warning")
					.setMessage(
							"Sorry, your Wifi seems to be disabled.  "
									+ "If your machine is running as "
									+ "'WiFi hotspot' mode, press 'OK' "
									+ "to continue.  Otherwise, please press "
									+ "'Quit' to leave.")
					.setPositiveButton("OK", listener)
					.setNegativeButton("QUIT",
							null).show();
		} else {
			wifiConnected = true;
		}
		if (wifiConnected == false) {
			showDialog = false;
			linearLayout.findViewById(
					R.id.search).setVisibility(
					View.GONE);
		} else {
			showDialog = true;
			linearLayout.findViewById(
					R.id.search).setVisibility(
					View.VISIBLE);
		}
		ImageButton searchButton =
			(ImageButton) linearLayout
			.findViewById(R.id.search);
		ImageButton waitButton =
			(ImageButton) linearLayout
			.findViewById(R.id.wait);
		NetworkIdClickListener 
			clickListener = new NetworkIdClickListener(
				this, editText);
		searchButton.setOnClickListener(clickListener);
		waitButton.setOnClickListener(clickListener);
		linearLayout.measure(480, 800);
		int width = linearLayout.getMeasuredWidth();
		int height = linearLayout
				.getMeasuredHeight();
		
		groupDialog.setContentView(linearLayout,
				new LinearLayout.LayoutParams(width, height));
		if (showDialog) {
			groupDialog.show();
		}
	}
	
	/**
	 * A profile counts as present when the file at buildPath(n) plus ".obj" exists for slot 1, 2
	 * or 3; otherwise a warning is shown and false is returned.
	 */
	private boolean hasAnyProfile() {
		for(int loop = 0; loop < 3; loop++) {
			File orgFile = 
				new File(SpriteCache.buildPath(loop + 1) + ".obj");
			if(orgFile.exists())
				return true;
		}
		(new AlertDialog.Builder(this))
				.setTitle("Warning")
				.setMessage(
						"Sorry, we cannot find any profile "
								+ "in your machine. "
								+ " You need to create your "
								+ "own profile before networking.")
				.setPositiveButton("OK", null).show();
		return false;
	}
	
	/**
	 * Setting paused holds the worker inside sleepInterruptibly, and localPaused lets GameSession
	 * tell the peer. Removing the touch listener ignores taps until onWindowFocusChanged
	 * reattaches it.
	 */
	private void pauseGame() {
		this.releaseBgm();
		paused = true;
		GameSession.localPaused = true;
		this.pauseIcon.setVisibility(View.VISIBLE);
		this.headFrame.setOnTouchListener(null);
	}
	
	/**
	 * Maps each message code to UI work; codes without a case are ignored.
	 */
	protected final void dispatchMessage(int what) {
			switch (what) {
			case TIE_MSG:
				this.findViewById(R.id.hand_tie).startAnimation(this.leftAnim);
				break;
			// Reveals the round's cost: the loser's head is hidden, its score is reread from the
			// head and painted red, and the old-photo view animates away. A tie reaches the
			// default case and returns before the photo swap.
			case SHOW_RECORD:
				this.adController.dismiss();
				this.winIcon.setVisibility(View.INVISIBLE);
				this.loseIcon.setVisibility(View.INVISIBLE);
				this.ohnoIcon.setVisibility(View.INVISIBLE);
				this.drawIcon.setVisibility(View.INVISIBLE);
				switch(this.lastOutcome) {
				case I_WIN:
					yourHead.setHidden(true);
					yourScore = yourHead.getLastMoveIndex();
					yourScoreView.setText(Integer.toString(yourScore));
					yourScoreView.setTextColor(Color.RED);
					myScoreView.setTextColor(Color.WHITE);
					playSound(986051);
					break;
				case U_WIN:
					myHead.setHidden(true);
					myScore = myHead.getLastMoveIndex();
					myScoreView.setText(Integer.toString(myScore));
					myScoreView.setTextColor(Color.RED);
					yourScoreView.setTextColor(Color.WHITE);
					playSound(986050);
					break;
				default:
					return;
				}
				this.newPhotoView.setVisibility(View.VISIBLE);
				this.oldPhotoView.setVisibility(View.INVISIBLE);
				this.oldPhotoView.startAnimation(this.removalAnim);
				break;
			// pausedByUser keeps a focus regain from resuming play while the search dialog is up.
			case SEARCH_START:
				this.pausedByUser = true;
				progressDialog = 
					ProgressDialog.show(rpsGame.this,
							"Networking in progress", "Searching Challenger...");
				break;
			case NETWORK_BUSY:
				progressDialog.setMessage("Challenger found. Information exchanging...");
				break;
			// The game is stopped and NEXT_REQ is set, so the focus regain after this dialog
			// closes restarts through rpsLoader with the exchanged data.
			case NETWORK_DONE:
				gameRunning = false;
				if(worker != null)
					worker.interrupt();
				(new AlertDialog.Builder(rpsGame.this))
				.setTitle("Success")
				.setMessage("Information exchanged successfully. " +
						"Restart a new game.")
				.setPositiveButton("OK", null)
				.show();
				progressDialog.dismiss();
				this.gameState = NEXT_REQ;
				break;
			case NETWORK_ERROR:
				gameRunning = false;
				// Falls back to a local game: "local" is passed on as the server at restart and is
				// cleared again in onCreate.
				GameSettings.serverAddress = "local";
				if(worker != null)
					worker.interrupt();
				(new AlertDialog.Builder(rpsGame.this))
				.setTitle("Error")
				.setMessage("Communication error found. Resume to the normal game.\n " +
						"(Error code: " + Integer.toString(GameSettings.lastResult) + ")")
				.setPositiveButton("OK", null)
				.show();
				progressDialog.dismiss();
				this.gameState = NEXT_REQ;
				break;
			case WAIT_START:
				this.pausedByUser = true;
				progressDialog = 
					ProgressDialog.show(rpsGame.this,
							"Networking in progress", "Waiting for Challenger...");
				break;
			case CLEAR_COUNT:
				this.countOne.setAlpha(50);
				this.countTwo.setAlpha(50);
				this.countThree.setAlpha(50);
				break;
			case UPDATE_SCORE:
				this.myScoreView.setText(Integer.toString(this.myScore));
				this.yourScoreView.setText(Integer.toString(this.yourScore));
				break;
			case SHOW_READY:
				this.playSound(ALL_READY);
				this.readyIcon.startAnimation(this.rotateAnim);
				this.readyIcon.setVisibility(View.VISIBLE);
				break;
			case SHOW_GO:
				this.readyIcon.setVisibility(View.GONE);
				this.goIcon.startAnimation(this.enterAnim);
				this.goIcon.setVisibility(View.VISIBLE);
				break;
			case REMOVE_GO:
				this.goIcon.setVisibility(View.GONE);
				break;
			case GOT_ABC:
				this.countOne.setAlpha(255);
				break;
			case GOT_READY:
				this.countTwo.setAlpha(255);
				break;
			case GOT_GO:
				this.countThree.setAlpha(255);
				this.releaseSfx();
				break;
			// The head bitmap is captured before and after removeLastMove, so the old and new
			// photo views hold the before and after images that SHOW_RECORD later reveals.
			case I_WIN:
				Bitmap bitmap = yourHead.getHeadBitmap();
				this.oldPhotoView.setImageBitmap(bitmap);
				yourHead.removeLastMove();
				this.newPhotoView.setImageBitmap(yourHead.getHeadBitmap());
				this.lastOutcome = I_WIN;
				this.playSound(I_WIN);
				this.winIcon.setVisibility(View.VISIBLE);
				this.winIcon.startAnimation(this.enterAnim);
				break;
			case U_WIN:
				bitmap = myHead.getHeadBitmap();
				this.oldPhotoView.setImageBitmap(bitmap);
				myHead.removeLastMove();
				this.newPhotoView.setImageBitmap(myHead.getHeadBitmap());
				this.lastOutcome = U_WIN;
				// nextInt(10) gives 0 to 9; the odd values 1, 3, 5, 7 and 9 pick the "you lose"
				// clip, and the even values pick the "oh no" clip, so each shows about half the
				// time.
				if (random.nextInt(10) % 2 == 1) {
					this.playSound(U_WIN);
					this.loseIcon.startAnimation(this.downAnim);
					this.loseIcon.setVisibility(View.VISIBLE);
				} else {
					this.playSound(OH_NO);
					this.ohnoIcon.startAnimation(this.rightAnim);
					this.ohnoIcon.setVisibility(View.VISIBLE);
				}
				break;
			case WE_TIE:
				this.lastOutcome = WE_TIE;
				this.playSound(WE_TIE);
				this.drawIcon.startAnimation(this.rotateAnim);
				this.drawIcon.setVisibility(View.VISIBLE);
				this.myScoreView.setTextColor(Color.WHITE);
				this.yourScoreView.setTextColor(Color.WHITE);
				break;
			// Hands the decided result to headFrame to play out.
			case ALL_READY:
				headFrame.startRound(lastRoundWon);
				break;
			case MINI_WAIT:
				progressDialog = 
					ProgressDialog.show(rpsGame.this,
							"Networking in progress", "Connecting to the Challenger...");
				break;
			case DIALOG_DONE:
				progressDialog.dismiss();
				break;
			// Shows the waiting icon while the peer is paused, unless the game is already over.
			case 107752:
				if (GameSession.opponentPaused && this.gameState != GO_OVER)
					this.waitingIcon.setVisibility(View.VISIBLE);
				else
					this.waitingIcon.setVisibility(View.GONE);
				this.yourHead.invalidate();
				break;
			case 107753:
				endGame(LOST_CON);
				break;
			// Clears the round display and starts the next round through startRound, which also
			// checks for a zero score.
			case NEXT_ROUND:
				this.lastOutcome = 0;
				this.myHead.refresh();
				this.yourHead.refresh();
				this.myHead.setHidden(false);
				this.yourHead.setHidden(false);
				this.newPhotoView.setVisibility(View.GONE);
				this.oldPhotoView.setVisibility(View.GONE);
				this.startRound();
				break;
			}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameSettings.initScreen(this, this.getWindowManager());
		GameSettings.localGame = new SpriteCache();
		// A slot outside 1 to 3, including the default -1, is ignored here, and startNewGame
		// chooses a profile.
		int playslot = this.getIntent().getIntExtra("player", -1);
		GameSettings.muted = this.getIntent().getBooleanExtra("mute", GameSettings.muted);
		GameSettings.serverAddress = this.getIntent().getStringExtra("server");
		// "local" means no server. Any other value, including none, reads the "mode" extra, which
		// defaults to true.
		if(GameSettings.serverAddress != null &&
				GameSettings.serverAddress.equals("local")) {
			GameSettings.serverAddress = null;
		} else {
			GameSettings.isServer = this.getIntent().getBooleanExtra("mode", true);
		}
		if (playslot > 0 && playslot < 4)
			GameSettings.localGame.load(playslot);
		startNewGame();
	}
	
	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
		// Exit, the editor hand-off and a restart set finishing, which ends the whole process
		// rather than only this activity.
		if(finishing) android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back shows an about dialog and is consumed, so it never leaves the game.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			(new AlertDialog.Builder(this))
			.setIcon(R.drawable.credit)
			.setTitle(
					"About "
							+ this.getResources().getString(
									R.string.app_name) + ":")
			.setMessage(
					"This program is created by\n" + " Example Studio"
							+ "\n\nContact us:" + "\ncontact@examplestudio.example"
							+ "\napps@examplestudio.example"
							+ "\nhttp://www.examplestudio.example"
							+ "\n\nGraphic is designed by:"
							+ "\nhttp://www.graphicsfactory.com"
							+ "\nhttp://www.iconeden.com\n")
			.setPositiveButton("OK", null).show();
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key does nothing until the countdown has finished.
			if(!this.startedFlag) return true;
			else return super.onKeyDown(keyCode, msg);
		}
		return super.onKeyDown(keyCode, msg);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pause, resume, mute and music only change flags here. The menu opening already paused
		// the game, and onWindowFocusChanged acts on the flags when focus comes back.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case editProfileA:
			this.openEditor(1);
			break;
		case editProfileB:
			this.openEditor(2);
			break;
		case editProfileC:
			this.openEditor(3);
			break;
		case loadProfileA:
			this.loadProfileSlot(1);
			break;
		case loadProfileB:
			this.loadProfileSlot(2);
			break;
		case loadProfileC:
			this.loadProfileSlot(3);
			break;
		case exitItemId:
			if(GameSession.connected)
				this.engine.stop();
			this.finishing = true;
			gameRunning = false;
			this.gameState = 0;
			this.finish();
			break;
		case muteItemId:
			GameSettings.muted = true;
			break;
		case musicItemId:
			GameSettings.muted = false;
			break;
		case pauseItemId:
			this.pausedByUser = true;
			break;
		case resumeItemId:
			this.pausedByUser = false;
			break;
		case networkItemId:
			showNetworkDialog();
			break;
		// Leaving network mode clears the session flags and sets NEXT_REQ, so the game restarts
		// locally on the next focus gain.
		case localItemId:
			GameSession.connected = false;
			GameSession.ready = false;
			GameSettings.serverAddress = null;
			this.gameState = NEXT_REQ;
			break;
		case replayItemId:
			this.gameState = NEXT_REQ;
			break;
		}
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opening the menu always pauses the game and releases the music.
		pauseGame();
		
		String profileName;
		menu.clear();
		
		// Profile submenus appear only outside network play. Each slot is labelled by whether its
		// ".obj" file exists, and the Load entry is left out for slots marked not loadable.
		if(!GameSession.connected) {
			SubMenu editSubMenu = menu.addSubMenu("Make Profile")
				.setIcon(R.drawable.profile_create);
			SubMenu loadSubMenu = menu.addSubMenu("Load Profile")
				.setIcon(R.drawable.profile_load);
			if((new File(SpriteCache.buildPath(1) + ".obj")).exists())
				profileName = "Profile A";
			else profileName = "<Empty>";
			editSubMenu.add(0, editProfileA, 0, profileName);
			if(profileLoadable[0])
				loadSubMenu.add(0, loadProfileA, 0, profileName);
			
			if((new File(SpriteCache.buildPath(2) + ".obj")).exists())
				profileName = "Profile B";
			else profileName = "<Empty>";
			editSubMenu.add(0, editProfileB, 0, profileName);
			if(profileLoadable[1])
				loadSubMenu.add(0, loadProfileB, 0, profileName);

			if((new File(SpriteCache.buildPath(3) + ".obj")).exists())
				profileName = "Profile C";
			else profileName = "<Empty>";
			editSubMenu.add(0, editProfileC, 0, profileName);
			if(profileLoadable[2])
				loadSubMenu.add(0, loadProfileC, 0, profileName);
		}
		
		if(GameSettings.muted)
			menu.add(0, musicItemId, 2, "Music")
				.setIcon(R.drawable.sound_on);
		else
			menu.add(0, muteItemId, 2, "Mute")
				.setIcon(R.drawable.sound_off);
		if(this.gameState == GO_OVER) {
			menu.add(0, replayItemId, 4, "Replay")
				.setIcon(R.drawable.replay);
		} else {
			if(this.pausedByUser)
				menu.add(0, resumeItemId, 4, "Resume")
					.setIcon(R.drawable.play);
			else 
				menu.add(0, pauseItemId, 4, "Pause")
					.setIcon(R.drawable.pause);
		}
		if(GameSession.connected)
			menu.add(0, localItemId, 1, "Local")
				.setIcon(R.drawable.local_mode);
		else
			menu.add(0, networkItemId, 1, "Networking")
				.setIcon(R.drawable.networking);
		menu.add(0, exitItemId, 5, "Exit!!!")
				.setIcon(R.drawable.exit);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Focus returns after menus and dialogs close. This is where NEXT_REQ restarts the game, and
	 * otherwise play resumes unless the user chose Pause.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			if(this.gameState == NEXT_REQ) {
				Intent redo = new Intent(this, rpsLoader.class);
				if(GameSettings.serverAddress != null) {
					redo.putExtra("server", GameSettings.serverAddress);
					redo.putExtra("mode", GameSettings.isServer);
				} else redo.putExtra("server", "local");
				redo.putExtra("player", GameSettings.localGame.slot);
				redo.putExtra("mute", GameSettings.muted);
				try {
					startActivity(redo);
				} catch(ActivityNotFoundException noResolve) {
					// If rpsLoader cannot be started, the current game stays as it is.
					return;
				}
				gameRunning = false;
				if(worker != null)
					worker.interrupt();
				finishing = true;
				finish();
			} else if(!this.pausedByUser) {
				// The music restarts only when a pause actually held it and the countdown has
				// finished.
				if(paused && gameRunning && this.startedFlag)
					playBgm();
				GameSession.localPaused = false;
				paused = false;
				this.pauseIcon.setVisibility(View.INVISIBLE);
				this.headFrame.setOnTouchListener(this.headFrame);
			}
		} else { // focus lost;
			// Losing focus silences the effect and pauses, so the worker waits in its next sleep.
			releaseSfx();
			pauseGame();
		}
	}

	@Override
	public void run() {
		
		// Before the round starts, both sides agree on the seed. The non-host polls every 10
		// scaled ms until remoteSeed matches, and the host clears the round and acknowledges the
		// seed.
		if(GameSession.connected) {
			if(!GameSession.isHost) {
				do {
					if(GameSession.remoteSeed == GameSession.seed)
						break;
					if(sleepInterruptibly(10))
						return;
				} while(true);
			} else {
				synchronized(this) {
					GameSession.reset();
					GameSession.remoteSeed = GameSession.seed;
				}
			}
		}
		
		// Wait for stable;
		if(sleepInterruptibly(800))
			return;
		
		// In a ready session the non-host clears its round and moves the seed on, while the host
		// only waits briefly.
		if(GameSession.ready)
			if(GameSession.isHost) {
				if(sleepInterruptibly(10))
					return;
			} else {
				synchronized(this) {
					GameSession.reset();
					GameSession.advanceSeed();
				}
			}
		
		// handPanelAlt is the player's spinner and handPanel the opponent's; they are started 100
		// scaled ms apart.
		this.handPanelAlt.arm();
		this.uiHandler.sendEmptyMessage(CLEAR_COUNT);
		if (sleepInterruptibly(100))
			return;
		this.handPanelAlt.spin();
		if (sleepInterruptibly(100))
			return;
		this.handPanel.spin();
		if (sleepInterruptibly(1000))
			return;

		// The three count lights come on 500 scaled ms apart, and on the last the player's spinner
		// is stopped.
		this.uiHandler.sendEmptyMessage(GOT_ABC);
		if (sleepInterruptibly(500))
			return;
		this.uiHandler.sendEmptyMessage(GOT_READY);
		if (sleepInterruptibly(500))
			return;
		this.uiHandler.sendEmptyMessage(GOT_GO);
		this.handPanelAlt.stopSpin();
		int yourChoice = -1;
		// Busy-waits with yields until the player's spinner reports a choice other than -1.
		while ((yourChoice = this.handPanelAlt.getResult()) == -1)
			Thread.yield();
		int herChoice = random.nextInt(3);
		GameSession.localChoice = yourChoice;
		// In a ready network session the opponent's choice is the peer's remoteChoice, polled
		// every 100 scaled ms while it is -100. An interrupted wait keeps the random pick.
		if(GameSession.ready) {
			do {
				synchronized(this) {
					if(GameSession.remoteChoice != -100) {
						herChoice = GameSession.remoteChoice;
						break;
					}
				}
			} while(!sleepInterruptibly(100));
		} else {
			// Locally, a tie is dodged when nextInt(10) is 4 to 9, six chances in ten. Even rounds
			// shift her choice up and odd rounds shift it down. With roundCount at 0 and both at
			// 1, hers becomes 2 and the player loses; with the shift down, hers would become 0 and
			// the player would win.
			if(yourChoice == herChoice) {
				if(random.nextInt(10) > 3) {
					if(roundCount % 2 == 0) { 
						herChoice += 1;
						herChoice %= 3;
					} else {
						herChoice -= 1;
						if(herChoice < 0) herChoice = 2;
					}
				}
			}
		}
		// The opponent's spinner is stopped on the settled choice before the result is judged.
		this.handPanel.setTarget(herChoice);
		// An interrupted sleep, or a game stopped while paused, ends the round unresolved.
		if (sleepInterruptibly(1000))
			return;
		switch (resolveOutcome(yourChoice, herChoice)) {
		case 1:
			this.lastRoundWon = true;
			this.uiHandler.sendEmptyMessage(ALL_READY);
			break;
		case -1:
			this.lastRoundWon = false;
			this.uiHandler.sendEmptyMessage(ALL_READY);
			break;
		// A tie replays the round on a new thread without going through startRound, so scores and
		// pace stay unchanged.
		case 0:
			if(gameRunning) {
				this.uiHandler.sendEmptyMessage(TIE_MSG);
				worker = new Thread(this);
				worker.start();
			}
			break;
		}
	}
}
