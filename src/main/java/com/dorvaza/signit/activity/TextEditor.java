/*
 * Runs the screen for laying typed text over the document image saved in the app's folder on
 * external storage, then writing the combined picture back over that same file. onCreate builds
 * the views through initComponents and then wires them in addListeners. The screen switches
 * between two modes: a text-input mode, where only the EditText and keyboard show, and a document
 * mode, where the image, the placed text and the option bar show. Colour index, text size and the
 * loaded bitmap are fields shared by the click handler, the seek bar and the save task. Leaving
 * the screen, by Back or after a successful save, always reopens SignedDocument with an
 * "isTextAdded" string extra.
 */
package com.dorvaza.signit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.dorvaza.signit.R;
import com.dorvaza.signit.application.ConstantCodes;
import com.dorvaza.signit.application.MyApplication;
import com.dorvaza.signit.imagezoom.ImageTouchInterface;
import com.dorvaza.signit.imagezoom.TouchImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/** This class is used to add text on a screenshot. */
public class TextEditor extends Activity implements View.OnClickListener {

	private FrameLayout documentScreenshot;
	private TouchImageView imgFinalDocument;
	private RelativeLayout relativeBottom;
	private ImageButton btnCancel, btnDone, btnProgress;
	private ImageButton btnKeyboard, btnFontColor, btnFontSize;
	private ImageButton btnLeft, btnRight, btnRed, btnGreen, btnBlack;
	private ImageButton btnWhite, btnOrange, btnPurple;
	/**
	 * Stays null when the image file could not be decoded, because BitmapFactory.decodeFile
	 * returns null then; the save path checks this field before capturing or writing anything.
	 */
	private Bitmap bitmapDocument = null;
	private EditText txtDocument;
	/**
	 * Receives the typed text, its colour and its size; it stays GONE until the user confirms text
	 * with Done or discards it from the dialog.
	 */
	private SingleFingerViewText imgSignature;
	/**
	 * Index into colors, kept in the range 0 to 5 by setColorSelected; it starts at 2 so the
	 * default text colour is black.
	 */
	private int selectedColorIndex;
	private View viewColorSelected;
	private LinearLayout linearColor, linearSize;
	private Animation mAnim_rotation;
	private RelativeLayout headerLayout;
	/**
	 * Shared by the zoomable document image and the Done handler, so header visibility and the
	 * arrow state are changed in one place.
	 */
	private ImageTouchInterface textInterface;
	/**
	 * textSize starts at 20 and moves by one per seek bar callback; oldProgress holds the last
	 * seek bar position so the listener can tell the direction of a move.
	 */
	private int textSize = 20, oldProgress = 0;
	private SeekBar sbTextSize;
	private File filename;
	/**
	 * Filled in the same order as the swatch indices used by setColorSelected: red, green, black,
	 * white, orange, purple.
	 */
	private int[] colors = new int[6];

