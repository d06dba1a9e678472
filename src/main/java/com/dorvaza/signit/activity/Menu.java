/*
 * Home screen activity that sends the user to camera capture, a gallery photo, a new blank
 * document, the document list or a settings popup, and logs an analytics hit for each choice. The
 * gallery and blank-document paths each write a JPEG to one fixed file in a hidden folder on
 * external storage on a background thread, then start SignedDocument. Shared fields carry data
 * between steps: the orientation dialog fills bitmap before BlankDocTask writes it, and
 * onActivityResult sets contentUri and selectedImageUrl before GalleryPictureTakeTask reads them.
 * The forgot-PIN flow posts a JSON request, and the isForgetPinClicked flag blocks a second
 * request until the first one finishes.
 */
package com.dorvaza.signit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.JsonObject;
import com.dorvaza.signit.R;
import com.dorvaza.signit.application.ConstantCodes;
import com.dorvaza.signit.application.MyApplication;
import com.dorvaza.signit.gson.GsonParser;
import com.dorvaza.signit.pojo.ResponsePojo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements OnClickListener so that a single onClick method handles all five home buttons,
 * choosing the action by view id.
 */
public class Menu extends Activity implements OnClickListener {

	/**
	 * Holds a filesystem path taken from the MediaStore DATA column, or null when that lookup
	 * fails. GalleryPictureTakeTask decodes from this path and saveGalleryPhoto reads EXIF data
	 * from it.
	 */
	private String selectedImageUrl; // For setting the url of the image taken
										// by gallery
	private Uri contentUri; // For setting the content URI of the bitmap for the
							// Image selected by user from gallery
	private Button btnCamera, btnPhotos, btnMyDoc, btnBlankDoc; // Buttons used
																// in the layout
	boolean isPortaitSelected = true; // To notify whether the blank document is
										// selected as portrait or landscape
	private ImageButton btnSettings; // ImageButton for Settings
	/**
	 * ForgetPinTask sets this to true in onPreExecute and back to false in onPostExecute. While it
	 * is true, the OK button of the forgot-PIN dialog starts nothing.
	 */
	private Boolean isForgetPinClicked = false; // Flag for forgot pin
	/**
	 * The gallery path and the blank path both write to this same name, so each new document
	 * overwrites the previous file.
	 */
	private String filename = "SignIt.jpg"; // Default filename to store the
											// document image
	private File imageFileName = null; // File the document image is saved to
	private File imageFileFolder = null; // Folder the document image is saved in
	/**
	 * Created on the UI thread by the orientation dialog's OK handler. saveBlankDox then writes it
	 * on a background thread, recycles it and sets it to null.
	 */
	private Bitmap bitmap; // For creating the blank document bitmap
	private ImageButton btnProgress; // Progress indicator shown while work is
										// in progress
	private Animation mAnim_rotation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView. Requesting a window feature after the content is
		// set throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu);

