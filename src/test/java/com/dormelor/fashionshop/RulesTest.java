/*
 * Robolectric tests of the data rules, run without any screen. They cover JSON price parsing in
 * Product, equality by id in IdNameObj, wishlist add and remove with productLastRemoved, and the
 * size cap of each history list. The product helper gives only an id, a price and an empty sale
 * price. The MyApp tests read the stored JSON back from shared preferences.
 */
package com.dormelor.fashionshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static Product product(String id) {
        Product product = new Product();
        product.id = id;
        product.price = "$49";
        product.price_sale = "";
        return product;
    }

    @Test
    public void productFromJsonDropsOnlyWholeCents() throws Exception {
        // '$49.00' becomes '$49' but '$39.50' keeps its cents, and a missing title becomes an
        // empty string.
        Product product = new Product(new JSONObject().put("id", "p1").put("price", "$49.00").put("price_sale", "$39.50"));
        assertEquals("$49", product.price);
        assertEquals("$39.50", product.price_sale);
        assertEquals("", product.title);
    }

    @Test
    public void idNameObjectsAreEqualByIdAlone() {
        IdNameObj a = new IdNameObj(), b = new IdNameObj(), c = new IdNameObj();
        a.id = b.id = "acme";
        c.id = "bella";
        a.name = "Acme";
        b.name = "ACME Inc";
        assertEquals(a, b);
        assertNotEquals(a, c);
    }

    @Test
    public void wishlistAddsRemovesAndRemembersTheLastRemoved() {
        MyApp app = MyApp.get();
        Product one = product("p1"), two = product("p2");
        app.wishlistAdd(one);
        app.wishlistAdd(two);
        assertTrue(app.wishlistHas(one));
        // wishlistRemove returns the removed entries as a JSON array, empty when the product is
        // absent. The removed product stays in productLastRemoved until the next add clears it.
        assertEquals("p1", app.wishlistRemove(one).get("id").getAsString());
        assertFalse(app.wishlistHas(one));
        assertTrue(app.wishlistHas(two));
        assertSame(one, app.productLastRemoved);
        assertEquals(0, app.wishlistRemove(one).size());
        app.wishlistAdd(one);
        assertNull(app.productLastRemoved);
        assertTrue(app.getSharedPreferences("", 0).getString(MyApp.WISHLIST, "").contains("\"p2\""));
    }

    @Test
    public void historyKeepsTheNewestHundredPerList() {
        MyApp app = MyApp.get();
        // 105 views leave the newest 100, v5 to v104, oldest first; the click history is kept as a
        // separate list.
        for (int i = 0; i < 105; i++) app.historyAdd(MyApp.HISTORY_VIEW, product("v" + i));
        app.historyAdd(MyApp.HISTORY_CLICK, product("c"));
        JsonArray views = JsonParser.parseString(app.getSharedPreferences("", 0).getString(MyApp.HISTORY_VIEW, "")).getAsJsonArray();
        assertEquals(100, views.size());
        assertEquals("v5", views.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("v104", views.get(99).getAsJsonObject().get("id").getAsString());
        assertEquals(1, JsonParser.parseString(app.getSharedPreferences("", 0).getString(MyApp.HISTORY_CLICK, "")).getAsJsonArray().size());
    }
}
