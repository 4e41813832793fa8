/*
 * Process-wide state for the app: a static instance for get(), a lazily built analytics tracker,
 * and in-memory caches of the wishlist and the click and view histories. Each cache mirrors a JSON
 * array stored in shared preferences. A cache is parsed on first use and written back after every
 * change, so AlarmWakefulService reads the same data from preferences under the same keys.
 * alarmSet schedules a daily repeating broadcast to AlarmReceiver at a random late-morning time.
 */
package com.dormelor.fashionshop;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class MyApp extends Application { 
	
		private Tracker mTracker;
	
		/**
		 * Set by wishlistRemove and cleared by wishlistAdd when the same product is added back.
		 */
		protected Product productLastRemoved;
		
		private JsonArray history_click;
		private JsonArray history_view;
		private JsonArray wishlist;
		protected int clickCount = 0;
		/**
		 * Assigned in onCreate; get() returns null before that runs.
		 */
		private static MyApp application;
		/**
		 * These names serve both as preference keys and as request body parameter names in
		 * AlarmWakefulService.
		 */
		public static String HISTORY_CLICK = "history_click";
		public static String HISTORY_VIEW = "history_view";
		public static String WISHLIST = "wishlist";
		public static String COUNTRY = "country";

		@Override
		public void onCreate() {
			super.onCreate();
			application = this;
		    FacebookSdk.sdkInitialize(getApplicationContext());
		}
		
		public static MyApp get() {
			return application;
		}
		
		/**
		 * Gets the default {@link Tracker} for this {@link Application}.
		 * @return tracker
		 */
		synchronized public Tracker getDefaultTracker() {
			// The synchronized method means at most one tracker is created even if several threads
			// ask at once.
			if (mTracker == null) {
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
				mTracker = analytics.newTracker(R.xml.app_tracker);
			}
			return mTracker;
		}
		public void trackPageview(String screen) {

			Tracker tracker = getDefaultTracker();
			// The screen name is the app name, a slash and the given path, for example app name
			// plus "/productView/42".
			tracker.setScreenName(getString(R.string.app_name) + "/" + screen);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());

		}
		/**
		 * fetch json object as string
		 */
		public static String getJsonString(JsonElement j) {
			// Returns "" for null, JSON null, objects and arrays; only primitives yield their
			// string value.
			return (j == null || j.isJsonNull() || !j.isJsonPrimitive() ? "": j.getAsString());
		}

		/**
		 * load wishlist from prefs
		 */
		private void wishlistLoad(boolean reload) {

			// With reload false, the cached array is reused once it has been parsed.
			if (wishlist == null || reload) {
	    		SharedPreferences settings = getSharedPreferences("", MODE_PRIVATE);
	            String json = settings.getString(WISHLIST,  new JsonArray().toString());
	    		wishlist = new JsonParser().parse(json).getAsJsonArray();
			}
		}

		/**
		 * save wishlist to prefs
		 */
		private void wishlistSave() {

	    	SharedPreferences settings = getSharedPreferences("", MODE_PRIVATE);
			settings.edit().putString(WISHLIST, wishlist.toString()).apply();
			// apply updates the in-memory preferences at once, so the reload re-parses the array
			// just written.
			wishlistLoad(true);

		}

		/**
		 * check if product is in wishlist
		 */
		protected boolean wishlistHas(Product product) {
			
			boolean result = false;
			wishlistLoad(false);
		    // Linear scan by id; every stored entry must have a string "id".
		    for (int i = 0; i < wishlist.size(); i++) {
		    	JsonObject obj = wishlist.get(i).getAsJsonObject();
		    	if (product.id.equals(obj.get("id").getAsString())) {
		    		result = true;
		    		break;
		    	}
		    }
		    return result;
		}

		protected JsonObject wishlistAdd(Product product) {
			if (productLastRemoved != null && productLastRemoved.id.equals(product.id))
				productLastRemoved = null;
				
			wishlistLoad(false);
			JsonObject obj = new JsonObject();
			obj.addProperty("id", product.id);
			obj.addProperty("price", product.price);
			obj.addProperty("price_sale", product.price_sale);
			// Records local time as year-month-day hour:minute:second.
			obj.addProperty("added", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date().getTime()));
			// Appended without checking for an entry with the same id; wishlistRemove deletes
			// every entry with that id.
			wishlist.add(obj);
			wishlistSave();
			return obj;
		}
		
		protected JsonArray wishlistGet() {
			wishlistLoad(false);
			// Returns the cached array itself, so callers that change it change the cache.
			return wishlist;
		}
		
		protected JsonObject wishlistRemove(Product product) {
			productLastRemoved = product;
			wishlistLoad(false);
			JsonObject objResult = new JsonObject();
		    for (int i = 0; i < wishlist.size(); i++) {
		    	JsonObject obj = wishlist.get(i).getAsJsonObject();
		    	if (product.id.equals(obj.get("id").getAsString())) {
		    		objResult = obj;
		    		// The decrement keeps i on the element that shifts into slot i, so consecutive
		    		// matches are all removed. objResult ends as the last match, or an empty
		    		// object if none matched.
		    		wishlist.remove(i);
		    		i--;
		    	}
		    }
			wishlistSave();
			return objResult;
		}

		/**
		 * load history from prefs
		 */
		private void historyLoad(String key, boolean reload) {

			// Any key other than HISTORY_CLICK selects the view history.
			JsonArray history = (key.equals(HISTORY_CLICK) ? history_click : history_view);
			if (history == null || reload) {
	    		SharedPreferences settings = getSharedPreferences("", MODE_PRIVATE);
	            String json = settings.getString(key,  new JsonArray().toString());
	            if (key.equals(HISTORY_CLICK))
	                history_click = new JsonParser().parse(json).getAsJsonArray();
	            else
	                history_view = new JsonParser().parse(json).getAsJsonArray();

			}
		}

		private static int HISTORY_LIMIT = 100;
		protected void historyAdd(String key, Product product) {

			historyLoad(key, false);
			JsonObject obj = new JsonObject();
			obj.addProperty("id", product.id);
			obj.addProperty("price", product.price);
			obj.addProperty("price_sale", product.price_sale);
			obj.addProperty("added", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date().getTime()));
	    	SharedPreferences settings = getSharedPreferences("", MODE_PRIVATE);
			if (key.equals(HISTORY_CLICK)) {
				history_click.add(obj);
				// For example, adding to a list of 100 gives 101. One pass removes the oldest
				// entry at index 0, leaving the newest 100.
				if (history_click.size() > HISTORY_LIMIT) {
					for (int i = 0; i < history_click.size() - HISTORY_LIMIT; i++)
						history_click.remove(0);
				}
				settings.edit().putString(key, history_click.toString()).apply();
				
			} else {
				history_view.add(obj);
				if (history_view.size() > HISTORY_LIMIT) {
					for (int i = 0; i < history_view.size() - HISTORY_LIMIT; i++)
						history_view.remove(0);
				}
				settings.edit().putString(key, history_view.toString()).apply();
			}
		}

		protected void alarmSet() {
			
			Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class );
			// FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists, so the
			// alarm is only scheduled when none is pending.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_NO_CREATE);
			
			if (pendingIntent == null) {

			    Calendar calendar_now = Calendar.getInstance();
			    calendar_now.setTimeInMillis(System.currentTimeMillis());
			    Calendar calendar = Calendar.getInstance();
			    calendar.setTimeInMillis(System.currentTimeMillis());
			    // nextInt(3) + 10 gives hour 10, 11 or 12 on the 24-hour clock, and nextInt(59)
			    // gives minute 0 to 58.
			    calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(3) + 10);     // at 10-12am
			    calendar.set(Calendar.MINUTE, new Random().nextInt(59));

				// If the chosen time has already passed today, the first run moves to tomorrow.
				// For example, at 14:00 a pick of 11:30 becomes 11:30 the next day.
				if (calendar.before(calendar_now)) {
				    calendar.add(Calendar.DAY_OF_YEAR, 1);     // on next day
				}
				
			    AlarmManager alarmMgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			    pendingIntent = PendingIntent.getBroadcast( getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			    // RTC_WAKEUP wakes the device, and the inexact daily repeat lets the system shift
			    // delivery times.
			    alarmMgr.setInexactRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent );
			}
		}
	}
