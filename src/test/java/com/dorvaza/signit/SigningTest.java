/*
 * Drives the document editing screens as a user would under Robolectric and checks the results
 * both on screen and in the image files on external storage. openDocument() writes a white JPEG
 * page and builds SignedDocument through the controller kept in the doc field; leave() and back()
 * then pause and resume that same controller around each screen it opens, so they rely on
 * openDocument() having run first. touch(), drawSignature(), tap() and enterPin() feed input,
 * while shown(), count() and assertSize() read the resulting bitmaps. Colour checks use the loose
 * RED predicate, which still matches ink that JPEG saving has shifted slightly.
 */
package com.dorvaza.signit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvaza.signit.activity.AllDocuments;
import com.dorvaza.signit.activity.Menu;
import com.dorvaza.signit.activity.MySignature;
import com.dorvaza.signit.activity.SignedDocument;
import com.dorvaza.signit.activity.SingleFingerView;
import com.dorvaza.signit.activity.SingleFingerViewText;
import com.dorvaza.signit.activity.TextEditor;
import com.dorvaza.signit.application.ConstantCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * SignedDocument (rotate, crop, undo, signature, done), TextEditor and MySignature, driven as a
 * user does. The larger display leaves room for TextEditor's text, which it places 100/250 px up
 * and left of the centre.
 */
@Config(qualifiers = "w400dp-h700dp")
public class SigningTest extends AppTestCase {
	/**
	 * A pixel counts as red when red exceeds 150 and green and blue are both under 90: (200, 40,
	 * 40) passes, while (200, 100, 40) fails on green.
	 */
	private static final IntPredicate RED = c -> Color.red(c) > 150 && Color.green(c) < 90 && Color.blue(c) < 90;

	/**
	 * Set by openDocument(); leave() and back() drive this controller, so it must be set before
	 * they are called.
	 */
	private ActivityController<SignedDocument> doc;

	private static File folder(String name) {
		// The suffix is appended to the app's hidden folder name: "" gives the base folder,
		// "/SignIt" and "/SignItSignatures" give subfolders.
		File dir = new File(Environment.getExternalStorageDirectory(), ".com.dorvaza.signit" + name);
		// Creating the folder up front lets files be written into it and keeps listFiles() from
		// returning null when nothing has been saved yet.
		dir.mkdirs();
		return dir;
	}

	private static File document() {
		return new File(folder(""), "SignIt.jpg");
	}

