/*
 * Id and name pair read from and written to JSON by reflecting over the names in keys. Equality
 * and hashing use id alone, and toString gives the name for display.
 */
package com.dormelor.fashionshop;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

class IdNameObj implements Serializable{

	private static final long serialVersionUID = 6350419560789009221L;

	public String id;

	public String name;
	
    private String[] keys = new String[]{"id", "name"};

    
    public IdNameObj() {}

	public IdNameObj(JSONObject obj) throws JSONException { 
		
	    // Each key is tried on its own: obj.get throws for a missing key, which is caught and
	    // logged, and the remaining fields still load.
	    for (String key : keys) {
	    	try {
				Field field = getClass().getDeclaredField(key);
				String val = obj.get(key).toString();
				field.set(this, val);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }

	}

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
		return  id.hashCode();
	}

	@Override public String toString() {
		return name;
	}
	
	@Override public boolean equals(Object o) {
		// The cast means equals expects another IdNameObj. Two objects with the same id but
		// different names compare equal.
		IdNameObj c = (IdNameObj) o;
		return id.equals(c.id);
	}
	
}
