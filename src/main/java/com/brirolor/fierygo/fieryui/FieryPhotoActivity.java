/*
 * Lets the user give the Fiery named by the "ip" extra a photo, either taken with the camera or
 * picked from the gallery, and stores it in two forms through FierysViewData. Taking a photo runs
 * as a chain: on M and later, onTakePhoto(View) goes through onTakePhoto(), which asks for storage
 * permission and then camera permission one at a time, and onRequestPermissionsResult either
 * resumes the chain or finishes the activity on a denial. Camera and picker results arrive in
 * onActivityResult. It reads the image's rotation, decodes it downsampled and rotates it. It then
 * saves a sharp copy and a blurred copy, removes the temp file and finishes. mImageUri is shared
 * across these steps and is kept across recreation through onSaveInstanceState and onCreate.
 */
package com.brirolor.fierygo.fieryui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolor.fierygo.R;
import com.brirolor.fierygo.analytics.FieryAnalytics;

import java.io.File;
import java.io.InputStream;

public class FieryPhotoActivity extends Activity {
	/**
	 * Permission request codes, returned through onRequestPermissionsResult; the activity request
	 * codes below return through onActivityResult instead, so their equal values do not clash.
	 */
	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
	public static final int MY_PERMISSIONS_REQUEST_STORAGE = 2;
	/**
	 * Values of the "type" extra; onCreate uses each one to decide which controls are shown.
	 */
	public static final int Type_AddFiery = 0;
	public static final int Type_Edit_AddPhoto = 1;
	public static final int Type_Edit_ChangePhoto = 2;
	/**
	 * Request codes for the camera and picker intents, told apart in onActivityResult.
	 */
	private static final int TAKE_PHOTO = 0;
	private static final int CHOOSE_PHOTO = 1;
	/**
	 * Where the camera is asked to write the photo, or, after CHOOSE_PHOTO, the picked image;
	 * onActivityResult decodes the bitmap from it in either case.
	 */
	private Uri mImageUri;
	/**
	 * Key of the Fiery the photo belongs to, passed to the save, image path and lookup calls.
	 */
	private String mIp;
	private int mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FierysViewData.init(this.getApplication().getApplicationContext());