		// The fields are looked up here first, because addListeners calls methods on them and
		// would fail on null views.
		initComponents();
		addListeners();
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyApplication.getGaTracker().send(MapBuilder.createAppView().build());
		// The flag lives on the application object, not on this activity. onStart runs every time
		// the screen becomes visible, but the rate check runs at most once per process.
		if (!((MyApplication) getApplicationContext()).isRateDialogShown) {
			((MyApplication) getApplicationContext()).isRateDialogShown = true;
			RateThisApp.showRateDialogIfNeeded(Menu.this);
		}

	}

	/*
	 * Adds onclick listener for buttons
	 */
	private void addListeners() {
		btnCamera.setOnClickListener(this);
		btnBlankDoc.setOnClickListener(this);
		btnMyDoc.setOnClickListener(this);
		btnPhotos.setOnClickListener(this);
		btnSettings.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/*
	 * Initialize the layout components
	 */
	public void initComponents() {
		// Sends a screen-view hit with an explicit parameter map. onStart sends a separate
		// createAppView hit each time the screen becomes visible.
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put(Fields.HIT_TYPE, "appview");
		hitParameters.put(Fields.SCREEN_NAME, getResources().getString(R.string.HomeScreen));
		MyApplication.getGaTracker().send(hitParameters);
		btnSettings = (ImageButton) findViewById(R.id.btnSettings);
		btnProgress = (ImageButton) findViewById(R.id.btnProgress);
		btnCamera = (Button) findViewById(R.id.btnCamera);
		btnPhotos = (Button) findViewById(R.id.btnPhotos);
		btnMyDoc = (Button) findViewById(R.id.btnMyDoc);
		btnBlankDoc = (Button) findViewById(R.id.btnBlankDoc);
		mAnim_rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
		// Repeats forever so the spinner keeps turning until HideProgress clears the animation.
		mAnim_rotation.setRepeatCount(Animation.INFINITE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnBlankDoc:
			MyApplication.getGaTracker().send(
					MapBuilder.createEvent(getResources().getString(R.string.HomeScreen), getResources().getString(R.string.BlankDoc),
							getResources().getString(R.string.BlankDoc), null).build());
			// The blank bitmap is not created here. The dialog's OK handler creates it, using the
			// orientation chosen at that moment.
			OpenOrientationDialog();
			break;

		case R.id.btnCamera:

			MyApplication.getGaTracker().send(
					MapBuilder.createEvent(getResources().getString(R.string.HomeScreen), getResources().getString(R.string.Camera),
							getResources().getString(R.string.Camera), null).build());
			Intent intent = new Intent(Menu.this, Home.class);
			startActivity(intent);
			// Passing zero for both animations turns off the window transition. The call has to
			// come right after startActivity to apply to that transition.
			overridePendingTransition(0, 0);

			break;
		case R.id.btnSettings:
			MyApplication.getGaTracker().send(
					MapBuilder.createEvent(getResources().getString(R.string.HomeScreen), getResources().getString(R.string.More),
							getResources().getString(R.string.More), null).build());
			HashMap<String, String> hitParameters = new HashMap<String, String>();
			hitParameters.put(Fields.HIT_TYPE, "appview");
			hitParameters.put(Fields.SCREEN_NAME, getResources().getString(R.string.MoreOptions));
			MyApplication.getGaTracker().send(hitParameters);
			displayPopUp(v); // Displays popup when Settings icon is clicked
			break;
		case R.id.btnPhotos:
			// The spinner is shown before the picker opens. It stays visible until
			// GalleryPictureTakeTask finishes, the picker returns without a picture, or a popup
			// item hides it.
			ShowProgress();
			MyApplication.getGaTracker().send(
					MapBuilder.createEvent(getResources().getString(R.string.HomeScreen), getResources().getString(R.string.Photos),
							getResources().getString(R.string.Photos), null).build());
			Intent intentPhotos = new Intent();
			intentPhotos = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request code 1 is the value onActivityResult checks to recognise the gallery
			// picker's reply.
			startActivityForResult(intentPhotos, 1);
			break;
		case R.id.btnMyDoc:

			MyApplication.getGaTracker().send(
					MapBuilder.createEvent(getResources().getString(R.string.HomeScreen), getResources().getString(R.string.MyDoc),
							getResources().getString(R.string.MyDoc), null).build());
			Intent intent1 = new Intent(Menu.this, AllDocuments.class);
			// Passes an empty DocumentName extra to AllDocuments.
			intent1.putExtra("DocumentName", "");
			startActivity(intent1);
			overridePendingTransition(0, 0);

			break;

		default:
			break;
		}
	}

	/*
	 * Alertdialog to select the orientation of the blank document
	 */

	private void OpenOrientationDialog() {
		try {

			LayoutInflater inflater = LayoutInflater.from(Menu.this);
			final Dialog dialog = new Dialog(this);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.setCancelable(false);
			View view = inflater.inflate(R.layout.blank_doc_dialog, null);
			final ImageButton btnPortait = (ImageButton) view.findViewById(R.id.btnPortait);
			final ImageButton btnLandscape = (ImageButton) view.findViewById(R.id.btnLandscape);
			Button btnOk = (Button) view.findViewById(R.id.btnOk);
			Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
			final TextView txtLandscape = (TextView) view.findViewById(R.id.txtLandscape);
			final TextView txtPortrait = (TextView) view.findViewById(R.id.txtPortrait);

			// A fresh view is inflated each time the dialog opens, so the button images start from
			// the layout. Only the flag and the portrait label colour need resetting, so an
			// earlier landscape choice does not carry over.
			isPortaitSelected = true;
			txtPortrait.setTextColor(getResources().getColor(R.color.header));

			// Button click listener to set the orientation as Portrait
			btnPortait.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// View.setBackground exists only from API level 16 onward.
					btnPortait.setBackground(getResources().getDrawable(R.drawable.portrait_hover));
					btnLandscape.setBackground(getResources().getDrawable(R.drawable.landscape));
					txtPortrait.setTextColor(getResources().getColor(R.color.header));
					txtLandscape.setTextColor(getResources().getColor(R.color.black));
					isPortaitSelected = true;
				}
			});

			// Button click listener to set the orientation as Landscape
			btnLandscape.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					btnPortait.setBackground(getResources().getDrawable(R.drawable.portrait));
					btnLandscape.setBackground(getResources().getDrawable(R.drawable.landscape_hover));
					txtPortrait.setTextColor(getResources().getColor(R.color.black));
					txtLandscape.setTextColor(getResources().getColor(R.color.header));
					isPortaitSelected = false;

				}
			});

			// Continue creating a blank document
			btnOk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The size comes from the current display. On a 1080x1920 screen, portrait
					// gives 1330x1920, which is 10,214,400 bytes at 4 bytes per ARGB_8888 pixel.
					// Landscape gives 1080x960, which is 4,147,200 bytes.
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					int width = metrics.widthPixels;
					int height = metrics.heightPixels;
					if (isPortaitSelected) {
						bitmap = Bitmap.createBitmap(width + 250, height, Bitmap.Config.ARGB_8888);
					} else {
						bitmap = Bitmap.createBitmap(width, height / 2, Bitmap.Config.ARGB_8888);
					}
					// A new bitmap starts fully transparent, and JPEG has no alpha channel.
					// Filling the bitmap with white makes the saved page come out white.
					bitmap.eraseColor(Color.WHITE);
					// The JPEG compression in saveBlankDox runs off the UI thread. SignedDocument
					// is started only after it finishes, in onPostExecute.
					new BlankDocTask().execute();
				}
			});

			// Cancel creation of blank document
			btnCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// Dismisses the dialog when it is cancelled
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}

			});

			dialog.setContentView(view);
			dialog.show();

		} catch (Exception e) {
			// If building the dialog throws, the error is only logged and no dialog appears.
			e.printStackTrace();
		}
	}

	// Save a blank document in the sd card under the default filename
	public void saveBlankDox() {
		try {
			try {
				// The leading dot gives a hidden folder at the external storage root. mkdir
				// creates only that one level and returns false if the folder already exists; that
				// result is not checked.
				imageFileFolder = new File(Environment.getExternalStorageDirectory(), ".com.dorvaza.signit");
				imageFileFolder.mkdir();
				imageFileName = new File(imageFileFolder, filename);

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(imageFileName);
					// Quality 100 is the highest JPEG setting. The flush happens before close, so
					// all bytes are written before the stream is released.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// close runs even when compress fails. An IOException from close is caught by
					// the outer catch.
					if (out != null)
						out.close();
				}

				// recycle frees the pixel memory at once. Setting the field to null stops any
				// later use of a recycled bitmap, and the next OK click creates a new one.
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		finally {

		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For getting the photo from gallery, and saving it under the default
		// filename before opening the SignedDocument activity
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
			contentUri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			// BitmapFactory.decodeFile and ExifInterface need a file path, not a content URI. The
			// query asks the resolver for the DATA column that holds that path.
			Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
			// If the query returns no cursor, row or DATA column, selectedImageUrl stays null, and
			// GalleryPictureTakeTask shows that the picture could not be opened.
			selectedImageUrl = null;
			// Checking getColumnIndex first means getColumnIndexOrThrow cannot throw on the next
			// line when the column is absent.
			if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				selectedImageUrl = cursor.getString(column_index);
			}
			if (cursor != null)
				cursor.close();

			new GalleryPictureTakeTask().execute();

		} else if (requestCode == 1) {
			// The picker was left without a picture, so no task will stop the spinner.
			HideProgress();
		}
	}

	/**
	 * Runs on GalleryPictureTakeTask's background thread. BitmapFactory does not apply EXIF
	 * orientation and the saved JPEG carries no orientation tag, so this method rotates the pixels
	 * to match the original's tag. If bmp is null, bmp.getWidth throws, the outer catch logs it,
	 * and no file is written.
	 */
	public void saveGalleryPhoto(final Bitmap bmp) {

		try {
			try {

				imageFileFolder = new File(Environment.getExternalStorageDirectory(), ".com.dorvaza.signit");
				imageFileFolder.mkdir();
				imageFileName = new File(imageFileFolder, filename);

				Bitmap correctBmp;
				Matrix matrix = new Matrix();
				int rotate = 0;
				// Any failure while reading EXIF data, such as a null selectedImageUrl or an
				// unreadable file, is swallowed here. rotate then stays 0 and the photo is saved
				// as decoded.
				try {
					getContentResolver().notifyChange(contentUri, null);

					File imageFile = new File(selectedImageUrl);
					ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

					// Only the three pure rotations are mapped. Every other value, including the
					// mirrored ones, leaves rotate at 0.
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotate = 270;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotate = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotate = 90;
						break;

					}

				} catch (Exception e) {
				}
				matrix.postRotate(rotate);
				// Applies the rotation while copying, with filtering turned on. For example, a
				// 400x300 bitmap tagged ORIENTATION_ROTATE_90 comes out 300x400.
				correctBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(imageFileName);
					correctBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (out != null)
						out.close();
				}

				// Neither bitmap is used after the write, so both are freed here on the background
				// thread.
				if (correctBmp != null) {
					correctBmp.recycle();

				}
				if (bmp != null) {
					bmp.recycle();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		finally {
		}
	}

	// Displays popup when Settings icon is clicked
	public void displayPopUp(View v) {
		// Being focusable and touchable outside, with a background drawable set, lets a touch
		// outside the popup dismiss it.
		final PopupWindow popupMessage = new PopupWindow(Menu.this);
		popupMessage.setFocusable(true);
		LayoutInflater layoutInflater = getLayoutInflater();
		View layout = layoutInflater.inflate(R.layout.pop_view, null, false);
		popupMessage.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupMessage.setContentView(layout);
		popupMessage.setTouchable(true);
		popupMessage.setBackgroundDrawable(new BitmapDrawable());
		popupMessage.setOutsideTouchable(true);
		TextView txtUserGuide = (TextView) layout.findViewById(R.id.txtUserGuide);
		txtUserGuide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HideProgress();
				MyApplication.getGaTracker().send(
						MapBuilder.createEvent(getResources().getString(R.string.MoreOptions), getResources().getString(R.string.UserGuide),
								getResources().getString(R.string.UserGuide), null).build());
				Intent intent = new Intent(Menu.this, Help.class);
				startActivity(intent); // Passes to the tutorial screen
				overridePendingTransition(0, 0);
				popupMessage.dismiss(); // Dismiss the popup

			}
		});

		TextView txtChangePin = (TextView) layout.findViewById(R.id.txtChangePin);
		txtChangePin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				MyApplication.getGaTracker().send(
						MapBuilder.createEvent(getResources().getString(R.string.MoreOptions),
								getResources().getString(R.string.MoreChangePin), getResources().getString(R.string.MoreChangePin), null).build());
				HideProgress();
				popupMessage.dismiss();
				Intent intent = new Intent(Menu.this, ChangePinNumber.class);
				startActivity(intent);
				overridePendingTransition(0, 0);

			}
		});

		TextView txtForgetPin = (TextView) layout.findViewById(R.id.txtForgetPin);
		txtForgetPin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				MyApplication.getGaTracker().send(
						MapBuilder.createEvent(getResources().getString(R.string.MoreOptions), getResources().getString(R.string.ForgetPIN),
								getResources().getString(R.string.ForgetPIN), null).build());
				popupMessage.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(Menu.this);
				builder.setTitle(getResources().getString(R.string.msg_header));
				builder.setMessage("OTP will sent to below Registered email address\n"
						+ ((MyApplication) getApplicationContext()).GetEmailAddress());
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Ignores the click while a request is still running. When there is no
						// connection, it shows the network dialog and sends no request.
						if (!isForgetPinClicked) {
							if (((MyApplication) getApplicationContext()).checkConnectivity()) {
								dialog.dismiss();
								new ForgetPinTask().execute();
							} else {
								((MyApplication) getApplicationContext()).showNetworkDialog(Menu.this);
							}
						}

					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();

			}
		});

		TextView txtMySignature = (TextView) layout.findViewById(R.id.txtMySignatures);
		txtMySignature.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyApplication.getGaTracker().send(
						MapBuilder.createEvent(getResources().getString(R.string.MoreOptions), getResources().getString(R.string.MySignature),
								getResources().getString(R.string.MySignature), null).build());
				HideProgress();
				Intent intent = new Intent(Menu.this, PasscodeSecurity.class);
				intent.putExtra("From", "Menu");
				startActivity(intent);
				overridePendingTransition(0, 0);
				popupMessage.dismiss();

			}
		});

		TextView txtAboutUse = (TextView) layout.findViewById(R.id.txtAboutUs);
		txtAboutUse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyApplication.getGaTracker().send(
						MapBuilder.createEvent(getResources().getString(R.string.MoreOptions), getResources().getString(R.string.AboutSignIt),
								getResources().getString(R.string.AboutSignIt), null).build());
				HideProgress();
				Intent intent = new Intent(Menu.this, AboutUs.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				popupMessage.dismiss();

			}
		});

		TextView txtFeedback = (TextView) layout.findViewById(R.id.txtFeedback);
		txtFeedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MyApplication.getGaTracker().send(
						MapBuilder.createEvent(getResources().getString(R.string.MoreOptions), getResources().getString(R.string.Feedback),
								getResources().getString(R.string.Feedback), null).build());
				HideProgress();
				if (((MyApplication) getApplicationContext()).checkConnectivity()) {
					// The mail body lists the manufacturer, model and OS release, so the feedback
					// carries device details. Connectivity is checked before the mail app is
					// opened.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example?subject="
							+ Uri.encode("Sign It! Feedback from Android") + "&body=" + "\n\n\nModel Number: " + Build.MANUFACTURER + " "
							+ Build.MODEL + "\nFirmware Version: " + Build.VERSION.RELEASE));
					startActivity(intent);
					overridePendingTransition(0, 0);
					popupMessage.dismiss();
				} else {
					popupMessage.dismiss();
					((MyApplication) getApplicationContext()).showNetworkDialog(Menu.this);
				}

			}
		});

		// Anchors the popup directly below the view that was tapped, which is the settings button,
		// with no offset.
		popupMessage.showAsDropDown(v, 0, 0); // Displays the popup window
	}

	/*
	 * Json request string for Forgot pin
	 */
	public String JsonRequestString() {
		// Builds a JSON object from the email address and user id held by the application object.
		// ForgetPinTask sends this string as the post_json form field.
		JsonObject jsonobj = new JsonObject();
		jsonobj.addProperty("emailaddress", ((MyApplication) getApplicationContext()).GetEmailAddress());
		jsonobj.addProperty("userId", ((MyApplication) getApplicationContext()).GetUserId());
		return jsonobj.toString();
	}

	// Shows the progress button
	private void ShowProgress() {
		// mAnim_rotation is loaded in initComponents, so this must not be called before onCreate
		// has run.
		btnProgress.setVisibility(View.VISIBLE);
		btnProgress.startAnimation(mAnim_rotation);
	}

	// Hides the progress button
	private void HideProgress() {
		btnProgress.setVisibility(View.GONE);
		btnProgress.clearAnimation();
	}

	// Asynctask for getting the photos taken using gallery
	private class GalleryPictureTakeTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(final String... params) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize = 1;
			// The photo is decoded no larger than the display needs. decodeFile returns null if the
			// path is missing or cannot be decoded. In that case saveGalleryPhoto ends in its outer
			// catch and writes nothing.
			((MyApplication) getApplicationContext()).sampleToDisplay(selectedImageUrl, options);
			Bitmap bitmap = BitmapFactory.decodeFile(selectedImageUrl, options);
			saveGalleryPhoto(bitmap); // Saves the photo to the specfied folder
			// Returns true whenever decoding gave a bitmap. saveGalleryPhoto logs its own write
			// errors and does not report them back.
			return bitmap != null;

		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			HideProgress();
			// Nothing was written, so the previous document is not opened.
			if (!result) {
				((MyApplication) getApplicationContext()).showMessage(getResources().getString(R.string.msg_picture_not_opened),
						Menu.this);
				return;
			}
			// Opens the SignedDocument activity
			Intent intent = new Intent(Menu.this, SignedDocument.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	// AsyncTask for creating a blank document
	private class BlankDocTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(final String... params) {
			saveBlankDox(); // Saves the blank document file to the specified
							// folder
			return null;

		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			HideProgress();
			// Opens the SignedDocument activity
			Intent intent = new Intent(Menu.this, SignedDocument.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	// AsyncTask for Forget pin
	private class ForgetPinTask extends AsyncTask<String, Void, ResponsePojo> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isForgetPinClicked = true;
			ShowProgress();
		}

		@Override
		protected ResponsePojo doInBackground(final String... params) {
			final GsonParser gsonParser = new GsonParser();
			final ResponsePojo mObject = new ResponsePojo();

			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("post_json", JsonRequestString()));

			// Posts the form to the URL built from URLPrefix and ForgotPinNo. The reply is cast to
			// ResponsePojo, and a null reply is handled in onPostExecute.
			return (ResponsePojo) gsonParser.PostRequest(ConstantCodes.URLPrefix + ConstantCodes.ForgotPinNo, nameValuePairs,
					mObject);
		}

		@Override
		protected void onPostExecute(final ResponsePojo result) {
			super.onPostExecute(result);
			HideProgress();
			if (result != null) {
				// A resultflag of "0" shows the server's message if it has one. Any other flag
				// opens ForgetPinNumber, but only when the message is non-empty. For example, flag
				// "1" with message "sent" opens that screen, while flag "0" only shows the text.
				if (!result.getResultflag().equalsIgnoreCase("0")) {
					if (result.getMessage() != null && result.getMessage().length() > 0) {

						Intent intent = new Intent(Menu.this, ForgetPinNumber.class);

						startActivity(intent);
						overridePendingTransition(0, 0);

					}
				} else {

					if (result.getMessage() != null && result.getMessage().length() > 0) {
						((MyApplication) getApplicationContext()).showMessage(result.getMessage(), Menu.this);
					}

				}
			}

			// Cleared outside the null check, so the user can try again after a null reply as
			// well.
			isForgetPinClicked = false;
		}
	}

}
