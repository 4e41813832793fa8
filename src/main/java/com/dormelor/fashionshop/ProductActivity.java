/*
 * Shows one product passed as JSON in the "product" extra: title, brand and retailer line, sizes,
 * HTML description, price, up to five thumbnails and a banner ad. Opening the screen records a
 * page view and appends the product to the view history. The options menu shows one of two
 * wishlist items depending on MyApp's wishlist. Each wishlist action updates the local wishlist,
 * sends the entry to a server endpoint without waiting for the reply, and swaps the visible item
 * through menuThis. The buy item records a click and opens the product url.
 */
package com.dormelor.fashionshop;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

public class ProductActivity extends AppCompatActivity {

	private Product product;
    /**
     * Saved in onCreateOptionsMenu so the item handlers can swap visibility later; it is null
     * until the menu exists.
     */
    private Menu menuThis;
	private Currency currency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
  
        try {
			// If the extra is not valid JSON, onCreate returns early, leaving the views unfilled
			// and product null.
			product = new Product(new JSONObject(getIntent().getExtras().getString("product")));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		((TextView)findViewById(R.id.product_view_title)).setText(product.title);
        // For example, brand "X" with retailer "Y" gives "X at Y", and an empty brand with "Y"
        // gives "Y". A retailer that is empty or equal to the brand leaves the brand alone.
        String brand = product.brand;
        if (!product.retailer.equals("") && !product.retailer.equals(product.brand)) {
            if (!brand.equals(""))
                brand += " at ";
            brand += product.retailer;
        }
		((TextView)findViewById(R.id.product_view_subtitle)).setText(brand);

        // Sizes and description views are made visible only when their fields are non-empty.
        if (!product.sizes.equals("")) {
    		((TextView)findViewById(R.id.product_view_sizes)).setText(product.sizes);
    		findViewById(R.id.product_view_sizes).setVisibility(View.VISIBLE);
    		findViewById(R.id.product_view_sizes_text).setVisibility(View.VISIBLE);
        }

        if (!product.description.equals("")) {
        	((TextView)findViewById(R.id.product_view_description)).setText(Html.fromHtml(product.description, null, new MyTagHandler()));
        	findViewById(R.id.product_view_description).setVisibility(View.VISIBLE);
    		findViewById(R.id.product_view_description_text).setVisibility(View.VISIBLE);
        }
        
		TextView priceView = (TextView)findViewById(R.id.product_view_price);
		TextView priceViewDisc = (TextView)findViewById(R.id.product_view_priceDisc);
		TextView priceViewOrig = (TextView)findViewById(R.id.product_view_priceOrig);
		// Without a sale price only the single price view is shown. Otherwise the sale price is
		// shown beside the original, which is struck through.
		if (product.price != null) {
			if (product.price_sale == null || product.price_sale.isEmpty()) {
				priceView.setText(product.price); 
				priceView.setVisibility(View.VISIBLE); 
			} else { 
				priceViewDisc.setText(product.price_sale);
				priceViewOrig.setText(product.price); 
				priceViewOrig.setPaintFlags(priceViewOrig.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				priceViewDisc.setVisibility(View.VISIBLE);
				priceViewOrig.setVisibility(View.VISIBLE);
			}
		}
		
		// Each non-empty image url gets a visible thumbnail; empty ones leave their view
		// unchanged.
		initThumb(product.image_big0, R.id.product_view_image0);
		initThumb(product.image_big1, R.id.product_view_image1);
		initThumb(product.image_big2, R.id.product_view_image2);
		initThumb(product.image_big3, R.id.product_view_image3);
		initThumb(product.image_big4, R.id.product_view_image4);

		// Look up the AdView as a resource and load a request.
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);


		((MyApp)getApplication()).trackPageview("productView/" + product.id);
		((MyApp)getApplication()).historyAdd(MyApp.HISTORY_VIEW, product);

    }
    
