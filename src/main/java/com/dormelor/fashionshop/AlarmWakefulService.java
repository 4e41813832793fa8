/*
 * Runs once for each alarm broadcast, on the IntentService worker thread. It reads the wishlist,
 * view history, click history and saved country that MyApp keeps in shared preferences. It posts
 * them with the app version code and device id to a notification endpoint and blocks until the
 * JSON reply arrives. If the reply sets "notify" to true, notificationShow posts a notification
 * that opens MainActivity with fields copied from the reply. The starting intent is kept in
 * intentThis so that sendData can pass it to completeWakefulIntent once the request has finished
 * or failed, which releases the wake lock taken in AlarmReceiver.
 */
package com.dormelor.fashionshop;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

/**
 * When the app registers an action alarm, the OS sends an intent,
 * which triggers a broadcast. You can connect the alarm action with
 * a broadcast receiver that extends WakefulBroadcastReceiver to pass the 
 * broadcast to an IntentService. 
 */
public class AlarmWakefulService extends IntentService {
    public AlarmWakefulService() {
        super("AlarmWakefulService");
    }
	/**
	 * Set on every onHandleIntent call and read at the end of sendData. It must be the intent that
	 * was passed to startWakefulService, or the wake lock is not released.
	 */
	private Intent intentThis;

    // The IntentService calls this method from the default worker thread with the intent that started the service.
    @Override
    protected void onHandleIntent(Intent intent) {

    	intentThis = intent;
    	sendData();
    }

    private void notificationShow(JsonObject result) {

    	// A reply without "title", "text" or "notification" makes getAsString fail here. The
    	// exception reaches the catch in sendData, so no notification is posted.
    	String title = result.get("title").getAsString();
    	String text = result.get("text").getAsString();
    	
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra("notification", result.get("notification").getAsString());
		// These keys are optional. Each one that is present must hold a JSON object, which is
		// passed on as its JSON text; absent keys add no extra.
		String[] fields = new String[] {"category", "brand", "price", "retailer", "discount", "order", "keyword"};
		for (int i = 0; i < fields.length; i ++) {
			String field = fields[i];
			if (result.get(field) != null)
				resultIntent.putExtra(field, result.get(field).getAsJsonObject().toString());
		}
		// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing matching
		// PendingIntent, so a tap always carries the newest reply.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new NotificationCompat.Builder(this)
				.setTicker(title)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(resultPendingIntent)
				.setAutoCancel(true)
				.build();
				
		NotificationManager notificationManager =  (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 means each new notification replaces the one still showing.
		notificationManager.notify(0, notification);
	}    
    private void sendData() {
    	
		SharedPreferences settings = getSharedPreferences("", MODE_PRIVATE);
		String json_clicks = settings.getString(MyApp.HISTORY_CLICK,  new JsonArray().toString());
		String json_views = settings.getString(MyApp.HISTORY_VIEW,  new JsonArray().toString());
		String json_wishlist = settings.getString(MyApp.WISHLIST,  new JsonArray().toString());
		// An unset country gives an empty string, for which Gson returns null; the URL then
		// carries an empty country value.
		IdNameObj selectedCountry = new Gson().fromJson(settings.getString(MyApp.COUNTRY, ""), IdNameObj.class);

		String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Stays 0 if the package lookup below fails.
		int version = 0;
        try {
        	
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        	
        } catch (PackageManager.NameNotFoundException e) {}
        String url = "https://notify.example/shopNotify?v=" + version
        		   + "&uid=" + uid
        		   + "&country=" + (selectedCountry == null ? "" : selectedCountry.id)
        		   + "&rnd=" + Math.random();

        try {

    		final Builders.Any.B request = Ion.with(this).load(url);
    		request.setBodyParameter(MyApp.WISHLIST,  json_wishlist);
    		request.setBodyParameter(MyApp.HISTORY_VIEW,  json_views);
    		request.setBodyParameter(MyApp.HISTORY_CLICK,  json_clicks);

    		// A blocking get is acceptable here because onHandleIntent runs off the main thread.
    		JsonObject result = request.asJsonObject().get();
    		

			if (result.get("notify") != null && result.get("notify").getAsBoolean())
				notificationShow(result);
    		
		} catch (Exception e) {
			
		}

		// Reached whether the request succeeded or threw, since every exception above is caught.
		AlarmReceiver.completeWakefulIntent(intentThis);
    	
    }
}
