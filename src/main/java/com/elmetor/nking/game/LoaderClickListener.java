/*
 * Handles the loader's menu buttons and the help dialog's close button by view id. Close dismisses
 * whichever dialog the loader currently holds. Help builds and shows a manual dialog whose close
 * button goes through the loader's menuClickListener. The single and network buttons start rpsGame
 * with server "local" or "search", player 1 and mute false, then finish the loader. The profile
 * button fires an implicit intent for another app's editor activity.
 */
package com.elmetor.nking.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.elmetor.nking.R;

final class LoaderClickListener implements View.OnClickListener {
	
	private rpsLoader loader;

	LoaderClickListener(rpsLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public final void onClick(View v) {
		int id;

		id = v.getId();
		switch (id) {
		case R.id.close:
			loader.dialog.dismiss();
			break;
		case R.id.goprofile_on:
			// open the profile editor of the companion app, offering to install it when missing
			Intent editor = new Intent();
			editor.setAction("com.elmetor.comicface.EDITOR");
			editor.addCategory("android.intent.category.DEFAULT");
			editor.putExtra("player", 1);
			editor.putExtra("mute", GameSettings.muted);
			// When no activity answers the action, a warning with an Install button is shown and
			// break skips finish, so the loader stays open; finish runs only after a successful
			// start.
			try {
				loader.startActivity(editor);
			}
			catch (ActivityNotFoundException e) {
				new AlertDialog.Builder(loader).setTitle("Warning")
						.setMessage("Sorry, we cannot find the program of "
								+ loader.getResources().getString(R.string.next_name)
								+ ".  It may not be installed yet.  Please install it frist.")
						.setPositiveButton("Install", new InstallClickListener(loader))
						.setNegativeButton("OK", null).show();
				break;
			}
			loader.finish();
			break;
		case R.id.gohelp_on:
			// Replacing loader.dialog makes a later close press dismiss this help dialog.
			loader.dialog = new Dialog(loader, R.style.Theme_pfDialog);
			loader.dialog.setContentView(R.layout.manual);
			loader.dialog.findViewById(R.id.close).setOnClickListener(loader.menuClickListener);
			loader.dialog.show();
			break;
		case R.id.gosingle_on:
			Intent i = new Intent(loader, rpsGame.class);
			i.putExtra("server", "local");
			i.putExtra("player", 1);
			i.putExtra("mute", false);
			loader.startActivity(i);
			loader.finish();
			break;
		case R.id.gonetwork_on:
			Intent j = new Intent(loader, rpsGame.class);
			j.putExtra("server", "search");
			j.putExtra("player", 1);
			j.putExtra("mute", false);
			loader.startActivity(j);
			loader.finish();
			break;
		}
	}

}
