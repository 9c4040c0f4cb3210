/*
 * Scans barcodes with the camera and returns the first decoded value to the caller. onCreate
 * builds a barcode detector limited to the formats in the "supported_formats" extra, or QR code
 * when that extra is absent. It feeds the detector from an autofocusing camera source. The source
 * starts once the preview surface exists, if camera permission is already granted. Otherwise
 * permission is requested with code 2, and onRequestPermissionsResult either starts the camera or
 * shows a toast and finishes.
 */
package com.ralrevo.workbench_prod_esda_mobile;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class CodeScannerActivity extends Activity
{
	public CameraSource mCameraSource;
	public SurfaceView mCameraView;


	@Override
    public void onCreate( final Bundle icicle )
	{
        super.onCreate( icicle );

		setContentView(R.layout.activity_code_scanner);

		final int supportedFormats = getIntent().getIntExtra( "supported_formats", Barcode.QR_CODE );

		// Detector restricted to the requested barcode formats
		final Detector<Barcode> barcodeDetector = new BarcodeDetector.Builder( this ).setBarcodeFormats( supportedFormats ).build();

		// Camera source bound to this activity, feeding frames to the barcode detector
		this.mCameraSource = new CameraSource.Builder( this, barcodeDetector ).setAutoFocusEnabled( true ).build();

		this.mCameraView = (SurfaceView) findViewById(R.id.code_scanner);

		barcodeDetector.setProcessor( new Detector.Processor<Barcode>() {
			@Override
			public void release() {
			}

			@Override
			public void receiveDetections( Detector.Detections<Barcode> detections ) {
				final SparseArray<Barcode> result = detections.getDetectedItems();

				// Only the first code found in a frame is returned, and frames with no code are
				// ignored so scanning continues.
				if ( result.size() != 0 )
				{
					// The result reuses the launching intent, so its original extras come back
					// along with the scanned value.
					setResult( Activity.RESULT_OK, getIntent().putExtra( "scanned_code_string",
							result.valueAt( 0 ).displayValue ) );

					finish();
				}
			}
		});

		this.mCameraView.getHolder().addCallback( new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					if ( CollectionUtils.isPermissionGranted( CodeScannerActivity.this, Manifest.permission.CAMERA ) )
					{
						CodeScannerActivity.this.mCameraSource.start( CodeScannerActivity.this.mCameraView.getHolder() );
					}
					else
					{
						ActivityCompat.requestPermissions( CodeScannerActivity.this, new String[]{Manifest.permission.CAMERA}, 2 );
					}
				} catch ( IOException e ) {
					Toast.makeText( CodeScannerActivity.this, getString( R.string.fail_code_scanner ), Toast.LENGTH_SHORT ).show();

					CodeScannerActivity.this.finish();
				}
			}

			@Override
			public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {

			}

			@Override
			public void surfaceDestroyed( SurfaceHolder holder ) {
				// Stops the camera when the preview surface goes away, and surfaceCreated starts
				// it again when the surface returns.
				CodeScannerActivity.this.mCameraSource.stop();
			}
		} );
    }


	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// Other request codes are ignored, and a denied or cancelled request, which gives empty
		// results, closes the scanner.
		if ( requestCode == 2 )
		{
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				try
				{
					CodeScannerActivity.this.mCameraSource.start( CodeScannerActivity.this.mCameraView.getHolder() );
				}
				catch ( IOException e )
				{
					Toast.makeText( CodeScannerActivity.this, getString( R.string.fail_code_scanner ), Toast.LENGTH_SHORT ).show();

					CodeScannerActivity.this.finish();
				}
			}
			else
			{
				Toast.makeText( CodeScannerActivity.this, getString( R.string.photo_permissions_required ), Toast.LENGTH_SHORT ).show();

				CodeScannerActivity.this.finish();
			}
		}
	}
}
