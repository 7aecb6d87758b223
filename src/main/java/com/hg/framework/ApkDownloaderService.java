/*
 * Configures the expansion-file downloader service, naming ApkAlarmReceiver as its alarm receiver
 * and supplying the key and salt.
 */
package com.hg.framework;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ApkDownloaderService extends DownloaderService
{
/**
 * Null until assigned; getPublicKey returns whatever value is set at the time of the call.
 */
public static String publicKey = null;

public ApkDownloaderService()
{
	super();
}

@Override
public String getAlarmReceiverClassName()
{
	return ApkAlarmReceiver.class.getName();
}

@Override
public String getPublicKey()
{
	return publicKey;
}

@Override
public byte[] getSALT()
{
	// The salt is the package name's bytes, so it is identical on every install of the app.
	return this.getPackageName().getBytes();
}
}
