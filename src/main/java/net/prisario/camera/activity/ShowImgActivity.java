/*
 * Shows the photo stored in BitmapDebug under the key "bitmap", or, when none is stored, the file
 * named by the filePath intent extra, in one full-screen ImageView.
 */
package net.prisario.camera.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import net.prisario.core.camera.BitmapDebug;

/**
 * Shows the photo just taken, filling the screen. Back returns to the camera.
 */
public class ShowImgActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap bitmap = BitmapDebug.get("bitmap");
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("filePath"));
        }
        ImageView imageView = new ImageView(this);
        // Black shows around the image wherever its aspect differs from the screen.
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setImageBitmap(bitmap);
        setContentView(imageView);
    }
}
