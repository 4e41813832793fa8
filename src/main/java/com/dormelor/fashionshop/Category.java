package com.dormelor.fashionshop;

/**
 * A shop category: an IdNameObj with the id of its parent, read and written with Gson.
 */
class Category extends IdNameObj {

	private static final long serialVersionUID = 1L;

	public String parentId;

}
