/*
 * Runs the document-editing screen. It shows a working JPEG copy of a document, lets the user
 * rotate, crop, add text and place a drawn or stored signature over it, and saves the result as a
 * new file. Every edit goes through one working file, SignIt.jpg in a hidden folder on external
 * storage. Crop and text editing happen in other activities and report back through onNewIntent,
 * while rotation and undo rewrite the working file here. Before each edit the current bitmap is
 * pushed onto a capped undo list, which undo() pops to restore the image and the button states.
 * SaveImageTask does the final save and captures the framed view whenever a signature overlay is
 * shown.
 */
package com.dorvaza.signit.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.library.signaturepad.EnableDisableInterface;
import com.library.signaturepad.SignaturePad;
import com.dorvaza.signit.R;
import com.dorvaza.signit.application.ConstantCodes;
import com.dorvaza.signit.application.MyApplication;
import com.dorvaza.signit.imagezoom.ImageTouchInterface;
import com.dorvaza.signit.imagezoom.TouchImageView;
import com.dorvaza.signit.pojo.PojoUndo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click listener for the toolbar buttons and dispatches on the view id in onClick.
 */
@SuppressLint("NewApi") public class SignedDocument extends Activity implements OnClickListener {

	/**
	 * Toolbar buttons. btnProgress gets no click listener and is only used to show the spinning
	 * busy animation between ShowProgress and HideProgress.
	 */
	private ImageButton btnHome,btnUndo,btnRotate,btnCrop,btnAddSign,btnText,btnDone,btnProgress;
	private int rotation=0;
	/**
	 * Working file that edits read and write. It is set to SignIt.jpg under the hidden app folder
	 * before each decode, and saveRotatedPhoto writes to it.
	 */
	private File filename;
	private TouchImageView imgFinalDocument;
	private SingleFingerView imgSignature;
	private Animation mAnimRotation;
	private Dialog dialog;
	/**
	 * Set once the text editor reports a change. Together with a visible signature overlay, it
	 * decides whether leaving the screen asks for confirmation.
	 */
	private Boolean isTextAdded=false;
	private FrameLayout documentScreenshot;
	private SignaturePad signaturePad;
	private ImageButton btnSaveSign,btnMySigns;
	private Bitmap signatureBitmapSave;
	private ImageTouchInterface imageInterface;
	private RelativeLayout bottomLayout;
	/**
	 * Set by the dialog's save-signature and my-signatures buttons before the passcode screen
	 * opens, so onResume knows which flow it is returning from.
	 */
	private Boolean IsSaveSignature=false,IsMySigns=false;
	/**
	 * Name of the file SaveImage last chose. SaveImageTask.onPostExecute reads it to tell the
	 * documents list which file was just written.
	 */
	private String currentDocumentName;
	/**
	 * Guards the add-sign button so a second dialog is not built while one is open. Every path
	 * that closes the dialog clears it.
	 */
	private Boolean isSignatureDialogOpen=false;
	private RelativeLayout headerLayout;
	/**
	 * Bitmap currently shown. It is replaced after rotate, crop, text edits and undo, and it is
	 * pushed onto the undo list before each change.
	 */
	private Bitmap bitmapDocument=null;
	/**
	 * Undo history, newest last, holding at most 8 entries. Each entry keeps a key naming the edit
	 * and the bitmap that was shown before it.
	 */
	private List<PojoUndo> arrayPojoUndo=new ArrayList<PojoUndo>();