	private void initThumb(final String image_url, int res) {
		if (!image_url.equals("")) {
			ImageView image = (ImageView)findViewById(res);
			// Ion loads the image into the view asynchronously. A click then opens the same url
			// full size.
			Ion.with(image).load(image_url);
			findViewById(res).setVisibility(View.VISIBLE);
			findViewById(res).setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					loadPhoto(image_url);
				}
			});


		}
	}
   
    private void loadPhoto(String url) {
        
		AlertDialog.Builder imageDialog = new AlertDialog.Builder(ProductActivity.this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_fullimage_dialog, (ViewGroup) findViewById(R.id.layout_root));
		ImageView image = (ImageView) layout.findViewById(R.id.fullimage);
		Ion.with(image).load(url);
		imageDialog.setView(layout);
		imageDialog.create();
		// show() returns the dialog, which the image's click handler dismisses, so tapping the
		// full image closes it.
		final AlertDialog dialog = imageDialog.show();
        
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_product, menu);
        
        // When the product is already in the wishlist, action_favourite is shown, and
        // onOptionsItemSelected handles it as removal. Otherwise action_unfavourite is shown and
        // handled as adding.
        if (MyApp.get().wishlistHas(product)) {
        	menu.findItem(R.id.action_favourite).setVisible(true);
        	menu.findItem(R.id.action_unfavourite).setVisible(false);
        } else {
        	menu.findItem(R.id.action_favourite).setVisible(false);
        	menu.findItem(R.id.action_unfavourite).setVisible(true);
        }
        
        menuThis = menu;
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Html.fromHtml calls handleTag for each tag it does not handle itself, once on opening and
     * once on closing, and this handler formats list items as bullets or numbers.
     */
    public class MyTagHandler implements Html.TagHandler {
    	 /**
    	  * Flips on every "li" call, so text is appended only on the first call of each opening
    	  * and closing pair.
    	  */
    	 boolean first = true;
         String parent=null;
         /**
          * Numbering starts again at 1 with each "ol" in the description.
          */
         int index=1;
        @Override
        public void handleTag(boolean opening, String tag,
                Editable output, XMLReader xmlReader) {

            // Both the opening and the closing call of a list tag set parent.
            if(tag.equals("ul"))
                parent="ul";
            else if(tag.equals("ol")) {
                parent="ol";
                index=1;
            }
            if(tag.equals("li")){
                // parent holds the most recent list tag seen; an "li" outside any list gets a bullet.
                if(!"ol".equals(parent)){
                    if(first){
                        output.append("\n\t\u2022");
                        first= false;
                    }else{
                        first = true;
                    }
                }
                else{
                     if(first){
                                 // For example, "<ol><li>a</li><li>b</li></ol>" renders as a tab
                                 // with "1. a", then a new line with a tab and "2. b".
                                 output.append("\n" + "\t" +index+". ");
                                 first=false;
                                 index++;
                     }else{
                         first = true;
                     }
                }               
           
            }
        }
    }    
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

	        // Records the click in analytics and history before leaving the app for the product
	        // url.
	        case R.id.action_buy:

				((MyApp)getApplication()).trackPageview("click/" + product.id);
				((MyApp)getApplication()).historyAdd(MyApp.HISTORY_CLICK, product);
	        	
	    		Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse(product.url));
				startActivity(intent);
	            return true;

	        case R.id.action_unfavourite:

				// wishlistAdd returns the stored entry, and the request sends it as the "product"
				// body parameter.
				JsonObject json = MyApp.get().wishlistAdd(product);
				((MyApp)getApplication()).trackPageview("wishlistAdd/" + product.id);

				String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

				String url = "https://notify.example/shopProductAdd?uid=" + uid;
				Builders.Any.B request = Ion.with(this).load(url);
				request.setBodyParameter("product",  json.toString());
				// asString starts the request without waiting for the result, so the toast and
				// menu swap follow at once.
				request.asString();

				Toast.makeText(getApplicationContext(), "Added to wishlist", Toast.LENGTH_SHORT).show();
	        	if (menuThis != null) {
	            	menuThis.findItem(R.id.action_favourite).setVisible(true);
	            	menuThis.findItem(R.id.action_unfavourite).setVisible(false);
	            }
	            return true;

	        case R.id.action_favourite:

				// Returns the last removed entry, or an empty object if the product was not
				// listed.
				JsonObject removalJson = MyApp.get().wishlistRemove(product);
				((MyApp)getApplication()).trackPageview("wishlistRemove/" + product.id);

				String removalUid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

				String removalUrl = "https://notify.example/shopProductRemove?uid=" + removalUid;
				Builders.Any.B removalRequest = Ion.with(this).load(removalUrl);
				removalRequest.setBodyParameter("product",  removalJson.toString());
				removalRequest.asString();

				Toast.makeText(getApplicationContext(), "Removed from wishlist", Toast.LENGTH_SHORT).show();
	        	if (menuThis != null) {
	            	menuThis.findItem(R.id.action_favourite).setVisible(false);
	            	menuThis.findItem(R.id.action_unfavourite).setVisible(true);
	            }
	            return true;

	        case R.id.action_share:
	        	
				((MyApp)getApplication()).trackPageview("shareProduct/" + product.id);

	            // The shared text uses the sale price when there is one, so the title is followed
	            // by that price in parentheses and a link built from the product id.
	            String sharePrice = (product.price_sale == null || product.price_sale.isEmpty())
	            					? product.price : product.price_sale;
        		String text = product.title + " (" + sharePrice + "). http://www.share.example/shop/p/" + product.id + "/app";
    			Intent sendIntent = new Intent();
    			sendIntent.setAction(Intent.ACTION_SEND);
    			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
    			sendIntent.setType("text/plain");
    			startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_to)));

    			return true;

	        case android.R.id.home:
	          // The toolbar home button behaves like the back button.
	          onBackPressed(); 
	          return true;
	                    		
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
}
