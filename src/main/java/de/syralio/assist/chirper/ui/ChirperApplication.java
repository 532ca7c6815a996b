/*
 * Application subclass that adds nothing to the default startup.
 */
package de.syralio.assist.chirper.ui;

import android.app.Application;

public class ChirperApplication extends Application
{
	public void onCreate()
	{
		super.onCreate();
	}
	
}
