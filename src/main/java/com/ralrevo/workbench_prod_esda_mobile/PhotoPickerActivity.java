/*
 * Lets the user pick an existing image from the gallery and copies it into a new local image file
 * whose path goes back to the caller. Only storage permission is needed. Once it is held,
 * dispatchPickPictureIntent makes the empty file, remembers its path and opens the picker with
 * request code 3. onActivityResult copies the chosen image into that file, adds it to the gallery
 * and returns the path under "photo_path"; any other outcome deletes the file, shows a toast and
 * finishes. Unlike PhotoActivity, the path is not kept in saved state.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class PhotoPickerActivity extends Activity {

    public static boolean active = false;

    public String mCurrentPhotoPath;

    public final void dispatchPickPictureIntent(){
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (photoPickerIntent.resolveActivity(getPackageManager()) != null) {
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
                // The file is made before the picker opens, so a cancel still leaves an empty file
                // behind, which onActivityResult deletes.
                mCurrentPhotoPath = photoFile.getPath();
                startActivityForResult(photoPickerIntent, 3);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only a successful pick with request code 3 tries the copy; a cancel or another code
        // skips straight to the clean-up below.
        if(requestCode == 3 && resultCode == RESULT_OK) {
            boolean isError = false;
            Uri selectedImageUri = imageReturnedIntent.getData();

            try (FileInputStream fis = (FileInputStream) getContentResolver().openInputStream(selectedImageUri)) {
                if(fis != null){
                    FileChannel src = fis.getChannel();
                    try (FileOutputStream fos = new FileOutputStream(mCurrentPhotoPath)) {
                        FileChannel dest = fos.getChannel();
                        // Copies the whole source, from byte 0 to its size, channel to channel,
                        // into the empty file made earlier.
                        src.transferTo(0, src.size(), dest);
                    }
                } else {
                    isError = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                isError = true;
            }

            // Success returns here so it never reaches the delete below; a failed copy, a null
            // stream or a cancel all end there.
            if(!isError){
                CollectionUtils.galleryAddPic(mCurrentPhotoPath, this);
                Intent intent = getIntent().putExtra("photo_path", mCurrentPhotoPath);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }
        }

        // Something went wrong copying the image to local storage; delete the file
        if (!new File(mCurrentPhotoPath).delete()){
            Log.i("PhotoPickerActivity", "Could not delete temporary file");
        }
        Toast.makeText(this, getString(R.string.fail_open_camera), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(CollectionUtils.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            dispatchPickPictureIntent();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //remove reference to file path
        mCurrentPhotoPath = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // Only one permission was asked for, so only the first result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchPickPictureIntent();
            } else {
                Toast.makeText(this, getString(R.string.photo_permissions_required), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Static flag shared by all instances; true between onStart and onStop.
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }
}