		// Restores the camera output location after the activity is recreated, so a TAKE_PHOTO
		// result still knows where the image was written. The whole URI was saved: a content URI
		// on N and later is parsed back as is, a file URI before is rebuilt from its path.
		if (savedInstanceState != null) {
			String uri = savedInstanceState.getString("uri");
			if (uri != null) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						mImageUri = Uri.parse(uri);
					}
					else {
						mImageUri = Uri.fromFile(new File(Uri.parse(uri).getPath()));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		setContentView(R.layout.activity_fiery_photo);

		// The screen is held in portrait only when the isTablet resource is false.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		//Set up action bar back button
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		mIp = intent.getStringExtra("ip");

		// A missing "type" extra counts as Type_AddFiery, which leaves the layout as it is apart
		// from the camera button check below.
		mType = intent.getIntExtra("type", Type_AddFiery);
		if (mType == Type_Edit_AddPhoto) {
			final Button button = (Button) findViewById(R.id.skipButton);
			button.setVisibility(View.INVISIBLE);
		}
		else if (mType == Type_Edit_ChangePhoto) {
			// Change mode hides the description, the skip button and the camera image, and loads
			// the Fiery's stored sharp image (blur flag false) into imageViewFieryPhoto.
			setTitle(R.string.activity_title_change_photo);

			TextView textView = (TextView) findViewById(R.id.textViewDesc);
			textView.setVisibility(View.INVISIBLE);

			Button button = (Button) findViewById(R.id.skipButton);
			button.setVisibility(View.INVISIBLE);

			ImageView imageView = (ImageView) findViewById(R.id.imageCameraPhoto);
			imageView.setVisibility(View.INVISIBLE);

			imageView = (ImageView) findViewById(R.id.imageViewFieryPhoto);
			FierysViewData.setImageWithExceptionHandling(this, imageView, FierysViewData.getFierysViewData().getFieryImagePath(mIp, false), false);
		}

		String status = Environment.getExternalStorageState();
		// The camera button is removed when the device has neither a back nor a front camera, or
		// when external storage is not mounted.
		if (!(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
			|| getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) || !Environment.MEDIA_MOUNTED.equals(status)) {
			final Button button = (Button) findViewById(R.id.takePhotoButton);
			button.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button. In the case
				// of this activity, the Up button is shown. Use NavUtils
				// to allow users to navigate up one level in the
				// application structure.
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (mImageUri != null) {
			// The whole URI is stored, since a content URI's path is not a file path; onCreate
			// turns it back into a URI.
			savedInstanceState.putString("uri", mImageUri.toString());
		}
	}

	@Override
	public void onTrimMemory(int level) {
		FierysViewData.getFierysViewData().onTrimMemory(level);
	}

	public void onSkip(View view) {
		this.finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// A storage grant re-enters onTakePhoto(), which then asks for the camera. A camera grant
		// launches the camera at once, because onTakePhoto() only asks for the camera after
		// storage is held. A denial, or a cancelled request with its empty arrays, finishes the
		// activity.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_CAMERA: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					File outputImageFile = new File(FierysViewData.getFierysViewData().getFieryImageTempPath());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						mImageUri = FileProvider.getUriForFile(this, "com.brirolor.provider", outputImageFile);
					}
					else {
						mImageUri = Uri.fromFile(outputImageFile);
					}
					FierysViewData.launchTakePhoto(this, mImageUri, TAKE_PHOTO);
				}
				else {
					this.finish();
				}
				return;
			}
			case MY_PERMISSIONS_REQUEST_STORAGE:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onTakePhoto();
				}
				else {
					this.finish();
				}
				return;
			}
		}
	}

	public void onTakePhoto(View view) {
		// Before M, permissions are granted at install time, so the camera launches directly; from
		// M on, the runtime permission chain in onTakePhoto() runs first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			onTakePhoto();
		}
		else {
			File outputImage = new File(Uri.parse(FierysViewData.getFierysViewData().getFieryImageTempPath()).getPath());
			if (FierysViewData.getFierysViewData().getFieryImageTempPath() != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					mImageUri = FileProvider.getUriForFile(this, "com.brirolor.provider", outputImage);
				}
				else {
					mImageUri = Uri.fromFile(outputImage);
				}
				FierysViewData.launchTakePhoto(this, mImageUri, TAKE_PHOTO);
			}
		}
	}

	/**
	 * Asks for at most one permission per call: storage first, then camera, also after an
	 * earlier denial.
	 */
	public void onTakePhoto() {
		if (ContextCompat.checkSelfPermission(FieryPhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// request the permission, also after an earlier denial
			ActivityCompat.requestPermissions(FieryPhotoActivity.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					MY_PERMISSIONS_REQUEST_STORAGE);
		}
		else if (ContextCompat.checkSelfPermission(FieryPhotoActivity.this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			// request the permission, also after an earlier denial
			ActivityCompat.requestPermissions(FieryPhotoActivity.this,
					new String[]{Manifest.permission.CAMERA},
					MY_PERMISSIONS_REQUEST_CAMERA);
		}
		else {
			// With both permissions held, this is the same launch as the pre-M branch of
			// onTakePhoto(View).
			File outputImage = new File(Uri.parse(FierysViewData.getFierysViewData().getFieryImageTempPath()).getPath());
			if (FierysViewData.getFierysViewData().getFieryImageTempPath() != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					mImageUri = FileProvider.getUriForFile(this, "com.brirolor.provider", outputImage);
				}
				else {
					mImageUri = Uri.fromFile(outputImage);
				}
				FierysViewData.launchTakePhoto(this, mImageUri, TAKE_PHOTO);
			}
		}
	}

	public void onChoosePhoto(View view) {
		FierysViewData.launchChoosePhoto(this, CHOOSE_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker changes nothing and keeps the activity open.
		if (resultCode == RESULT_OK) {
			// Stays 0 when no source yields an orientation, so the image is kept as decoded.
			int rotateAngle = 0;
			if (requestCode == TAKE_PHOTO) {
				// The camera wrote to the temp file behind mImageUri; on N and later that URI is a
				// content URI, so the EXIF data is read from the file's own path.
				rotateAngle = getImageRotationAngle(FierysViewData.getFierysViewData().getFieryImageTempPath());
			}
			else if (requestCode == CHOOSE_PHOTO) {
				// A picked image's EXIF data needs a file path. If the provider has no DATA
				// column, the MediaStore ORIENTATION column is used instead; with no cursor at all,
				// the URI's own path is tried.
				mImageUri = data.getData();
				try {
					Cursor cursor = this.getContentResolver().query(mImageUri, null, null, null, null);
					if (cursor != null) {
						cursor.moveToFirst();
						int index = cursor.getColumnIndex(android.provider.MediaStore.Images.Media.DATA);
						if (index >= 0) {
							String path = cursor.getString(index);
							rotateAngle = getImageRotationAngle(path);
						}
						else {
							rotateAngle = getImageRotationAngle(mImageUri);
						}
						cursor.close();
					}
					else {
						rotateAngle = getImageRotationAngle(mImageUri.getPath());
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				//Read bitmap dimension
				BitmapFactory.Options options = new BitmapFactory.Options(); 
				// With inJustDecodeBounds set, only outWidth and outHeight are filled, so the size
				// is known without loading pixels; the stream is opened again for the real decode
				// because the first one has been read through.
				options.inJustDecodeBounds = true; 
				InputStream input = null;
				input = this.getContentResolver().openInputStream(mImageUri);
				BitmapFactory.decodeStream(input, null, options);
				input.close();
				// A stream the decoder cannot read leaves non-positive sizes; then nothing is
				// saved and the activity stays open.
				if (options.outWidth > 0 && options.outHeight > 0) {
					int scaleFactor = getSampleSize(options.outWidth, options.outHeight);

					options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;        
					// The decoder rounds inSampleSize down to a power of two; for example, 4 turns
					// a 4000x3000 photo into 1000x750 and uses a sixteenth of the memory.
					options.inSampleSize = scaleFactor;
					Rect outPadding = new Rect();
					input = this.getContentResolver().openInputStream(mImageUri);        
					Bitmap image = BitmapFactory.decodeStream(input, outPadding, options);
					input.close();

					// For example, an EXIF ROTATE_90 photo decoded at 1000x750 comes out 750x1000
					// after postRotate(90); the filter flag smooths the resampling.
					if (rotateAngle > 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(rotateAngle);
						image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
					}

					// Analytics are logged only when the sharp image is saved, together with
					// whether the photo replaced an existing one (Type_Edit_ChangePhoto).
					if (FierysViewData.getFierysViewData().saveFieryImageToFile(image, mIp, false)) {
						FieryAnalytics.getInstance().addFieryPhoto(FierysViewData.getFierysViewData().getFiery(mIp).getDeviceName(),
								mType == Type_Edit_ChangePhoto);
					}

					// Order matters: on JELLY_BEAN_MR1 and later, blurBitmap writes the blurred
					// pixels into the same bitmap it is given, so the sharp copy has to be saved
					// before this call.
					Bitmap blurImage = blurBitmap(image,10);
					FierysViewData.getFierysViewData().saveFieryImageToFile(blurImage, mIp, true);

					//Delete Temp File
					File file = new File(FierysViewData.getFierysViewData().getFieryImageTempPath());
					file.delete();
					FierysViewData.getFierysViewData().deleteMediaDir();

					this.finish();
				}
			}
			catch (Exception e) {
				// Any decode, I/O or save failure shows the failure toast and keeps the activity
				// open for another try.
				e.printStackTrace();
				takePhotoFailed();
			}
		}
	}

	private void takePhotoFailed() {
		Toast toast = Toast.makeText(getApplicationContext(), "Failed to Take Photo", Toast.LENGTH_LONG);
		// Shown near the top of the screen, 75 pixels down and centred horizontally.
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 75);
		toast.show();
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees; mirrored orientations, a missing tag and
	 * any read error all give 0.
	 */
	private int getImageRotationAngle(String path) {
		int rotateAngle = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotateAngle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotateAngle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotateAngle = 270;
					break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return rotateAngle;
	}

	/**
	 * Used when the picker's provider has no DATA column. It takes the MediaStore ORIENTATION
	 * value, already in degrees, only when the query returns exactly one row; otherwise it returns
	 * 0.
	 */
	private int getImageRotationAngle(Uri imageURI) {
		int rotationAngle = 0;
		ContentResolver resolver = FierysViewData.getFierysViewData().getAppContext().getContentResolver();
		Cursor cursor = resolver.query(imageURI, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
		if (cursor != null && cursor.getCount() == 1) {
			cursor.moveToFirst();
			rotationAngle = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return rotationAngle;
	}

	/**
	 * The display size is measured in pixels and converted to dp;
	 * FierysViewData.getImageScaleFactor then turns it and the image size into a factor, which is
	 * truncated to int for inSampleSize.
	 */
	private int getSampleSize(int origWidth, int origHeight) {
		Rect visibleArea = new Rect();
		this.getWindowManager().getDefaultDisplay().getRectSize( visibleArea);
		int displayWidth = FierysViewData.getFierysViewData().convertPixelToDp(visibleArea.width());
		int displayHeight = FierysViewData.getFierysViewData().convertPixelToDp(visibleArea.height());
		return (int) FierysViewData.getImageScaleFactor(origWidth,origHeight,displayWidth,displayHeight);
	}
	
	/**
	 * Below JELLY_BEAN_MR1 the image is returned unblurred. ScriptIntrinsicBlur accepts only radii
	 * above 0 and up to 25, which the 10 passed by onActivityResult meets.
	 */
	private Bitmap blurBitmap(Bitmap image, float radius) {
		Bitmap blurImage = image;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			RenderScript rs = RenderScript.create(this);

			//blur the image with the given radius, writing the result back into it
			final Allocation input = Allocation.createFromBitmap(rs, image);
			final Allocation output = Allocation.createTyped(rs, input.getType());
			final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			script.setRadius(radius);
			script.setInput(input);
			script.forEach(output);
			output.copyTo(blurImage);
			// Destroying the context releases the allocations and the script made with it.
			rs.destroy();
		}
		return blurImage;
	}
}