	/**
	 * The title bar is removed before setContentView, because window features must be requested
	 * before content is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signed_document);
		InitialiseVariables();
		AddListeners();
	}

	/**
	 * Looks up the views and disables undo and save until there is something to undo or save. It
	 * then loads the document, taking a shared image when started with ACTION_SEND and otherwise
	 * the working file already on storage.
	 */
	private void InitialiseVariables() {
		//********** GA Tracking code to track screen start ***************
				
				HashMap<String, String> hitParameters = new HashMap<String, String>();
				// Sends a screen-view hit to the analytics tracker, using the "&t" hit type and
				// "&cd" screen name parameters.
				hitParameters.put("&t", "appview");
				hitParameters.put("&cd", getResources().getString(R.string.CaptureDocumentScreen));
				MyApplication.getGaTracker().send(hitParameters);
				
				//********** GA Tracking code to track screen end **************

		//Used to initialize the variables
		btnHome=(ImageButton)findViewById(R.id.btnHome);
		btnUndo=(ImageButton)findViewById(R.id.btnUndo);
		btnUndo.setEnabled(false);
		btnRotate=(ImageButton)findViewById(R.id.btnRotate);
		btnCrop=(ImageButton)findViewById(R.id.btnCrop);
		btnAddSign=(ImageButton)findViewById(R.id.btnAddSign);
		btnText=(ImageButton)findViewById(R.id.btnText);
		btnDone=(ImageButton)findViewById(R.id.btnDone);
		btnDone.setEnabled(false);
		btnProgress=(ImageButton)findViewById(R.id.btnProgress);
		imgFinalDocument=(TouchImageView)findViewById(R.id.imgDocument);
		imgSignature=(SingleFingerView)findViewById(R.id.imgSignature);
		imgSignature.setVisibility(View.GONE);
		// The busy spinner repeats without end until HideProgress clears it.
		mAnimRotation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
		mAnimRotation.setRepeatCount(Animation.INFINITE);
		documentScreenshot=(FrameLayout)findViewById(R.id.documentSceenshot);

		// Callback from the zoomable image. It shows or hides the top and bottom bars together,
		// and it hides the signature overlay's arrow when asked to.
		imageInterface=new ImageTouchInterface() {

			@Override
			public void onTouchShowHideHeader(boolean isShow) {
				if(!isShow){
					headerLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.GONE);
				}
				else{
					headerLayout.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onTouchShowArrow(boolean isShow) {
				//Used to hide the arrow of the signature
				if(!isShow && imgSignature!=null)
					imgSignature.myInterface.onTouchShowArrow(false);
			}
		};
		imgFinalDocument.SetInterface(imageInterface);
		headerLayout=(RelativeLayout)findViewById(R.id.headerLayout);
		bottomLayout=(RelativeLayout)findViewById(R.id.relativeOptions);

		final Intent intent = getIntent();
		
		// A shared image is first copied over the working file. If the copy fails the activity
		// closes, because there is nothing to edit.
		if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType()!= null){
			if(intent.getType().startsWith("image/")){
				Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				// A share without EXTRA_STREAM loads nothing, so the image view stays empty and
				// bitmapDocument stays null.
				if (imageUri != null) {
					if(!saveFile(imageUri, false)){
						Toast.makeText(this, "The shared image could not be opened.", Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					filename=new File(Environment.getExternalStorageDirectory() + "/.com.dorvaza.signit/SignIt.jpg");
					try{
						bitmapDocument= BitmapFactory.decodeFile(filename.getAbsolutePath());
						imgFinalDocument.setImageBitmap(bitmapDocument);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		else{
			try{
				// Without a share, the working file is decoded as it stands.
				filename=new File(Environment.getExternalStorageDirectory() + "/.com.dorvaza.signit/SignIt.jpg");
				try{
					bitmapDocument= BitmapFactory.decodeFile(filename.getAbsolutePath());
					imgFinalDocument.setImageBitmap(bitmapDocument);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the toolbar buttons are registered here. The signature dialog wires its own listeners
	 * each time it is built.
	 */
	private void AddListeners() {
		//Used to invoke the listeners
		btnHome.setOnClickListener(this);
		btnAddSign.setOnClickListener(this);
		btnDone.setOnClickListener(this);
		btnRotate.setOnClickListener(this);
		btnCrop.setOnClickListener(this);
		btnUndo.setOnClickListener(this);
		btnText.setOnClickListener(this);
	}

	/**
	 * Sends an app-view hit on every start of the activity.
	 */
	@Override
	public void onStart() {
		super.onStart();
		//********** GA Tracking code to track app start ***************
		MyApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	protected void onDestroy() {
		super.onDestroy();
	};

	/**
	 * Finishes whatever step the passcode screen stood in front of: saving the drawn signature, or
	 * placing a signature picked from the stored ones. The two flags set in the dialog say which
	 * flow started it. The save flow also needs the application's isImageSaved flag to be true,
	 * and that flag is reset here.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		//When signature is saved and come back to this activity then signature will be saved into your signs
		if(IsSaveSignature && ((MyApplication)getApplicationContext()).isImageSaved){
			((MyApplication)getApplicationContext()).isImageSaved=false;
			//Used to disable the save sign button
			btnSaveSign.setEnabled(false);
			btnSaveSign.setBackgroundResource(R.drawable.save_sign_h);
			// SaveSignatureTask reads the pad's bitmap in onPreExecute, so the dialog and its pad
			// built by OpenAddSignDialog must still exist when this runs.
			new SaveSignatureTask().execute();
		}
		//Used to get the signature after clicking the past signature button
		else if(IsMySigns){
			// A non-blank signature name on the application means a stored signature was chosen. A
			// null or blank name leaves the document unchanged, and only the my-signatures button
			// is refreshed.
			if(((MyApplication)getApplicationContext()).getSignatureName()!=null && ((MyApplication)getApplicationContext()).getSignatureName().trim().length()>0){
				//Used to dismiss the dialog
				if(dialog.isShowing()){
					dialog.dismiss();
					isSignatureDialogOpen=false;
				}
				Display mDisplay =getWindowManager().getDefaultDisplay();
				// Half the display size is stored in shared static fields before the overlay is
				// shown. For a 1080 by 1920 display they become 540 and 960.
				ConstantCodes.deviceWidth=mDisplay.getWidth()/2;
				ConstantCodes.deviceHeight=mDisplay.getHeight()/2;
				Drawable d=new BitmapDrawable(getResources(), Bitmap.createBitmap(BitmapFactory.decodeFile(((MyApplication)getApplicationContext()).getSignatureName())));
				// The undo entry is pushed before the overlay appears. Undoing a "sign" entry only
				// hides the overlay and never reads the stored bitmap.
				addToUndo("sign",bitmapDocument);
				imgSignature.setVisibility(View.VISIBLE);
				setImageSize();
				imgSignature.SetImageBackground(d);
				btnAddSign.setEnabled(false);
				btnAddSign.setBackgroundResource(R.drawable.addsign_h);
				btnDone.setEnabled(true);
				btnDone.setBackgroundResource(R.drawable.save_white);
			}
			// btnMySigns stays null until the dialog has been built once. After that it is enabled
			// only when the signatures folder holds at least one file.
			if(btnMySigns!=null){
				File path=new File(Environment.getExternalStorageDirectory().toString()+"/.com.dorvaza.signit"+"/SignItSignatures");
				if(path.exists()){

					File[] list=path.listFiles();
					if(list.length>0){
						btnMySigns.setBackgroundResource(R.drawable.my_signs);
						btnMySigns.setEnabled(true);	
					}
					else{
						btnMySigns.setBackgroundResource(R.drawable.my_signs_hover);
						btnMySigns.setEnabled(false);
					}
				}
				else{
					btnMySigns.setBackgroundResource(R.drawable.my_signs_hover);
					btnMySigns.setEnabled(false);
				}
			}
			// Cleared whether or not a signature was chosen, so a later resume does not repeat
			// this step.
			IsMySigns=false;
		}
	}

	/**
	 * Handles results from the crop and text screens, and new shares, while this activity is
	 * already running. When a crop or text edit is cancelled, the entry pushed just before that
	 * screen launched is popped, which keeps the history in step with the shown image.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		System.out.println("ON NEW INTENT");

		//Used to get the value of isCropped when cropping has made with image,if isCropped is true then image is cropped else crop has been cancelled
		if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType()!= null){
			if(intent.getType().startsWith("image/")){
				Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (imageUri != null) {
					if(!saveFile(imageUri, false)){
						Toast.makeText(this, "The shared image could not be opened.", Toast.LENGTH_SHORT).show();
						return;
					}
					filename=new File(Environment.getExternalStorageDirectory() + "/.com.dorvaza.signit/SignIt.jpg");
					try{
						bitmapDocument= BitmapFactory.decodeFile(filename.getAbsolutePath());
						imgFinalDocument.setImageBitmap(bitmapDocument);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if(intent.hasExtra("isCropped")){
			// On "true" the working file is decoded again and shown. The bitmap from before the
			// crop stays in the undo list, so undo can restore it.
			if(TextUtils.equals(intent.getStringExtra("isCropped"), "true")){
				filename=new File(Environment.getExternalStorageDirectory() + "/.com.dorvaza.signit/SignIt.jpg");

				try{
					bitmapDocument= BitmapFactory.decodeFile(filename.getAbsolutePath());
					imgFinalDocument.setImageBitmap(bitmapDocument);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else{
				//Remove last one from undo because cropping has been cancelled
				arrayPojoUndo.remove(arrayPojoUndo.size()-1);
				if(arrayPojoUndo.size()==0){
					btnUndo.setEnabled(false);
					btnUndo.setBackgroundResource(R.drawable.undo_h);
				}
			}
		}
		//Used to get the value of isTextAdded when text has been added to image from text editor,if isTextAdded is true then image is changed else text has been cancelled
		else if(intent.hasExtra("isTextAdded")){
			// A text change also enables save, because the image now differs from the stored
			// document.
			if(TextUtils.equals(intent.getStringExtra("isTextAdded"), "true")){
				isTextAdded=true;
				btnDone.setEnabled(true);
				btnDone.setBackgroundResource(R.drawable.save_white);

				filename=new File(Environment.getExternalStorageDirectory() + "/.com.dorvaza.signit/SignIt.jpg");

				try{
					bitmapDocument= BitmapFactory.decodeFile(filename.getAbsolutePath());
					imgFinalDocument.setImageBitmap(bitmapDocument);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else{
				isTextAdded=false;
				//Remove last one from undo because adding text has been cancelled
				arrayPojoUndo.remove(arrayPojoUndo.size()-1);
				if(arrayPojoUndo.size()==0){
					btnUndo.setEnabled(false);
					btnUndo.setBackgroundResource(R.drawable.undo_h);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHome:
			//If signature or text has been added, it confirms from user to discard the changes
			if(isTextAdded || imgSignature.getVisibility()==View.VISIBLE){
				// Unsaved work exists when text was added or a signature overlay is visible, so
				// leaving then needs confirmation. FLAG_ACTIVITY_CLEAR_TOP returns to a running
				// menu instance and clears the activities above it, instead of stacking a new one.
				AlertDialog.Builder builder=new Builder(SignedDocument.this);
				builder.setTitle("Alert!");
				builder.setMessage("Are you sure want to discard current change?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent=new Intent(SignedDocument.this,Menu.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
			else{
				Intent intent=new Intent(this,Menu.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}

			break;

		case R.id.btnCrop:

			//********** GA Tracking code to track event start ***************

			MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.CaptureDocumentScreen), getResources().getString(R.string.Crop), getResources().getString(R.string.Crop), null).build());

			//********** GA Tracking code to track event end ***************	

			addToUndo("crop",bitmapDocument);
			Intent intent=new Intent(this,CropImage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("From", "Document");
			startActivity(intent);
			overridePendingTransition(0, 0);
			break;

		// Crop and text push an undo entry before leaving for their screens, and onNewIntent pops
		// that entry if the screen reports a cancel. Add-sign ignores taps while
		// isSignatureDialogOpen is set, so dialogs do not stack.
		case R.id.btnAddSign:

			//Used to add the signature into selected jpeg image

			if(!isSignatureDialogOpen){

				//********** GA Tracking code to track event start ***************

				MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.CaptureDocumentScreen), getResources().getString(R.string.AddSign), getResources().getString(R.string.AddSign), null).build());

				//********** GA Tracking code to track event end ***************			

				OpenAddSignDialog();
			}

			break;

		case R.id.btnRotate:
			//Used to rotate the image into 90 degrees
			try{
				//********** GA Tracking code to track event start ***************

				MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.CaptureDocumentScreen), getResources().getString(R.string.Rotate), getResources().getString(R.string.Rotate), null).build());

				//********** GA Tracking code to track event end ***************	

				ShowProgress();
				// The undo entry keeps the bitmap from before the rotation. createBitmap with a
				// rotation matrix returns a new bitmap, so the stored entry is left untouched. A
				// 600 by 800 image becomes 800 by 600.
				addToUndo("rotate",bitmapDocument);
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				Bitmap rotateBitmap = Bitmap.createBitmap(bitmapDocument, 0, 0,bitmapDocument.getWidth(), bitmapDocument.getHeight(), matrix, true);

				imgFinalDocument.setImageBitmap(rotateBitmap);
				bitmapDocument=rotateBitmap;
				// saveRotatedPhoto writes the working file and calls HideProgress, which ends the
				// spinner started above.
				saveRotatedPhoto(bitmapDocument);
			}catch(Exception e){
				e.printStackTrace();
			}


			break;

		case R.id.btnText:

			//********** GA Tracking code to track event start ***************

			MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.CaptureDocumentScreen), getResources().getString(R.string.AddText), getResources().getString(R.string.AddText), null).build());

			//********** GA Tracking code to track event end ***************	

			addToUndo("text",bitmapDocument);
			Intent intentText=new Intent(this,TextEditor.class);
			intentText.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentText);
			overridePendingTransition(0, 0);
			break;

		case R.id.btnDone:

			//********** GA Tracking code to track event start ***************

			MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.CaptureDocumentScreen), getResources().getString(R.string.Done), getResources().getString(R.string.Done), null).build());

			//********** GA Tracking code to track event end ***************	

			//Used to save the changes

			if(imgSignature.getVisibility()==View.VISIBLE)
				imageInterface.onTouchShowArrow(false);

			// The signature's arrow was hidden just above so it does not appear in the frame that
			// SaveImageTask captures.
			new SaveImageTask().execute();

			break;

		case R.id.btnUndo:

			//********** GA Tracking code to track event start ***************

			MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.CaptureDocumentScreen), getResources().getString(R.string.Undo), getResources().getString(R.string.Undo), null).build());

			//********** GA Tracking code to track event end ***************	

			//Used to revert the changes
			undo();

			break;
		}
	}

	/**
	 * Add to undo, keeping at most 8 entries
	 */
	private void addToUndo(String key,Bitmap imgDocument){
		// When the list is full the oldest entry is dropped. With 8 entries, adding a ninth
		// removes index 0 and leaves 8, so the earliest change can no longer be undone. Any push
		// enables the undo button.
		if(arrayPojoUndo.size()==8){
			arrayPojoUndo.remove(0);
		}

		btnUndo.setEnabled(true);
		btnUndo.setBackgroundResource(R.drawable.undo);
		PojoUndo pojoUndo=new PojoUndo();
		pojoUndo.setKey(key);
		pojoUndo.setImage(imgDocument);
		arrayPojoUndo.add(pojoUndo);
	}

	/**
	 * undo
	 */
	private void undo(){

		// Undoes the newest entry. A "sign" entry only hides the overlay and re-enables add-sign,
		// and save stays enabled only while a "text" entry remains in the history. Any other key
		// restores the stored bitmap and writes it back, so the working file matches the shown
		// image.
		if(arrayPojoUndo.size()>0){

			if(arrayPojoUndo.get(arrayPojoUndo.size()-1).getKey().equals("sign")){
				imgSignature.setVisibility(View.GONE);	
				Boolean isText=false;
				for(int i=0;i<arrayPojoUndo.size();i++){
					if(TextUtils.equals(arrayPojoUndo.get(i).getKey(), "text")){
						isText=true;
						break;
					}
				}
				if(!isText){
					btnDone.setEnabled(false);
					btnDone.setBackgroundResource(R.drawable.save_white_h);
				}
				else{
					btnDone.setEnabled(true);
					btnDone.setBackgroundResource(R.drawable.save_white);
				}
				btnAddSign.setEnabled(true);
				btnAddSign.setBackgroundResource(R.drawable.add_sign);
				arrayPojoUndo.remove(arrayPojoUndo.size()-1);
			}
			else if(arrayPojoUndo.get(arrayPojoUndo.size()-1).getKey().equals("text")){
				bitmapDocument=arrayPojoUndo.get(arrayPojoUndo.size()-1).getImage();
				imgFinalDocument.setImageBitmap(bitmapDocument);
				ShowProgress();
				saveRotatedPhoto(bitmapDocument);
				arrayPojoUndo.remove(arrayPojoUndo.size()-1);
				Boolean isText=false;
				for(int i=0;i<arrayPojoUndo.size();i++){
					if(TextUtils.equals(arrayPojoUndo.get(i).getKey(), "text")){
						isText=true;
						break;
					}
				}
				// After a text undo, save is disabled when the history is empty, or when no text
				// entry remains and no signature is shown. For example, undoing once from [rotate,
				// text] leaves [rotate] with no text entry, so save is disabled unless an overlay
				// is visible.
				if(arrayPojoUndo.size()==0){
					isTextAdded=false;
					btnDone.setEnabled(false);
					btnDone.setBackgroundResource(R.drawable.save_white_h);
				}
				else if(!isText && imgSignature.getVisibility()==View.GONE){
					isTextAdded=false;
					btnDone.setEnabled(false);
					btnDone.setBackgroundResource(R.drawable.save_white_h);
				}
				else{
					btnDone.setEnabled(true);
					btnDone.setBackgroundResource(R.drawable.save_white);
				}
			}
			else{
				bitmapDocument=arrayPojoUndo.get(arrayPojoUndo.size()-1).getImage();
				imgFinalDocument.setImageBitmap(bitmapDocument);
				ShowProgress();
				saveRotatedPhoto(bitmapDocument);
				arrayPojoUndo.remove(arrayPojoUndo.size()-1);
			}
		}
		// Undo is disabled once the history is empty, whichever branch ran.
		if(arrayPojoUndo.size()==0){
			btnUndo.setEnabled(false);
			btnUndo.setBackgroundResource(R.drawable.undo_h);
		}
	}

	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column. It returns null
	 * when the query gives no cursor or no rows. The cursor is closed in finally even if the
	 * column lookup throws.
	 */
	@SuppressWarnings("deprecation")
	public String getPath(Uri uri) {
		String selectedImagePath=null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null,
				null);
		if (cursor != null) {
			try {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst())
					selectedImagePath = cursor.getString(column_index);
			} finally {
				cursor.close();
			}
		}
		return selectedImagePath;
	}

	/***********Function To Save Rotate Picture *************/

	public void saveRotatedPhoto(Bitmap bmp) {
		// Writes bmp over the working file as a JPEG at quality 100. A failure is reported with an
		// alert. The stream is closed and HideProgress is called either way, so callers may start
		// the spinner before calling this.
		FileOutputStream out=null;
		try {
			try {
				out = new FileOutputStream(filename);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} catch (Exception e) {
				try {
					e.printStackTrace();
					showMessage("The document could not be saved.");
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		} finally {
			close(out);
		}

		HideProgress();
	}

	/**
	 * Save file from selected path 
	 * @param sourceUri
	 * @param isFromCrop,(if isFromCrop is true then selected image is from crop image activity)
	 * @return false if the image has no path, lies in this app's own data folder or could not be copied
	 */
	private boolean saveFile(Uri sourceUri,Boolean isFromCrop) {
		// Copies the chosen image to SignIt.jpg in the hidden app folder. A crop result is used by
		// its URI path directly; any other URI goes through getPath. A null path makes the File
		// constructor throw, which is caught and returns false. mkdir does nothing when the folder
		// already exists.
		FileChannel src=null,dst=null;
		try{
			File imageFileFolder = new File(Environment.getExternalStorageDirectory(), ".com.dorvaza.signit");
			imageFileFolder.mkdir();
			File destination = new File(imageFileFolder, "SignIt.jpg");
			File source;
			if(isFromCrop)
				source=new File(sourceUri.getPath());
			else
				source=new File(getPath(sourceUri));
			// Canonical paths resolve links and ".." parts before the comparison. The trailing
			// separator makes the prefix match only files inside the data folder, not a sibling
			// folder whose name merely starts with the same text.
			if(source.getCanonicalPath().startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath()+File.separator))
				return false;
			src = new FileInputStream(source).getChannel();
			dst = new FileOutputStream(destination).getChannel();
			// transferFrom copies up to src.size() bytes into the destination, starting at
			// position 0.
			dst.transferFrom(src, 0, src.size());
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		finally {
			close(src);
			close(dst);
		}
	}

	/**
	 * Closes a stream when it is not null and logs instead of throwing, so it can sit in finally
	 * blocks after an open that failed.
	 */
	private void close(Closeable stream) {
		try {
			if(stream!=null)
				stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//Used to start the progress
	private void ShowProgress() {
		btnProgress.setVisibility(View.VISIBLE);
		btnProgress.startAnimation(mAnimRotation);
	}

	private void HideProgress() {
		btnProgress.setVisibility(View.GONE);
		btnProgress.clearAnimation();
	}

	//Saves the bitmap taken by SaveImageTask; returns false if nothing was written
	private boolean SaveImage(Bitmap bitmap){

		// The null check is on bitmapDocument, not on the argument. The file name is built from
		// whole seconds, so 12345678 ms gives "SignIt12345.jpg". The name is recorded before the
		// write, so it is set even when the write fails. This runs on the task's worker thread.
		if(bitmapDocument!=null){
			File path=new File(Environment.getExternalStorageDirectory().toString()+"/.com.dorvaza.signit"+"/SignIt");
			if(!path.exists())
				path.mkdir();

			File imageFile = new File(path.getAbsoluteFile()+"/SignIt"+System.currentTimeMillis()/1000+".jpg");

			currentDocumentName=imageFile.getName();

			OutputStream fout=null;
			try {

				fout = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				fout.flush();
				return true;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				close(fout);
			}
		}
		return false;
	}

	//Open dialog to add signature into selected jpeg image

	private void OpenAddSignDialog(){

		// Builds a fresh signature dialog on every call and wires its buttons: pen colour, clear,
		// close, place on the document, save to the stored signatures and pick a stored one. The
		// last two go through the passcode screen and finish in onResume. The dialog cannot be
		// cancelled by back or by an outside touch, so every close path clears
		// isSignatureDialogOpen itself.
		try{
			//********** GA Tracking code to track screen start ***************
			
			HashMap<String, String> hitParameters = new HashMap<String, String>();
			hitParameters.put("&t", "appview");
			hitParameters.put("&cd", getResources().getString(R.string.AddSignPopUpScreen));
			MyApplication.getGaTracker().send(hitParameters);
			
			//********** GA Tracking code to track screen end **************
			
			LayoutInflater inflater=LayoutInflater.from(this);
			dialog=new Dialog(SignedDocument.this);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(false);
			View view=inflater.inflate(R.layout.add_sign, null);

			signaturePad=(SignaturePad)view.findViewById(R.id.signature_pad);
			ImageButton btnDelete=(ImageButton)view.findViewById(R.id.btnDelete);

			btnDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					//********** GA Tracking code to track event start ***************
					
					MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.AddSignPopUpScreen), getResources().getString(R.string.Close), getResources().getString(R.string.Close), null).build());
					
					//********** GA Tracking code to track event end ***************
					
					//Check if signature has been added then confirms to remove it.
					
					if(!signaturePad.isEmpty()){
						// Drawn strokes are discarded only after confirmation. An empty pad closes
						// at once.
						AlertDialog.Builder builder=new Builder(SignedDocument.this);
						builder.setTitle("Alert!");
						builder.setMessage("Are you sure want to discard signature?");
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog1, int which) {
								dialog1.dismiss();
								isSignatureDialogOpen=false;
								dialog.dismiss();
							}
						});
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog1, int which) {
								dialog1.dismiss();
							}
						});
						builder.create().show();
					}
					else{
						isSignatureDialogOpen=false;
						dialog.dismiss();
					}
				}
			});

			btnSaveSign=(ImageButton)view.findViewById(R.id.btnSaveSignature);
			// Save-signature starts disabled. The pad's callback set below enables or disables it
			// as the pad reports.
			btnSaveSign.setBackgroundResource(R.drawable.save_sign_h);
			btnSaveSign.setEnabled(false);
			btnSaveSign.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(!signaturePad.isEmpty()){
						//********** GA Tracking code to track event start ***************
						
						MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.AddSignPopUpScreen), getResources().getString(R.string.SaveSignature), getResources().getString(R.string.SaveSignature), null).build());
						
						//********** GA Tracking code to track event end ***************
						IsSaveSignature=true;
						// This flag makes onResume run SaveSignatureTask on return, as long as the
						// application's isImageSaved flag is also set.
						Intent intent=new Intent(SignedDocument.this,PasscodeSecurity.class);
						intent.putExtra("From", "Save");
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
					else{
						showMessage(getResources().getString(R.string.SignDocumentMessage));
					}
				}
			});

			EnableDisableInterface signatureSaveInterface = new EnableDisableInterface() {

				@Override
				public void onTouchShowHideHeader(boolean isShow) {
					if(!isShow){

						btnSaveSign.setEnabled(false);
						btnSaveSign.setBackgroundResource(R.drawable.save_sign_h);
					}
					else{
						btnSaveSign.setEnabled(true);
						btnSaveSign.setBackgroundResource(R.drawable.save_sign);
					}
				}
			};
			signaturePad.SetInterface(signatureSaveInterface);

			btnMySigns=(ImageButton)view.findViewById(R.id.btnMySignatures);

			// My-signatures is enabled only when the signatures folder exists and holds at least
			// one file.
			File path=new File(Environment.getExternalStorageDirectory().toString()+"/.com.dorvaza.signit"+"/SignItSignatures");
			if(path.exists()){

				File[] list=path.listFiles();
				if(list.length>0){
					btnMySigns.setBackgroundResource(R.drawable.my_signs);
					btnMySigns.setEnabled(true);	
				}
				else{
					btnMySigns.setBackgroundResource(R.drawable.my_signs_hover);
					btnMySigns.setEnabled(false);
				}
			}
			else{
				btnMySigns.setBackgroundResource(R.drawable.my_signs_hover);
				btnMySigns.setEnabled(false);
			}

			btnMySigns.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					//********** GA Tracking code to track event start ***************
					
					MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.AddSignPopUpScreen), getResources().getString(R.string.PastSignature), getResources().getString(R.string.PastSignature), null).build());
					
					//********** GA Tracking code to track event end ***************
					IsMySigns=true;
					Intent intent=new Intent(SignedDocument.this,PasscodeSecurity.class);
					intent.putExtra("From", "MySigns");
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
			});

			final ImageButton btnRed=(ImageButton)view.findViewById(R.id.btnRed);
			final ImageButton btnBlack=(ImageButton)view.findViewById(R.id.btnBlack);
			final ImageButton btnBlue=(ImageButton)view.findViewById(R.id.btnBlue);

			btnRed.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					//********** GA Tracking code to track event start ***************
					
					MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.AddSignPopUpScreen), getResources().getString(R.string.ChangeColor), getResources().getString(R.string.ChangeColor), null).build());
					
					//********** GA Tracking code to track event end ***************
					signaturePad.setPenColorRes(R.color.red);

					btnRed.setBackgroundResource(R.drawable.red_h);
					btnBlack.setBackgroundResource(R.drawable.black);
					btnBlue.setBackgroundResource(R.drawable.blue);
				}
			});

			// Black shows as selected when the dialog opens. Each colour button highlights itself
			// and resets the other two.
			btnBlack.setBackgroundResource(R.drawable.black_h);
			btnBlack.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					//********** GA Tracking code to track event start ***************
					
					MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.AddSignPopUpScreen), getResources().getString(R.string.ChangeColor), getResources().getString(R.string.ChangeColor), null).build());
					
					//********** GA Tracking code to track event end ***************
					signaturePad.setPenColorRes(R.color.black);

					btnRed.setBackgroundResource(R.drawable.red);
					btnBlack.setBackgroundResource(R.drawable.black_h);
					btnBlue.setBackgroundResource(R.drawable.blue);
				}
			});

			btnBlue.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					//********** GA Tracking code to track event start ***************
					
					MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.AddSignPopUpScreen), getResources().getString(R.string.ChangeColor), getResources().getString(R.string.ChangeColor), null).build());
					
					//********** GA Tracking code to track event end ***************
					signaturePad.setPenColorRes(R.color.blue);

					btnRed.setBackgroundResource(R.drawable.red);
					btnBlack.setBackgroundResource(R.drawable.black);
					btnBlue.setBackgroundResource(R.drawable.blue_h);
				}
			});

			ImageButton btnClear=(ImageButton)view.findViewById(R.id.btnClear);

			btnClear.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(!signaturePad.isEmpty()){
						//********** GA Tracking code to track event start ***************
						
						MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.AddSignPopUpScreen), getResources().getString(R.string.ClearSignature), getResources().getString(R.string.ClearSignature), null).build());
						
						//********** GA Tracking code to track event end ***************
						signaturePad.clear();
					}
				}
			});

			ImageButton btnSave=(ImageButton)view.findViewById(R.id.btnSave);

			btnSave.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(!signaturePad.isEmpty()){

						//********** GA Tracking code to track event start ***************
						
						MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.AddSignPopUpScreen), getResources().getString(R.string.Done), getResources().getString(R.string.Done), null).build());
						
						//********** GA Tracking code to track event end ***************

						Bitmap signatureBitmap=signaturePad.getTransparentSignatureBitmap();

						// The pad's transparent bitmap is cropped to the bounding box of its
						// visible pixels and becomes the overlay's background. The undo entry
						// pushed below holds this signature bitmap, but undoing a "sign" entry
						// ignores it and only hides the overlay.
						Bitmap imageWithBG = CropBitmapTransparency(signatureBitmap);
						setImageSize();
						Drawable d=new BitmapDrawable(getResources(),imageWithBG);
						imgSignature.SetImageBackground(d);
						imgSignature.setVisibility(View.VISIBLE);
						addToUndo("sign",imageWithBG);
						btnAddSign.setEnabled(false);
						btnAddSign.setBackgroundResource(R.drawable.addsign_h);
						btnDone.setEnabled(true);
						btnDone.setBackgroundResource(R.drawable.save_white);
						isSignatureDialogOpen=false;
						dialog.dismiss();

					}
					else{
						showMessage(getResources().getString(R.string.SignDocumentMessage));
					}
				}
			});

			dialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					isSignatureDialogOpen=false;
					dialog.dismiss();
				}
			});
			//Expanding setOnClickListener to increase the touch area of particular button 
			ExpandClickArea(btnClear);
			ExpandClickArea(btnSave);
			ExpandClickArea(btnDelete);
			dialog.setContentView(view);
			// The flag is set just before showing, so add-sign ignores taps while the dialog is
			// up.
			isSignatureDialogOpen=true;
			dialog.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Used for saving the signature into device as png, the saved signature will be listed in your signs
	public boolean saveSignature(Bitmap bmp) {
		// Stores bmp as a PNG in the signatures folder, named from whole seconds, and returns true
		// only when the write completed. IsSaveSignature is reset first, so a later resume does
		// not start another save. PNG is lossless, so the quality value of 90 has no effect.
		OutputStream fout=null;
		try {
			try {

				IsSaveSignature=false;

				File path=new File(Environment.getExternalStorageDirectory().toString()+"/.com.dorvaza.signit"+"/SignItSignatures");

				if(!path.exists())
					path.mkdir();

				File imageFile = new File(path,"SignItSign"+System.currentTimeMillis()/1000+".png");

				try {

					fout = new FileOutputStream(imageFile);
					bmp.compress(Bitmap.CompressFormat.PNG, 90, fout);
					fout.flush();
					return true;

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			close(fout);
		}
		return false;
	}

	/**
	 * Crop extra transparent from input bitmap
	 * @param sourceBitmap
	 * @return the cropped bitmap, or null if the bitmap is fully transparent
	 */
	Bitmap CropBitmapTransparency(Bitmap sourceBitmap) {
		// Copies the bounding box of the pixels whose alpha is above zero. The minimums start at
		// width and height and the maximums at -1, so the first visible pixel sets all four.
		// Visible pixels only at (10,5) and (20,15) give an 11 by 11 crop at (10,5). With no
		// visible pixel the maximums stay below the minimums and null is returned.
		int minX = sourceBitmap.getWidth();
		int minY = sourceBitmap.getHeight();
		int maxX = -1;
		int maxY = -1;
		for(int y = 0; y < sourceBitmap.getHeight(); y++) {
			for(int x = 0; x < sourceBitmap.getWidth(); x++) {
				// getPixel returns a packed ARGB int, so shifting down the top byte and masking it
				// gives alpha from 0 to 255.
				int alpha = (sourceBitmap.getPixel(x, y) >> 24) & 255;
				if(alpha > 0) {   
					if(x < minX)
						minX = x;
					if(x > maxX) 
						maxX = x;
					if(y < minY)
						minY = y;
					if(y > maxY)
						maxY = y;
				}
			}
		}
		if((maxX < minX) || (maxY < minY)) {
			return null;
		}

		// The +1 makes the bounds inclusive: minX 10 and maxX 20 cover 11 columns.
		return Bitmap.createBitmap(sourceBitmap, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1); 
	}

	/**
	 * Increase the touch area of button
	 * @param button
	 */
	private void ExpandClickArea(final ImageButton button) {
		// Grows a button's touch target by 20 pixels on every side through a TouchDelegate on its
		// parent. The hit rect is read in a posted runnable so it reflects the laid-out position.
		// A view holds only one touch delegate, so a later call for another button on the same
		// parent replaces this one.
		try {
			final View parent = (View) button.getParent();
			parent.post(new Runnable() {
				// Post in the parent's message queue to make sure the parent
				// lays out its children before we call getHitRect()
				public void run() {
					final Rect r = new Rect();
					button.getHitRect(r);
					r.top -= 20;
					r.left -= 20;
					r.bottom += 20;
					r.right += 20;
					parent.setTouchDelegate(new TouchDelegate(r, button));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Used to handle the go back event
	@Override
	public void onBackPressed() {
		// Asks before discarding added text or a visible signature. Otherwise back works as usual.
		try{
			//Check if signature or text has been added then confirms to leave current activity
			if(isTextAdded || imgSignature.getVisibility()==View.VISIBLE){
				AlertDialog.Builder builder=new Builder(SignedDocument.this);
				builder.setTitle("Alert!");
				builder.setMessage("Are you sure want to discard current change?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// BackPress calls the superclass method directly, so the confirmed path
						// skips this check.
						BackPress();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
			else{
				super.onBackPressed();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Reaches Activity.onBackPressed from the dialog's listener, bypassing the override above.
	 */
	public void BackPress(){
		super.onBackPressed();
	}

	/**
	 * Shows a modal alert with one OK button. It cannot be dismissed by back or by an outside
	 * touch, only by OK.
	 */
	public void showMessage(String message){
		try{
			AlertDialog.Builder builder=new Builder(this);
			builder.setTitle("Alert");
			builder.setMessage(message);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.msg_btn_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Used to set the arrow size for devices of different screen widths
	public void setImageSize(){
		// Sets the shared arrow size from the display width in pixels, using the first threshold
		// the width reaches. A width of 1080 gives 96, 700 gives 54, and any width below 600 gives
		// 43.
		WindowManager wm=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d=wm.getDefaultDisplay();
		if(d.getWidth()>=1200){
			ConstantCodes.ArrowHeightWidth=108;
		}
		else if(d.getWidth()>=1080){
			ConstantCodes.ArrowHeightWidth=96;
		}
		else if(d.getWidth()>=800){
			ConstantCodes.ArrowHeightWidth=72;
		}
		else if(d.getWidth()>=720){
			ConstantCodes.ArrowHeightWidth=64;
		}
		else if(d.getWidth()>=600){
			ConstantCodes.ArrowHeightWidth=54;
		}
		else if(d.getWidth()>=480){
			ConstantCodes.ArrowHeightWidth=43;
		}
		else{
			ConstantCodes.ArrowHeightWidth=43;
		}
	}

	/**
	 * Saves the drawn signature off the UI thread. The pad's bitmap is taken in onPreExecute on
	 * the UI thread. Cropping and writing run in the background, and the result decides between a
	 * toast and an alert.
	 */
	private class SaveSignatureTask extends AsyncTask<String, Void, Boolean>{

		Bitmap bitmap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bitmap=signaturePad.getTransparentSignatureBitmap();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			signatureBitmapSave = CropBitmapTransparency(bitmap);
			return saveSignature(signatureBitmapSave);
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			super.onPostExecute(saved);
			if(!saved){
				showMessage("The signature could not be saved.");
				return;
			}
			Toast.makeText(SignedDocument.this, "Signature saved", Toast.LENGTH_SHORT).show(); 
			// After a successful save at least one stored signature exists, so my-signatures is
			// enabled if the dialog has been built.
			if(btnMySigns!=null){
				btnMySigns.setBackgroundResource(R.drawable.my_signs);
				btnMySigns.setEnabled(true);
			}
		}
	}

	/**
	 * Saves the edited document in the background, then opens the documents list on the new file
	 * and closes this screen. With a signature overlay visible, the framed view is captured;
	 * otherwise the document bitmap is saved as it stands.
	 */
	private class SaveImageTask extends AsyncTask<String, Void, Boolean>{

		Bitmap bitmap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ShowProgress();
			//Converting view to bitmap, on the UI thread that draws the view
			if(bitmapDocument!=null && imgSignature.getVisibility()==View.VISIBLE){
				documentScreenshot.setDrawingCacheEnabled(true);
				// The capture is cut from the top-left corner of the frame's drawing cache, with
				// the signature view's width and height. The cache is turned off again right after
				// the copy is made.
				bitmap = Bitmap.createBitmap(documentScreenshot.getDrawingCache(),0, 0, imgSignature.getWidth(),imgSignature.getHeight());
				documentScreenshot.setDrawingCacheEnabled(false);
			}
			else
				bitmap=bitmapDocument;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Only the file write runs here on the worker thread. View work stays in onPreExecute
			// and onPostExecute.
			return SaveImage(bitmap);
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			super.onPostExecute(saved);
			// The spinner stops whether or not the save worked.
			HideProgress();
			if(!saved){
				showMessage("The document could not be saved.");
				return;
			}
			Intent intent=new Intent(SignedDocument.this,AllDocuments.class);
			intent.putExtra("DocumentName", currentDocumentName);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}
}
