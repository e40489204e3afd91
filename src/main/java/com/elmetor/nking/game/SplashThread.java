package com.elmetor.nking.game;

//The splash screen timer thread which steps the loader through its messages and then closes it.
final class SplashThread extends Thread
{
	private rpsLoader loader;
	
	SplashThread(rpsLoader loader)
	{
		this.loader = loader;
	}
	/**
	 * An interrupt only cuts a wait short; both messages and finish() still follow in this order,
	 * about 3.5 s in all.
	 */
	public final void run()
	{
		try
		{
			//Wait two seconds.
			sleep(2000);
		}
		catch(InterruptedException ex) {}
		
		loader.handler.sendEmptyMessage(1001);
		
		try
		{
			//Wait one second.
			sleep(1000);
		}
		catch(InterruptedException ex) {}
		
		loader.handler.sendEmptyMessage(1002);
		
		try
		{
			//Wait half a second.
			sleep(500);
		}
		catch(InterruptedException ex) {}
		
		loader.finish();
	}
}
