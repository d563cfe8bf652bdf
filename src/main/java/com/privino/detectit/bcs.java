/*
 * Shows product data for one barcode. onCreate reads the "bcode" extra, puts it in the title and
 * then calls makeJsonObjectRequest. That method covers the screen with a progress dialog and
 * queues a UPC lookup on the shared Volley queue from AppController. Volley calls back on the main
 * thread: the success listener fills the name, price, URL and image views, and the error listener
 * shows a toast, each dismissing the dialog held in the field. A Google button opens a web search
 * for the same barcode in a Custom Tab.
 */
package com.privino.detectit;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class bcs extends AppCompatActivity {
    /**
     * Set in onCreate before the lookup is queued; both the lookup URL and the Google search URL
     * append it unchanged.
     */
    private String bcode;
    /**
     * Created by makeJsonObjectRequest and dismissed from the callbacks, so it is shown before the
     * request is queued.
     */
    private ProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView so the inflated views use the ForBCS style.
        setTheme(R.style.ForBCS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bcs);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        String pname = intent.getStringExtra("pname");
        bcode = intent.getStringExtra("bcode");
        this.setTitle("Barcode "+ bcode);
        // Runs only after bcode is read; a missing extra makes string concatenation put the text
        // null into the URL.
        makeJsonObjectRequest();

        //firebase analytics
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);


        Button googleButton = findViewById(R.id.google);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.google.com/search?q=" + bcode;
                CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
                intent.launchUrl(bcs.this, Uri.parse(url));
            }
        });

    }

    /**
     * Expects a JSON object whose key "0" holds the first match, with productname, price,
     * producturl and imageurl strings.
     */
    private void makeJsonObjectRequest() {
        // The dialog is indeterminate and is dismissed on success, on a JSON error and on a network
        // error.
        dialog = ProgressDialog.show(bcs.this, "","Hold it! Almost there", true);
        //build the UPC search url
        String urlJsonObj = "http://www.searchupc.com/handlers/upcsearch.ashx?request_type=3&access_token=YOUR_ACCESS_TOKEN&upc=" + bcode;
        //search for products using the above url
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                urlJsonObj, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            //get first object
                            JSONObject firstObject = response.getJSONObject("0");
                            TextView getimg = findViewById(R.id.imgu);
                            //init ui
                            TextView txt_pro = findViewById(R.id.pro_name);
                            TextView txt_price = findViewById(R.id.price);
                            TextView txt_urll = findViewById(R.id.URL);
                            ImageView imgview =  findViewById(R.id.imageViewx);
                            //Get image using picasso; as a Uri, an empty URL fails without a crash
                            Picasso.get().load(Uri.parse(firstObject.getString("imageurl"))).into(imgview);
                            //fill the intialized boxes
                            txt_pro.setText(firstObject.getString("productname"));
                            // A price of 0.00 becomes $0.00, the exact text the not-found check
                            // below looks for.
                            txt_price.setText("$"+firstObject.getString("price"));
                            txt_urll.setText(firstObject.getString("producturl"));
                            //Toast if price is 0.00; placeholder text if there is no product URL
                            if(txt_price.getText().toString().contains("$0.00")){
                                // Only a hint: the returned fields stay on screen.
                                Toast.makeText(bcs.this, "Product not found or incorrect barcode, search on Google!", Toast.LENGTH_SHORT).show();
                            }
                            // An empty producturl leaves the view blank, so it is replaced with a
                            // placeholder.
                            if(txt_urll.getText() == null || txt_urll.getText() == "" || txt_urll.getText().toString().isEmpty()){
                                txt_urll.setText("No product URL available");
                            }

                            // Dismissed last, after every view has been filled.
                            dialog.dismiss();
                        } catch (JSONException e) {
                            // A missing key stops filling at that point; fields already set keep
                            // their values, and the dialog is still dismissed.
                            e.printStackTrace();
                            dialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // No view is filled on a network or HTTP error; the layout's own text stays.
                dialog.dismiss();
                Toast.makeText(bcs.this, "Service unavailable at the moment!", Toast.LENGTH_SHORT).show();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }
}
