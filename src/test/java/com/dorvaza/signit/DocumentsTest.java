/*
 * Exercises the document screens: Menu and its pop-up, the Home camera screen, CropImage,
 * SignedDocument, AllDocuments, ZoomImage and the two text screens. Input pictures are
 * solid-colour JPEGs written to external storage, and a fake MediaStore provider answers gallery
 * picks with their file paths. Results are checked in two ways: through the size of SignIt.jpg,
 * which the app writes into its hidden folder and which is read from the header only, and through
 * the strongest channel at the centre of the bitmap an ImageView shows. Screens are reached
 * through the Intents their callers started, and waitForScreen covers work that finishes on
 * background threads.
 */
package com.dorvaza.signit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvaza.signit.activity.AboutUs;
import com.dorvaza.signit.activity.AllDocuments;
import com.dorvaza.signit.activity.ChangePinNumber;
import com.dorvaza.signit.activity.CropImage;
import com.dorvaza.signit.activity.Disclaimer;
import com.dorvaza.signit.activity.ForgetPinNumber;
import com.dorvaza.signit.activity.Help;
import com.dorvaza.signit.activity.Home;
import com.dorvaza.signit.activity.Menu;
import com.dorvaza.signit.activity.PasscodeSecurity;
import com.dorvaza.signit.activity.SignedDocument;
import com.dorvaza.signit.activity.ZoomImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Menu, the camera screen, crop, the documents list, zoom and the text screens. */
public class DocumentsTest extends AppTestCase {

	/** The gallery app's provider: every picked Uri answers the photo's path in the DATA column; no photo, no such column. */
	private static void gallery(final File photo) {
		// Each call registers under MediaStore.AUTHORITY again, and the tests rely on the latest
		// registration answering later queries when they switch between a real photo, a bad file
		// and null.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// With a photo, the cursor takes the caller's projection and gets one single-value
				// row only if DATA is requested, so the projection must hold exactly that one
				// column. With no photo, the only column is _id, so a lookup of DATA finds no such
				// column.
				MatrixCursor cursor = new MatrixCursor(photo == null ? new String[] { "_id" } : projection);
				if (photo == null || Arrays.asList(projection).contains(MediaStore.Images.Media.DATA))
					cursor.addRow(new Object[] { photo == null ? "9" : photo.getPath() });
				return cursor;
			}

			public String getType(Uri uri) {
				return "image/jpeg";
			}

			// Writes are not supported: insert gives no Uri, and delete and update change nothing.
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	private static File folder() {
		return new File(Environment.getExternalStorageDirectory(), ".com.dorvaza.signit");
	}

	private static File signIt() {
		// The app writes each opened document to this file, and the tests read it back with
		// size().
		return new File(folder(), "SignIt.jpg");
	}

