package com.mimerel.lockscreen.services;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.mimerel.lockscreen.broadcastreceiver.ActivateLockscreen;

/**
 * Service to dynamically manage broadcast
 * receivers.
 */
public class BroadcastStarterService extends Service
{

    public static final String ALARM_CLOCK_MOTOBLUR = "com.motorola.blur.alarmclock.ALARM_ALERT";
    private BroadcastReceiver          receiver;
    // The system keyguard is re-enabled only through the lock that disabled it, so the process
    // keeps one lock for toggleLockscreen and onDestroy.
    private static KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        receiver = new ActivateLockscreen();
        // Screen-on broadcasts reach only receivers registered at runtime, so this running service
        // keeps the registration alive.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver, filter);

        //Alarm fix for motorolas
        IntentFilter alarmFilter = new IntentFilter(ALARM_CLOCK_MOTOBLUR);
        // Ranks this receiver ahead of lower-priority receivers of that broadcast.
        alarmFilter.setPriority(1000);
        // The same receiver holds both filters, so the single unregisterReceiver in onDestroy
        // removes both.
        registerReceiver(receiver, alarmFilter);

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(receiver);

        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
        if (keyguardLock == null)
            keyguardLock = km.newKeyguardLock("keyguard");
        // Stopping the service always re-enables the system keyguard.
        keyguardLock.reenableKeyguard();
    }

    /**
     * Toggles the lockscreen on or off
     * by starting or stopping this service.
     * 
     * Also disables the system keyguard while the lockscreen
     * is active and re-enables it otherwise.
     * 
     */
    public static void toggleLockscreen(Context c)
    {
        // Unset defaults to false, which stops the service and re-enables the keyguard.
        boolean isActive = PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
                                                                                       "useLockscreen",
                                                                                       false);
        Intent intent = new Intent(c, BroadcastStarterService.class);
        KeyguardManager km = (KeyguardManager) c.getApplicationContext().getSystemService(KEYGUARD_SERVICE);
        if (keyguardLock == null)
            keyguardLock = km.newKeyguardLock("keyguard");

        if (isActive)
        {
            c.startService(intent);
            keyguardLock.disableKeyguard();
        }
        else
        {
            //Restore the system keyguard
            c.stopService(intent);
            keyguardLock.reenableKeyguard();
        }
    }

}
