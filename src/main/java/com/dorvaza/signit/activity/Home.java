/*
 * Lets the user produce one document image in one of three ways and hand it to SignedDocument: a
 * photo from the back camera, a picture picked from the gallery, or a white blank page. Each way
 * writes a quality-100 JPEG named SignIt.jpg into the hidden .com.dorvaza.signit folder on
 * external storage, on an AsyncTask, and the task's onPostExecute then starts SignedDocument and
 * finishes this activity. The camera photo lives in MyApplication.bitmapCaptured, which the
 * rotate, crop and save steps all read and replace. The camera follows the lifecycle: onResume
 * opens it and re-adds the preview view, the surface callbacks orient it and start the preview,
 * and onStop releases it. A capture goes through photoCallback into onPictureTake, which turns the
 * screen from live preview into a still review.
 */
package com.dorvaza.signit.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.dorvaza.signit.R;
import com.dorvaza.signit.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class Home extends Activity implements OnClickListener {

	/**
	 * Created once in InitialiseVariables and never in the layout; onResume and Recapture attach
	 * it to frameSurface, and detaching then reattaching it is what gives it a new surface and
	 * fires surfaceCallback again.
	 */
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	/**
	 * True only from startPreview in surfaceChanged until takePicture or releaseCamera;
	 * releaseCamera reads it to decide whether stopPreview is needed.
	 */
	private boolean inPreview = false;
	private ImageButton btnCamera;
	private Animation mAnim_rotation;
	private ImageButton btnProgress, btnSave, btnRecapture, btnCrop,
			btnRotate, btnHome;
	private FrameLayout frameSurface;
	private ImageView imgCaptured;
	Uri contentUri;
	File imageFileName = null;
	File imageFileFolder = null;
	/**
	 * Degrees from 0 to 359, computed in setCameraDisplayOrientation and reused by surfaceChanged
	 * and onPictureTake.
	 */
	int cameraRotation = 0;
	/**
	 * All three save paths write this one name into one folder, so each new document replaces the
	 * file left by the previous one.
	 */
	final String filename = "SignIt.jpg";
	private Button btnGallery, btnBlankDoc;
	/**
	 * Built by the dialog's OK button on the main thread, then written, recycled and set to null
	 * by saveBlankDox on the BlankDocTask thread.
	 */
	private Bitmap bitmapBlankDoc;
	/**
	 * Filesystem path of the gallery pick, set in onActivityResult; it stays null when the Uri
	 * cannot be resolved to a DATA column.
	 */
	private String selectedImageUrl;
	boolean isPortaitSelected = true;
	/**
	 * Set when the crop screen is launched, so the next onResume redisplays bitmapCaptured instead
	 * of keeping the old image.
	 */
	boolean isFromCrop = false;

	// *********************************************************************************************
	// ****************************** Overrided methods
	// ********************************
	// *********************************************************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A window feature must be requested before setContentView adds content, or the platform
		// throws, so this order is fixed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		// Must run before AddListeners, which attaches listeners to the views this method looks
		// up.
		InitialiseVariables();
		AddListeners();
	}// onCreate()

	@Override
	public void onStart() {
		super.onStart();
		MyApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCamera:
			// Capture returns the gallery and blank document buttons to their unselected look, in
			// case one was highlighted by an earlier press.
			btnGallery.setTextColor(Color.WHITE);
			btnGallery
					.setCompoundDrawablesRelativeWithIntrinsicBounds(
							getResources()
									.getDrawable(R.drawable.gallery), null,
							null, null);
			btnBlankDoc
					.setTextColor(Color.WHITE);
			btnBlankDoc
					.setCompoundDrawablesRelativeWithIntrinsicBounds(
							getResources()
									.getDrawable(R.drawable.blank_doc_home),
							null, null, null);

			ShowProgress();
			MyApplication
					.getGaTracker()
					.send(MapBuilder
							.createEvent(
									getResources().getString(R.string.CameraScreen),
									getResources().getString(
											R.string.CameraScreenCapture),
									getResources().getString(
											R.string.CameraScreenCapture),
									null).build());
			try {
				// The JPEG arrives later in photoCallback; the camera stops its preview on
				// capture, so inPreview is cleared now. If onResume failed to open the camera,
				// camera is null here and the catch below runs.
				camera.takePicture(null, null, photoCallback);
				inPreview = false;
			} catch (Exception e) {
				e.printStackTrace();
				// No picture comes, so the spinner stops and capture can be pressed again.
				HideProgress();
				btnCamera.setEnabled(true);
				btnCamera.setBackgroundResource(R.drawable.btncamera);
			}
			break;
		case R.id.btnRotate:
			try {
				ShowProgress();
				Matrix matrix = new Matrix();
				// Each press turns the shared bitmap a further quarter turn clockwise; for
				// example, 1000x750 becomes 750x1000, and four presses bring it back to the start.
				matrix.postRotate(90);

				Bitmap bitmapRotate = Bitmap.createBitmap(
						((MyApplication) getApplicationContext()).bitmapCaptured, 0, 0,
						((MyApplication) getApplicationContext()).bitmapCaptured.getWidth(),
						((MyApplication) getApplicationContext()).bitmapCaptured.getHeight(),
						matrix, true);
				imgCaptured.setImageBitmap(bitmapRotate);
				((MyApplication) getApplicationContext()).bitmapCaptured = bitmapRotate;
				HideProgress();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btnCrop:
			Intent intent = new Intent(Home.this, CropImage.class);
			// The crop screen gets "Camera" under the key "From"; isFromCrop makes onResume show
			// whatever bitmapCaptured holds on return.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("From", "Camera");
			startActivity(intent);
			isFromCrop = true;
			overridePendingTransition(0, 0);

			break;
		case R.id.btnSave:
				MyApplication
						.getGaTracker()
						.send(MapBuilder
								.createEvent(
										getResources().getString(R.string.CameraScreen),
										getResources().getString(R.string.Done),
										getResources().getString(R.string.Done),
										null)
								.build());
				ShowProgress();
				// Save is enabled only after photoCallback has stored a picture, so bitmapCaptured
				// is set when this task writes it out.
				new PictureTakeTask().execute();
			break;
		case R.id.btnRecapture:
			MyApplication
					.getGaTracker()
					.send(MapBuilder
							.createEvent(
									getResources().getString(R.string.CameraScreen),
									getResources().getString(R.string.Recapture),
									getResources().getString(R.string.Recapture),
									null).build());
			// Recapture returns to live preview: save and recapture are turned off, capture is
			// turned on, crop and rotate are hidden, and the surface replaces the still image.
			btnRecapture.setEnabled(false);
			btnRecapture.setBackgroundResource(R.drawable.recapture_h);

			btnSave.setEnabled(false);
			btnSave.setBackgroundResource(R.drawable.save_white_h);

			btnCamera.setEnabled(true);
			btnCamera.setBackgroundResource(R.drawable.btncamera);

			btnCrop.setVisibility(View.GONE);
			btnRotate.setVisibility(View.GONE);

			frameSurface.setVisibility(View.VISIBLE);
			imgCaptured.setVisibility(View.GONE);
			
			btnGallery
					.setTextColor(Color.WHITE);
			btnGallery
					.setCompoundDrawablesRelativeWithIntrinsicBounds(
							getResources()
									.getDrawable(R.drawable.gallery), null,
							null, null);
			btnBlankDoc
					.setTextColor(Color.WHITE);
			btnBlankDoc
					.setCompoundDrawablesRelativeWithIntrinsicBounds(
							getResources()
									.getDrawable(R.drawable.blank_doc_home),
							null, null, null);
			
			// Same reopen sequence as onResume: the old camera is released, a new one is opened,
			// and the preview view is reattached, so the surface callbacks restart the preview.
			releaseCamera();
			camera = Camera.open();
			frameSurface.removeView(preview);
			frameSurface.addView(preview);
			previewHolder = preview.getHolder();
			previewHolder.addCallback(surfaceCallback);
			previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			previewHolder.setFixedSize(getWindow().getWindowManager()
					.getDefaultDisplay().getWidth(), getWindow()
					.getWindowManager().getDefaultDisplay().getHeight());
			break;
		case R.id.btnHome:
			finish();
			onBackPressed();
			break;
		case R.id.btnGallery:
			MyApplication
					.getGaTracker()
					.send(MapBuilder
							.createEvent(
									getResources().getString(R.string.CameraScreen),
									getResources().getString(R.string.Gallery),
									getResources().getString(R.string.Gallery),
									null).build());
			// Highlights the gallery button and un-highlights the blank document button; onResume
			// resets both when the picker returns.
			btnGallery
					.setTextColor(getResources().getColor(R.color.text_color));
			btnGallery
					.setCompoundDrawablesRelativeWithIntrinsicBounds(
							getResources()
									.getDrawable(R.drawable.galleryhover),
							null, null, null);
			btnBlankDoc
					.setTextColor(Color.WHITE);
			btnBlankDoc
					.setCompoundDrawablesRelativeWithIntrinsicBounds(
							getResources()
									.getDrawable(R.drawable.blank_doc_home),
							null, null, null);
			
			// The picker's answer comes back to onActivityResult with request code 1.
			Intent intentGallery = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intentGallery, 1);
			break;
		case R.id.btnBlankDoc:
			MyApplication
					.getGaTracker()
					.send(MapBuilder
							.createEvent(
									getResources().getString(R.string.CameraScreen),
									getResources().getString(R.string.BlankDoc),
									getResources().getString(R.string.BlankDoc),
									null).build());
			
			btnGallery
					.setTextColor(Color.WHITE);
			btnGallery
					.setCompoundDrawablesRelativeWithIntrinsicBounds(
							getResources()
									.getDrawable(R.drawable.gallery), null,
							null, null);
			// Highlights the blank document button, which stays highlighted while the orientation
			// dialog is open.
			btnBlankDoc
					.setTextColor(getResources().getColor(R.color.text_color));
			btnBlankDoc
					.setCompoundDrawablesRelativeWithIntrinsicBounds(
							getResources()
									.getDrawable(R.drawable.blank_doc_home_hover),
							null, null, null);
			OpenOrientationDialog();
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if(isFromCrop){
			isFromCrop = false;
			imgCaptured.setImageBitmap(((MyApplication) getApplicationContext()).bitmapCaptured);
		}
		// Every return to this screen, from the picker, the crop screen or elsewhere, puts both
		// buttons back to their unselected look.
		btnGallery.setTextColor(Color.WHITE);
		btnGallery
				.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.gallery), null, null, null);
		btnBlankDoc.setTextColor(Color.WHITE);
		btnBlankDoc
				.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.blank_doc_home), null, null,
						null);
		
		
		try {
			// releaseCamera runs first so a camera left open is not opened twice. onStop removed
			// the preview view; after a pause without a stop it is still there and is removed
			// here. Adding it back recreates the surface, and the surface callbacks then bind
			// and start the camera just opened.
			releaseCamera();
			camera = Camera.open();
			frameSurface.removeView(preview);
			frameSurface.addView(preview);
			previewHolder = preview.getHolder();
			previewHolder.addCallback(surfaceCallback);
			previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			previewHolder.setFixedSize(getWindow().getWindowManager()
					.getDefaultDisplay().getWidth(), getWindow()
					.getWindowManager().getDefaultDisplay().getHeight());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Releases the camera while the screen is hidden; removing the preview here means the next
		// onResume gets a fresh surface when it adds the view back.
		releaseCamera();
		frameSurface.removeView(preview);
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the gallery pick. The content Uri is resolved to a file path
		// through the DATA column. If there is no cursor, row or column, selectedImageUrl stays null,
		// and GalleryPictureTakeTask shows that the picture could not be opened.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK
				&& data != null) {
			// Kept in a field because saveGalleryPhoto later passes it to notifyChange.
			contentUri = data.getData();
			String res[] = { MediaStore.Images.Media.DATA };
			Cursor cs = getContentResolver().query(contentUri, res, null,
					null, null);
			selectedImageUrl = null;
			if (cs != null && cs.moveToFirst() && cs.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
				int column_index = cs
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				selectedImageUrl = cs.getString(column_index);
			}
			if (cs != null)
				cs.close();
			// The task runs even when selectedImageUrl is null; its onPostExecute then reports the
			// failure instead of navigating.
			new GalleryPictureTakeTask().execute();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// *********************************************************************************************
	// ****************************** Callback methods
	// *************************************
	// *********************************************************************************************
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@SuppressLint("NewApi")
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// Orientation is set before the preview display is bound. Any Throwable is
				// swallowed, so a null camera or a failed bind leaves the surface with no preview
				// and nothing reported.
				setCameraDisplayOrientation(Home.this, Camera.CameraInfo.CAMERA_FACING_BACK,
						camera);
				camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			try {
				// Called after surfaceCreated and again on any size change; it applies the
				// parameters and starts the preview, so it must run after the camera has its
				// display set.
				Camera.Parameters parameters = camera.getParameters();
				parameters.set("orientation", "portrait");
				// cameraRotation goes into the JPEG rotation parameter, matching the angle used
				// for the on-screen preview.
				parameters.set("rotation", cameraRotation);
				// A camera without flash, or without its automatic mode, refuses the mode, and
				// setParameters would then throw before the preview starts.
				if (parameters.getSupportedFlashModes() != null
						&& parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO))
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				camera.setParameters(parameters);
				camera.startPreview();
				inPreview = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Nothing to do here: stopping and releasing the camera happen in releaseCamera, called
		// from onStop, onResume and Recapture.
		public void surfaceDestroyed(SurfaceHolder holder) {
			
		}
	};

	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// Switches to review mode: save and recapture on, capture off, so a second picture
			// cannot be taken over the first.
			btnSave.setEnabled(true);
			btnSave.setBackgroundResource(R.drawable.save_white);

			btnCamera.setEnabled(false);
			btnCamera.setBackgroundResource(R.drawable.btncamera_hover);

			btnRecapture.setEnabled(true);
			btnRecapture.setBackgroundResource(R.drawable.recapture);

			// The still image is decoded and shown before crop and rotate appear, so those buttons
			// never act on an empty bitmap from this path.
			onPictureTake(data, camera);
			btnCrop.setVisibility(View.VISIBLE);
			btnRotate.setVisibility(View.VISIBLE);
			HideProgress();
		}
	};

	// *********************************************************************************************
	// ****************************** Developer defined methods
	// *****************************
	// *********************************************************************************************
	private void InitialiseVariables() {
		// Static flag on the application class, set each time this activity is created.
		MyApplication.isHomeStarted = true;
		// Sends an app-view hit with the camera screen name through a raw parameter map; onStart
		// sends a second app-view hit through MapBuilder.
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd",
				getResources().getString(R.string.CameraScreen));
		MyApplication.getGaTracker().send(hitParameters);
		btnCamera = (ImageButton) findViewById(R.id.btnCamera);
		btnRotate = (ImageButton) findViewById(R.id.btnRotate);
		btnCrop = (ImageButton) findViewById(R.id.btnCrop);
		btnCrop.setVisibility(View.GONE);
		btnRotate.setVisibility(View.GONE);

		btnGallery = (Button) findViewById(R.id.btnGallery);
		btnBlankDoc = (Button) findViewById(R.id.btnBlankDoc);

		btnProgress = (ImageButton) findViewById(R.id.btnHomeProgress);
		btnHome = (ImageButton) findViewById(R.id.btnHome);
		btnSave = (ImageButton) findViewById(R.id.btnSave);
		btnRecapture = (ImageButton) findViewById(R.id.btnRecapture);
		frameSurface = (FrameLayout) findViewById(R.id.frameSurface);
		imgCaptured = (ImageView) findViewById(R.id.imgCaptured);

		mAnim_rotation = AnimationUtils.loadAnimation(this,
				R.anim.rotate_refresh);
		// Spins until HideProgress clears it.
		mAnim_rotation.setRepeatCount(Animation.INFINITE);
		// Not yet attached; onResume adds it into frameSurface.
		preview = new SurfaceView(this);
		
		// Registration runs only when an id exists but is empty and the network is up; a null id
		// skips it.
		if(((MyApplication) getApplicationContext()).getRegId() != null && ((MyApplication) getApplicationContext()).getRegId().length() == 0 && ((MyApplication) getApplicationContext()).checkConnectivity())
		{
			((MyApplication) getApplicationContext()).register();
		}
		// Save and recapture start disabled and are enabled only by photoCallback after a capture.
		btnSave.setEnabled(false);
		btnRecapture.setEnabled(false);
		System.out.println("Reg id : "+((MyApplication) getApplicationContext()).getRegId());
	}// InitialiseVariables()

	private void AddListeners() {
		btnCamera.setOnClickListener(this);
		btnRotate.setOnClickListener(this);
		btnCrop.setOnClickListener(this);
		btnHome.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnRecapture.setOnClickListener(this);
		btnGallery.setOnClickListener(this);
		btnBlankDoc.setOnClickListener(this);
	}// AddListeners()

	private void ShowProgress() {
		// ShowProgress disables the camera button to block a second capture while busy.
		// HideProgress does not re-enable it; Recapture does, as do a capture or a gallery pick
		// that fails.
		btnCamera.setEnabled(false);
		btnCamera.setBackgroundResource(R.drawable.btncamera_hover);
		btnProgress.setVisibility(View.VISIBLE);
		btnProgress.startAnimation(mAnim_rotation);
	}// ShowProgress()

	private void HideProgress() {
		btnProgress.setVisibility(View.GONE);
		btnProgress.clearAnimation();
	}// HideProgress()

	/**
	 * Safe to call repeatedly, as onStop then onResume do: the null check makes the second call do
	 * nothing. stopPreview is called only while a preview is running.
	 */
	private void releaseCamera() {
		try {
			if (camera != null) {
				if (inPreview)
					camera.stopPreview();
				inPreview = false;
				camera.release();
				camera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}// releaseCamera()

	@SuppressLint("NewApi")
	public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		try {

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			int degrees = 0;
			// Maps the display's rotation constant to degrees; a value not listed leaves 0.
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			}
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Front camera example: sensor orientation 270 and display at 0 give (270+0)%360 =
				// 270, then (360-270)%360 = 90 to undo the mirror.
				cameraRotation = (info.orientation + degrees) % 360;
				cameraRotation = (360 - cameraRotation) % 360; // compensate the mirror
			} else { // back-facing
				// Back camera example: sensor orientation 90 and display at 0 give (90-0+360)%360
				// = 90; with the display at 90 the result is 0. Adding 360 keeps the value
				// non-negative.
				cameraRotation = (info.orientation - degrees + 360) % 360;
			}
			// cameraRotation is reused later as the JPEG "rotation" parameter and as the angle for
			// rotating the captured bitmap, so all three stay in step.
			camera.setDisplayOrientation(cameraRotation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}// setCameraDisplayOrientation()

	public void onPictureTake(byte[] data, Camera camera) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4; a 3264x2448 photo takes about 16 MB
			// instead of about 32 MB, and a JPEG has no alpha to lose.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = 1;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
					options);
			Matrix m = new Matrix();
			// When Build.BRAND is "google", ignoring case and spaces, the decoded bitmap is stored
			// as it is; on other brands it is turned by cameraRotation, e.g. 90 makes 4000x3000
			// into 3000x4000.
			if (!Build.BRAND.toString().trim().equalsIgnoreCase("google")) {
				m.postRotate(cameraRotation);
				((MyApplication) getApplicationContext()).bitmapCaptured = Bitmap
						.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
								bitmap.getHeight(), m, true);
			} else {
				((MyApplication) getApplicationContext()).bitmapCaptured = bitmap;
			}
			imgCaptured.setVisibility(View.VISIBLE);
			imgCaptured.setImageBitmap(((MyApplication) getApplicationContext()).bitmapCaptured);
			// The live preview is hidden and the still image takes its place.
			frameSurface.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}// onPictureTake()

	/**
	 * Writes bitmapCaptured as a quality-100 JPEG. mkdir's result is ignored, so an existing
	 * folder is fine; failures are only printed, and PictureTakeTask still opens SignedDocument
	 * afterwards.
	 */
	public void savePhoto() {
		try {
			imageFileFolder = new File(Environment.getExternalStorageDirectory(),
					".com.dorvaza.signit");
			imageFileFolder.mkdir();
			imageFileName = new File(imageFileFolder, filename);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(imageFileName);
				((MyApplication) getApplicationContext()).bitmapCaptured.compress(Bitmap.CompressFormat.JPEG,
						100, out);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null)
					out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

		}
	}// savePhoto()

	/**
	 * The decoded bitmap ignores the file's EXIF orientation, so the tag is read from the original
	 * file and applied before writing. If the tag cannot be read, for example with a null path,
	 * rotation stays 0; if bmpGallery is null, createBitmap throws, the outer catch prints it, and
	 * nothing is written.
	 */
	public void saveGalleryPhoto(Bitmap bmpGallery) {
		try {
			imageFileFolder = new File(Environment.getExternalStorageDirectory(),
					".com.dorvaza.signit");
			imageFileFolder.mkdir();
			imageFileName = new File(imageFileFolder, filename);
			Matrix matrix = new Matrix();
			int rotation = 0;
			Bitmap bitmap;
			try {
				getContentResolver().notifyChange(contentUri, null);
				File f = new File(selectedImageUrl);
				ExifInterface exif = new ExifInterface(
						f.getAbsolutePath());
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				// Only the three pure rotations are mapped; flipped or transposed orientations and
				// NORMAL leave rotation at 0.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				}
			} catch (Exception e)
			{

			}
			// For example, ROTATE_90 on a 4000x3000 decode produces a 3000x4000 bitmap that is
			// saved upright.
			matrix.postRotate(rotation);
			bitmap = Bitmap.createBitmap(bmpGallery, 0, 0,
					bmpGallery.getWidth(), bmpGallery.getHeight(), matrix,
					true);

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(imageFileName);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null)
					out.close();
			}
			// Both bitmaps are recycled once written, so a caller must not use bmpGallery after
			// this call.
			if (bitmap != null) {
				bitmap.recycle();
			}
			if (bmpGallery != null) {
				bmpGallery.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

		}
	}// saveGalleryPhoto()

	/**
	 * onClick has already shown the progress before execute; onPostExecute opens SignedDocument
	 * whether or not the write succeeded.
	 */
	private class PictureTakeTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			savePhoto();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			HideProgress();
			Intent intent = new Intent(Home.this, SignedDocument.class);
			startActivity(intent);
			finish();
		}

	}// PictureTakeTask

	/**
	 * Runs after the dialog's OK button has filled bitmapBlankDoc; it writes that bitmap and then
	 * navigates in the same way as PictureTakeTask.
	 */
	private class BlankDocTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			saveBlankDox();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			HideProgress();
			Intent intent = new Intent(Home.this, SignedDocument.class);
			startActivity(intent);
			finish();
		}

	}// BlankDocTask

	private class GalleryPictureTakeTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onActivityResult does not show progress itself, so the task does it before decoding
			// starts.
			ShowProgress();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize = 1;
			// The photo is decoded no larger than the display needs.
			((MyApplication) getApplicationContext()).sampleToDisplay(selectedImageUrl, options);
			Bitmap bitmap = null;
			bitmap = BitmapFactory.decodeFile(selectedImageUrl, options);
			saveGalleryPhoto(bitmap);
			// True only when the decode produced a bitmap; a decoded picture whose write then
			// fails still counts as success.
			return bitmap != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			HideProgress();
			// A missing path or a file that is no picture writes nothing, so the previous
			// document is not opened; this screen stays, with capture as it was before.
			if (!result) {
				// An enabled recapture button means a captured photo is under review, and capture
				// must stay off; only the live-preview state gets capture back.
				if (!btnRecapture.isEnabled()) {
					btnCamera.setEnabled(true);
					btnCamera.setBackgroundResource(R.drawable.btncamera);
				}
				((MyApplication) getApplicationContext()).showMessage(
						getResources().getString(R.string.msg_picture_not_opened), Home.this);
				return;
			}
			Intent intent = new Intent(Home.this, SignedDocument.class);
			startActivity(intent);
			finish();
		}

	}// GalleryPictureTakeTask

	@SuppressLint("InflateParams")
	private void OpenOrientationDialog() {
		try {
			LayoutInflater inflater = LayoutInflater.from(this);
			final Dialog dialog = new Dialog(this);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Not cancelable, so the back key does not close the dialog; only OK or Cancel do.
			dialog.setCancelable(false);
			View dialogView = inflater.inflate(R.layout.blank_doc_dialog, null);
			final ImageButton btnPortait = (ImageButton) dialogView
					.findViewById(R.id.btnPortait);
			final ImageButton btnLandscape = (ImageButton) dialogView
					.findViewById(R.id.btnLandscape);
			Button btnOk = (Button) dialogView.findViewById(R.id.btnOk);
			Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
			final TextView txtLandscape = (TextView) dialogView
					.findViewById(R.id.txtLandscape);
			final TextView txtPortrait = (TextView) dialogView
					.findViewById(R.id.txtPortrait);

			// Every opening starts with portrait chosen, whatever was picked last time.
			isPortaitSelected = true;
			txtPortrait.setTextColor(getResources().getColor(R.color.header));
			btnPortait.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							btnPortait.setBackground(getResources()
									.getDrawable(R.drawable.portrait_hover));
							btnLandscape.setBackground(getResources()
									.getDrawable(R.drawable.landscape));

							txtPortrait
									.setTextColor(getResources().getColor(R.color.header));
							txtLandscape.setTextColor(getResources().getColor(R.color.black));
							isPortaitSelected = true;
						}
					});

			btnLandscape.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							btnPortait.setBackground(getResources()
									.getDrawable(R.drawable.portrait));
							btnLandscape.setBackground(getResources()
									.getDrawable(R.drawable.landscape_hover));

							txtPortrait
									.setTextColor(getResources().getColor(R.color.black));
							txtLandscape.setTextColor(getResources().getColor(R.color.header));
							isPortaitSelected = false;
						}
					});

			btnOk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					DisplayMetrics dm = getResources().getDisplayMetrics();
					int x = dm.widthPixels;
					int y = dm.heightPixels;
					if (isPortaitSelected) {
						// On a 1080x1920 display, portrait gives a 1330x1920 page and landscape
						// gives 1080x960.
						bitmapBlankDoc = Bitmap.createBitmap(x + 250, y,
								Bitmap.Config.ARGB_8888);
					} else {
						bitmapBlankDoc = Bitmap.createBitmap(x, y / 2,
								Bitmap.Config.ARGB_8888);
					}

					// A newly created bitmap is transparent, and JPEG has no alpha, so the page is
					// painted white before it is saved.
					bitmapBlankDoc.eraseColor(Color.WHITE);

					new BlankDocTask().execute();
				}
			});

			btnCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Cancel leaves the blank document button highlighted; the next onResume or
					// another button press resets it.
					btnBlankDoc.setTextColor(getResources().getColor(
							R.color.text_color));
					btnBlankDoc
							.setCompoundDrawablesRelativeWithIntrinsicBounds(
									getResources().getDrawable(
											R.drawable.blank_doc_home_hover),
									null, null, null);
				}
			});

			dialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			dialog.setContentView(dialogView);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recycles and nulls bitmapBlankDoc after writing, so each blank page needs a fresh OK in the
	 * dialog.
	 */
	public void saveBlankDox() {
		try {
			imageFileFolder = new File(Environment.getExternalStorageDirectory(),
					".com.dorvaza.signit");
			imageFileFolder.mkdir();
			imageFileName = new File(imageFileFolder, filename);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(imageFileName);
				bitmapBlankDoc
						.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null)
					out.close();
			}

			if (bitmapBlankDoc != null) {
				bitmapBlankDoc.recycle();
				bitmapBlankDoc = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

		}
	}// saveBlankDox()

	/**
	 * Shows a non-cancelable alert whose OK button starts ForgetPinNumber and then closes the
	 * dialog.
	 */
	public void showMessage(String text, Context context) {
		AlertDialog.Builder _dialog = new AlertDialog.Builder(context);
		_dialog.setTitle("Alert");

		_dialog.setMessage(text);
		_dialog.setIcon(android.R.drawable.ic_dialog_alert);
		_dialog.setCancelable(false);
		_dialog.setPositiveButton(
				getResources().getString(R.string.msg_btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Home.this,
								ForgetPinNumber.class);
						startActivity(intent);
						dialog.dismiss();
					}
				});

		_dialog.create().show();
	}

}// Home
