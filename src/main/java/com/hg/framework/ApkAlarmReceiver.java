/*
 * Handles the expansion-file downloader's alarm broadcast by asking the downloader library to
 * start ApkDownloaderService when a download is still required.
 */
package com.hg.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ApkAlarmReceiver extends BroadcastReceiver
{

public ApkAlarmReceiver()
{
	super();
}

@Override
public void onReceive( Context context, Intent intent )
{
	try
	{
		// hands the alarm over to the expansion file downloader
		com.google.android.vending.expansion.downloader.DownloaderClientMarshaller.startDownloadServiceIfRequired( context, intent, ApkDownloaderService.class );
	}
	catch ( PackageManager.NameNotFoundException e )
	{
		// If the package cannot be found, the stack trace is printed and the broadcast is dropped.
		e.printStackTrace();
	}
}
}
