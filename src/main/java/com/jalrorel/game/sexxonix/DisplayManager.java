/*
 * Keeps AppCtrl's current lifecycle listener up to date. Each switch runs under a lock, so the
 * outgoing listener gets hideNotify before the incoming one gets showNotify. The vibrator service
 * is fetched once, when the first instance is built.
 */
package com.jalrorel.game.sexxonix;

import android.content.Context;
import android.os.Vibrator;

public final class DisplayManager
{
	private static DisplayManager instance;
	private static Vibrator vibrator;

	public DisplayManager()
	{
		if( vibrator == null )
		{
			vibrator = (Vibrator)AppCtrl.context.getSystemService( Context.VIBRATOR_SERVICE );
		}
	}

	public static DisplayManager getInstance()
	{
		if( instance == null )
		{
			instance = new DisplayManager();
		}
		return instance;
	}

	/**
	 * A GameScreen also becomes AppCtrl.currentCanvas; any other listener leaves the previous
	 * canvas set.
	 */
	public final void setDisplayable( LifecycleListener newDisplayable )
	{
		synchronized( this )
		{
			if( AppCtrl.currentDisplayable != null )
			{
				AppCtrl.currentDisplayable.hideNotify();
			}

			AppCtrl.currentDisplayable = newDisplayable;

			if( newDisplayable != null && newDisplayable instanceof GameScreen )
			{
				AppCtrl.currentCanvas = (GameScreen)newDisplayable;
			}

			if( AppCtrl.currentDisplayable != null )
			{
				AppCtrl.currentDisplayable.showNotify();
			}
		}
	}
}
