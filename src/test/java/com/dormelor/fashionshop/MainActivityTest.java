/*
 * Robolectric tests of the main product screen. Most tests start it through ShopStandIn.startMain
 * and drive the drawer, toolbar, filter panel, search view or product grid. They then wait with
 * waitUntil for the asynchronous load and check both the request text from lastRequest and the
 * adapter from products. The private helpers find menu items by title through submenus, list the
 * visible titles of one drawer group, collect the shown brands and wait for a finished load. A
 * test that builds the activity itself calls ShopStandIn.start before setup. A test that stops
 * ShopStandIn restarts it in a finally block, so later tests still get answers.
 */
package com.dormelor.fashionshop;

import static com.dormelor.fashionshop.ShopStandIn.lastRequest;
import static com.dormelor.fashionshop.ShopStandIn.products;
import static com.dormelor.fashionshop.ShopStandIn.startMain;
import static com.dormelor.fashionshop.ShopStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Menu drawer(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private static Menu actionBar(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Searches depth first: a direct match wins, otherwise the first submenu holding the title is
     * searched again. It returns null when nothing matches, which callers turn into a failed
     * assertion or a NullPointerException.
     */
    private static MenuItem titled(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) return item;
            if (item.hasSubMenu() && titled(item.getSubMenu(), title) != null) return titled(item.getSubMenu(), title);
        }
        return null;
    }

    /**
     * Only visible items of the given group count, in menu order, so the hidden items of another
     * drawer level are left out.
     */
    private static List<String> visibleTitles(Menu menu, int group) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group && menu.getItem(i).isVisible()) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /**
     * products(activity) is called afresh at each step, so the list reflects the adapter at the
     * moment of the call.
     */
    private static List<String> brands(MainActivity activity) {
        List<String> brands = new ArrayList<>();
        for (int i = 0; i < products(activity).getCount(); i++) brands.add(((Product) products(activity).getItem(i)).brand);
        return brands;
    }

    /**
     * The value returned by lastRequest is dropped. The wait ends only when the loading view is
     * GONE and at least one product is listed, so this helper fits only loads that return
     * products.
     */
    private static void waitForLoad(MainActivity activity, String request) throws InterruptedException {
        lastRequest(request);
        waitUntil(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE && products(activity).getCount() > 0);
    }

    @Test
    public void startLoadsFirstPageDrawerCountryAndFilters() throws Exception {
        ShopStandIn.start();
        // The activity is built directly rather than through startMain, so the progress dialog
        // shown during the first load can still be inspected.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> products(activity).getCount() > 0);
        // The first dialog shown must be the ProgressDialog, and it must be hidden once products
        // have arrived.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());

        String request = lastRequest("/shopProducts");
        // The first load posts to the root products path with the device locale and offset 0.
        assertTrue(request, request.startsWith("POST /shopProducts/?") && request.contains("locale=en_US") && request.contains("offset=0"));
        assertEquals("Women", activity.getSupportActionBar().getTitle());
        assertEquals(12, products(activity).getCount());
        View first = products(activity).getView(0, null, null);
        assertEquals("Floral maxi dress", ((TextView) first.findViewById(R.id.product_title)).getText().toString());
        assertEquals("Acme", ((TextView) first.findViewById(R.id.product_brand)).getText().toString());
        assertEquals("$59.00", ((TextView) first.findViewById(R.id.product_price)).getText().toString());
        TextView orig = (TextView) first.findViewById(R.id.product_priceOrig);
        assertEquals("$89.00", orig.getText().toString());
        // With a sale price present, the original price is drawn struck through.
        assertTrue((orig.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        Menu drawer = drawer(activity);
        assertNotNull(drawer.findItem(R.id.menu_wishlist));
        assertTrue(titled(drawer, "Men").hasSubMenu());
        assertNotNull(titled(titled(drawer, "Women").getSubMenu(), "Dresses"));
        assertNotNull(actionBar(activity).findItem(R.id.action_search));
        assertNotNull(actionBar(activity).findItem(R.id.action_currency));
        // The chosen country is stored in shared preferences under MyApp.COUNTRY, holding US on a
        // first start.
        assertTrue(activity.getSharedPreferences("", 0).getString(MyApp.COUNTRY, "").contains("\"US\""));
        // &cd is the screen name held by the tracker, here the app name followed by the screen.
        assertEquals("Fashion Shop/MainActivity", MyApp.get().getDefaultTracker().get("&cd"));
        assertEquals(activity.getString(R.string.banner_ad_unit_id), ((AdView) activity.findViewById(R.id.adView)).getAdUnitId());
    }

    @Test
    public void scrollingToTheEndLoadsNextPagesUntilAShortOne() throws Exception {
        MainActivity activity = startMain(null);
        // Asking for the view of the last item, position 11 of 12, triggers the next page. A total
        // of 21 means that page held only 9 items.
        products(activity).getView(11, null, null);
        waitUntil(() -> products(activity).getCount() == 21);
        assertTrue(lastRequest("offset=12").contains("/shopProducts/women?"));
        // A short page ends paging: asking for the new last view must send no request within half
        // a second.
        int requests = ShopStandIn.requests.size();
        products(activity).getView(20, null, null);
        long later = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > later);
        assertEquals(requests, ShopStandIn.requests.size());
    }

    @Test
    public void failedFirstLoadShowsErrorDialogAndFailedNextPageTheReloadButton() throws Exception {
        MainActivity activity = startMain(null);
        // With ShopStandIn stopped, the next-page load fails and must show the reload button and
        // an error toast.
        ShopStandIn.stop();
        try {
            products(activity).getView(11, null, null);
            waitUntil(() -> activity.findViewById(R.id.button_reload).getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.error_loading_message), ShadowToast.getTextOfLatestToast());

            // A fresh activity whose first load fails shows an AlertDialog with the error message
            // and a try-again button instead.
            Robolectric.buildActivity(MainActivity.class).setup();
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.error_loading_message), shadowOf(error).getMessage().toString());
            assertEquals(activity.getString(R.string.try_again), error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        } finally {
            ShopStandIn.start();
        }
    }

    @Test
    public void drawerCategoryOpensSubListAndLoadsItsProductsOrASpecialFilter() throws Exception {
        MainActivity activity = startMain(null);
        Menu drawer = drawer(activity);
        // A category with subcategories swaps group3 to its sub-list: an 'All' entry, then the
        // subcategories, then the brands. The back item is shown and the wishlist item is hidden.
        activity.onNavigationItemSelected(titled(drawer, "Dresses"));
        assertEquals(List.of("All Dresses", "Maxi dresses", "Mini dresses", "Acme"), visibleTitles(drawer, R.id.menu_group3));
        assertTrue(drawer.findItem(R.id.menu_back).isVisible());
        assertFalse(drawer.findItem(R.id.menu_wishlist).isVisible());

        // A leaf subcategory loads its own path and uses its name as the title.
        activity.onNavigationItemSelected(titled(drawer, "Maxi dresses"));
        waitForLoad(activity, "/shopProducts/women-dresses-maxi?");
        assertEquals("Maxi dresses", activity.getSupportActionBar().getTitle());
        assertEquals(5, products(activity).getCount());

        activity.onNavigationItemSelected(drawer.findItem(R.id.menu_back));
        assertTrue(drawer.findItem(R.id.menu_wishlist).isVisible());
        activity.onNavigationItemSelected(titled(drawer, "Dresses"));
        // A brand chosen in the sub-list keeps the parent category's path, adds brand=acme and
        // sets the title to 'Category: Brand'.
        activity.onNavigationItemSelected(titled(drawer, "Acme"));
        waitForLoad(activity, "brand=acme");
        assertTrue(lastRequest("brand=acme").contains("/shopProducts/women-dresses?"));
        assertEquals("Dresses: Acme", activity.getSupportActionBar().getTitle());
        assertEquals(List.of("Acme", "Acme", "Acme", "Acme"), brands(activity));

        activity.onNavigationItemSelected(drawer.findItem(R.id.menu_back));
        // Reopening the sub-list after a brand was chosen must rebuild it the same way, starting
        // with 'All Dresses'.
        activity.onNavigationItemSelected(titled(drawer, "Dresses"));
        assertEquals("All Dresses", visibleTitles(drawer, R.id.menu_group3).get(0));
        activity.onNavigationItemSelected(titled(drawer, "Acme"));
        waitForLoad(activity, "brand=acme");
        assertEquals("Dresses: Acme", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void wishlistItemLoadsWishlistAndDropsAProductRemovedOnItsScreen() throws Exception {
        // The controller is kept so the main screen can be paused and resumed around the product
        // screen, as when the user opens that screen and comes back.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        ShopStandIn.start();
        MainActivity activity = controller.setup().get();
        waitUntil(() -> products(activity).getCount() > 0);
        MyApp.get().wishlistAdd((Product) products(activity).getItem(0));
        MyApp.get().wishlistAdd((Product) products(activity).getItem(1));

        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.menu_wishlist));
        waitForLoad(activity, "/shopProducts/xwishlistx?");
        // The wishlist request must include the ids of the added products, here p102.
        assertTrue(lastRequest("xwishlistx").contains("\"id\":\"p102\""));
        assertEquals("Wishlist", activity.getSupportActionBar().getTitle());
        assertEquals(2, products(activity).getCount());
        assertFalse(actionBar(activity).findItem(R.id.action_search).isVisible());

        // The product goes to ProductActivity as JSON text in the "product" extra.
        Intent open = new Intent(activity, ProductActivity.class).putExtra("product", ((Product) products(activity).getItem(1)).toJson().toString());
        controller.pause();
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, open).setup().get();
        // On the product screen action_favourite removes the product from the wishlist. When the
        // main screen resumes, its list has dropped p102 and kept p101.
        shadowOf(product).clickMenuItem(R.id.action_favourite);
        controller.resume();
        assertEquals(1, products(activity).getCount());
        assertEquals("p101", ((Product) products(activity).getItem(0)).id);
    }

    @Test
    public void filterPanelFiltersResetsAndCloses() throws Exception {
        MainActivity activity = startMain(null);
        View panel = activity.findViewById(R.id.filter_dialog);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        Spinner brand = (Spinner) activity.findViewById(R.id.spinnerBrand);
        assertEquals("- All brands", brand.getSelectedItem().toString());
        // Brand index 1 is acme and order index 1 sends sort=price_asc, as the request below
        // shows.
        brand.setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinnerOrder)).setSelection(1);
        products(activity).getView(11, null, null);
        activity.findViewById(R.id.button_filter).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        waitForLoad(activity, "brand=acme");
        assertTrue(lastRequest("brand=acme").contains("sort=price_asc"));
        assertEquals(List.of("Acme", "Acme", "Acme", "Acme", "Acme"), brands(activity));

        activity.findViewById(R.id.fab).performClick();
        // Tapping the panel itself closes it, and so does Back, which leaves the activity running
        // while the panel is open.
        panel.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        activity.findViewById(R.id.fab).performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.fab).performClick();
        // Reopening the panel shows the brand chosen last.
        assertEquals("Acme", brand.getSelectedItem().toString());
        // Reset drops the filters and reloads from offset 0 with no brand, giving the 12
        // unfiltered products again.
        activity.findViewById(R.id.button_reset).performClick();
        waitForLoad(activity, "offset=0");
        assertFalse(lastRequest("offset=0").contains("brand="));
        assertEquals(12, products(activity).getCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchSuggestsBrandsLoadsKeywordAndReloadsWhenClosed() throws Exception {
        MainActivity activity = startMain(null);
        MenuItem item = actionBar(activity).findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // The expected counts for 'DE', 'elm' and 'elma' fix the suggestion rules; column 1 of the
        // cursor holds the brand name.
        search.setQuery("DE", false);
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Delmar", suggestions.getString(1));
        search.setQuery("elm", false);
        assertEquals(0, search.getSuggestionsAdapter().getCursor().getCount());
        search.setQuery("elma", false);
        assertEquals(1, search.getSuggestionsAdapter().getCursor().getCount());

        // Submitting the query loads the products with keyword=Delmar.
        search.setQuery("Delmar", true);
        waitForLoad(activity, "keyword=Delmar");
        assertEquals(List.of("Delmar", "Delmar", "Delmar", "Delmar", "Delmar"), brands(activity));

        int requests = ShopStandIn.requests.size();
        // Collapsing the search view must start a new load without the keyword, giving the 12
        // unfiltered products again.
        item.collapseActionView();
        waitUntil(() -> ShopStandIn.requests.size() > requests);
        waitForLoad(activity, "offset=0");
        assertFalse(lastRequest("offset=0").contains("keyword"));
        assertEquals(12, products(activity).getCount());
    }

    @Test
    public void choosingACountryStoresItAndRestartsWithItsCurrency() throws Exception {
        MainActivity activity = startMain(null);
        // The currency item lists three countries. Picking index 1 stores GB, finishes the
        // activity and starts MainActivity again.
        activity.onOptionsItemSelected(actionBar(activity).findItem(R.id.action_currency));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        assertTrue(activity.getSharedPreferences("", 0).getString(MyApp.COUNTRY, "").contains("\"GB\""));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        MainActivity restarted = startMain(restart);
        assertTrue(lastRequest("country=GB").contains("offset=0"));
        // After the restart, requests carry country=GB and prices come back in pounds.
        assertEquals("£70.31", ((Product) products(restarted).getItem(0)).price);
    }

    @Test
    public void inviteStartsAppInviteAndThanksOnSuccess() throws Exception {
        MainActivity activity = startMain(null);
        // The invite item starts the app-invite activity for a result.
        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.menu_invite));
        Intent invite = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.getAction());

        Intent result = new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[]{"a", "b"});
        // A RESULT_OK carrying two invitation ids shows the thank-you toast and records the screen
        // invite/2, where 2 is the number of ids.
        shadowOf(activity).receiveResult(invite, Activity.RESULT_OK, result);
        assertEquals(activity.getString(R.string.invitation_thankyou), ShadowToast.getTextOfLatestToast());
        assertEquals("Fashion Shop/invite/2", MyApp.get().getDefaultTracker().get("&cd"));
    }
}
