/*
 * Drives the splash by posting 1003, 1004, 1005 and 1006 to the loader's handler, with pauses of 4
 * s, 4 s and 0.8 s between them; an interrupt only cuts the current pause short.
 */
package com.elmetor.nking.game;

final class LoaderTimerThread extends Thread {

	private rpsLoader loader;

	LoaderTimerThread(rpsLoader loader) {
		this.loader = loader;
	}
	
	public final void run() {
		loader.handler.sendEmptyMessage(1003);
		try {
			sleep(4000);
		}
		catch (InterruptedException e) {
		}
		loader.handler.sendEmptyMessage(1004);
		try {
			sleep(4000);
		}
		catch (InterruptedException e) {
		}
		loader.handler.sendEmptyMessage(1005);
		try	{
			sleep(800);
		}
		catch (InterruptedException e) {
		}
		loader.handler.sendEmptyMessage(1006);
	}
}
