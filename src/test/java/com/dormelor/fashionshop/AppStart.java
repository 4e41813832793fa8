package com.dormelor.fashionshop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the stand-in, then MyApp and MainActivity as a phone starts them; prints
 * the title and the products of the first page and saves the screen as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = ShopStandIn.startMain(null);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListAdapter products = ShopStandIn.products(activity);
        for (int i = 0; i < products.getCount(); i++) {
            Product product = (Product) products.getItem(i);
            System.out.println(product.title + " | " + product.brand + " | " + product.price
                    + (product.price_sale.isEmpty() ? "" : " -> " + product.price_sale));
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Ion fetches a grid image when it is first drawn: draw as a phone's screen would, a few frames.
        for (int i = 0; i < 3; i++) {
            decor.draw(new Canvas(bitmap));
            final long shown = System.currentTimeMillis() + 1000;
            ShopStandIn.waitUntil(() -> System.currentTimeMillis() > shown);
        }
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/main-screen.png");
    }
}