	private static File jpeg(File file, int width, int height, int colour) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The picture has one colour everywhere, so its centre stays near that colour after
			// JPEG compression at quality 95.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	private static int[] size(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is decoded, so this gives the stored width and height without loading
		// the pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return new int[] { options.outWidth, options.outHeight };
	}

	private static Bitmap shown(Activity screen, int id) {
		// Assumes the view shows a BitmapDrawable; any other drawable fails with a
		// ClassCastException.
		return ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
	}

	/** The strongest channel of the picture's centre: Color.RED, GREEN or BLUE. */
	private static int colourShown(Activity screen, int id) {
		Bitmap b = shown(screen, id);
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		int r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
		// A red picture decoded to about (254, 0, 0) gives RED. When channels tie, as in grey, the
		// result falls through to BLUE.
		return r > g && r > bl ? Color.RED : g > bl ? Color.GREEN : Color.BLUE;
	}

	private static Intent waitForScreen(Activity from) {
		// peek leaves the Intent queued while waiting, and get then takes it, so the next call
		// sees only later screens.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	private static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void popUpItem(Menu menu, int id) {
		// The settings pop-up is opened again for every item, because choosing an item closes it,
		// as checked below.
		click(menu, R.id.btnSettings);
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(id).performClick();
		idle();
		assertFalse(popup.isShowing());
	}

	@Test
	public void menuBlankDocWritesAWhitePortraitOrLandscapePage() {
		loggedIn("ann@example.com", "1234");
		Menu menu = start(Menu.class);
		int width = app().getResources().getDisplayMetrics().widthPixels;
		int height = app().getResources().getDisplayMetrics().heightPixels;
		// Portrait, then landscape, on the same Menu: each pass rewrites SignIt.jpg, so the sizes
		// checked are those of that pass. On a 320x470 display, portrait gives 570x470 and
		// landscape gives 320x235.
		for (boolean portrait : new boolean[] { true, false }) {
			click(menu, R.id.btnBlankDoc);
			// The page-choice dialog is a plain Dialog, not an AlertDialog, so it is read through
			// ShadowDialog.
			android.app.Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(portrait ? R.id.btnPortait : R.id.btnLandscape).performClick();
			dialog.findViewById(R.id.btnOk).performClick();
			assertOpens(SignedDocument.class, waitForScreen(menu));
			assertFalse(dialog.isShowing());
			Bitmap page = BitmapFactory.decodeFile(signIt().getPath());
			assertEquals(portrait ? width + 250 : width, page.getWidth());
			assertEquals(portrait ? height : height / 2, page.getHeight());
			assertEquals(Color.WHITE, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
		}
	}

	@Test
	public void menuPhotosSavesThePickedPictureTurnedByItsExif() throws Exception {
		loggedIn("ann@example.com", "1234");
		final File photo = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg"), 200, 120,
				Color.BLUE);
		ExifInterface exif = new ExifInterface(photo.getPath());
		// The 200x120 photo is tagged as rotated 90 degrees, so a saved size of 120x200 shows the
		// app applied the turn.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		gallery(photo);
		Menu menu = start(Menu.class);
		click(menu, R.id.btnPhotos);
		Intent pick = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The picked Uri ends in 7, but the fake provider answers every Uri with the same photo,
		// so the id does not matter.
		shadowOf(menu).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		assertOpens(SignedDocument.class, waitForScreen(menu));
		assertTrue(Arrays.equals(new int[] { 120, 200 }, size(signIt())));

		// A photo far larger than the 320x470 display is decoded halved while it still covers it.
		jpeg(photo, 1600, 1000, Color.BLUE);
		click(menu, R.id.btnPhotos);
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		assertOpens(SignedDocument.class, waitForScreen(menu));
		// 1600x1000 halved once gives 800x500, which still covers 320x470; halving again would
		// give 400x250, which is too short, so the decode stops at 800x500.
		assertTrue(Arrays.equals(new int[] { 800, 500 }, size(signIt())));
	}

	private static boolean notOpenedShown() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The check is null-safe before any alert exists, and it matches only a showing alert with
		// the not-opened text.
		return alert != null && alert.isShowing()
				&& app().getString(R.string.msg_picture_not_opened).equals(shadowOf(alert).getMessage().toString());
	}

	@Test
	public void aPickedPictureThatCannotBeOpenedOpensNoDocument() throws Exception {
		loggedIn("ann@example.com", "1234");
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/note.jpg");
		picture.getParentFile().mkdirs();
		// The file holds text rather than image data, so decoding it fails even though the
		// provider gives its path.
		Files.write(picture.toPath(), "no picture".getBytes());
		gallery(picture);
		Intent picked = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "9"));
		Menu menu = start(Menu.class);
		click(menu, R.id.btnPhotos);
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK, picked);
		// The wait ends on either outcome, so a document opened by mistake is caught here instead
		// of ending in a timeout; the assertions that follow then require the alert, no new screen
		// and a hidden progress view.
		waitFor(() -> notOpenedShown() || shadowOf(menu).peekNextStartedActivity() != null);
		assertEquals(null, shadowOf(menu).peekNextStartedActivity());
		assertEquals(View.GONE, menu.findViewById(R.id.btnProgress).getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		gallery(null); // A picker whose provider has no DATA column.
		click(menu, R.id.btnPhotos);
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK, picked);
		waitFor(() -> notOpenedShown());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Restores the provider that points at note.jpg, so the camera screen's second pick below
		// finds the same file.
		gallery(picture);

		// The camera screen: a pick whose query gives no cursor, then a photo far larger than the display.
		Home home = start(Home.class);
		click(home, R.id.btnGallery);
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://nowhere/1")));
		waitFor(() -> notOpenedShown());
		// After the failed pick, Home stays open and its camera button is still usable.
		assertFalse(home.isFinishing());
		assertTrue(home.findViewById(R.id.btnCamera).isEnabled());
		// Overwriting note.jpg with a real 1600x1000 JPEG makes the same picked Uri succeed, and
		// it is reduced to 800x500 as on Menu.
		jpeg(picture, 1600, 1000, Color.BLUE);
		click(home, R.id.btnGallery);
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, picked);
		assertOpens(SignedDocument.class, waitForScreen(home));
		assertTrue(Arrays.equals(new int[] { 800, 500 }, size(signIt())));
	}

	@Test
	public void anImageSharedToTheAppOpensAsTheDocument() throws Exception {
		loggedIn("ann@example.com", "1234");
		gallery(jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/shared.jpg"), 150, 90, Color.RED));
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8"));
		// setClass changes share itself, so the copies made in the loop below also target
		// SignedDocument.
		SignedDocument document = start(SignedDocument.class, share.setClass(app(), SignedDocument.class));
		assertTrue(Arrays.equals(new int[] { 150, 90 }, size(signIt())));
		assertEquals(Color.RED, colourShown(document, R.id.imgDocument));

		// A share that cannot be copied opens no document: the app's own file, a missing file, no provider.
		File secret = jpeg(new File(app().getFilesDir(), "secret.jpg"), 40, 40, Color.BLUE);
		// Three refusals: a file in the app's private files folder, a path that does not exist,
		// and (for null) a Uri whose authority has no provider.
		for (File path : new File[] { secret, new File(Environment.getExternalStorageDirectory(), "gone.jpg"), null }) {
			if (path != null)
				gallery(path);
			// For the two provider cases the Uri stays the same, and only the path the provider
			// answers with changes.
			Uri uri = path != null ? share.getParcelableExtra(Intent.EXTRA_STREAM) : Uri.parse("content://none/1");
			SignedDocument refused = start(SignedDocument.class, new Intent(share).putExtra(Intent.EXTRA_STREAM, uri));
			assertTrue(refused.isFinishing());
			assertEquals("The shared image could not be opened.", ShadowToast.getTextOfLatestToast());
			// SignIt.jpg keeps the 150x90 picture from the accepted share, so a refused share
			// leaves the current document untouched.
			assertTrue(Arrays.equals(new int[] { 150, 90 }, size(signIt())));
		}
	}

	@Test
	public void menuOpensMyDocsAndEachPopUpItem() throws Exception {
		loggedIn("ann@example.com", "1234");
		Menu menu = start(Menu.class);
		click(menu, R.id.btnMyDoc);
		Intent docs = shadowOf(menu).getNextStartedActivity();
		assertOpens(AllDocuments.class, docs);
		// My Docs passes an empty DocumentName rather than leaving it out.
		assertEquals("", docs.getStringExtra("DocumentName"));

		popUpItem(menu, R.id.txtUserGuide);
		assertOpens(Help.class, shadowOf(menu).getNextStartedActivity());
		popUpItem(menu, R.id.txtChangePin);
		assertOpens(ChangePinNumber.class, shadowOf(menu).getNextStartedActivity());
		popUpItem(menu, R.id.txtMySignatures);
		Intent signatures = shadowOf(menu).getNextStartedActivity();
		assertOpens(PasscodeSecurity.class, signatures);
		// My Signatures first goes through the PIN screen, tagged as coming from Menu.
		assertEquals("Menu", signatures.getStringExtra("From"));
		popUpItem(menu, R.id.txtAboutUs);
		assertOpens(AboutUs.class, shadowOf(menu).getNextStartedActivity());
		popUpItem(menu, R.id.txtFeedback);
		Intent mail = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());

		popUpItem(menu, R.id.txtForgetPin);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The forgot-PIN confirmation ends with the signed-in email, and confirming it opens
		// ForgetPinNumber only after the background request, hence the wait.
		assertTrue(shadowOf(confirm).getMessage().toString().endsWith("ann@example.com"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertOpens(ForgetPinNumber.class, waitForScreen(menu));
	}

	@Test
	public void homeCapturesRotatesCropsRecapturesAndSaves() throws Exception {
		loggedIn("ann@example.com", "1234");
		Menu menu = start(Menu.class);
		click(menu, R.id.btnCamera);
		// Home is built through a controller so the test can pause and stop it while CropImage
		// runs, then restart it.
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class,
				shadowOf(menu).getNextStartedActivity()).setup();
		Home home = controller.get();
		// Save stays disabled until a picture has been captured.
		assertFalse(home.findViewById(R.id.btnSave).isEnabled());

		click(home, R.id.btnCamera);
		assertEquals(View.VISIBLE, home.findViewById(R.id.imgCaptured).getVisibility());
		assertTrue(home.findViewById(R.id.btnSave).isEnabled());
		assertEquals(480, shown(home, R.id.imgCaptured).getWidth());
		assertEquals(640, shown(home, R.id.imgCaptured).getHeight());

		// Rotating swaps the shown bitmap's sides, from 480x640 to 640x480.
		click(home, R.id.btnRotate);
		assertEquals(640, shown(home, R.id.imgCaptured).getWidth());
		assertEquals(480, shown(home, R.id.imgCaptured).getHeight());

		click(home, R.id.btnCrop);
		Intent cropIntent = shadowOf(home).getNextStartedActivity();
		assertEquals("Camera", cropIntent.getStringExtra("From"));
		// Pause and stop Home as if CropImage covered it; the restart and resume below make Home
		// show the cropped bitmap.
		controller.pause().stop();
		CropImage crop = start(CropImage.class, cropIntent);
		click(crop, R.id.btnCrop);
		assertTrue(crop.isFinishing());
		controller.restart().resume();
		Bitmap cropped = shown(home, R.id.imgCaptured);
		// This compares objects, not pixels: after the crop, Home shows the very bitmap held in
		// the application's bitmapCaptured field.
		assertTrue(cropped == app().bitmapCaptured);
		assertTrue(cropped.getWidth() < 640 && cropped.getHeight() < 480);

		// Recapture hides the picture, disables Save and enables the camera again; a new capture
		// is back to 480 wide and unrotated.
		click(home, R.id.btnRecapture);
		assertEquals(View.GONE, home.findViewById(R.id.imgCaptured).getVisibility());
		assertFalse(home.findViewById(R.id.btnSave).isEnabled());
		assertTrue(home.findViewById(R.id.btnCamera).isEnabled());
		click(home, R.id.btnCamera);
		assertEquals(480, shown(home, R.id.imgCaptured).getWidth());

		click(home, R.id.btnSave);
		assertOpens(SignedDocument.class, waitForScreen(home));
		// The saved file is the new unrotated 480x640 capture, not the earlier rotated and cropped
		// one, and Home closes after saving.
		assertTrue(Arrays.equals(new int[] { 480, 640 }, size(signIt())));
		assertTrue(home.isFinishing());
	}

	@Test
	public void homePreviewsOnACameraWithoutFlashAndAgainAfterAPause() {
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).create();
		// The private preview field is read by reflection so the test can attach its surface
		// callbacks before the view is shown.
		SurfaceView preview = ReflectionHelpers.getField(controller.get(), "preview");
		// As on a device, attaching the view makes its surface and tells the holder's callbacks.
		preview.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) {
				for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
					callback.surfaceCreated(preview.getHolder());
					callback.surfaceChanged(preview.getHolder(), PixelFormat.OPAQUE, 320, 470);
				}
			}

			public void onViewDetachedFromWindow(View v) {
			}
		});
		// A back-facing camera is registered so Home has a camera to open on start.
		ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, new Camera.CameraInfo());
		controller.start().postCreate(null).resume();
		// A back camera without flash has no flash modes.
		Camera.Parameters parameters = ReflectionHelpers.<Camera>getField(controller.get(), "camera").getParameters();
		parameters.remove("flash-mode-values");
		parameters.remove("flash-mode");
		controller.visible();
		for (int i = 0; i < 2; i++) {
			// The camera field is read again on each pass, since pause and resume may open a
			// different camera object.
			Camera camera = ReflectionHelpers.getField(controller.get(), "camera");
			assertTrue(shadowOf(camera).isPreviewing());
			assertEquals(preview.getHolder(), shadowOf(camera).getPreviewDisplay());
			// The flash check applies only to the first pass; the second pass checks only that the
			// preview runs again on the same holder after a pause.
			assertTrue(i > 0 || camera.getParameters().getFlashMode() == null);
			controller.pause().resume();
		}
	}

	@Test
	public void cropImageCropsTheDocumentAndReturnsItCropped() throws Exception {
		loggedIn("ann@example.com", "1234");
		jpeg(signIt(), 300, 400, Color.RED);
		ActivityController<SignedDocument> document = Robolectric.buildActivity(SignedDocument.class,
				new Intent(app(), SignedDocument.class)).setup();
		click(document.get(), R.id.btnCrop);
		Intent cropIntent = shadowOf(document.get()).getNextStartedActivity();
		// From tells CropImage that the picture came from the document screen rather than the
		// camera.
		assertEquals("Document", cropIntent.getStringExtra("From"));
		CropImage crop = start(CropImage.class, cropIntent);
		click(crop, R.id.btnCrop);
		Intent back = shadowOf(crop).getNextStartedActivity();
		assertOpens(SignedDocument.class, back);
		// The way back carries isCropped as the string "true" with CLEAR_TOP set, and the saved
		// SignIt.jpg is then smaller than 300x400 in both sides.
		assertEquals("true", back.getStringExtra("isCropped"));
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(crop.isFinishing());
		int[] saved = size(signIt());
		assertTrue(saved[0] > 0 && saved[0] < 300 && saved[1] > 0 && saved[1] < 400);
	}

	private static File[] threeDocuments() throws IOException {
		File docs = new File(folder(), "SignIt");
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE };
		File[] files = new File[3];
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			// Red is the newest, blue the oldest.
			files[i] = jpeg(new File(docs, "SignIt" + (100 - i) + ".jpg"), 120, 160, colours[i]);
			files[i].setLastModified(now - i * 60000L);
		}
		return files;
	}

	private static AllDocuments openDocuments(Intent intent) {
		AllDocuments docs = start(AllDocuments.class, intent);
		ViewGroup strip = docs.findViewById(R.id.galleryDocs);
		// The list loads on its own thread after a three-second pause.
		waitFor(() -> strip.getChildCount() > 0);
		return docs;
	}

	/**
	 * A swipe is a press, a move to the midpoint and a release 40 ms after the press, at
	 * mid-height; the looper is then idled so queued handlers run.
	 */
	private static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
		idle();
	}

	private static View thumbnail(AllDocuments docs, int i) {
		// Each child of the strip is a group that holds the thumbnail at index 0 and its checkbox
		// at index 1.
		return ((ViewGroup) ((ViewGroup) docs.findViewById(R.id.galleryDocs)).getChildAt(i)).getChildAt(0);
	}

	private static CheckBox check(AllDocuments docs, int i) {
		return (CheckBox) ((ViewGroup) ((ViewGroup) docs.findViewById(R.id.galleryDocs)).getChildAt(i)).getChildAt(1);
	}

	@Test
	public void allDocumentsBrowsesSelectsSharesDeletesAndZooms() throws Exception {
		loggedIn("ann@example.com", "1234");
		File[] files = threeDocuments();
		Menu menu = start(Menu.class);
		click(menu, R.id.btnMyDoc);
		AllDocuments docs = openDocuments(shadowOf(menu).getNextStartedActivity());
		View left = docs.findViewById(R.id.btnLeft), right = docs.findViewById(R.id.btnRight);
		View preview = docs.findViewById(R.id.imgDocument);
		assertEquals(3, ((ViewGroup) docs.findViewById(R.id.galleryDocs)).getChildCount());
		assertEquals(Color.RED, colourShown(docs, R.id.imgDocument));
		// On the first document, the left arrow is hidden and the right arrow is shown.
		assertEquals(View.INVISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());

		click(docs, R.id.btnRight);
		assertEquals(Color.GREEN, colourShown(docs, R.id.imgDocument));
		// Moving from 250 to 50 swipes right to left and shows the next document; the reverse
		// swipe goes back one.
		swipe(preview, 250, 50);
		assertEquals(Color.BLUE, colourShown(docs, R.id.imgDocument));
		assertEquals(View.INVISIBLE, right.getVisibility());
		swipe(preview, 50, 250);
		assertEquals(Color.GREEN, colourShown(docs, R.id.imgDocument));
		click(docs, R.id.btnLeft);
		assertEquals(Color.RED, colourShown(docs, R.id.imgDocument));

		// Share and delete need a selection when there are several documents.
		click(docs, R.id.btnDelete);
		assertEquals("Please select image", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// A long press on the second thumbnail turns on selection and checks it, showing every
		// checkbox; a tap on the third then checks it too and previews it.
		thumbnail(docs, 1).performLongClick();
		thumbnail(docs, 2).performClick();
		idle();
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, check(docs, i).getVisibility());
			assertEquals(i > 0, check(docs, i).isChecked());
		}
		assertEquals(Color.BLUE, colourShown(docs, R.id.imgDocument));

		click(docs, R.id.btnShare);
		// Share opens a chooser whose inner Intent is SEND_MULTIPLE, with the file Uris of the
		// checked documents in strip order.
		Intent share = shadowOf(docs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Arrays.asList(Uri.fromFile(files[1]), Uri.fromFile(files[2])), streams);

		click(docs, R.id.btnDelete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete?", shadowOf(confirm).getMessage().toString());
		// Confirming deletes exactly the two checked files and leaves one document, red, with the
		// right arrow hidden.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(files[0].exists());
		assertFalse(files[1].exists() || files[2].exists());
		assertEquals(1, ((ViewGroup) docs.findViewById(R.id.galleryDocs)).getChildCount());
		assertEquals(Color.RED, colourShown(docs, R.id.imgDocument));
		assertEquals(View.INVISIBLE, right.getVisibility());

		// A single tap on the preview opens it full screen.
		long t = SystemClock.uptimeMillis();
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		// Press and release are 50 ms apart; advancing the looper by 500 ms lets any delayed tap
		// handling run before the started Intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent zoom = shadowOf(docs).getNextStartedActivity();
		assertOpens(ZoomImage.class, zoom);
		assertEquals(files[0].getPath(), zoom.getStringExtra("image_path"));
	}

	@Test
	public void allDocumentsShowsNoRecordsOrTheNamedDocument() throws Exception {
		loggedIn("ann@example.com", "1234");
		// With no files present, the empty state shows at once, without waiting for the list to
		// load.
		AllDocuments empty = start(AllDocuments.class, new Intent().putExtra("DocumentName", ""));
		assertEquals(View.VISIBLE, empty.findViewById(R.id.txtNoRecords).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.imgDocument).getVisibility());

		// A named document in the middle of the list is the one previewed.
		File[] files = threeDocuments();
		// A named document in the middle of the list is previewed, so both arrows are visible.
		AllDocuments docs = openDocuments(new Intent().putExtra("DocumentName", files[1].getName()));
		assertEquals(View.GONE, docs.findViewById(R.id.txtNoRecords).getVisibility());
		assertEquals(View.VISIBLE, docs.findViewById(R.id.imgDocument).getVisibility());
		assertEquals(Color.GREEN, colourShown(docs, R.id.imgDocument));
		assertEquals(View.VISIBLE, docs.findViewById(R.id.btnLeft).getVisibility());
		assertEquals(View.VISIBLE, docs.findViewById(R.id.btnRight).getVisibility());
	}

	@Test
	public void zoomImageShowsTheFileAndATapTogglesTheHeader() throws Exception {
		File file = jpeg(new File(folder(), "SignIt/SignIt1.jpg"), 90, 150, Color.GREEN);
		ZoomImage zoom = start(ZoomImage.class, new Intent().putExtra("image_path", file.getPath()));
		// The shown bitmap keeps the file's 90-pixel width, so the picture is not scaled when it
		// is decoded.
		assertEquals(90, shown(zoom, R.id.imgDocZoom).getWidth());
		View image = zoom.findViewById(R.id.imgDocZoom), header = zoom.findViewById(R.id.headerLayout);
		// The first tap hides the header and the second shows it again.
		for (int visibility : new int[] { View.GONE, View.VISIBLE }) {
			long t = SystemClock.uptimeMillis();
			image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
			assertEquals(visibility, header.getVisibility());
		}
	}

	@Test
	public void aboutUsAndDisclaimerShowTheirTexts() {
		TextView about = start(AboutUs.class).findViewById(R.id.txtAboutUs);
		assertEquals(app().getString(R.string.AboutUsText), about.getText().toString());
		TextView disclaimer = start(Disclaimer.class).findViewById(R.id.txtDisclaimer);
		assertEquals(app().getString(R.string.disclaimerText), disclaimer.getText().toString());
		// Both texts must be non-empty, so the equality checks above cannot pass on two empty
		// strings.
		assertTrue(about.getText().length() > 0 && disclaimer.getText().length() > 0);
	}
}