	/**
	 * requestWindowFeature must run before setContentView, and initComponents must run before
	 * addListeners, because the listeners are attached to the fields that initComponents fills.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.text_editor);
		initComponents();
		addListeners();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Report the screen view to analytics.
		MyApplication.getGaTracker()
				.send(MapBuilder.createAppView().build());
	}

	/** This method is used to add listeners of view. */
	private void addListeners() {
		btnCancel.setOnClickListener(this);
		btnDone.setOnClickListener(this);
		btnKeyboard.setOnClickListener(this);
		btnFontColor.setOnClickListener(this);
		btnFontSize.setOnClickListener(this);
		btnLeft.setOnClickListener(this);
		btnRed.setOnClickListener(this);
		btnGreen.setOnClickListener(this);
		btnBlack.setOnClickListener(this);
		btnWhite.setOnClickListener(this);
		btnOrange.setOnClickListener(this);
		btnPurple.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		// The seek bar changes the text size relative to its previous position instead of mapping
		// progress straight to a size.
		sbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Each callback changes textSize by exactly one, whatever the size of the jump: a
				// move from progress 10 to 15 in a single callback takes textSize from 20 to 21. A
				// callback with equal progress falls into the else branch and lowers the size by
				// one.
				if (progress > oldProgress) {
					if (imgSignature != null) {
						textSize = textSize + 1;
						imgSignature.SetTextSize(textSize);
					}
					// oldProgress is updated even when imgSignature is null, so the next
					// comparison starts from the current position.
					oldProgress = progress;
				} else {
					if (imgSignature != null) {
						textSize = textSize - 1;
						imgSignature.SetTextSize(textSize);
					}
					oldProgress = progress;
				}
			}
		});
		// Keeps Done enabled only while the input holds text, and swaps its icon to match, so Done
		// cannot place empty text.
		txtDocument.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(txtDocument.getText().toString())) {
					btnDone.setEnabled(true);
					btnDone.setBackgroundResource(R.drawable.save_white);
				} else {
					btnDone.setEnabled(false);
					btnDone.setBackgroundResource(R.drawable.save_white_h);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/** This method is used to initialize the view components. */
	public void initComponents() {
		// Records an app-view hit named after the add-text screen as soon as the views are being
		// built.
		Map<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put(Fields.HIT_TYPE, "appview");
		hitParameters.put(Fields.SCREEN_NAME,
				getResources().getString(R.string.AddTextScreen));
		MyApplication.getGaTracker()
				.send(hitParameters);
		selectedColorIndex = 2;
		colors[0] = getResources().getColor(R.color.red);
		colors[1] = getResources().getColor(R.color.green);
		colors[2] = getResources().getColor(R.color.black);
		colors[3] = getResources().getColor(R.color.white);
		colors[4] = getResources().getColor(R.color.orange);
		colors[5] = getResources().getColor(R.color.purple);
		btnCancel = (ImageButton) findViewById(R.id.btnCancel);
		btnDone = (ImageButton) findViewById(R.id.btnDone);
		// Done starts disabled and is enabled by the text watcher once the first character is
		// typed.
		btnDone.setEnabled(false);
		btnProgress = (ImageButton) findViewById(R.id.btnProgress);
		btnKeyboard = (ImageButton) findViewById(R.id.btnKeyboard);
		btnFontColor = (ImageButton) findViewById(R.id.btnColor);
		btnFontSize = (ImageButton) findViewById(R.id.btnFontSize);
		btnLeft = (ImageButton) findViewById(R.id.btnLeft);
		btnRed = (ImageButton) findViewById(R.id.btnRed);
		btnGreen = (ImageButton) findViewById(R.id.btnGreen);
		btnBlack = (ImageButton) findViewById(R.id.btnBlack);
		btnWhite = (ImageButton) findViewById(R.id.btnWhite);
		btnOrange = (ImageButton) findViewById(R.id.btnOrange);
		btnPurple = (ImageButton) findViewById(R.id.btnPurple);
		btnRight = (ImageButton) findViewById(R.id.btnRight);
		viewColorSelected = findViewById(R.id.viewColorSelected);

		linearColor = (LinearLayout) findViewById(R.id.colorPanel);
		linearSize = (LinearLayout) findViewById(R.id.linearSize);
		relativeBottom = (RelativeLayout) findViewById(R.id.relativeOptions);
		txtDocument = (EditText) findViewById(R.id.txtDocument);

		sbTextSize = (SeekBar) findViewById(R.id.sbFontSize);
		imgFinalDocument = (TouchImageView) findViewById(R.id.imgDocument);
		imgSignature = (SingleFingerViewText) findViewById(R.id.imgSignature);
		// Hidden until text has been placed, so an empty overlay never shows over the document.
		imgSignature.setVisibility(View.GONE);

		mAnim_rotation = AnimationUtils.loadAnimation(TextEditor.this,
				R.anim.rotate_refresh);
		// The spinner animation repeats without end until HideProgress clears it.
		mAnim_rotation.setRepeatCount(Animation.INFINITE);
		documentScreenshot = (FrameLayout) findViewById(R.id.documentSceenshot);
		// The callbacks read headerLayout, which is assigned just after this block, so they work
		// as long as no touch event arrives before initComponents returns.
		textInterface = new ImageTouchInterface() {

			@Override
			public void onTouchShowHideHeader(boolean isShow) {
				// Hiding removes the header, the bottom bar and both option panels. Showing brings
				// back only the header and the bottom bar and resets both option icons, so panels
				// that were open stay closed.
				if (!isShow) {
					headerLayout.setVisibility(View.GONE);
					relativeBottom.setVisibility(View.GONE);
					linearSize.setVisibility(View.GONE);
					linearColor.setVisibility(View.GONE);
				} else {
					headerLayout.setVisibility(View.VISIBLE);
					relativeBottom.setVisibility(View.VISIBLE);
					btnFontSize.setBackgroundResource(R.drawable.fontsize);
					btnFontColor.setBackgroundResource(R.drawable.fontcolor);

				}
			}

			@Override
			public void onTouchShowArrow(boolean isShow) {
				// Only a hide request is forwarded, and only to imgSignature's own interface; a
				// show request does nothing here.
				if (!isShow && imgSignature != null) {
					imgSignature.myInterface.onTouchShowArrow(false);
				}

			}
		};
		imgFinalDocument.SetInterface(textInterface);
		headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
		try {
			// Points at the same file that SaveTextImage later overwrites, so the edited image
			// replaces the one it was loaded from.
			filename = new File(Environment.getExternalStorageDirectory()
					+ "/.com.dorvaza.signit/SignIt.jpg");

			try {
				// If the file is missing or unreadable, bitmapDocument becomes null and the image
				// view gets no bitmap; that null later makes the save step report failure.
				bitmapDocument = BitmapFactory.decodeFile(filename
						.getAbsolutePath());
				imgFinalDocument.setImageBitmap(bitmapDocument);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sets the shared arrow size from the screen width before any text is placed.
		setImageSize();
		// The screen opens in text-input mode: the document and all option bars are hidden, the
		// input is focused, and the keyboard is forced open.
		documentScreenshot.setVisibility(View.GONE);
		linearSize.setVisibility(View.GONE);
		linearColor.setVisibility(View.GONE);
		relativeBottom.setVisibility(View.GONE);
		txtDocument.setVisibility(View.VISIBLE);
		txtDocument.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}

	@Override
	public void onBackPressed() {

		// Back is handled by mode. In text-input mode it returns to the document, and in document
		// mode it leaves the screen.
		if (txtDocument.getVisibility() == View.VISIBLE) {
			
	/**While the text input is shown, check whether the user entered any text.*/	
			
			if (!TextUtils.isEmpty(txtDocument.getText().toString())) {
		
	/**If text was entered, ask with YES and NO buttons before discarding it.*/				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TextEditor.this);
				builder.setTitle("Alert!");
				builder.setMessage("Are you sure want to discard current change?");
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirming logs a close event, clears the input, hides the
								// keyboard and returns to document mode. The text view becomes
								// visible again and keeps whatever text it held before.
								MyApplication
										.getGaTracker()
										.send(MapBuilder
												.createEvent(
														getResources()
																.getString(
																		R.string.AddTextScreen),
														getResources()
																.getString(
																		R.string.Close),
														getResources()
																.getString(
																		R.string.Close),
														null).build());
								dialog.dismiss();
								txtDocument.setText("");
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										txtDocument.getWindowToken(), 0);
								txtDocument.setVisibility(View.GONE);
								documentScreenshot.setVisibility(View.VISIBLE);
								relativeBottom.setVisibility(View.VISIBLE);
								imgSignature.setVisibility(View.VISIBLE);
							}
						})

				.setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});

				// Choosing No only closes the dialog, so the user stays in text-input mode with
				// the text unchanged.
				builder.create().show();
			} else {
				
	/**Otherwise the text input is closed.*/	
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						txtDocument.getWindowToken(), 0);
				txtDocument.setVisibility(View.GONE);
				documentScreenshot.setVisibility(View.VISIBLE);
				relativeBottom.setVisibility(View.VISIBLE);
			}
			
	/**If the document is shown, leave the editor, asking first when text was entered.*/	
			
		} else {

			// After Done the input still holds the placed text, so leaving from document mode asks
			// for confirmation whenever text has been placed.
			if (!TextUtils.isEmpty(txtDocument.getText().toString())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TextEditor.this);
				builder.setTitle("Alert!");
				builder.setMessage("Are you sure want to discard current change?");
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Clearing the text before BackPress means the placed text is
								// dropped; nothing is saved on this path.
								txtDocument.setText("");
								dialog.dismiss();
								BackPress();
							}
						})

						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();
									}
								});

				builder.create().show();
			} else {
				BackPress();
			}

		}

	}

	/** This method is called when back press clicked. */
	
