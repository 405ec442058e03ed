/*
 * Base for screens driven by an integer state: a change to 1 calls startApp and a change to 2
 * calls pauseApp. Static helpers read package version details, open a URL through a browsable VIEW
 * intent and ask AppCtrl.appcontrol to destroy.
 */
package com.jalrorel.game.sexxonix;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public abstract class ScreenState
{
	protected int state = 0;

	protected abstract void startApp();

	protected abstract void pauseApp();

	protected final void setState( final int val )
	{
		// A call with the current state is ignored, so startApp or pauseApp doesn't rerun; finally
		// records the new state even when the hook throws.
		if( val != this.state )
		{
			try
			{
				switch( val )
				{
					case 1:
					{
						this.startApp();
						break;
					}
					case 2:
					{
						this.pauseApp();
						break;
					}
				}
			}
			finally
			{
				this.state = val;
			}
		}
	}

	protected ScreenState()
	{
	}

	/**
	 * "MIDlet-Version" and "versionName" give the version name and "versionCode" gives the code as
	 * a string; other keys or a missing package give null.
	 */
	public static String getAppProperty( String key )
	{
		String value = null;

		try
		{
			PackageInfo packageInfo = AppCtrl.context.getPackageManager().getPackageInfo( AppCtrl.context.getPackageName(), 0 );

			if( key.equals( "MIDlet-Version" ) || key.equals( "versionName" ) )
			{
				value = packageInfo.versionName;
			}
			else if( key.equals( "versionCode" ) )
			{
				value = packageInfo.versionCode + "";
			}
		}
		catch( PackageManager.NameNotFoundException e )
		{
			value = null;
		}

		return value;
	}

	public static boolean openUrl( String url )
	{
		try
		{
			Intent intent = new Intent();
			intent.setAction( "android.intent.action.VIEW" );
			intent.addCategory( "android.intent.category.BROWSABLE" );
			intent.setData( Uri.parse( url ) );
			AppCtrl.context.startActivity( intent );
		}
		catch( Exception e )
		{
			return false;
		}

		return false;
	}

	/**
	 * Exceptions thrown by destroy are swallowed.
	 */
	public static void exitApp()
	{
		try
		{
			if( AppCtrl.appcontrol != null )
			{
				AppCtrl.appcontrol.destroy();
			}
		}
		catch( Exception e )
		{
		}
	}
}
