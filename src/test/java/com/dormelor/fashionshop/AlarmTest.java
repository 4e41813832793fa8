/*
 * Robolectric tests of the daily wishlist alarm. Each test starts the main screen through
 * ShopStandIn.startMain and fills the wishlist or view history through MyApp. It then fires the
 * alarm with fireAlarm and checks the /shopNotify request text and any notifications posted.
 * fireAlarm reads the next scheduled alarm and the next started service from Robolectric shadows,
 * so an alarm must already be scheduled when it runs. The first test follows the notification's
 * tap intent back into MainActivity; the second starts the same service from the drawer.
 */
package com.dormelor.fashionshop;

import static com.dormelor.fashionshop.ShopStandIn.lastRequest;
import static com.dormelor.fashionshop.ShopStandIn.products;
import static com.dormelor.fashionshop.ShopStandIn.startMain;
import static com.dormelor.fashionshop.ShopStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Notifications are read from the shadow of the application's NotificationManager, after
     * fireAlarm has waited for the service to stop itself.
     */
    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Fires the scheduled alarm and runs the service it starts until it is done; the service is listed
     * as running, as on a phone (Ion cancels a request whose service is not).
     */
    private static void fireAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // getNextScheduledAlarm takes the alarm off the shadow's queue, unlike
        // peekNextScheduledAlarm used in the first test.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Sending the alarm's PendingIntent is expected to lead to a service start, which is read
        // back from the application shadow below.
        alarm.operation.send();
        waitUntil(() -> true);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records a startService call, so the service is built by hand from the
        // captured intent and driven directly.
        AlarmWakefulService service = Robolectric.buildService(AlarmWakefulService.class, start).create().get();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(service, AlarmWakefulService.class);
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        // onStartCommand runs with the captured intent and start id 1; the service is expected to
        // stop itself once its check is done.
        service.onStartCommand(start, 0, 1);
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void dailyAlarmNotifiesOfASaleOnTheWishlistAndOpensTheWishlist() throws Exception {
        MainActivity main = startMain(null);
        // alarmSet is called after startMain, and exactly one alarm with a daily interval must
        // still be scheduled.
        MyApp.get().alarmSet();
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().interval);

        Product product = (Product) products(main).getItem(0);
        // Clearing price_sale makes the stored wishlist copy look unsold, so the check finds a new
        // sale; the second test keeps the sale price and gets no notification.
        product.price_sale = "";
        MyApp.get().wishlistAdd(product);
        MyApp.get().historyAdd(MyApp.HISTORY_VIEW, product);
        fireAlarm();
        String request = lastRequest("/shopNotify");
        // The notify request must carry the country and the view history, with p101 as its first
        // entry.
        assertTrue(request, request.contains("country=US") && request.contains("history_view=[{\"id\":\"p101\""));

        Notification notification = notifications().get(0);
        assertEquals("Price drop on your wishlist", shadowOf(notification).getContentTitle().toString());
        assertEquals("Floral maxi dress now $59.00", shadowOf(notification).getContentText().toString());
        // getSavedIntent gives the intent inside the notification's PendingIntent, which is then
        // used to start MainActivity as a tap would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap carries a category but no brand, so the screen opens on that category with no
        // brand filter; here it is the wishlist.
        assertTrue(tap.hasExtra("category"));
        assertFalse(tap.hasExtra("brand"));

        MainActivity opened = startMain(tap);
        assertTrue(lastRequest("/shopProducts/xwishlistx?").contains("notification_id=1"));
        assertEquals("Wishlist", opened.getSupportActionBar().getTitle());
        assertEquals("p101", ((Product) products(opened).getItem(0)).id);
    }

    @Test
    public void noNotificationWithoutANewSaleAndDrawerTriggerRunsTheCheck() throws Exception {
        MainActivity main = startMain(null);
        MyApp.get().wishlistAdd((Product) products(main).getItem(0));
        // This test never calls alarmSet, so fireAlarm can only find an alarm if one was scheduled
        // when the main screen started.
        fireAlarm();
        // The wishlist is still sent, but with its sale price unchanged no notification is posted.
        assertTrue(lastRequest("/shopNotify").contains("wishlist=[{\"id\":\"p101\""));
        assertTrue(notifications().isEmpty());

        // The drawer's alarm-trigger item starts AlarmWakefulService at once, without waiting for
        // the alarm.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_alarm_trigger));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmWakefulService.class.getName(), service.getComponent().getClassName());
    }
}