/**Returns to the signed document screen without added text.*/	
	private void BackPress() {
		// Runs the default Activity back behaviour first, then opens SignedDocument and finishes
		// this activity explicitly.
		super.onBackPressed();
		Intent myIntent = new Intent(TextEditor.this, SignedDocument.class);
		// The flag is passed as the string "false", not a boolean, and the save path passes "true"
		// the same way.
		myIntent.putExtra("isTextAdded", "false");
		// CLEAR_TOP removes any activities above an existing SignedDocument, and
		// overridePendingTransition(0, 0) turns off the switch animation.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
		overridePendingTransition(0, 0);
		finish();
	}

	/** Every button in this activity is handled in this method. */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// One listener serves every button; the cases are picked by view id.
		switch (id) {
		case R.id.btnCancel:
	/**If the user presses Cancel while typing, the entered text is discarded and the text input is closed;
	 * otherwise it acts as back press.*/			
			if (txtDocument.getVisibility() == View.VISIBLE) {
				// Cancel in text-input mode behaves like Back in that mode. With text it asks
				// before discarding; without text it just returns to the document.
				if (!TextUtils.isEmpty(txtDocument.getText().toString())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							TextEditor.this);
					builder.setTitle("Alert!");
					builder.setMessage("Are you sure want to discard current change?");
					builder.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									MyApplication
											.getGaTracker()
											.send(MapBuilder
													.createEvent(
															getResources()
																	.getString(
																			R.string.AddTextScreen),
															getResources()
																	.getString(
																			R.string.Close),
															getResources()
																	.getString(
																			R.string.Close),
															null).build());
									dialog.dismiss();
									txtDocument.setText("");
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											txtDocument.getWindowToken(), 0);
									txtDocument.setVisibility(View.GONE);
									documentScreenshot
											.setVisibility(View.VISIBLE);
									relativeBottom.setVisibility(View.VISIBLE);
									// As with Back, discarding shows the text view again with its
									// earlier content.
									imgSignature.setVisibility(View.VISIBLE);
								}
							})

					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							});

					builder.create().show();
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							txtDocument.getWindowToken(), 0);
					txtDocument.setVisibility(View.GONE);
					documentScreenshot.setVisibility(View.VISIBLE);
					relativeBottom.setVisibility(View.VISIBLE);
				}
			} else {
				// In document mode Cancel hands over to onBackPressed, so both exits follow the
				// same confirm-and-leave logic.
				onBackPressed();
			}

			break;
	/**If the user presses the Done button, the entered text is placed over the image.*/				
		case R.id.btnDone:
			// Done has two roles. In text-input mode it places the typed text; in document mode it
			// saves the combined image.
			if (txtDocument.getVisibility() == View.VISIBLE) {
				// This check guards against empty text even though the text watcher already keeps
				// Done disabled while the input is empty.
				if (!TextUtils.isEmpty(txtDocument.getText().toString())) {
					// Logs a screen view for the text-managing screen and a Done event for the
					// add-text screen.
					Map<String, String> hitParameters = new HashMap<String, String>();
					hitParameters.put(Fields.HIT_TYPE, "appview");
					hitParameters.put(Fields.SCREEN_NAME, getResources()
							.getString(R.string.ManageTextScreen));
					MyApplication
							.getGaTracker().send(hitParameters);
					MyApplication
							.getGaTracker()
							.send(MapBuilder
									.createEvent(
											getResources().getString(
													R.string.AddTextScreen),
											getResources().getString(
													R.string.Done),
											getResources().getString(
													R.string.Done), null)
									.build());
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							txtDocument.getWindowToken(), 0);
					txtDocument.setVisibility(View.GONE);
					documentScreenshot.setVisibility(View.VISIBLE);
					relativeBottom.setVisibility(View.VISIBLE);
					// The text view gets the current text, the colour chosen by selectedColorIndex
					// and the current textSize. For example, with index 2 and size 20 it receives
					// the black entry of colors and 20.
					imgSignature.SetImageText(
							txtDocument.getText().toString(),
							colors[selectedColorIndex], textSize);
					// The colour is also set through SetTextColor, the same call that
					// setColorSelected uses when the user later changes colour.
					imgSignature.SetTextColor(colors[selectedColorIndex]);
					imgSignature.setVisibility(View.VISIBLE);
	
				}
			} else {
	/**Save the document with the added text to the app's folder on external storage.*/				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TextEditor.this);
				// The save waits for confirmation because it ends the screen and overwrites the
				// stored image.
				builder.setTitle("Alert!");
				builder.setMessage("No further editing is possible once you finish. Do you wish to continue?");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MyApplication
										.getGaTracker()
										.send(MapBuilder
												.createEvent(
														getResources()
																.getString(
																		R.string.ManageTextScreen),
														getResources()
																.getString(
																		R.string.Done),
														getResources()
																.getString(
																		R.string.Done),
														null).build());
								dialog.dismiss();
								// Forwards an arrow-hide request to the text view before the task
								// starts, so it has run before onPreExecute captures the frame.
								textInterface.onTouchShowArrow(false);
								// The capture happens on the UI thread in onPreExecute, and the
								// file write runs in the background.
								new SaveTextImageTask().execute();

							}
						})

				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();

							}
						});

				builder.create().show();
			}

			break;
	/**If the user presses the Left button, the previous color in the panel is selected.*/			
			
		case R.id.btnLeft:

			// Moving left from index 1 lands on 0, the first colour, so the left arrow is hidden
			// here.
			if (selectedColorIndex == 1) {
				btnLeft.setVisibility(View.INVISIBLE);
				btnRight.setVisibility(View.VISIBLE);
			} else {
				btnLeft.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
			}
			// setColorSelected sets both arrows again for the new index, so the final arrow
			// visibility comes from there.
			selectedColorIndex--;
			setColorSelected(selectedColorIndex);
			break;
			
	/**If the user presses the Right button, the next color in the panel is selected.*/			
			
		case R.id.btnRight:

			// Moving right from index 4 lands on 5, the last colour, so the right arrow is hidden
			// here.
			if (selectedColorIndex == 4) {
				btnLeft.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.INVISIBLE);
			} else {
				btnLeft.setVisibility(View.VISIBLE);
				btnRight.setVisibility(View.VISIBLE);
			}
			// For example, from index 4 this becomes 5 and setColorSelected selects purple and
			// hides the right arrow.
			selectedColorIndex++;
			setColorSelected(selectedColorIndex);

			break;
	/**If the user presses the Keyboard button, the text input and keyboard are shown so the text can be edited.*/	
			
		case R.id.btnKeyboard:
			MyApplication
					.getGaTracker()
					.send(MapBuilder
							.createEvent(
									getResources().getString(
											R.string.ManageTextScreen),
									getResources().getString(
											R.string.EditText),
									getResources().getString(
											R.string.EditText), null).build());
			// Returns to text-input mode without clearing the input, so the user edits the text
			// already placed instead of starting over.
			txtDocument.setVisibility(View.VISIBLE);
			documentScreenshot.setVisibility(View.GONE);
			linearSize.setVisibility(View.GONE);
			linearColor.setVisibility(View.GONE);
			relativeBottom.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_IMPLICIT is used here, while the first opening in initComponents forces the
			// keyboard with SHOW_FORCED.
			imm.showSoftInput(txtDocument, InputMethodManager.SHOW_IMPLICIT);
			break;
	/**If the user presses the Font Color button, the color panel is toggled. The default color is black.*/				
		case R.id.btnColor:

			MyApplication
					.getGaTracker()
					.send(MapBuilder
							.createEvent(
									getResources().getString(
											R.string.ManageTextScreen),
									getResources().getString(
											R.string.ChangeColor),
									getResources().getString(
											R.string.ChangeColor), null)
							.build());
			// Toggles the colour panel and always closes the size panel and resets its icon, so at
			// most one panel is open at a time.
			if (linearColor.getVisibility() == View.VISIBLE) {
				linearColor.setVisibility(View.GONE);
				btnFontColor.setBackgroundResource(R.drawable.fontcolor);
			} else {
				linearColor.setVisibility(View.VISIBLE);
				btnFontColor.setBackgroundResource(R.drawable.fontcolor_hover);
			}
			btnFontSize.setBackgroundResource(R.drawable.fontsize);

			linearSize.setVisibility(View.GONE);
			break;
	/**If the user presses the Font Size button, a seek bar is toggled to decrease or increase the
	 * size of the text.*/				
		case R.id.btnFontSize:
			MyApplication
					.getGaTracker()
					.send(MapBuilder
							.createEvent(
									getResources().getString(
											R.string.ManageTextScreen),
									getResources().getString(
											R.string.ChangeFontSize),
									getResources().getString(
											R.string.ChangeFontSize), null)
							.build());

			// Mirror of the colour toggle: the size panel toggles and the colour panel is always
			// closed.
			if (linearSize.getVisibility() == View.VISIBLE) {
				linearSize.setVisibility(View.GONE);
				btnFontSize.setBackgroundResource(R.drawable.fontsize);
			} else {
				linearSize.setVisibility(View.VISIBLE);
				btnFontSize.setBackgroundResource(R.drawable.fontsize_hover);
			}
			btnFontColor.setBackgroundResource(R.drawable.fontcolor);
			linearColor.setVisibility(View.GONE);
			break;
			
	/**If the user presses the Red button, the text color is updated to red.*/				
		case R.id.btnRed:
			// Each swatch passes its fixed index in colors, so the swatch, the arrows and the
			// colour index stay in step.
			setColorSelected(0);
			break;
	/**If the user presses the Green button, the text color is updated to green.*/	
		case R.id.btnGreen:
			setColorSelected(1);
			break;
	/**If the user presses the Black button, the text color is updated to black.*/	
		case R.id.btnBlack:
			setColorSelected(2);
			break;
	/**If the user presses the White button, the text color is updated to white.*/	
		case R.id.btnWhite:
			setColorSelected(3);

			break;
	/**If the user presses the Orange button, the text color is updated to orange.*/	
		case R.id.btnOrange:
			setColorSelected(4);

			break;
	/**If the user presses the Purple button, the text color is updated to purple.*/			
		case R.id.btnPurple:
			setColorSelected(5);

			break;
		default:
			break;
		}

	}

	/**
	 * This method is used to manage color panel left and right button
	 * VISIBILITY. Also, Put UI Effect on selected color.
	 * 
	 * @param index
	 *            index of the selected position.
	 */
	private void setColorSelected(int index) {

		// Each branch sets the arrow visibility for its position, gives only its own swatch the
		// hover background, paints the preview view, stores the index and recolours the text view.
		// An index outside 0 to 5 matches no branch and changes nothing.
		if (index == 0) {
			btnLeft.setVisibility(View.INVISIBLE);
			btnRight.setVisibility(View.VISIBLE);
			btnRed.setBackground(getResources().getDrawable(
					R.drawable.red_color_hover));
			btnGreen.setBackground(getResources().getDrawable(
					R.drawable.green_color));
			btnBlack.setBackground(getResources().getDrawable(
					R.drawable.black_color));
			btnWhite.setBackground(getResources().getDrawable(
					R.drawable.white_color));
			btnOrange.setBackground(getResources().getDrawable(
					R.drawable.orange_color));
			btnPurple.setBackground(getResources().getDrawable(
					R.drawable.purple_color));
			// The stored index is what Done later uses to read colors, so each branch must assign
			// it.
			selectedColorIndex = 0;
			viewColorSelected.setBackgroundColor(getResources().getColor(
					R.color.red));
			// The text view may be null before layout inflation finishes, so every branch checks
			// it before recolouring.
			if (imgSignature != null)
				imgSignature.SetTextColor(getResources().getColor(R.color.red));
		} else if (index == 1) {
			btnLeft.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.VISIBLE);
			btnRed.setBackground(getResources().getDrawable(
					R.drawable.red_color));
			btnGreen.setBackground(getResources().getDrawable(
					R.drawable.green_color_hover));
			btnBlack.setBackground(getResources().getDrawable(
					R.drawable.black_color));
			btnWhite.setBackground(getResources().getDrawable(
					R.drawable.white_color));
			btnOrange.setBackground(getResources().getDrawable(
					R.drawable.orange_color));
			btnPurple.setBackground(getResources().getDrawable(
					R.drawable.purple_color));
			viewColorSelected.setBackgroundColor(getResources().getColor(
					R.color.green));
			selectedColorIndex = 1;

			if (imgSignature != null)
				imgSignature.SetTextColor(getResources()
						.getColor(R.color.green));

		} else if (index == 2) {
			btnLeft.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.VISIBLE);
			btnRed.setBackground(getResources().getDrawable(
					R.drawable.red_color));
			btnGreen.setBackground(getResources().getDrawable(
					R.drawable.green_color));
			btnBlack.setBackground(getResources().getDrawable(
					R.drawable.black_color_hover));
			btnWhite.setBackground(getResources().getDrawable(
					R.drawable.white_color));
			btnOrange.setBackground(getResources().getDrawable(
					R.drawable.orange_color));
			btnPurple.setBackground(getResources().getDrawable(
					R.drawable.purple_color));
			viewColorSelected.setBackgroundColor(getResources().getColor(
					R.color.black));

			selectedColorIndex = 2;

			if (imgSignature != null)
				imgSignature.SetTextColor(getResources()
						.getColor(R.color.black));

		} else if (index == 3) {
			btnLeft.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.VISIBLE);
			btnRed.setBackground(getResources().getDrawable(
					R.drawable.red_color));
			btnGreen.setBackground(getResources().getDrawable(
					R.drawable.green_color));
			btnBlack.setBackground(getResources().getDrawable(
					R.drawable.black_color));
			btnWhite.setBackground(getResources().getDrawable(
					R.drawable.white_color));
			btnOrange.setBackground(getResources().getDrawable(
					R.drawable.orange_color));
			btnPurple.setBackground(getResources().getDrawable(
					R.drawable.purple_color));
			viewColorSelected.setBackgroundColor(getResources().getColor(
					R.color.white));
			selectedColorIndex = 3;
			if (imgSignature != null)
				imgSignature.SetTextColor(getResources()
						.getColor(R.color.white));

		} else if (index == 4) {
			btnLeft.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.VISIBLE);
			btnRed.setBackground(getResources().getDrawable(
					R.drawable.red_color));
			btnGreen.setBackground(getResources().getDrawable(
					R.drawable.green_color));
			btnBlack.setBackground(getResources().getDrawable(
					R.drawable.black_color));
			btnWhite.setBackground(getResources().getDrawable(
					R.drawable.white_color));
			btnOrange.setBackground(getResources().getDrawable(
					R.drawable.orange_color_hover));
			btnPurple.setBackground(getResources().getDrawable(
					R.drawable.purple_color));
			viewColorSelected.setBackgroundColor(getResources().getColor(
					R.color.orange));
			selectedColorIndex = 4;
			if (imgSignature != null)
				imgSignature.SetTextColor(getResources()
						.getColor(R.color.orange));

		} else if (index == 5) {
			// The last colour hides the right arrow, matching index 0, which hides the left arrow.
			btnLeft.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.INVISIBLE);
			btnRed.setBackground(getResources().getDrawable(
					R.drawable.red_color));
			btnGreen.setBackground(getResources().getDrawable(
					R.drawable.green_color));
			btnBlack.setBackground(getResources().getDrawable(
					R.drawable.black_color));
			btnWhite.setBackground(getResources().getDrawable(
					R.drawable.white_color));
			btnOrange.setBackground(getResources().getDrawable(
					R.drawable.orange_color));
			btnPurple.setBackground(getResources().getDrawable(
					R.drawable.purple_color_hover));
			viewColorSelected.setBackgroundColor(getResources().getColor(
					R.color.purple));

			selectedColorIndex = 5;

			if (imgSignature != null)
				imgSignature.SetTextColor(getResources()
						.getColor(R.color.purple));

		}
	}

	/**
	 * This method is used to save text image on external storage. It returns false when nothing
	 * was written.
	 */
	private boolean SaveTextImage(Bitmap bitmapCapture) {
		// The save is skipped when the document bitmap could not be loaded. SaveTextImageTask
		// then reports the failure and stays on this screen.
		if (bitmapDocument != null) {
			// Uses the same hidden folder that initComponents reads from; mkdir creates only this
			// one folder level.
			File dir = new File(Environment.getExternalStorageDirectory()
					.toString() + "/.com.dorvaza.signit");
			if (!dir.exists()) {
				dir.mkdir();
			}
			// Writing to SignIt.jpg overwrites the image that was loaded when the screen opened.
			File myTaskFile = new File(dir.getAbsoluteFile() + "/SignIt.jpg");
			OutputStream fout = null;
			try {
				fout = new FileOutputStream(myTaskFile);
				// Quality 100 is the highest JPEG setting, so re-encoding loses as little as the
				// format allows.
				bitmapCapture.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				fout.flush();
				// True is returned only after the stream was opened and flushed without an
				// exception; any failure falls through to return false.
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The stream is closed on every path, including after an exception, so the file
				// handle is released.
				try {
					if (fout != null)
						fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the document bitmap was null or writing failed; onPostExecute then shows
		// the error dialog.
		return false;
	}

	/**
	 * This class is used to save the text image in the background. The document view is captured
	 * first, on the UI thread.
	 */
	private class SaveTextImageTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set on the UI thread in onPreExecute and read in doInBackground; it stays null when
		 * bitmapDocument is null.
		 */
		private Bitmap bitmapCapture;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner starts before the capture, so it shows while the screen is being saved.
			ShowProgress();
			// The same null check as SaveTextImage, so no capture is made when there is no
			// document to save.
			if (bitmapDocument != null) {
				// Capture the document view from its drawing cache.
				documentScreenshot
						.setDrawingCacheEnabled(true);
				// The crop starts at the frame's top-left corner and uses the text view's width
				// and height. A text view of 1080 by 1500 gives a 1080 by 1500 capture from
				// position 0,0.
				bitmapCapture = Bitmap.createBitmap(documentScreenshot
						.getDrawingCache(), 0, 0, imgSignature.getWidth(),
						imgSignature.getHeight());
				// stop drawing cache
				documentScreenshot
						.setDrawingCacheEnabled(false);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs off the UI thread, so the file write does not block drawing.
			return SaveTextImage(bitmapCapture);
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			super.onPostExecute(saved);
			HideProgress();
			// On failure the user stays on this screen with the text still placed, and can try
			// saving again.
			if (!saved) {
				new AlertDialog.Builder(TextEditor.this).setTitle("Alert!")
						.setMessage("The document could not be saved.")
						.setPositiveButton("OK", null).show();
				return;
			}
			// On success SignedDocument is reopened with "true", using the same flags and no
			// animation as BackPress.
			Intent myIntent = new Intent(TextEditor.this, SignedDocument.class);
			myIntent.putExtra("isTextAdded", "true");
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	/** This method is used to show the progress indicator. */
	private void ShowProgress() {
		btnProgress.setVisibility(View.VISIBLE);
		// The rotation repeats without end, so only HideProgress stops it.
		btnProgress.startAnimation(mAnim_rotation);
	}

	/** This method is used to hide progress. */
	private void HideProgress() {
		btnProgress.setVisibility(View.GONE);
		// clearAnimation stops the endless rotation, and GONE removes the button from the layout.
		btnProgress.clearAnimation();
	}

	/** This method is used to set image size relative to screen size. */
	public void setImageSize() {
		// Display.getWidth returns the width in pixels, and the first threshold it meets sets the
		// arrow size. For example, a width of 900 picks 72, and a width of 1080 picks 96.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display.getWidth() >= 1200) {
			// ArrowHeightWidth is a static field, so the value stays set after this activity
			// finishes.
			ConstantCodes.ArrowHeightWidth = 108;
		} else if (display.getWidth() >= 1080) {
			ConstantCodes.ArrowHeightWidth = 96;
		} else if (display.getWidth() >= 800) {
			ConstantCodes.ArrowHeightWidth = 72;
		} else if (display.getWidth() >= 720) {
			ConstantCodes.ArrowHeightWidth = 64;
		} else if (display.getWidth() >= 600) {
			ConstantCodes.ArrowHeightWidth = 54;
		} else if (display.getWidth() >= 480) {
			ConstantCodes.ArrowHeightWidth = 43;
		} else {
			// Widths below 600 all get 43, so widths under 480 use the same size as the 480 band.
			ConstantCodes.ArrowHeightWidth = 43;
		}

	}

}
