/*
 * Reopens the game's group dialog when the positive button of the dialog it is attached to is
 * pressed; other buttons do nothing.
 */
package com.elmetor.nking.game;

import android.content.DialogInterface;

final class ShowDialogListener extends DialogClickListener {
	
	private rpsGame game;

	ShowDialogListener(rpsGame game) {
		this.game = game;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
		case DialogInterface.BUTTON_POSITIVE:
			game.groupDialog.show();
			break;
		}		
	}
}
