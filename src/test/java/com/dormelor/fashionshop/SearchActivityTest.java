/*
 * Robolectric test of the filter screen opened from the main screen's filter action. MainActivity
 * starts with category and brand extras as JSON objects and a keyword as text. The screen built
 * from the intent it starts must preselect those filters, and clearing must reset them. Searching
 * starts MainActivity again, and that load is checked through lastRequest. selected reads a
 * spinner's current item as text.
 */
package com.dormelor.fashionshop;

import static com.dormelor.fashionshop.ShopStandIn.lastRequest;
import static com.dormelor.fashionshop.ShopStandIn.products;
import static com.dormelor.fashionshop.ShopStandIn.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private static String selected(SearchActivity activity, int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItem().toString();
    }

    @Test
    public void filterScreenShowsSelectionClearsAndSearchesWithChosenFilters() throws Exception {
        // The brand is given as an id-and-name JSON object, and the spinner shows its name, Bella.
        MainActivity women = startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("category", "{\"id\":\"women\",\"name\":\"Women\"}")
                .putExtra("brand", "{\"id\":\"bella\",\"name\":\"Bella\"}")
                .putExtra("keyword", "dress"));
        women.onOptionsItemSelected(((Toolbar) women.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_filter));
        Intent open = shadowOf(women).getNextStartedActivity();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, open).setup().get();
        assertEquals("Bella", selected(activity, R.id.spinnerBrand));
        assertEquals("- All prices", selected(activity, R.id.spinnerPrice));
        assertEquals("Newest", selected(activity, R.id.spinnerOrder));

        activity.findViewById(R.id.buttonFilterClear).performClick();
        assertEquals("- All brands", selected(activity, R.id.spinnerBrand));
        assertEquals("All filters cleared", ShadowToast.getTextOfLatestToast());

        ((Spinner) activity.findViewById(R.id.spinnerBrand)).setSelection(4);
        activity.findViewById(R.id.buttonFilterSearch).performClick();
        MainActivity results = startMain(shadowOf(activity).getNextStartedActivity());
        String request = lastRequest("brand=delmar");
        assertTrue(request, request.contains("/shopProducts/women?") && request.contains("keyword=dress") && request.contains("sort=new"));
        assertEquals("Women", results.getSupportActionBar().getTitle());
        for (int i = 0; i < products(results).getCount(); i++)
            assertEquals("Delmar", ((Product) products(results).getItem(i)).brand);
        // Only two Delmar products match the keyword dress in women.
        assertEquals(2, products(results).getCount());
    }
}
