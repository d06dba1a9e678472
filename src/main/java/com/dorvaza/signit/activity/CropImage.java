/*
 * Lets the user crop a document image. The "From" extra chooses the source: "Camera" uses the
 * bitmap held on MyApplication, and any other non-empty value decodes a JPEG from a fixed folder
 * on external storage. Cropping a camera image writes the result back to that shared bitmap and
 * closes the screen. Otherwise savePhoto overwrites the same file and reopens SignedDocument with
 * isCropped "true". Pressing back reopens SignedDocument with isCropped "false".
 */
package com.dorvaza.signit.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.google.analytics.tracking.android.MapBuilder;
import com.dorvaza.signit.R;
import com.dorvaza.signit.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class CropImage extends Activity {
    private Button btnCrop;
    private CropImageView imgCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.crop_image);
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        MyApplication.getGaTracker().send(MapBuilder.createAppView().build());
    }

    public void initComponents() {
        HashMap<String, String> hitParameters = new HashMap<>();
        hitParameters.put("&t", "appview");
        hitParameters.put("&cd", getResources().getString(R.string.CropDocumentScreen));
        MyApplication.getGaTracker().send(hitParameters);
        this.btnCrop = (Button) findViewById(R.id.btnCrop);
        this.imgCropView = (CropImageView) findViewById(R.id.CropImageView);
        // When "From" is missing or empty, no image is loaded, and the crop button later only
        // sends its analytics event.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("From"))) {
            if (TextUtils.equals(getIntent().getStringExtra("From"), "Camera")) {
                this.imgCropView.setImageBitmap(((MyApplication) getApplicationContext()).bitmapCaptured);
            } else {
                try {
                    // This is the same folder and file name that savePhoto writes, so cropping a
                    // file-based document replaces its own source.
                    File filename = new File(Environment.getExternalStorageDirectory() + "/.com.dorvaza.signit/SignIt.jpg");
                    try {
                        // decodeFile returns null for a missing or unreadable file rather than
                        // throwing.
                        Bitmap bitmapDocument = BitmapFactory.decodeFile(filename.getAbsolutePath());
                        this.imgCropView.setImageBitmap(bitmapDocument);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        this.btnCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.CropDocumentScreen), getResources().getString(R.string.Crop), getResources().getString(R.string.Crop), null).build());
                Bitmap croppedImage = imgCropView.getCroppedImage();
                if (!TextUtils.isEmpty(getIntent().getStringExtra("From"))) {
                    if (TextUtils.equals(getIntent().getStringExtra("From"), "Camera")) {
                        ((MyApplication) getApplicationContext()).bitmapCaptured = croppedImage;
                        finish();
                        return;
                    }
                    savePhoto(croppedImage);
                }
            }
        });
    }

    /**
     * Steps: make sure the folder exists, remove any old file, copy the bitmap, write it as a
     * JPEG, then open SignedDocument and finish. A failed write shows a toast and returns early.
     * Any other exception, including one from close, is only printed, and the screen stays put.
     */
    public void savePhoto(Bitmap bmp) {
        try {
            File imageFileFolder = new File(Environment.getExternalStorageDirectory(), ".com.dorvaza.signit");
            imageFileFolder.mkdir();
            File mkFile = new File(imageFileFolder, "SignIt.jpg");
            if (mkFile.exists()) {
                mkFile.delete();
                mkFile = new File(imageFileFolder, "SignIt.jpg");
            }
            Matrix matrix = new Matrix();
            // The identity matrix makes this a same-size copy of the cropped bitmap.
            Bitmap bm = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(mkFile);
                // Quality 100 is the highest JPEG setting.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                // The crop screen stays open, so the user can crop again or go back.
                Toast.makeText(this, "The document could not be saved.", Toast.LENGTH_SHORT).show();
                return;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
            Intent it = new Intent(this, SignedDocument.class);
            it.putExtra("isCropped", "true");
            // CLEAR_TOP clears the activities above an existing SignedDocument in the task and
            // hands it this intent, rather than stacking a new copy.
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
            overridePendingTransition(0, 0);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The super call already finishes this screen. SignedDocument is still started, without
     * CLEAR_TOP, with "false" to report that no crop was saved.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent it = new Intent(this, SignedDocument.class);
        it.putExtra("isCropped", "false");
        startActivity(it);
        overridePendingTransition(0, 0);
        finish();
    }
}
