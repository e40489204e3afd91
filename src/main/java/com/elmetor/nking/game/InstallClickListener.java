/*
 * Handles a dialog button click by asking the system to view the store's details URI for the
 * editor's package. When no installed activity can handle that URI, the ActivityNotFoundException
 * is caught and the click does nothing.
 */
package com.elmetor.nking.game;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The Install button of the warning shown when the companion profile editor is missing: opens its
 * page in the store.
 */
final class InstallClickListener extends DialogClickListener {

	private Context context;

	InstallClickListener(Context c) {
		context = c;
	}

	public final void onClick(DialogInterface dialog, int which) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.elmetor.comicface")));
		} catch (ActivityNotFoundException e) {
		}
	}
}
