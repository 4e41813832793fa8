/*
 * Robolectric tests of the product detail screen. openFirstProduct starts the main screen, taps
 * the first grid item and builds ProductActivity from the intent that tap started, so each test
 * gets product p101 as the list passes it. The tests check the shown details and the photo dialog,
 * and the buy, wishlist and share menu actions. They also check the histories and wishlist stored
 * in shared preferences and the requests found through lastRequest.
 */
package com.dormelor.fashionshop;

import static com.dormelor.fashionshop.ShopStandIn.lastRequest;
import static com.dormelor.fashionshop.ShopStandIn.products;
import static com.dormelor.fashionshop.ShopStandIn.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    /** Taps the first product of the main screen's grid and opens the screen it starts. */
    private static ProductActivity openFirstProduct() throws Exception {
        MainActivity main = startMain(null);
        GridView grid = (GridView) main.findViewById(R.id.list_products);
        // performItemClick needs a view for the position, so the adapter's view for item 0, with
        // the grid as parent, serves as the tapped cell.
        grid.performItemClick(products(main).getView(0, null, grid), 0, 0);
        // The tap must start ProductActivity; the recorded intent is used to build it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
    }

    private static String text(ProductActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedProductShowsDetailsPhotosAndIsAddedToViewHistory() throws Exception {
        ProductActivity activity = openFirstProduct();
        assertEquals("Floral maxi dress", text(activity, R.id.product_view_title));
        // The subtitle joins brand and store with ' at '; the plain product below, which has no
        // store, shows only the brand.
        assertEquals("Acme at Boutique One", text(activity, R.id.product_view_subtitle));
        assertEquals("S, M, L", text(activity, R.id.product_view_sizes));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.product_view_sizes_text).getVisibility());
        String description = text(activity, R.id.product_view_description);
        assertTrue(description, description.startsWith("A light summer dress.") && description.contains("Cotton") && description.contains("Pick your size"));
        // Detail prices drop whole cents ($59, not the grid's $59.00). With a sale, the sale price
        // and the struck-through original are shown and the plain price is hidden.
        assertEquals("$59", text(activity, R.id.product_view_priceDisc));
        TextView orig = (TextView) activity.findViewById(R.id.product_view_priceOrig);
        assertEquals("$89", orig.getText().toString());
        assertTrue((orig.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.GONE, activity.findViewById(R.id.product_view_price).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.product_view_image4).getVisibility());

        // Tapping a photo opens it full size in a dialog, which a tap on the image closes.
        activity.findViewById(R.id.product_view_image2).performClick();
        AlertDialog photo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(photo.isShowing());
        photo.findViewById(R.id.fullimage).performClick();
        assertFalse(photo.isShowing());

        SharedPreferences prefs = activity.getSharedPreferences("", 0);
        // Opening the screen adds the product to the view history.
        assertTrue(prefs.getString(MyApp.HISTORY_VIEW, "").contains("\"id\":\"p101\""));
        assertEquals("Fashion Shop/productView/p101", MyApp.get().getDefaultTracker().get("&cd"));
        assertEquals(activity.getString(R.string.banner_ad_unit_id), ((AdView) activity.findViewById(R.id.adView)).getAdUnitId());

        // A minimal product JSON with no store or sale fields must still open the screen.
        Intent plain = new Intent().putExtra("product", "{\"id\":\"p9\",\"title\":\"Plain tee\",\"brand\":\"Acme\",\"price\":\"$9\"}");
        assertEquals("Acme", text(Robolectric.buildActivity(ProductActivity.class, plain).setup().get(), R.id.product_view_subtitle));
    }

    @Test
    public void buyOpensTheProductUrlAndIsAddedToClickHistory() throws Exception {
        ProductActivity activity = openFirstProduct();
        // Buy starts an ACTION_VIEW intent for the product's link and adds the product to the
        // click history.
        shadowOf(activity).clickMenuItem(R.id.action_buy);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://shop.example/go/p101", browser.getDataString());
        assertTrue(activity.getSharedPreferences("", 0).getString(MyApp.HISTORY_CLICK, "").contains("\"id\":\"p101\""));
    }

    @Test
    public void wishlistAddAndRemoveStorePostToastAndSwapMenuItems() throws Exception {
        ProductActivity activity = openFirstProduct();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // p101 is not on the wishlist, so only action_unfavourite shows; each tap swaps the two
        // items.
        assertFalse(menu.findItem(R.id.action_favourite).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_unfavourite);
        assertEquals("Added to wishlist", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.findItem(R.id.action_favourite).isVisible());
        assertFalse(menu.findItem(R.id.action_unfavourite).isVisible());
        assertTrue(activity.getSharedPreferences("", 0).getString(MyApp.WISHLIST, "").contains("\"id\":\"p101\""));
        // Adding also posts the product to /shopProductAdd with a uid. Removing posts it to
        // /shopProductRemove and leaves an empty JSON array stored.
        assertTrue(lastRequest("/shopProductAdd?uid=").contains("\"id\":\"p101\""));

        shadowOf(activity).clickMenuItem(R.id.action_favourite);
        assertEquals("Removed from wishlist", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.findItem(R.id.action_unfavourite).isVisible());
        assertEquals("[]", activity.getSharedPreferences("", 0).getString(MyApp.WISHLIST, ""));
        assertTrue(lastRequest("/shopProductRemove?uid=").contains("\"id\":\"p101\""));
    }

    @Test
    public void shareSendsTitlePriceAndLinkThroughTheChooser() throws Exception {
        ProductActivity activity = openFirstProduct();
        // Share starts a chooser whose inner intent carries the title, the sale price and a share
        // link built from the id.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Floral maxi dress ($59). http://www.share.example/shop/p/p101/app", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
