package com.mimerel.lockscreen.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mimerel.lockscreen.services.BroadcastStarterService;

/**
 * A receiver for the android.intent.action.BOOT_COMPLETED Intent, which is sent
 * when the phone is done booting after being turned off.
 *
 */
public class BootReceiver extends BroadcastReceiver
{
	/**
	 * This receiver does nothing more than set up the application
	 * once the phone is turned on.
	 * @see BroadcastStarterService
	 * @see BroadcastStarterService#toggleLockscreen(Context)
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Every BOOT_COMPLETED broadcast goes to toggleLockscreen, and this receiver does no other
		// setup of its own.
		BroadcastStarterService.toggleLockscreen(context);
	}
}
