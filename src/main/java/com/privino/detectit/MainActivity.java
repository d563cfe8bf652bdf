/*
 * Takes a photo with the camera app, shows the thumbnail it returns, and routes it by its content.
 * If ZXing reads a barcode from the pixels, bcs is started with the decoded text under "bcode".
 * Otherwise the same pixels are labelled, and details is started with the label under "key" and
 * the bitmap under "key_image". TAKE_PHOTO links the camera result back to the button's request.
 */
package com.privino.detectit;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import labeller.ImageLabeller;

public class MainActivity extends AppCompatActivity {
    private static final int TAKE_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setTitle("Detect");
        Button camera = findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results return here, before data is read, so a cancelled capture
        // with null data starts nothing.
        if (requestCode != TAKE_PHOTO || resultCode != RESULT_OK) {
            return;
        }
        //the camera app hands back the photo under "data"
        Bitmap photo = (Bitmap) data.getExtras().get("data");
        ((ImageView) findViewById(R.id.photo)).setImageBitmap(photo);
        int width = photo.getWidth(), height = photo.getHeight();
        // getPixels fills one ARGB int per pixel, row by row with stride width, so a 240x80 photo
        // gives 19200 ints. The same array feeds both the barcode reader and the labeller.
        int[] pixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        Intent intent;
        // decode throws a ReaderException when it finds no readable barcode, and that exception is
        // what selects the labelling branch.
        try {
            //a barcode in the photo opens the product lookup
            String code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
            intent = new Intent(MainActivity.this, bcs.class);
            intent.putExtra("bcode", code);
        } catch (ReaderException e) {
            //any other photo is labelled and opens the details
            intent = new Intent(MainActivity.this, details.class);
            intent.putExtra("key", ImageLabeller.label(pixels));
            // The Bitmap object itself is passed, so details can show the photo without decoding
            // it again.
            intent.putExtra("key_image", photo);
        }
        startActivity(intent);
    }
}