	private static void write(Bitmap bitmap, File file, Bitmap.CompressFormat format) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 100 keeps JPEG loss as small as possible; try-with-resources closes the
			// stream even if compress fails.
			bitmap.compress(format, 100, out);
		}
	}

	/** A white page in SignIt.jpg, as Menu and Home leave it, shown in SignedDocument. */
	private SignedDocument openDocument(int width, int height) throws IOException {
		loggedIn("ann@example.com", "1234");
		Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The page starts pure white, so any red pixel found later comes from the test's own
		// drawing or text.
		page.eraseColor(Color.WHITE);
		write(page, document(), Bitmap.CompressFormat.JPEG);
		// setup() takes the activity through create, start and resume before the test touches it.
		doc = Robolectric.buildActivity(SignedDocument.class, new Intent(app(), SignedDocument.class)).setup();
		return doc.get();
	}

	/** SignedDocument goes behind the screen it opened... */
	private Activity leave(SignedDocument screen) throws ClassNotFoundException {
		// Pausing and stopping mirror SignedDocument going behind the screen it opened before
		// follow() starts that screen.
		doc.pause().stop();
		return follow(screen);
	}

	/** ...and comes back to the front, with the Intent that brought it back (singleTask) if any. */
	private void back(Intent intent) {
		// The new intent is delivered before restart and resume, so the activity already sees
		// extras such as "isCropped" when it comes back to the front.
		if (intent != null)
			doc.newIntent(intent);
		doc.restart().resume();
	}

	private static Bitmap shown(Activity screen) {
		// Assumes imgDocument holds a BitmapDrawable; the cast fails otherwise.
		return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imgDocument)).getDrawable()).getBitmap();
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		// Comparing "WxH" strings makes a failure show both dimensions at once.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	private static int count(Bitmap bitmap, IntPredicate colour) {
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (colour.test(bitmap.getPixel(x, y)))
					n++;
		return n;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant and meta state is 0; recycle() hands the
		// event back to the pool after dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Draws a horizontal stroke from x 40 to 160 on the open signature dialog's pad. */
	private static Dialog drawSignature(Dialog dialog) {
		View pad = dialog.findViewById(R.id.signature_pad);
		// The pad must be wider than 160 px, or the stroke would run off its right edge.
		assertTrue(pad.getWidth() > 160);
		touch(pad, MotionEvent.ACTION_DOWN, 40, 100);
		// Six moves at x 60, 80 and so on up to 160; the 10 ms sleep between them gives each move
		// a later timestamp than the one before.
		for (int x = 60; x <= 160; x += 20) {
			SystemClock.sleep(10);
			touch(pad, MotionEvent.ACTION_MOVE, x, 100);
		}
		touch(pad, MotionEvent.ACTION_UP, 160, 100);
		return dialog;
	}

	/** Taps a view of a dialog and lets the screen settle, as before the user's next tap. */
	private static void tap(View view) {
		view.performClick();
		// Idling runs whatever the click posted, such as closing the dialog, before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void enterPin(Activity passcode) {
		EditText field = passcode.findViewById(R.id.txtPasscode);
		// "1234" is the PIN the tests log in with.
		field.setText("1234");
		// The PIN is submitted through the keyboard's done action, not through a button.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void rotateCropAndUndo() throws Exception {
		SignedDocument screen = openDocument(300, 200);
		// A 300x200 page rotates to 200x300, both on screen and in SignIt.jpg.
		click(screen, R.id.btnRotate);
		assertSize(200, 300, shown(screen));
		assertSize(200, 300, BitmapFactory.decodeFile(document().getPath()));

		click(screen, R.id.btnCrop);
		// peek leaves the intent queued, so leave() can still start the cropper from it.
		assertEquals("Document", shadowOf(screen).peekNextStartedActivity().getStringExtra("From"));
		Activity cropper = leave(screen);
		click(cropper, R.id.btnCrop);
		Intent back = shadowOf(cropper).getNextStartedActivity();
		// The flag travels as the string "true", not as a boolean.
		assertEquals("true", back.getStringExtra("isCropped"));
		back(back);
		Bitmap cropped = BitmapFactory.decodeFile(document().getPath());
		assertTrue(cropped.getWidth() < 200 && cropped.getHeight() < 300);
		assertSize(cropped.getWidth(), cropped.getHeight(), shown(screen));

		// Undo restores the rotated 200x300 page on screen and on disk.
		click(screen, R.id.btnUndo);
		assertSize(200, 300, shown(screen));
		assertSize(200, 300, BitmapFactory.decodeFile(document().getPath()));
	}

	@Test
	public void drawnSignatureIsSavedInTheDocument() throws Exception {
		SignedDocument screen = openDocument(300, 200);
		click(screen, R.id.btnAddSign);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Red is picked before drawing, so the saved document can be checked for red ink.
		tap(dialog.findViewById(R.id.btnRed));
		drawSignature(dialog);
		tap(dialog.findViewById(R.id.btnSave));
		assertFalse(dialog.isShowing());
		View overlay = screen.findViewById(R.id.imgSignature);
		assertEquals(View.VISIBLE, overlay.getVisibility());

		// The overlay is the stroke cropped to its bounds: every edge of it holds ink.
		Bitmap sign = ((BitmapDrawable) overlay.findViewById(R.id.view).getBackground()).getBitmap();
		// The stroke spans 120 px, from 40 to 160; a width between 120 and 140 allows for the
		// line's thickness at both ends, and a height under 20 shows a flat stroke.
		assertTrue(sign.getWidth() > 120 && sign.getWidth() < 140 && sign.getHeight() < 20);
		// Alpha is summed along each edge; a sum above 0 on all four proves no fully transparent
		// margin was left around the ink.
		int w = sign.getWidth(), h = sign.getHeight(), top = 0, bottom = 0, left = 0, right = 0;
		for (int x = 0; x < w; x++) {
			top += Color.alpha(sign.getPixel(x, 0));
			bottom += Color.alpha(sign.getPixel(x, h - 1));
		}
		for (int y = 0; y < h; y++) {
			left += Color.alpha(sign.getPixel(0, y));
			right += Color.alpha(sign.getPixel(w - 1, y));
		}
		assertTrue(top > 0 && bottom > 0 && left > 0 && right > 0);

		click(screen, R.id.btnDone);
		// Saving is awaited by polling until the next screen is queued.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(AllDocuments.class.getName(), next.getComponent().getClassName());
		// The finished document is written under the "/SignIt" folder with the name that the
		// AllDocuments intent carries.
		File saved = new File(folder("/SignIt"), next.getStringExtra("DocumentName"));
		assertTrue(count(BitmapFactory.decodeFile(saved.getPath()), RED) > 100);
	}

	@Test
	public void savedSignatureIsBehindThePinAndCanBePicked() throws Exception {
		// A static field outlives a single test, so it is zeroed first; the arrow size checked at
		// the end then cannot come from a value another test left.
		ConstantCodes.ArrowHeightWidth = 0;
		SignedDocument screen = openDocument(300, 200);
		click(screen, R.id.btnAddSign);
		Dialog dialog = drawSignature(ShadowDialog.getLatestDialog());
		// Saving a signature for later goes through the passcode screen, opened with "From" set to
		// "Save".
		tap(dialog.findViewById(R.id.btnSaveSignature));
		Activity passcode = leave(screen);
		assertEquals("Save", passcode.getIntent().getStringExtra("From"));
		enterPin(passcode);
		// The passcode screen's result intent is delivered back to SignedDocument.
		back(shadowOf(passcode).getNextStartedActivity());
		// The My Signatures button becomes enabled once the signature has been stored.
		waitFor(() -> dialog.findViewById(R.id.btnMySignatures).isEnabled());
		File[] saved = folder("/SignItSignatures").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
		// Decoded now so the picked signature's size can be compared with it later.
		Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());

		tap(dialog.findViewById(R.id.btnMySignatures));
		// Opening the stored signatures asks for the PIN again, this time with "From" set to
		// "MySigns".
		passcode = leave(screen);
		assertEquals("MySigns", passcode.getIntent().getStringExtra("From"));
		enterPin(passcode);
		Activity signatures = follow(passcode);
		assertEquals("MySigns", signatures.getIntent().getStringExtra("ScreenName"));
		((ViewGroup) signatures.findViewById(R.id.linearSignatures)).getChildAt(0).performClick();
		assertTrue(signatures.isFinishing());
		// No new intent: SignedDocument just comes back to the front and shows the picked
		// signature.
		back(null);

		assertFalse(dialog.isShowing());
		View overlay = screen.findViewById(R.id.imgSignature);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		View sign = overlay.findViewById(R.id.view);
		assertSize(png.getWidth(), png.getHeight(), ((BitmapDrawable) sign.getBackground()).getBitmap());
		// A touch on the picked signature shows its arrow, sized for the screen.
		touch(sign, MotionEvent.ACTION_DOWN, 5, 5);
		touch(sign, MotionEvent.ACTION_UP, 5, 5);
		shadowOf(Looper.getMainLooper()).idle();
		View arrow = overlay.findViewById(R.id.push_view);
		assertEquals(View.VISIBLE, arrow.getVisibility());
		assertTrue(arrow.getWidth() > 0 && arrow.getHeight() > 0);
	}

	@Test
	public void textIsWrittenIntoTheDocument() throws Exception {
		SignedDocument screen = openDocument(300, 200);
		click(screen, R.id.btnText);
		Activity editor = leave(screen);
		assertTrue(editor instanceof TextEditor);
		((EditText) editor.findViewById(R.id.txtDocument)).setText("Signed");
		click(editor, R.id.btnColor);
		click(editor, R.id.btnRed);
		((SeekBar) editor.findViewById(R.id.sbFontSize)).setProgress(10);
		click(editor, R.id.btnDone);
		TextView text = editor.findViewById(R.id.imgSignature).findViewById(R.id.view);
		assertEquals("Signed", text.getText().toString());
		assertTrue(RED.test(text.getCurrentTextColor()));
		assertEquals(21, text.getTextSize(), 0.1);

		// A second Done opens a confirmation dialog, and its positive button writes the text into
		// the page.
		click(editor, R.id.btnDone);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
		Intent back = shadowOf(editor).getNextStartedActivity();
		assertEquals("true", back.getStringExtra("isTextAdded"));
		Bitmap page = BitmapFactory.decodeFile(document().getPath());
		// More than 20 red pixels show the text was drawn into SignIt.jpg itself, not only shown
		// on screen.
		assertTrue(count(page, RED) > 20);
		back(back);
		assertSize(page.getWidth(), page.getHeight(), shown(screen));
		// The added text enables Done, so the document can be finished.
		assertTrue(screen.findViewById(R.id.btnDone).isEnabled());

		// Made in code, without the layout's attributes, the text and image overlays take their default 200 dp.
		for (ViewGroup made : new ViewGroup[] { new SingleFingerViewText(editor), new SingleFingerView(editor) }) {
			// -1 is MATCH_PARENT in both directions.
			made.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			made.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
			// 200 dp converted to pixels is 200 times the density, with 1 px allowed for rounding.
			assertEquals(200 * editor.getResources().getDisplayMetrics().density, made.findViewById(R.id.view).getLayoutParams().width, 1);
		}
	}

	@Test
	public void mySignaturesFromMenuNewestFirst() throws Exception {
		loggedIn("ann@example.com", "1234");
		Activity menu = start(Menu.class);
		// With no saved files, the empty label shows and the list has no entries.
		Activity empty = openMySignatures(menu);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.txtNoSignatures).getVisibility());
		assertEquals(0, ((ViewGroup) empty.findViewById(R.id.linearSignatures)).getChildCount());

		for (int i = 1; i <= 3; i++) {
			File png = new File(folder("/SignItSignatures"), "SignItSign" + i + ".png");
			// The widths 10, 20 and 30 tell the three files apart once they are listed.
			write(Bitmap.createBitmap(10 * i, 10, Bitmap.Config.ARGB_8888), png, Bitmap.CompressFormat.PNG);
			// Modification times are one minute apart, so file 3 is the newest.
			png.setLastModified(1_000_000_000_000L + i * 60_000L);
		}
		ViewGroup list = openMySignatures(menu).findViewById(R.id.linearSignatures);
		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++)
			assertEquals(10 * (3 - i), ((BitmapDrawable) ((ImageView) list.getChildAt(i)).getDrawable()).getBitmap().getWidth());
	}

	private static Activity openMySignatures(Activity menu) throws ClassNotFoundException {
		// My Signatures is reached through the settings popup and then the passcode screen, opened
		// with "From" set to "Menu".
		click(menu, R.id.btnSettings);
		shadowOf(app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.txtMySignatures).performClick();
		Activity passcode = follow(menu);
		assertEquals("Menu", passcode.getIntent().getStringExtra("From"));
		enterPin(passcode);
		Activity signatures = follow(passcode);
		assertTrue(signatures instanceof MySignature);
		return signatures;
	}

	@Test
	public void undoKeepsEightSteps() throws Exception {
		SignedDocument screen = openDocument(300, 200);
		// Each rotation adds an undo step, so nine rotations give more steps than the eight that
		// are kept.
		for (int i = 0; i < 9; i++)
			click(screen, R.id.btnRotate);
		for (int i = 0; i < 8; i++) {
			assertTrue(screen.findViewById(R.id.btnUndo).isEnabled());
			click(screen, R.id.btnUndo);
		}
		// After eight undos the button is disabled.
		assertFalse(screen.findViewById(R.id.btnUndo).isEnabled());
		// Back to the first rotation, not the page as opened: the oldest step was dropped.
		assertSize(200, 300, shown(screen));
	}

	@Test
	public void emptyOrBlankSignatureIsNotPlaced() throws Exception {
		SignedDocument screen = openDocument(300, 200);
		click(screen, R.id.btnAddSign);
		// Saving with nothing drawn shows SignDocumentMessage and leaves the overlay hidden.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnSave));
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.SignDocumentMessage), shadowOf(message).getMessage().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.imgSignature).getVisibility());

		// The private CropBitmapTransparency method is called through reflection; a fully
		// transparent 50x30 bitmap gives null.
		Method crop = SignedDocument.class.getDeclaredMethod("CropBitmapTransparency", Bitmap.class);
		crop.setAccessible(true);
		assertNull(crop.invoke(screen, Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888)));
	}

	/** The colour arrows step through red..purple and hide at either end. */
	@Test
	public void textColourStopsAtBothEnds() throws Exception {
		openDocument(300, 200);
		Activity editor = start(TextEditor.class);
		click(editor, R.id.btnColor);
		View left = editor.findViewById(R.id.btnLeft), right = editor.findViewById(R.id.btnRight);
		View chosen = editor.findViewById(R.id.viewColorSelected);
		// Two steps left reach red, one end of the range, where the left arrow hides.
		click(editor, R.id.btnLeft);
		click(editor, R.id.btnLeft);
		assertEquals(View.INVISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		assertEquals(editor.getColor(R.color.red), ((ColorDrawable) chosen.getBackground()).getColor());
		// Five steps right from red reach purple, the other end, where the right arrow hides
		// instead.
		for (int i = 0; i < 5; i++)
			click(editor, R.id.btnRight);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.INVISIBLE, right.getVisibility());
		assertEquals(editor.getColor(R.color.purple), ((ColorDrawable) chosen.getBackground()).getColor());
	}
}
