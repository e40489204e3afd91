/*
 * Starts network matching from the network ID dialog. A non-empty ID is stored as
 * GameSettings.playerName and any existing engine is stopped. The search button then starts a
 * HandshakeThread and the wait button a ReceiveThread, after which the game prepares network sync
 * and the dialog closes. An empty field only shows a toast; any other button returns after the
 * name is saved and the engine stopped.
 */
package com.elmetor.nking.game;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elmetor.nking.R;
import com.elmetor.nking.net.HandshakeThread;
import com.elmetor.nking.net.ReceiveThread;

final class NetworkIdClickListener implements View.OnClickListener {
	
	private rpsGame game;
	private final EditText networkIdField;

	NetworkIdClickListener(rpsGame game, EditText nid) {
		this.game = game;
		networkIdField = nid;
	}
	
	public final void onClick(View v)
	{
		int id;
		String nid;

		id = v.getId();
		nid = networkIdField.getText().toString();
		if (!nid.equals(""))
		{
			GameSettings.playerName = nid;
			if (game.engine != null)
			{
				game.engine.stop();
			}
			switch (id)
			{
			case R.id.search:
				new HandshakeThread(game, game.uiHandler).start();
				break;
			case R.id.wait:
				new ReceiveThread(game, game.uiHandler).start();
				break;
			default:
				return;
			}
			game.prepareNetworkSynch();
			game.groupDialog.dismiss();
		}
		else
		{
			Toast.makeText(game, "Please enter any word for Network ID in order to match yourself and your partner in the wireless network.", Toast.LENGTH_SHORT).show();
		}
	}
}
