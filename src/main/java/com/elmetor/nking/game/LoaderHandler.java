/*
 * Carries out the loader's splash and launch steps on the handler's thread, keyed by message code.
 * 1003 shows the beginning view and fades in the game logo over 1 s. 1004 removes the game logo
 * from layout and fades in the company logo. 1005 hides the beginning view and attaches a 600 ms
 * fade-out to it, and 1006 shows the menu. 1001 fades out the pause logo over 1 s. 1002 starts
 * rpsGame with the loader's player, mute, server and mode values. Unknown codes are ignored.
 */
package com.elmetor.nking.game;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.elmetor.nking.R;

final class LoaderHandler extends Handler {
	
	private rpsLoader loader;
	private ImageView logoView;
	   
	LoaderHandler(rpsLoader loader) {
		this.loader = loader;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 1002:
			Intent nkSingle = new Intent(loader, rpsGame.class);
			// A player id of zero or less falls back to 1; for example, -1 becomes 1 while 3 is
			// kept.
			nkSingle.putExtra("player", loader.playerId <= 0?1:loader.playerId);
			nkSingle.putExtra("mute", loader.muted);
			nkSingle.putExtra("server", loader.serverAddress);
			nkSingle.putExtra("mode", loader.networkMode);
			loader.startActivity(nkSingle);
			break;
		case 1001:
			Animation pauseFade = new AlphaAnimation(1, 0);
			pauseFade.setDuration(1000);
			// Fill-after keeps the final alpha, so the logo stays transparent instead of snapping
			// back when the fade ends.
			pauseFade.setFillAfter(true);
			loader.pauseLogo.startAnimation(pauseFade);
			break;
		case 1003:
			loader.findViewById(R.id.beginning).setVisibility(View.VISIBLE);
			logoView = (ImageView) loader.findViewById(R.id.game_logo);
			Animation logoFadeIn = new AlphaAnimation(0, 1);
			logoFadeIn.setDuration(1000);
			logoFadeIn.setFillAfter(true);
			logoView.startAnimation(logoFadeIn);
			break;
		case 1004:
			logoView = (ImageView) loader.findViewById(R.id.game_logo);	
			logoView.setVisibility(View.GONE);
			logoView.invalidate();
			Animation companyFadeIn = new AlphaAnimation(0, 1);
			companyFadeIn.setDuration(1000);
			companyFadeIn.setFillAfter(true);
		    loader.findViewById(R.id.company_logo).startAnimation(companyFadeIn);
			break;
		case 1005:
			Animation logoFadeOut = new AlphaAnimation(1, 0);
			logoFadeOut.setDuration(600);
			logoFadeOut.setFillAfter(true);
			loader.findViewById(R.id.beginning).setVisibility(View.INVISIBLE);
			loader.findViewById(R.id.beginning).setAnimation(logoFadeOut);
			break;
		case 1006:
			rpsLoader.showMenu(loader);
			break;
		}
	}
}
