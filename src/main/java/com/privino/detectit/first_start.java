/*
 * Welcome screen locked to portrait: it sets the Roboto Light asset font on four text views and
 * opens MainActivity when the start button is tapped.
 */
package com.privino.detectit;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class first_start extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_start);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setTitle("Hello");
        //load Roboto Light font for the text views
        Typeface typefaceOne = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        // Removes the action bar shadow; getSupportActionBar is null under a theme with no action
        // bar, so this needs one.
        getSupportActionBar().setElevation(0);
        TextView textView5 = findViewById(R.id.textView5);
        TextView textView6 = findViewById(R.id.textView6);
        TextView textView8 = findViewById(R.id.textView8);
        TextView textView2 = findViewById(R.id.textView2);
        // The font is loaded once and shared by all four views; createFromAsset throws if the file
        // is missing from assets.
        textView5.setTypeface(typefaceOne);
        textView6.setTypeface(typefaceOne);
        textView8.setTypeface(typefaceOne);
        textView2.setTypeface(typefaceOne);
        Button startxx = findViewById(R.id.startxx);
        startxx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // finish is not called, so pressing back from MainActivity returns to this screen.
                Intent intent = new Intent(first_start.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }
}
