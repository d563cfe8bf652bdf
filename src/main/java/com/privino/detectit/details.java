/*
 * Shows what a scanned label or image says. onCreate takes text from the "key" extra and a bitmap
 * from "key_image", strips the text to plain letters and spaces, and shows both.
 * makeJsonObjectRequest then reads that cleaned text back from the res_details view and uses it as
 * a Wikipedia article title. When the reply arrives, the intro extract goes into the wiki1 view. A
 * Google button searches the same cleaned text in a Custom Tab.
 */
package com.privino.detectit;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import java.text.Normalizer;

import org.json.JSONException;
import org.json.JSONObject;

public class details extends AppCompatActivity {
    /**
     * Holds the latest extract; it is reset to empty before the append so results never pile up.
     */
    private String jsonResponse;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        this.setTitle("Details");
        Intent intent = getIntent();
        // Normalizer.normalize throws on null, so the starting intent must carry this string.
        String message = intent.getStringExtra("key");
        // The image arrives as a Parcelable extra.
        Bitmap bImage = intent.getParcelableExtra("key_image");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        ImageView imageView = findViewById(R.id.res_image1);
        // A missing image extra gives null, which leaves the view empty.
        imageView.setImageBitmap(bImage);

        //Search keywords by triming special characters
        String output = Normalizer.normalize(message, Normalizer.Form.NFD).replaceAll("[^a-zA-Z ]", "");

        TextView mTextView = findViewById(R.id.res_details);
        mTextView.setTextColor(Color.BLACK);
        // NFD splits accented letters into a base letter and a mark, and the regex drops the mark
        // along with every digit and symbol: "Café 2!" becomes "Cafe ".
        mTextView.setText(output);


        // Must follow setText, because the request takes its title from this view.
        makeJsonObjectRequest();

        Button googleButton = findViewById(R.id.googlebutton);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode escapes the spaces kept in output, so "green tea" becomes
                // green%20tea.
                String url = "http://www.google.com/search?q=" + Uri.encode(output);
                CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
                intent.launchUrl(details.this, Uri.parse(url));
            }
        });


    }

    /**
     * Queries the Wikipedia API for the plain-text intro of the page whose title is the cleaned
     * text; Volley delivers the reply on the main thread, where the views are set.
     */
    private void makeJsonObjectRequest() {

        //set textview for searching wikipedia
        TextView txt_scanContent = findViewById(R.id.res_details);
        //build url string and pass it to JSON
        String urlJsonObj = "https://en.wikipedia.org/w/api.php?format=json&action=query&prop=extracts&exintro=&explaintext=&titles=" + Uri.encode(txt_scanContent.getText().toString());

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                urlJsonObj, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            //use json object
                            JSONObject jObject = response.getJSONObject("query");
                            //get json data
                            jObject.getJSONObject("pages");
                            // The pages object is keyed by page id, so the id is pulled out of its
                            // text form before the page can be looked up.
                            String jsonString = jObject.getString("pages");
                            //Remove Extract:
                            String executed_String = jsonString.replace("nullExtract: ", "");
                            //the page id is near the start of the pages object
                            String page_num = executed_String.substring(0, 15);
                            //keep only the page id digits
                            page_num = page_num.replaceAll("[^0-9.]", "");
                            // For pages text {"736":{"pageid":736,... the first 15 characters are
                            // {"736":{"pageid, and stripping all but digits and dots leaves the
                            // key 736.
                            JSONObject jObject2 = new JSONObject(executed_String);
                            //get json string
                            String jsonString2 = jObject2.getString(page_num);
                            //use json object again
                            JSONObject jObject3 = new JSONObject(jsonString2);
                            //get final json data
                            String extract = jObject3.getString("extract");

                            jsonResponse = "";
                            jsonResponse += extract;
                            //textView to hold reponse
                            TextView textViewX = findViewById(R.id.wiki1);
                            textViewX.setTextColor(Color.BLACK);
                            textViewX.setTextSize(15);
                            textViewX.setText(jsonResponse);
                        } catch (JSONException e) {
                            //Show error using toast and ProgressDialog
                            e.printStackTrace();
                            // A missing key, or a page id that is not in the object, ends up here
                            // and is shown as a long toast.
                            Toast.makeText(getApplicationContext(),"Error: "+ e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                            new ProgressDialog(details.this).setTitle(e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                //Show error using toast and ProgressDialog
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_SHORT).show();
                new ProgressDialog(details.this).setTitle(error.getMessage());
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

}
