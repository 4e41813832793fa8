/*
 * Shows a paged product grid for a shop, loaded as JSON from a remote endpoint, with a navigation
 * drawer of categories, keyword search with brand suggestions, an overlay of filter spinners, a
 * country picker and a wishlist view. Almost every path (start, drawer choice, search, filter,
 * reload, scrolling) sets the selected* fields and calls loadData, which builds the query from
 * them, sends the current product count as the offset and appends the response to productAdapter.
 * The first page of each query also fills the histogram and filter adapters, and the first
 * successful response builds the category menu and country list, which later dialogs read.
 * clearResults must come before a new query, since it cancels the pending request and resets
 * paging and filters.
 */
package com.dormelor.fashionshop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.MatrixCursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Acts as its own drawer listener; onNavigationItemSelected maps category item ids back to entries
 * of categoryList.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private FloatingActionButton fab;
    private NavigationView navigationView;
    /**
     * Every category from the first response that lists them, in server order; drawer items for
     * categories use their index in this list as the menu item id.
     */
    private ArrayList<Category> categoryList = new ArrayList<>();
    private ArrayAdapter<Product> productAdapter;
    private ArrayAdapter<IdNameObj> countryAdapter;
    /**
     * Filter options keyed by kind (brand, price, retailer, discount, order), each an array of
     * id/name objects; replaced on the first page of each query and read by the spinners, the
     * special drawer entries and SearchActivity.
     */
    private JsonObject histogram;
    /**
     * Current query filters; null means the filter is not sent. clearResults nulls all of these
     * except selectedCountry, which is kept in preferences.
     */
    private IdNameObj selectedCountry, selectedBrand, selectedPrice, selectedDiscount, selectedOrder, selectedRetailer;
    /**
     * nextExists turns false once a page's size differs from the server's limit;
     * last_loading_success records whether the latest request succeeded. Both gate automatic
     * paging in the grid's getView.
     */
    private Boolean nextExists = true, last_loading_success = false;
    /**
     * Ids of categories listed directly in the drawer submenus; choosing one opens its child list
     * instead of loading products.
     */
    private ArrayList<String> categoriesFirst = new ArrayList<>();
    private CharSequence mTitle;
    private Category selectedCategory;
    /**
     * filterDialog is an overlay view in the layout, not a real dialog; tapping its background
     * hides it.
     */
    private View no_results, loading, filterDialog;
    private ArrayAdapter<IdNameObj> brandAdapter, priceAdapter, discountAdapter, orderAdapter, retailerAdapter;
    private Button button_reload;
    /**
     * categoryMainId is the root id from the response; top-level drawer sections are the
     * categories whose parentId equals it.
     */
    private String selectedKeyword, categoryMainId, notification_id;
    private InterstitialAd mInterstitialAd;
    private ProgressDialog progress;
    private MenuItem countryItem, searchItem;
    /**
     * The in-flight product request; loadData starts a new one only when this is null, done or
     * cancelled, and clearResults cancels it.
     */
    private Future<JsonObject> loadingJson;
    private SimpleCursorAdapter searchAdapter;
    /**
     * Prefix of drawer category ids that stand for a parent category with one histogram filter
     * preset; such an id splits on '#' into prefix, filter kind and option id.
     */
    static final String CATEGORY_SPECIAL = "xspecialx";
    /**
     * Pseudo-category ids: the wishlist view posts the stored wishlist with the request, and both
     * the wishlist and suggestion views hide the search and country menu items.
     */
    static final String CATEGORY_WISHLIST = "xwishlistx";
    static final String CATEGORY_SUGGEST = "xsuggestx";
    /**
     * Search suggestions: brand names from the histogram, filled when empty and cleared when the
     * category changes.
     */
    private List<String> suggestions;
    /**
     * searchField names the suggestion column shared by the cursor and the adapter;
     * lastSearchKeyword holds the trimmed text currently typed.
     */
    private String searchField = "searchField", lastSearchKeyword = "";
    private MatrixCursor matrixCursor;
    /**
     * True while the filter overlay is visible, so Back closes it before leaving the activity.
     */
    private boolean filterShown = false;
    private Spinner spinnerBrand, spinnerPrice, spinnerDiscount, spinnerOrder, spinnerRetailer;
    private static final int REQUEST_INVITE = 100;

    /**
     * Wires the views, then runs setup in a fixed order: the stored country and intent extras are
     * read before initAdapters and loadData, so the first request already uses any country,
     * category, filter or keyword passed in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        suggestions = new ArrayList<>();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterDialogShow();
            }
        });

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        filterDialog = findViewById(R.id.filter_dialog);
        filterDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterDialogHide();
            }
        });

        loading = findViewById(R.id.loading);
        no_results = findViewById(R.id.noResults);
        button_reload = (Button) findViewById(R.id.button_reload);
        button_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries after a failed page; loadData uses the current count as offset, so the
                // same page is requested again.
                loadData();
            }
        });

        int[] to = new int[]{android.R.id.text1};
        // The adapter starts with no cursor; populateSearchAdapter swaps in a fresh MatrixCursor
        // as the user types, and its searchField column is shown in text1.
        searchAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, new String[]{searchField}, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        interstitialLoad();
        countryLoad();
        extrasLoad();
        initAdapters();
        loadData();

        // isSearching chooses between an up arrow with a fixed title and the drawer toggle.
        if (isSearching()) {
            // DISPLAY "UP" BUTTON ONLY FOR SEARCH VIEW
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Search results");
        } else {
            // DRAWER TOGGLE
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();
        }

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // ANALYTICS SCREEN
        ((MyApp) getApplication()).trackPageview(getClass().getSimpleName());

        ((MyApp) getApplication()).alarmSet();
    }

    /**
     * Creates the interstitial and requests its first ad; onResume and the ad's close listener
     * request new ones after it is used.
     */
    private void interstitialLoad() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        AdRequest adRequestInterstitial = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequestInterstitial);
    }

    @Override
    public void onBackPressed() {
        // Back closes, in this order, the open drawer, then the filter overlay, and only then
        // leaves the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (filterShown) {
            filterDialogHide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests a new interstitial only when none is ready or loading, so returning to the
        // screen does not stack requests.
        if (mInterstitialAd != null && !mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }

        // DELETE PRODUCT FROM WISHLIST?
        if (selectedCategory != null && selectedCategory.id.equals(CATEGORY_WISHLIST) && MyApp.get().productLastRemoved != null && productAdapter != null) {
            // When the wishlist is shown and the app recorded a product as last removed, grid
            // entries with that product id are dropped and the marker is cleared so the removal is
            // applied once.
            for (int i = 0; i < productAdapter.getCount(); i++) {
                Product product = productAdapter.getItem(i);
                if (product.id.equals(MyApp.get().productLastRemoved.id)) {
                    productAdapter.remove(product);
                }
            }
            productAdapter.notifyDataSetChanged();
            MyApp.get().productLastRemoved = null;
        }

        // Logs app activation for the events SDK; onPause logs the matching deactivation.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a showing progress dialog before the window goes away.
        progressDialogDismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is inflated only outside search mode; countryItem and searchItem are
        // looked up in whatever the menu holds.
        if (!isSearching()) {
            getMenuInflater().inflate(R.menu.activity_main_old, menu);
        }

        countryItem = menu.findItem(R.id.action_currency);
        searchItem = menu.findItem(R.id.action_search);

        // Wishlist and suggestion views are neither searchable nor country-filtered, so both items
        // are hidden; onNavigationItemSelected repeats this check when the category changes later.
        if (selectedCategory != null && (selectedCategory.id.equals(CATEGORY_WISHLIST) || selectedCategory.id.equals(CATEGORY_SUGGEST))) {
            searchItem.setVisible(false);
            countryItem.setVisible(false);
        }

        if (searchItem != null) {
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            final EditText searchPlate = (EditText) searchView.findViewById(R.id.search_src_text);

            MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {

                    // Collapsing the search view reloads the category without a keyword, but only
                    // if a keyword was applied or text was typed; otherwise the current results
                    // stay.
                    if (selectedKeyword != null || !lastSearchKeyword.isEmpty()) {
                        clearResults();
                        loadData();
                    }
                    return true;
                }

                // While expanding the ActionView
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Appends the current category name to the search hint so the user sees which
                    // category is being searched.
                    searchPlate.setHint(getString(R.string.search) + " " + (selectedCategory == null ? "" : selectedCategory.name));
                    return true;
                }
            };

            MenuItemCompat.setOnActionExpandListener(searchItem, expandListener);

            searchPlate.setHint(getString(R.string.search));
            View searchPlateView = searchView.findViewById(R.id.search_plate);
            // Makes the search plate's background transparent so the field sits on the toolbar
            // colour.
            searchPlateView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submitted query starts a fresh result set; clearResults also drops the
                    // filters, so a keyword search runs with only category and country. Blank
                    // input becomes null so no keyword parameter is sent.
                    clearResults();
                    selectedKeyword = query.trim();
                    if (selectedKeyword.isEmpty()) {
                        selectedKeyword = null;
                    }
                    searchView.clearFocus();
                    loadData();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke only refilters the local suggestion list; no request is made
                    // until submit.
                    String s = newText.trim();
                    lastSearchKeyword = s;
                    populateSearchAdapter(s);
                    return false;
                }
            });

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            searchView.setSuggestionsAdapter(searchAdapter);
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning true consumes selection events such as keyboard highlighting, so
                    // highlighting a suggestion neither fills nor submits it.
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    if (matrixCursor != null) {

                        // Column 1 is the suggestion text; column 0 holds its index in
                        // suggestions, used as the row id.
                        matrixCursor.moveToPosition(position);
                        String query = matrixCursor.getString(1);

                        clearResults();
                        selectedKeyword = query;
                        // Writes the chosen suggestion into the field so it shows what was
                        // searched; the empty check mirrors the submit path.
                        searchPlate.setText(selectedKeyword);
                        if (selectedKeyword.isEmpty()) {
                            selectedKeyword = null;
                        }
                        searchView.clearFocus();
                        loadData();
                    }
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful invitation results are handled; the number of invitations sent is
        // tracked as a page view.
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == RESULT_OK) {
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                Toast.makeText(this, getString(R.string.invitation_thankyou), Toast.LENGTH_LONG).show();
                ((MyApp) getApplication()).trackPageview("invite/" + ids.length);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Currency opens the country picker and filter opens SearchActivity with the current
        // state; any other item goes to the default handling.
        switch (item.getItemId()) {
            case R.id.action_currency:
                currencySelectDialog();
                break;
            case R.id.action_filter:
                actionSearchClick();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Drawer navigation has two levels: groups 0 and 1 show the top sections, while group 2 is
        // shown and group 3 holds the children of one section at the second level; menu_back
        // returns to the first level.
        final Menu menu = navigationView.getMenu();

        if (item.getItemId() == R.id.menu_back) {

            findViewById(R.id.nav_view_header).setVisibility(View.VISIBLE);
            menu.setGroupVisible(R.id.menu_group0, true);
            menu.setGroupVisible(R.id.menu_group1, true);
            menu.setGroupVisible(R.id.menu_group2, false);
            menu.setGroupVisible(R.id.menu_group3, false);

        } else if (item.getItemId() == R.id.menu_alarm_trigger) {

            // Starts the alarm service directly, so its work can be run on demand from the menu.
            Intent service = new Intent(this, AlarmWakefulService.class);
            startService(service);

        } else if (item.getItemId() == R.id.menu_invite) {

            Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                    .setMessage(getString(R.string.invitation_message))
                    .setCallToActionText(getString(R.string.invitation_cta))
                    .build();
            startActivityForResult(intent, REQUEST_INVITE);

        } else if (item.getItemId() == R.id.menu_wishlist) {

            // The wishlist is a pseudo-category built locally; loadData posts the stored wishlist
            // for it.
            selectedCategory = new Category();
            selectedCategory.id = CATEGORY_WISHLIST;
            selectedCategory.name = getString(R.string.wishlist);
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            setTitle(selectedCategory.name);
            // Clearing suggestions lets the next first page refill them from its own histogram.
            suggestions.clear();
            clearResults();
            loadData();

        } else {

            // Remaining items are categories whose menu id is their index in categoryList, as set
            // when the drawer was built.
            Category categoryClicked = categoryList.get(item.getItemId());

            if (categoryClicked.id.startsWith(CATEGORY_SPECIAL)) {

                // For example an id 'xspecialx#brand#7' splits into [xspecialx, brand, 7]: the
                // histogram's brand options are then searched for the option with id 7.
                String[] idParts = categoryClicked.id.split("#");
                Category parentCategory = null;
                // Finds the parent category by id; if several match, the last one wins.
                for (int i = 0; i < categoryList.size(); i++) {
                    Category category = categoryList.get(i);
                    if (category.id.equals(categoryClicked.parentId)) {
                        parentCategory = category;
                    }
                }

                // Needs the histogram from an earlier load, an entry for this filter kind and a
                // known parent; without them the item is not handled.
                if (histogram != null && histogram.get(idParts[1]) != null && parentCategory != null) {

                    // A Gson round trip copies the parent, so appending the filter name to the
                    // title below leaves the entry in categoryList unchanged.
                    selectedCategory = new Gson().fromJson(new Gson().toJson(parentCategory), Category.class);
                    ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                    suggestions.clear();
                    // clearResults runs before the preset is applied, since it resets every
                    // filter.
                    clearResults();

                    JsonArray jsonArray = histogram.get(idParts[1]).getAsJsonArray();
                    for (int i = 0; i < jsonArray.size(); i++) {

                        IdNameObj object = new IdNameObj();
                        JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                        object.id = jsonObject.get("id").getAsString();
                        object.name = jsonObject.get("name").getAsString();

                        // Only the option whose id matches is applied, and its name extends the
                        // title, e.g. parent 'Shoes' and option name 'Sale' give 'Shoes: Sale'.
                        if (object.id.equals(idParts[2])) {
                            if (idParts[1].equals("brand")) selectedBrand = object;
                            if (idParts[1].equals("price")) selectedPrice = object;
                            if (idParts[1].equals("discount")) selectedDiscount = object;
                            if (idParts[1].equals("retailer")) selectedRetailer = object;
                            selectedCategory.name += ": " + object.name;
                            break;
                        }
                    }
                    setTitle(selectedCategory.name);
                    loadData();

                } else {
                    // Returning false leaves the item unselected in the drawer.
                    return false;
                }

            } else if (item.getGroupId() == R.id.menu_group3) {

                // Second-level items load their category directly.
                selectedCategory = categoryClicked;
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                setTitle(selectedCategory.name);
                suggestions.clear();
                clearResults();
                loadData();

            } else if (categoriesFirst.contains(categoryClicked.id)) {

                // A top-level item opens its second level: the header and first-level groups hide
                // and group 3 is rebuilt from scratch.
                if (findViewById(R.id.nav_view_header) != null) {
                    findViewById(R.id.nav_view_header).setVisibility(View.GONE);
                }
                menu.setGroupVisible(R.id.menu_group0, false);
                menu.setGroupVisible(R.id.menu_group1, false);
                menu.setGroupVisible(R.id.menu_group2, true);
                menu.removeGroup(R.id.menu_group3);

                // Rebuilds group 3 with an 'All' entry for the clicked category plus each direct
                // child, each using its categoryList index as item id so a later click resolves at
                // the lookup above.
                for (int i = 0; i < categoryList.size(); i++) {
                    Category category = categoryList.get(i);

                    if (category.id.equals(categoryClicked.id)) {
                        menu.add(R.id.menu_group3, i, 0, "All " + category.name);
                    }
                    if (category.parentId.equals(categoryClicked.id)) {
                        menu.add(R.id.menu_group3, i, 0, category.name);
                    }
                }
            }
        }

        // Applies the same visibility rule as onCreateOptionsMenu, since the menu may already
        // exist when the category changes.
        if (selectedCategory != null && (selectedCategory.id.equals(CATEGORY_WISHLIST) || selectedCategory.id.equals(CATEGORY_SUGGEST))) {
            if (searchItem != null) searchItem.setVisible(false);
            if (countryItem != null) countryItem.setVisible(false);
        } else {
            if (searchItem != null) searchItem.setVisible(true);
            if (countryItem != null) countryItem.setVisible(true);
        }

        return true;
    }

    /**
     * Resets state for a new query: cancels the pending request (its callback then returns on the
     * cancellation), empties the grid, re-enables paging and drops every filter, the keyword and
     * the notification id. selectedCountry and selectedCategory are kept; callers that want the
     * keyword must save and restore it.
     */
    private void clearResults() {
        if (loadingJson != null) loadingJson.cancel();
        productAdapter.clear();
        nextExists = true;
        selectedBrand = null;
        selectedPrice = null;
        selectedRetailer = null;
        selectedDiscount = null;
        selectedOrder = null;
        selectedKeyword = null;
        notification_id = null;
    }

    private void populateSearchAdapter(String query) {

        // A new cursor is built for each keystroke and handed to the adapter, whose changeCursor
        // closes the previous one.
        matrixCursor = new MatrixCursor(new String[]{BaseColumns._ID, searchField});

        for (int i = 0; i < suggestions.size(); i++) {
            String suggestion = suggestions.get(i);

            // Short queries match at the start, longer ones anywhere: 'ad' matches only names
            // starting with 'ad', while the four-letter 'idas' matches any name containing it.
            // Matching ignores case.
            if (query.length() > 3) {
                if (suggestion.toLowerCase().contains(query.toLowerCase())) {
                    matrixCursor.addRow(new Object[]{i, suggestion});
                }
            } else {
                if (suggestion.toLowerCase().startsWith(query.toLowerCase())) {
                    matrixCursor.addRow(new Object[]{i, suggestion});
                }
            }
        }

        searchAdapter.changeCursor(matrixCursor);
    }

    /**
     * Reads launch extras, each in its own try so a missing bundle, missing key or bad JSON leaves
     * only that field unchanged. Category and filters arrive as JSON strings, keyword and
     * notification id as plain strings.
     */
    private void extrasLoad() {

        try {
            selectedCategory = new Gson().fromJson(getIntent().getExtras().getString("category"), Category.class);
        } catch (Exception ignore) {
        }
        try {
            selectedBrand = new Gson().fromJson(getIntent().getExtras().getString("brand"), IdNameObj.class);
        } catch (Exception ignore) {
        }
        try {
            selectedPrice = new Gson().fromJson(getIntent().getExtras().getString("price"), IdNameObj.class);
        } catch (Exception ignore) {
        }
        try {
            selectedRetailer = new Gson().fromJson(getIntent().getExtras().getString("retailer"), IdNameObj.class);
        } catch (Exception ignore) {
        }
        try {
            selectedDiscount = new Gson().fromJson(getIntent().getExtras().getString("discount"), IdNameObj.class);
        } catch (Exception ignore) {
        }
        try {
            selectedOrder = new Gson().fromJson(getIntent().getExtras().getString("order"), IdNameObj.class);
        } catch (Exception ignore) {
        }
        try {
            selectedKeyword = getIntent().getExtras().getString("keyword");
        } catch (Exception ignore) {
        }
        try {
            notification_id = getIntent().getExtras().getString("notification");
        } catch (Exception ignore) {
        }
    }

    @SuppressWarnings("UnusedParameters")
    private void actionSearchClick() {
        // Without a selected category the retry dialog is offered instead of the filter screen.
        if (selectedCategory == null) {
            loadDataErrorDialog();
        } else {
            Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
            // Passes the histogram and current selection as JSON strings; null filters and a null
            // keyword are left out of the intent.
            intent.putExtra("histogram", histogram.toString());
            intent.putExtra("selectedCategory", new Gson().toJson(selectedCategory));
            if (selectedBrand != null) {
                intent.putExtra("selectedBrand", selectedBrand.toJson().toString());
            }
            if (selectedPrice != null) {
                intent.putExtra("selectedPrice", selectedPrice.toJson().toString());
            }
            if (selectedRetailer != null) {
                intent.putExtra("selectedRetailer", selectedRetailer.toJson().toString());
            }
            if (selectedDiscount != null) {
                intent.putExtra("selectedDiscount", selectedDiscount.toJson().toString());
            }
            if (selectedOrder != null) {
                intent.putExtra("selectedOrder", selectedOrder.toJson().toString());
            }
            if (selectedKeyword != null) {
                intent.putExtra("selectedKeyword", selectedKeyword);
            }
            startActivity(intent);
        }
    }

    private boolean isSearching() {
        return false;
    }

    private void filterTextSet() {

        String filterText = "";

        if (selectedBrand != null) {
            filterText += " '" + selectedBrand.name + "' ";
        }
        if (selectedRetailer != null) {
            filterText += " at " + selectedRetailer.name;
        }
        if (selectedPrice != null) {
            filterText += " priced " + selectedPrice.name;
        }
        if (selectedDiscount != null) {
            filterText += " with discount " + selectedDiscount.name;
        }
        if (selectedKeyword != null && !selectedKeyword.isEmpty()) {
            if (!filterText.equals("")) {
                filterText += " and";
            }
            filterText += " keyword '" + selectedKeyword + "'";
        }

        if (!filterText.equals("")) {
            String text = "Search results:" + filterText;
        }
    }

    private void initAdapters() {

        // Grid adapter with custom rows; the resource id 0 is not used because getView inflates
        // its own layout.
        productAdapter = new ArrayAdapter<Product>(this, 0) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Reuses recycled rows and inflates fragment_product only when none is given.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.fragment_product, null);
                }

                // Infinite scroll: binding the last row requests the next page when more than 10
                // items are shown, more pages exist and the last load succeeded. loadData ignores
                // the call while a request is in flight, so repeated binds do not start duplicate
                // requests; after a failure the reload button takes over.
                if (nextExists && productAdapter.getCount() > 10 && position >= getCount() - 1 && last_loading_success) {
                    loadData();
                }

                Product product = getItem(position);

                ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
                // Ion loads the product image into the view and shows the loading drawable until
                // it arrives.
                Ion.with(imageView)
                        .placeholder(R.drawable.ic_loading)
                        .load(product.image)
                ;

                TextView textViewTitle = (TextView) convertView.findViewById(R.id.product_title);
                textViewTitle.setText(product.title);

                TextView textViewBrand = (TextView) convertView.findViewById(R.id.product_brand);
                textViewBrand.setText(product.brand);

                TextView textViewPrice = (TextView) convertView.findViewById(R.id.product_price);
                TextView textViewPriceOrig = (TextView) convertView.findViewById(R.id.product_priceOrig);
                // Cleared first because rows are recycled; otherwise a previous row's
                // struck-through price could remain visible.
                textViewPriceOrig.setText("");
                if (product.price != null) {
                    // With a non-empty sale price, the sale price is shown and the regular one is
                    // struck through; otherwise only the regular price shows.
                    if (product.price_sale != null && !product.price_sale.isEmpty()) {
                        textViewPrice.setText(product.price_sale);
                        textViewPriceOrig.setText(product.price);
                        textViewPriceOrig.setPaintFlags(textViewPriceOrig.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        textViewPrice.setText(product.price);
                    }
                }

                return convertView;
            }
        };

        GridView listProducts = (GridView) findViewById(R.id.list_products);
        listProducts.setAdapter(productAdapter);
        listProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                final Product product = productAdapter.getItem(position);
                final Intent intent = new Intent(getApplicationContext(), ProductActivity.class);
                intent.putExtra("product", product.toJson().toString());
                ((MyApp) getApplication()).clickCount++;
                // Counts clicks app-wide; clicks 1, 4, 7 and so on (count % 3 == 1) show a ready
                // interstitial first, e.g. count 4 gives 4 % 3 = 1.
                if (((MyApp) getApplication()).clickCount % 3 == 1 && mInterstitialAd.isLoaded()) {
                    // The product opens only after the ad closes, and a new ad is requested then
                    // for the next turn; with no ad ready the product opens at once.
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            AdRequest adRequest = new AdRequest.Builder().build();
                            mInterstitialAd.loadAd(adRequest);
                            startActivity(intent);
                        }
                    });
                    mInterstitialAd.show();
                } else {
                    startActivity(intent);
                }
            }
        });

        // Filled from the first response's country list and shown by the country picker.
        countryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    }

    private void loadData() {

        // Only one request at a time: a call while one is pending does nothing.
        if (loadingJson == null || loadingJson.isDone() || loadingJson.isCancelled()) {

            // The number already shown is the paging offset; 0 marks the first page of a query,
            // which also refreshes the histogram and filter adapters.
            final int productCount = productAdapter.getCount();

            button_reload.setVisibility(View.GONE);
            no_results.setVisibility(View.GONE);
            // Before any category is known a blocking progress dialog is used, afterwards the
            // inline loading view; the filter button hides only for a first page.
            if (selectedCategory == null) progressDialogShow();
            if (selectedCategory != null) loading.setVisibility(View.VISIBLE);
            if (productCount == 0) fab.setVisibility(View.GONE);

            String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // debug
            if (uid != null && uid.equals("fdb3dc6e4d4316f6")) {
                // Shows the alarm trigger menu item only on the device whose ANDROID_ID equals the
                // fixed value.
                navigationView.getMenu().findItem(R.id.menu_alarm_trigger).setVisible(true);
            }

            // The version code is sent as v; it stays 0 if the package info cannot be read.
            int version = 0;
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException ignore) {
            }

            // Builds the query, e.g. with version 12, offset 20 and brand id 5:
            // '?v=12&uid=...&offset=20&brand=5'. Only non-null filters are added; ids go in as
            // they are, while the keyword is URL-encoded as UTF-8.
            String params = "?v=" + version + "&uid=" + uid + "&offset=" + productCount;
            if (selectedCountry != null) params += "&country=" + selectedCountry.id;
            if (selectedOrder != null) params += "&sort=" + selectedOrder.id;
            if (selectedBrand != null) params += "&brand=" + selectedBrand.id;
            if (selectedPrice != null) params += "&price=" + selectedPrice.id;
            if (selectedRetailer != null) params += "&retailer=" + selectedRetailer.id;
            if (selectedDiscount != null) params += "&discount=" + selectedDiscount.id;
            // The system locale is sent only when no country is chosen, so the server can suggest
            // one, which the callback then adopts and stores.
            if (selectedCountry == null)
                params += "&locale=" + Resources.getSystem().getConfiguration().locale;
            if (notification_id != null) params += "&notification_id=" + notification_id;

            try {
                if (selectedKeyword != null) {
                    params += "&keyword=" + URLEncoder.encode(selectedKeyword, "UTF-8");
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            ((MyApp) getApplication()).trackPageview("load/" + (selectedCountry == null ? "no" : selectedCountry.id) + "/" + (selectedCategory == null ? "" : selectedCategory.id) + "/" + productCount);

            // The category id forms the last path segment; before a category is known that segment
            // is empty.
            String url = "http://shop.example/shopProducts/" + (selectedCategory == null ? "" : selectedCategory.id) + params;
            JsonArray wishlist = new JsonArray();

            // Only the wishlist view posts the stored wishlist; other views post an empty JSON
            // array.
            if (selectedCategory != null && selectedCategory.id.equals(CATEGORY_WISHLIST)) {
                wishlist = MyApp.get().wishlistGet();
            }

            loadingJson = Ion.with(this)
                    .load(url)
                    .setBodyParameter("wishlist", wishlist.toString())
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // Requests cancelled by clearResults return here without touching
                            // views or state, so a stale page is never added to a new query.
                            if (e instanceof CancellationException) return;

                            if (selectedCategory == null) {
                                progressDialogDismiss();
                            } else {
                                loading.setVisibility(View.GONE);
                            }

                            // On failure, a load with no category yet gets a blocking retry
                            // dialog; otherwise a toast, plus the reload button when some products
                            // are already shown.
                            if (e != null) {
                                last_loading_success = false;
                                if (selectedCategory == null) {
                                    loadDataErrorDialog();
                                } else {
                                    if (productCount > 0) {
                                        button_reload.setVisibility(View.VISIBLE);
                                    }
                                    Toast.makeText(MainActivity.this, getString(R.string.error_loading_message), Toast.LENGTH_SHORT).show();
                                }

                            } else {

                                Log.d("SHOP", result.get("time").toString());

                                last_loading_success = true;

                                // The filter button returns unless the view is the wishlist or
                                // suggestions.
                                if (!(selectedCategory != null && (selectedCategory.id.equals(CATEGORY_WISHLIST) || selectedCategory.id.equals(CATEGORY_SUGGEST)))) {
                                    fab.setVisibility(View.VISIBLE);
                                }

                                categoryMainId = result.get("category_main").getAsString();
                                JsonArray products = result.get("products").getAsJsonArray();
                                for (int i = 0; i < products.size(); i++) {
                                    Product product = new Gson().fromJson(products.get(i), Product.class);
                                    // Entries that Gson maps to null are skipped.
                                    if (product != null) {
                                        productAdapter.add(product);
                                    }
                                }

                                // A page whose size differs from the server's limit is the last
                                // one: limit 20 with 7 products sets nextExists to false. Without
                                // a limit field paging continues.
                                if (result.get("limit") != null) {
                                    int limit = result.get("limit").getAsInt();
                                    if (limit != products.size()) {
                                        nextExists = false;
                                    }
                                }

                                // The server's country is adopted and stored only when none was
                                // chosen; otherwise an unknown locale is tracked.
                                if (selectedCountry == null) {
                                    if (result.get("country") != null) {
                                        selectedCountry = new Gson().fromJson(result.get("country"), IdNameObj.class);
                                        countrySet();
                                    } else {
                                        ((MyApp) getApplication()).trackPageview("unknownlocale/" + Resources.getSystem().getConfiguration().locale);
                                    }
                                }

                                // Only the first page of a query reads the filter data; adapters
                                // are recreated so options from the previous query do not remain.
                                if (productCount == 0) {
                                    histogram = result.get("histogram").getAsJsonObject();

                                    brandAdapter = new ArrayAdapter<>(MainActivity.this, R.layout.dialog_spinner_item);
                                    priceAdapter = new ArrayAdapter<>(MainActivity.this, R.layout.dialog_spinner_item);
                                    retailerAdapter = new ArrayAdapter<>(MainActivity.this, R.layout.dialog_spinner_item);
                                    discountAdapter = new ArrayAdapter<>(MainActivity.this, R.layout.dialog_spinner_item);
                                    orderAdapter = new ArrayAdapter<>(MainActivity.this, R.layout.dialog_spinner_item);

                                    filterSpinnerInit(brandAdapter, "brand", "- All brands");
                                    filterSpinnerInit(priceAdapter, "price", "- All prices");
                                    filterSpinnerInit(retailerAdapter, "retailer", "- All shops");
                                    filterSpinnerInit(discountAdapter, "discount", "- All items in store");
                                    // Sort order gets no 'all' entry, so its first option is
                                    // preselected in the spinner.
                                    filterSpinnerInit(orderAdapter, "order", null);

                                    // Suggestions are filled from brand names only when empty,
                                    // that is after start or a category change.
                                    if (suggestions.size() == 0) {
                                        JsonArray jsonArray = histogram.get("brand").getAsJsonArray();
                                        for (int i = 0; i < jsonArray.size(); i++) {
                                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                                            suggestions.add(jsonObject.get("name").getAsString());
                                        }
                                    }
                                }

                                final Menu menu = navigationView.getMenu();
                                SubMenu submenu = null;
                                String parentId = "";

                                // The drawer is built once, from the first response that lists
                                // categories. Children of the root become section headers in group
                                // 1; children of the latest header become items with their list
                                // index as id and are recorded in categoriesFirst, so each header
                                // must arrive before its children.
                                if (categoryList.size() == 0) {
                                    JsonArray jsonArray = result.getAsJsonArray("categories");

                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        Category category = new Gson().fromJson(jsonArray.get(i), Category.class);
                                        categoryList.add(category);

                                        if (category.parentId.equals(categoryMainId)) {
                                            submenu = menu.addSubMenu(R.id.menu_group1, 0, 0, category.name);
                                            parentId = category.id;
                                        } else if (category.parentId.equals(parentId)) {
                                            submenu.add(0, categoryList.size() - 1, 0, category.name);
                                            categoriesFirst.add(category.id);
                                        }

                                        // With no category chosen yet, the first listed one
                                        // becomes selected; later loads then use its id in the
                                        // path.
                                        if (selectedCategory == null) {
                                            selectedCategory = category;
                                        }
                                    }
                                }

                                // The country list is filled once.
                                if (countryAdapter.getCount() == 0) {
                                    JsonArray jsonArray = result.getAsJsonArray("countries");

                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        IdNameObj country = new Gson().fromJson(jsonArray.get(i), IdNameObj.class);
                                        countryAdapter.add(country);
                                    }
                                }

                                if (selectedCategory != null && !isSearching()) {
                                    setTitle(selectedCategory.name);
                                }

                                productAdapter.notifyDataSetChanged();

                                // An empty grid after loading shows the no-results view.
                                if (productAdapter.getCount() == 0) {
                                    no_results.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The progress dialog carries a retry button that dismisses it and calls loadData again.
     */
    private void progressDialogShow() {
        progress = ProgressDialog.show(MainActivity.this, null, "loading", false);
        progress.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progress.dismiss();
                loadData();
            }
        });
    }

    /**
     * Dismisses only a dialog that exists and is showing, so onDestroy and the load callback can
     * both call it.
     */
    private void progressDialogDismiss() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Non-cancelable, so the only way out of this dialog is to retry the load.
     */
    private void loadDataErrorDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_loading_message)
                .setCancelable(false)
                .setPositiveButton(R.string.try_again,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                loadData();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Relaunches a fresh instance so all state is rebuilt with the newly stored country.
     */
    @SuppressWarnings("UnusedParameters")
    public void restartActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overridden so titles go to the support action bar and are remembered in mTitle.
        mTitle = title;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
        }
    }

    private void countryLoad() {
        SharedPreferences settings = getSharedPreferences("", MODE_PRIVATE);
        // Reads back the country JSON written by countrySet from private preferences.
        selectedCountry = new Gson().fromJson(settings.getString(MyApp.COUNTRY, ""), IdNameObj.class);
    }

    private void countrySet() {
        SharedPreferences settings = getSharedPreferences("", MODE_PRIVATE);
        // apply writes asynchronously; the value is read back by countryLoad on the next start.
        settings.edit().putString(MyApp.COUNTRY, new Gson().toJson(selectedCountry)).apply();
    }

    private void currencySelectDialog() {
        // The country list needs a known category; otherwise a retry is offered.
        if (selectedCategory == null) {
            loadDataErrorDialog();
        } else {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
            builderSingle.setTitle("Select country & currency");
            builderSingle.setNegativeButton("cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builderSingle.setAdapter(countryAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing a country stores it and restarts, so every list reloads for that
                    // country and currency.
                    selectedCountry = countryAdapter.getItem(which);
                    countrySet();
                    restartActivity();
                }
            });
            builderSingle.show();
        }
    }

    private void filterDialogShow() {
        // Spinners are rebound on each show so they reflect the current filters and the latest
        // histogram.
        filterShown = true;
        fab.setVisibility(View.GONE);
        initSpinners(filterDialog);
        filterDialog.setVisibility(View.VISIBLE);
    }

    private void filterDialogHide() {
        filterShown = false;
        filterDialog.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
        // Drops the spinner references; initSpinners finds them again on the next show.
        spinnerBrand = null;
        spinnerPrice = null;
        spinnerRetailer = null;
        spinnerDiscount = null;
        spinnerOrder = null;
    }

    private void initSpinners(final View dialog) {

        spinnerBrand = (Spinner) dialog.findViewById(R.id.spinnerBrand);
        spinnerBrand.setAdapter(brandAdapter);
        if (selectedBrand != null) {
            // getPosition looks up the current selection in the adapter so the spinner opens on
            // it.
            spinnerBrand.setSelection(brandAdapter.getPosition(selectedBrand));
        }

        spinnerPrice = (Spinner) dialog.findViewById(R.id.spinnerPrice);
        spinnerPrice.setAdapter(priceAdapter);
        if (selectedPrice != null) {
            spinnerPrice.setSelection(priceAdapter.getPosition(selectedPrice));
        }

        spinnerRetailer = (Spinner) dialog.findViewById(R.id.spinnerRetailer);
        spinnerRetailer.setAdapter(retailerAdapter);
        if (selectedRetailer != null) {
            spinnerRetailer.setSelection(retailerAdapter.getPosition(selectedRetailer));
        }

        spinnerDiscount = (Spinner) dialog.findViewById(R.id.spinnerDiscount);
        spinnerDiscount.setAdapter(discountAdapter);
        if (selectedDiscount != null) {
            spinnerDiscount.setSelection(discountAdapter.getPosition(selectedDiscount));
        }

        spinnerOrder = (Spinner) dialog.findViewById(R.id.spinnerOrder);
        spinnerOrder.setAdapter(orderAdapter);
        if (selectedOrder != null) {
            spinnerOrder.setSelection(orderAdapter.getPosition(selectedOrder));
        }

        dialog.findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset keeps the keyword and drops all filters: clearResults would null the
                // keyword too, so it is saved and put back.
                String keyword = selectedKeyword;
                clearResults();
                selectedKeyword = keyword;
                filterShown = false;
                dialog.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);
                loadData();
            }
        });

        dialog.findViewById(R.id.button_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = selectedKeyword;
                clearResults();
                selectedKeyword = keyword;
                // Reads each spinner; the 'all' entries have an empty id and are turned back into
                // null below, so they add no query parameter.
                selectedBrand = (IdNameObj) spinnerBrand.getSelectedItem();
                selectedPrice = (IdNameObj) spinnerPrice.getSelectedItem();
                selectedRetailer = (IdNameObj) spinnerRetailer.getSelectedItem();
                selectedDiscount = (IdNameObj) spinnerDiscount.getSelectedItem();
                selectedOrder = (IdNameObj) spinnerOrder.getSelectedItem();

                if (selectedBrand != null && selectedBrand.id.equals("")) {
                    selectedBrand = null;
                }
                if (selectedPrice != null && selectedPrice.id.equals("")) {
                    selectedPrice = null;
                }
                if (selectedRetailer != null && selectedRetailer.id.equals("")) {
                    selectedRetailer = null;
                }
                if (selectedDiscount != null && selectedDiscount.id.equals("")) {
                    selectedDiscount = null;
                }
                if (selectedOrder != null && selectedOrder.id.equals("")) {
                    selectedOrder = null;
                }

                // Hides the overlay directly rather than through filterDialogHide, so the spinner
                // fields keep their references.
                filterShown = false;
                dialog.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);
                loadData();
            }
        });
    }

    /**
     * Fills a spinner adapter from histogram[jsonKey], so histogram must already be set. A
     * non-null defaultValue adds a leading 'all' entry with an empty id, which the filter button
     * treats as no filter.
     */
    private void filterSpinnerInit(ArrayAdapter<IdNameObj> spinnerAdapter, String jsonKey, String defaultValue) {

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        IdNameObj objectDefault = new IdNameObj();
        objectDefault.id = "";
        if (defaultValue != null) {
            objectDefault.name = defaultValue;
            spinnerAdapter.add(objectDefault);
        }

        JsonArray jsonArray = histogram.get(jsonKey).getAsJsonArray();
        for (int i = 0; i < jsonArray.size(); i++) {
            IdNameObj object = new IdNameObj();
            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
            object.id = jsonObject.get("id").getAsString();
            object.name = jsonObject.get("name").getAsString();
            spinnerAdapter.add(object);
        }
    }
}
