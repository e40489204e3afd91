/*
 * Shows either a startup screen or a reload screen, then the main menu. Which one depends on
 * whether the launching intent carries a "player" extra. Without it, the begin layout is shown and
 * a LoaderTimerThread is started. With it, the reloader layout plays a looping loading animation,
 * the mute, server and mode extras are read, and a SplashThread starts when a server address is
 * present. showMenu swaps in the menu layout and sets menuShown, which the options menu checks
 * before offering Exit. The back key is swallowed, and destroying the activity kills the whole
 * process.
 */
package com.elmetor.nking.game;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.elmetor.nking.R;

public class rpsLoader extends Activity {
		
	//-----------------------------------------------
	
	boolean muted;
	boolean networkMode;
	String serverAddress;	
	int playerId;
	ImageView pauseLogo;
	private ImageView loadingView;
	private AnimationDrawable loadingAnimation;
	
	// listener for light-weight menu
	View.OnClickListener menuClickListener;
	Dialog dialog;
	
	//-----------------------------------------------
	
	private final int startCode = 1001;
	private final int menuCode = 1002;
	private final int gameCode = 1003;
	private final int networkCode = 1004;
	
	
	
	private final int profileCode = 1005; 
	private final int helpCode = 1006;
	
	//-----------------------------------------------

	boolean menuShown = false;
	boolean reloading = false;
	
	//-----------------------------------------------
	
	// switches from the loading screen to the main menu
	static void showMenu(rpsLoader loader) {
		// Clearing reloading stops later focus changes from restarting the loading animation, and
		// menuShown lets onPrepareOptionsMenu add the Exit item.
		loader.reloading = false;
		loader.menuShown = true;
		GameSettings.initScreen(loader, loader.getWindowManager());
		
		// Density level 3 takes the menu16x9 layout; every other mode uses the default menu layout.
		if(GameSettings.densityLevel == 3)
			loader.setContentView(R.layout.menu16x9);
		else
			loader.setContentView(R.layout.menu);
		
		// One listener instance serves all four menu buttons.
		loader.menuClickListener = new LoaderClickListener(loader);
		loader.findViewById(R.id.gosingle_on).setOnClickListener(loader.menuClickListener);
		loader.findViewById(R.id.gonetwork_on).setOnClickListener(loader.menuClickListener);
		loader.findViewById(R.id.goprofile_on).setOnClickListener(loader.menuClickListener);
		loader.findViewById(R.id.gohelp_on).setOnClickListener(loader.menuClickListener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -100 is the default when no "player" extra is present, and it marks a fresh start rather
		// than a reload.
		playerId = getIntent().getIntExtra("player", -100);
		
		if(playerId == -100){
			setContentView(R.layout.begin);
			new LoaderTimerThread(this).start();
		}
		else{
			reloading = true;
			menuShown = false;
			setContentView(R.layout.reloader);

			pauseLogo = (ImageView) findViewById(R.id.pause_logo);
			loadingView = (ImageView) findViewById(R.id.loading);
			
			muted = getIntent().getBooleanExtra("mute", false);
			serverAddress = getIntent().getStringExtra("server");
			networkMode = getIntent().getBooleanExtra("mode", true);

			// The animation only loops here; it is started from onWindowFocusChanged once the
			// window has focus.
			loadingView.setBackgroundResource(R.anim.loading);
			loadingAnimation = (AnimationDrawable) loadingView.getBackground();
			loadingAnimation.setOneShot(false);
			
			// Without a server address no thread is started, and the reloader screen stays up.
			if(serverAddress != null){
				new SplashThread(this).start();
				return;
			}
		}
	}
	
	/**
	 * Created when the activity object is constructed, before onCreate runs.
	 */
	Handler handler = new LoaderHandler(this);
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Killing the process also ends any threads started by this activity.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming back means the key never closes this activity; Exit in the options menu is the
		// way out.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		    return true;
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Clearing on every prepare keeps the Exit item from being added more than once.
		menu.clear();
		
		if(menuShown){
			menu.add(0, 11, 0, "Exit!!!")
						.setIcon(R.drawable.exit);
		}
		

		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
	
		// 11 is the id of the Exit item added in onPrepareOptionsMenu.
		if(item.getItemId() == 11) finish();
		return false;
	}
	

	@Override
	public void onWindowFocusChanged(boolean b){
		// reloading is true only on the reload path, where loadingAnimation was assigned, and
		// showMenu clears it.
		if(b && reloading) loadingAnimation.start();
	}

}
