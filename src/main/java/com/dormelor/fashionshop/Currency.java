/*
 * Holds a currency's id, name, rate and symbol as strings, read from and written back to a
 * JSONObject by reflecting over the field names in keys. rateGet parses the rate for price
 * conversion in Product.
 */
package com.dormelor.fashionshop;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

class Currency implements Serializable{

	public String id;
	public String rate;
	public String symbol;
	public String name;
	
    /**
     * Each entry must match a public field name exactly. A key with no field or no JSON value is
     * logged and its field left null.
     */
    private String[] keys = new String[]{"id", "name", "rate", "symbol"};

    
    public Currency() {}

	public Currency(JSONObject obj) throws JSONException { 
	    for (String key : keys) {
	    	try {
				Field field = getClass().getDeclaredField(key);
				String val = obj.get(key).toString();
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

	@Override public int hashCode() {
		// Uses id alone, so id must be set before hashing.
		return  id.hashCode();
	}
	@Override public String toString() {
		return name + " (" + id + ")";
	}
	
	public double rateGet() {
		return Double.parseDouble(this.rate);
	}
	
}
