/*
 * Product record whose attributes are all strings, read from and written to a JSONObject by
 * reflecting over the names in keys. Price strings lose a trailing ".00" on load, and priceFormat
 * converts a price into a given currency for display.
 */
package com.dormelor.fashionshop;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

class Product implements Serializable {

	private static final long serialVersionUID = 5746855299456584218L;
	
	public String id;
	public String title;
	public String brand;
	public String image;
	public String url;
	public String price;
	public String price_sale;
	public String retailer;
	public String sizes;
	public String description;
	public String image_big0;
	public String image_big1;
	public String image_big2;
	public String image_big3;
	public String image_big4;

	private String[] keys = new String[]{"id", "title", "url", "image", "price", "price_sale", 
			"brand", "retailer", "sizes", "description", 
			"image_big0", "image_big1", "image_big2", "image_big3", "image_big4"};

	public Product() { 

	}

	public Product(JSONObject obj) throws JSONException {
    
	    for (String key : keys) {
	    	try {
				Field field = getClass().getDeclaredField(key);
				// optString yields "" for a missing key, so the fields in keys are non-null after
				// this constructor unless reflection fails. ProductActivity compares them against
				// "".
				String val = obj.optString(key);
				// For example, "25.00" becomes "25", while "25.50" is kept as is.
				if ((key.equals("price") || key.equals("price_sale")) && val.endsWith(".00"))
					val = val.substring(0, val.length() - 3);
				field.set(this, val);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	};

	public JSONObject toJson() {
	    JSONObject res = new JSONObject();
	    try {
	        for (String key : keys) {
	        	res.put(key, getClass().getField(key).get(this));
	        }
	    } catch (Exception e) { e.printStackTrace(); }
	    return res;
	}

	private String priceFormat(Currency currency, String price_str) {
		String price_res = null;
		try {
			// Strips "$" and ","; for example "$1,250" parses to 1250.0. Prices in any currency
			// other than USD are then multiplied by the rate.
			Double price = Double.parseDouble(price_str.replace("$",  "").replace(",",  ""));
			if (!currency.id.equals("USD"))
				price *= currency.rateGet();
			NumberFormat format = new DecimalFormat("#0.00");
			// Above 999 the decimals are dropped. With symbol "$" and rate 1, 1250 gives "$1250"
			// and 12.5 gives "$12.50"; a parse failure returns null.
			if (price > 999) format = new DecimalFormat("#0");
			price_res = currency.symbol + format.format(price);

		} catch (Exception e) { }
		return price_res;
	}
	
	@Override public int hashCode() {
		return  id.hashCode();
	}
}
