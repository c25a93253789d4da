package com.mimerel.lockscreen.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.mimerel.lockscreen.activity.TabParentActivity;
import com.mimerel.lockscreen.services.BroadcastStarterService;

/**
 * The BroadcastReceiver to begin the TabParentActivity screen.
 * It waits for the screen to turn on while there is no
 * phone conversation taking place.
 * @see TabParentActivity
 *
 */
public class ActivateLockscreen extends BroadcastReceiver
{
	
	/**
	 * The flag only carries over between broadcasts while the same receiver object handles both
	 * the alarm intent and the one after it.
	 */
	boolean isAlarmFix = false;
	
	/**
	 * Uses a TelephonyManager to identify if a phone conversation is taking place and to know
	 * when the screen turns on.  If the screen turns on and no conversation is taking place,
	 * the TabParentActivity screen is started.
	 * @see TabParentActivity
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		/*
		 * After a Motorola alarm alert, the next Intent received is ignored
		 * instead of starting the lockscreen.
		 */
		String action = intent.getAction();
		// After the alarm action, exactly one later intent of any action is skipped, and then the
		// flag is cleared.
		if (BroadcastStarterService.ALARM_CLOCK_MOTOBLUR.equals(action))
			isAlarmFix = true; //prepare to ignore the next Intent
		else if (isAlarmFix) { //ignore this Intent
			isAlarmFix = false;
		}
		else { //regular case
			TelephonyManager teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);    	
			// Any state other than idle, such as ringing or off-hook, keeps the lockscreen from
			// opening.
			boolean noCall = (teleManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);
			boolean screenOn = Intent.ACTION_SCREEN_ON.equals(action);

			if (screenOn && noCall) {
				Intent i = new Intent(context, TabParentActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
				// activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivity(i);
			}
		}

	}

}
