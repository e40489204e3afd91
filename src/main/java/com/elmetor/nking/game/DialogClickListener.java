/*
 * Abstract base for dialog button listeners such as ShowDialogListener.
 */
package com.elmetor.nking.game;

import android.content.DialogInterface;

public abstract class DialogClickListener implements DialogInterface.OnClickListener {
}
