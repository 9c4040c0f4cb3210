/*
 * Takes a photo with the device's camera app and hands the photo's file path back to the caller.
 * onCreate checks for a camera and for the camera and storage permissions, asking for them when
 * missing. Once both are held, dispatchTakePictureIntent makes an empty image file, remembers its
 * path and starts the capture with request code 1. onActivityResult either registers the photo
 * with the gallery and returns the path under "photo_path", or deletes the unused file; it
 * finishes in both cases. The path is kept in saved state so a recreated activity can still finish
 * the capture.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.io.IOException;

public class PhotoActivity extends Activity {

    public static boolean active = false;

    public String mCurrentPhotoPath;

    /**
     * Finishes without setting a result when no app handles image capture or the file cannot be
     * made, so the caller gets the default cancelled result.
     */
    public final void dispatchTakePictureIntent(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = CollectionUtils.createImageFile(this);
            } catch (IOException e) {
                // Error occurred while creating the File
                Toast.makeText(this, getString(R.string.fail_open_camera), Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                mCurrentPhotoPath = photoFile.getPath();
                Uri photoURI = Uri.fromFile(photoFile);
                // The camera app writes the image to this file, which is why onActivityResult
                // reads nothing from the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The file is saved already
            CollectionUtils.galleryAddPic(mCurrentPhotoPath, this);
            // The result is the launching intent with the path added, so any extras the caller
            // passed in come back alongside it.
            Intent intent = getIntent().putExtra("photo_path", mCurrentPhotoPath);
            setResult(Activity.RESULT_OK, intent);
        } else {
            // Camera capture cancelled; delete the file
            if (!new File(mCurrentPhotoPath).delete()){
                Log.i("PhotoActivity", "Could not delete temporary file");
            }
            Toast.makeText(this, getString(R.string.fail_open_camera), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (savedInstanceState != null) {
            // Recreated while the camera app was in front: its result is for the file already made.
            mCurrentPhotoPath = savedInstanceState.getString("photo_path");
        } else if(!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
            // no camera on this device
            Toast.makeText(this, getString(R.string.fail_no_camera), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            if(CollectionUtils.isPermissionGranted(this, Manifest.permission.CAMERA) && CollectionUtils.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                dispatchTakePictureIntent();
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate when the activity is recreated while the camera app is in front, so
        // the result can still find its file.
        outState.putString("photo_path", mCurrentPhotoPath);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //remove reference to file path
        mCurrentPhotoPath = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Make sure it's our original camera/storage request
        if (requestCode == 1) {
            // Both entries must be granted; they follow the order of the request in onCreate,
            // camera first and storage second.
            if (grantResults.length > 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                Toast.makeText(this, getString(R.string.photo_permissions_required), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Static, so it reflects whichever PhotoActivity instance was last started or stopped;
        // true between onStart and onStop.
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }
}
