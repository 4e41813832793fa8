package com.dormelor.fashionshop;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * When the alarm fires, this WakefulBroadcastReceiver receives the broadcast Intent 
 * and then starts the IntentService {@code AlarmWakefulService} to do some work.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    	// Scheduled alarm implemented via broadcast intent, start regular service 
        Intent service = new Intent(context, AlarmWakefulService.class);
        // startWakefulService holds a wake lock until AlarmWakefulService calls
        // completeWakefulIntent with this intent, so the device stays awake while the work runs.
        startWakefulService(context, service);
        
    }
}
