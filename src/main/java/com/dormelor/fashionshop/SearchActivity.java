/*
 * Shows a filter screen with five dropdowns (brand, price, retailer, discount, order) filled from
 * a JSON histogram in the launching intent, preselects the entries the caller had chosen, and on
 * search launches MainActivity with the chosen filters as JSON-string extras. onCreate runs
 * extrasLoad before loading the histogram, because the selected* fields it fills are what each
 * dropdown is matched against. It runs initSpinners before loading too, because loading writes
 * into the adapters. The selected* fields are shared: first set from the intent, then overwritten
 * from the spinners when search is pressed.
 */
package com.dormelor.fashionshop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    /**
     * Each adapter holds IdNameObj entries and is bound to the spinner of the same filter in
     * initSpinners.
     */
    private ArrayAdapter<IdNameObj> brandAdapter;
    private ArrayAdapter<IdNameObj> priceAdapter;
    private ArrayAdapter<IdNameObj> retailerAdapter;
    private ArrayAdapter<IdNameObj> discountAdapter;
    private ArrayAdapter<IdNameObj> orderAdapter;

    private Spinner spinnerBrand;
    private Spinner spinnerPrice;
    private Spinner spinnerRetailer;
    private Spinner spinnerDiscount;
    private Spinner spinnerOrder;


    /**
     * Category comes only from the intent and no spinner changes it; the other selected* fields
     * start from the intent and are replaced by spinner choices in startMainActivity.
     */
    private IdNameObj selectedCategory;
    private IdNameObj selectedBrand;
    private IdNameObj selectedPrice;
    private IdNameObj selectedRetailer;
    private IdNameObj selectedDiscount;
    private IdNameObj selectedOrder;
    private String selectedKeyword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        extrasLoad();
        initSpinners();
        try {
            // One parse of the histogram feeds all five spinners; if the text fails to parse, no
            // spinner gets entries and the error is only printed.
            JSONObject histogram = new JSONObject(getIntent().getExtras().getString("histogram"));
            loadHistogramItem(histogram, brandAdapter, "brand", spinnerBrand, selectedBrand, "- All brands");
            loadHistogramItem(histogram, priceAdapter, "price", spinnerPrice, selectedPrice, "- All prices");
            loadHistogramItem(histogram, retailerAdapter, "retailer", spinnerRetailer, selectedRetailer, "- All shops");
            loadHistogramItem(histogram, discountAdapter, "discount", spinnerDiscount, selectedDiscount, "- All items in store");
            // Order gets a null label and so no placeholder entry, which makes its first histogram
            // item both the initial and the cleared choice.
            loadHistogramItem(histogram, orderAdapter, "order", spinnerOrder, selectedOrder, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initButtons();
        findViewById(R.id.buttonFilterSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMainActivity();
            }
        });
    }

    private void initButtons(){
        findViewById(R.id.buttonFilterClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 0 is the placeholder entry for the first four spinners, but for order it
                // is the first histogram item.
                spinnerBrand.setSelection(0);
                spinnerPrice.setSelection(0);
                spinnerRetailer.setSelection(0);
                spinnerDiscount.setSelection(0);
                spinnerOrder.setSelection(0);
                Toast.makeText(getApplicationContext(), "All filters cleared", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startMainActivity() {
        // The current spinner choices replace the values read from the intent before they are
        // forwarded.
        selectedBrand = (IdNameObj) spinnerBrand.getSelectedItem();
        selectedPrice = (IdNameObj) spinnerPrice.getSelectedItem();
        selectedRetailer = (IdNameObj) spinnerRetailer.getSelectedItem();
        selectedDiscount = (IdNameObj) spinnerDiscount.getSelectedItem();
        selectedOrder = (IdNameObj) spinnerOrder.getSelectedItem();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Category is sent as-is; each other filter is added as its JSON text only when its
        // entry's id passes the comparison below.
        intent.putExtra("category", selectedCategory.toJson().toString());
        if(selectedBrand.id != ""){
            intent.putExtra("brand", selectedBrand.toJson().toString());
        }
        if(selectedPrice.id != ""){
            intent.putExtra("price", selectedPrice.toJson().toString());
        }

        if(selectedRetailer.id != ""){
            intent.putExtra("retailer", selectedRetailer.toJson().toString());
        }

        if(selectedDiscount.id != ""){
            intent.putExtra("discount", selectedDiscount.toJson().toString());
        }

        if(selectedOrder.id != ""){
            intent.putExtra("order", selectedOrder.toJson().toString());
        }

        // The keyword is passed through unchanged, and only when one arrived with the intent.
        if (selectedKeyword != null) {
            intent.putExtra("keyword", selectedKeyword);
        }
        startActivity(intent);
    }

    private void extrasLoad(){
        try {
            // Each extra is parsed in its own try, so a missing or malformed one leaves only that
            // field null, which loadHistogramItem treats as no preselection.
            selectedCategory = new IdNameObj(new JSONObject(getIntent().getExtras().getString("selectedCategory")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            selectedBrand = new IdNameObj(new JSONObject(getIntent().getExtras().getString("selectedBrand")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            selectedPrice = new IdNameObj(new JSONObject(getIntent().getExtras().getString("selectedPrice")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            selectedRetailer = new IdNameObj(new JSONObject(getIntent().getExtras().getString("selectedRetailer")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            selectedDiscount = new IdNameObj(new JSONObject(getIntent().getExtras().getString("selectedDiscount")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            selectedOrder = new IdNameObj(new JSONObject(getIntent().getExtras().getString("selectedOrder")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The keyword is read as plain text without parsing and may be null.
        selectedKeyword = getIntent().getStringExtra("selectedKeyword");
    }

    private void initSpinners() {
        // simple_list_item_1 renders the closed spinner and simple_spinner_dropdown_item the open
        // list; both show each entry's toString().
        brandAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        brandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBrand = (Spinner)findViewById(R.id.spinnerBrand);
        spinnerBrand.setAdapter(brandAdapter);

        priceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        priceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPrice = (Spinner)findViewById(R.id.spinnerPrice);
        spinnerPrice.setAdapter(priceAdapter);

        retailerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        retailerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRetailer = (Spinner)findViewById(R.id.spinnerRetailer);
        spinnerRetailer.setAdapter(retailerAdapter);

        discountAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        discountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDiscount = (Spinner)findViewById(R.id.spinnerDiscount);
        spinnerDiscount.setAdapter(discountAdapter);

        orderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOrder = (Spinner)findViewById(R.id.spinnerOrder);
        spinnerOrder.setAdapter(orderAdapter);
    }

    // Fills the adapter with an optional default entry followed by the items under jsonKey,
    // selecting the entry that matches selectedObject.
    private void loadHistogramItem(JSONObject json, ArrayAdapter<IdNameObj> spinnerAdapter, String jsonKey, Spinner spinner, IdNameObj selectedObject, String defaultValue){
        // The placeholder is added only when a label is given, and then it takes position 0 ahead
        // of the histogram items.
        IdNameObj objectDefault = new IdNameObj();
        objectDefault.id = "";
        if(defaultValue != null){
            objectDefault.name = defaultValue;
            spinnerAdapter.add(objectDefault);
        }
        JSONArray jsonArray;
        try {
            jsonArray = json.getJSONArray(jsonKey);
            // Items are appended in array order; the inner catch skips a bad element without
            // stopping the loop, and a missing or non-array key leaves only the placeholder.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    IdNameObj object = new IdNameObj((JSONObject)jsonArray.get(i));
                    spinnerAdapter.add(object);
                    // Matching uses IdNameObj.equals, and the new item's index is count-1. For
                    // example, with a placeholder and a match at array index 0 the count is 2, so
                    // selection becomes 1. If several items match, the last one wins.
                    if(selectedObject != null && selectedObject.equals(object) ){
                        spinner.setSelection(spinnerAdapter.getCount()-1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}
