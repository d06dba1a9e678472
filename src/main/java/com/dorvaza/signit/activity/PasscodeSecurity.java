/*
 * Locks the signing screens behind the stored passcode and offers a way to recover a forgotten
 * PIN. When the user presses the keyboard's Done action, the entered text is checked against the
 * passcode held by MyApplication. On a match, the "From" extra of the launching intent picks the
 * next screen. The forgot-PIN link asks for confirmation and then runs a background POST with the
 * registered email and user id. The isForgetPinClicked flag, set and cleared by that task, keeps a
 * second request from starting while one is running.
 */
package com.dorvaza.signit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.dorvaza.signit.R;
import com.dorvaza.signit.application.ConstantCodes;
import com.dorvaza.signit.application.MyApplication;
import com.dorvaza.signit.gson.GsonParser;
import com.dorvaza.signit.pojo.ResponsePojo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PasscodeSecurity extends Activity
{
	private ImageButton btnProgress;
	private EditText txtPasscode;
	private Animation mAnim_rotation;
	private TextView txtForgetPin;
	/**
	 * Set true in ForgetPinTask.onPreExecute and back to false at the end of onPostExecute,
	 * including when the response is null; the dialog's OK button starts a new task only while
	 * this is false.
	 */
	private Boolean isForgetPinClicked=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// No Title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout is set after requestWindowFeature, because Android requires window features
		// to be requested before any content is added.
		setContentView(R.layout.passcode_security);
        initComponents();
        addListeners();
	}
	
	private void addListeners()
	{
		txtForgetPin.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				 hideSoftKeyBoard(txtPasscode);
				 AlertDialog.Builder builder = new AlertDialog.Builder(PasscodeSecurity.this);
				 builder.setTitle(getResources().getString(R.string.msg_header));
				 // The registered email is read from MyApplication when the dialog is built and
				 // shown on its own line below the prompt.
				 builder.setMessage("OTP will sent to below Registered email address\n"+((MyApplication)getApplicationContext()).GetEmailAddress());
				 builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		          				  {
		              public void onClick(DialogInterface dialog, int which)
		              {
		            	  if (isForgetPinClicked==false)
		            	  {
		            		  dialog.dismiss();
		            		  // Without a connection no task is started and the application's
		            		  // network dialog is shown instead.
		            		  if (((MyApplication)getApplicationContext()).checkConnectivity())
		            		  {
		            			  new ForgetPinTask().execute();
		            		  }
		            		  else
		            		  {
		            			  ((MyApplication)getApplicationContext()).showNetworkDialog(PasscodeSecurity.this);
		            		  }
		            	  }
		                  
		              }
		          });
				 
				 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		          				  {
		              public void onClick(DialogInterface dialog, int which)
		              {
		                  dialog.dismiss();
		              }
		          });
				 builder.create().show();
			}
		});
		
		// Reacts only to IME_ACTION_DONE. It returns true, marking the event consumed, only when
		// the passcode check passes; a wrong or empty entry returns false after the error message
		// is shown.
		txtPasscode.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					if(CheckValidation())
					{
						// The launching intent must carry a "From" string extra, or this call
						// fails. "Save" marks the image as saved and opens SignedDocument. "Menu"
						// and "MySigns" open MySignature and pass the same value on as
						// "ScreenName". Any other value leaves the user on this screen, although
						// the event is still reported as handled.
						if (getIntent().getExtras().getString("From").equalsIgnoreCase("Save"))
						{
							((MyApplication)getApplicationContext()).isImageSaved=true;
							Intent intent = new Intent(PasscodeSecurity.this,SignedDocument.class);
							startActivity(intent);
							overridePendingTransition(0, 0);
							finish();
						}
						else if (getIntent().getExtras().getString("From").equalsIgnoreCase("Menu")
								|| getIntent().getExtras().getString("From").equalsIgnoreCase("MySigns") )
						{
							Intent intent = new Intent(PasscodeSecurity.this,MySignature.class);
				    		 intent.putExtra("ScreenName", getIntent().getStringExtra("From"));
							 startActivity(intent);
							 overridePendingTransition(0, 0);
							 finish();
						}
						handled = true;
					}
				}
				return handled;
			}
		});
	}
	
	/**
	 * Shows a non-cancelable alert. Its OK button opens ForgetPinNumber without finishing this
	 * screen, so Back returns here.
	 */
	public void showMessage(String message,Context context)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

         builder.setTitle("Alert");
         builder.setMessage(message);
         builder.setIcon(android.R.drawable.ic_dialog_alert);
         builder.setCancelable(false);
         builder.setPositiveButton(getResources().getString(R.string.msg_btn_ok), new DialogInterface.OnClickListener() 
          				  {
              public void onClick(DialogInterface dialog, int which)
              {
            	  dialog.dismiss();
	              Intent intent = new Intent(PasscodeSecurity.this,ForgetPinNumber.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
              }
          });
         
       
         builder.create().show();
	}
	
	public String JsonForgetRequestString()
    {		    	
		JsonObject json = new JsonObject();
		json.addProperty("emailaddress", ((MyApplication)getApplicationContext()).GetEmailAddress());
		json.addProperty("userId", ((MyApplication)getApplicationContext()).GetUserId());
		
		return json.toString();
    } 
	
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	public void initComponents()
	{
		txtPasscode = (EditText)findViewById(R.id.txtPasscode);
		btnProgress = (ImageButton)findViewById(R.id.btnRegisterProgress);
		txtForgetPin = (TextView)findViewById(R.id.txtForgetPin);
		txtPasscode.setTypeface(Typeface.DEFAULT);
		// The font is forced to the default before the text is masked, so the passcode dots use
		// the same typeface as the rest of the form.
		txtPasscode.setTransformationMethod(new PasswordTransformationMethod());
		mAnim_rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
		// With an infinite repeat count the spinner keeps turning until HideProgress clears the
		// animation.
		mAnim_rotation.setRepeatCount(Animation.INFINITE);
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		// The "From" extra must be present here as well. Coming from the menu, the screen just
		// closes; from any other source, SignedDocument is started before this screen finishes.
		if (getIntent().getExtras().getString("From").equalsIgnoreCase("Menu"))
		{
			finish();
		}
		else
		{
			Intent intent = new Intent(this,SignedDocument.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
		
	}
	
	public boolean CheckValidation() 
	{
		
		 boolean result = true;
		 // The typed text is trimmed and checked in order: empty first, then equality with the
		 // stored passcode, ignoring case. Only the first failure is shown. For example, a stored
		 // "1234" with the input " 1234 " passes, while "123" shows the validPasscode message.
		 String passcode =((MyApplication)getApplicationContext()).GetPasscode();
		 if(txtPasscode.getText().toString().trim().equalsIgnoreCase("") || txtPasscode.getText().toString().trim().length() == 0)
		 {
			 ((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.emptyPasscode),PasscodeSecurity.this);
			 result = false;
		 }
		 
		 else if(!txtPasscode.getText().toString().trim().equalsIgnoreCase(passcode))
		 {
			 ((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.validPasscode),PasscodeSecurity.this);
			 result = false;
		 }
		 
		return result;
	}
	
	public void hideSoftKeyBoard(final View v)
	{
		    // Posted to the UI thread so the method can be called from any thread. The view's
		    // window token tells the input method which window's keyboard to close.
		    runOnUiThread(new Runnable() {
		        @Override
		        public void run() 
		        {
		        	InputMethodManager keyboard = (InputMethodManager)
		                    getSystemService(Context.INPUT_METHOD_SERVICE);
		            keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        }
		    });
	}	
	
	public String JsonRequestString()
    {
    	
		JsonObject json = new JsonObject();
		json.addProperty("emailaddress", ((MyApplication)getApplicationContext()).GetEmailAddress());
		json.addProperty("userId", ((MyApplication)getApplicationContext()).GetUserId());
		
		return json.toString();
    }
	
	
    
    private void ShowProgress()
    {
    	btnProgress.setVisibility(View.VISIBLE);
    	btnProgress.startAnimation(mAnim_rotation);
    }
    
    private void HideProgress()
    {
    	btnProgress.setVisibility(View.GONE);
    	btnProgress.clearAnimation();
    }
    
    /**
     * Sends the forgot-PIN request off the main thread. The pre- and post-execute steps run on the
     * UI thread, so they can safely toggle the spinner and the in-flight flag.
     */
    private class ForgetPinTask extends AsyncTask<String, Void,ResponsePojo> 
    {
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            // Set before the network call starts, so a second tap on OK in the meantime does
            // nothing.
            isForgetPinClicked=true;
            ShowProgress();
        }
        
        @Override
        protected ResponsePojo doInBackground(String... Param) 
        {
        	GsonParser gsonParser = new GsonParser();
			ResponsePojo mObject = new ResponsePojo();
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("post_json",JsonRequestString()));
	        // The JSON is sent as a single form field named "post_json" to URLPrefix +
	        // ForgotPinNo. The parser fills the passed ResponsePojo, and a null result is handled
	        // in onPostExecute.
	        return (ResponsePojo) gsonParser.PostRequest ( ConstantCodes.URLPrefix+ConstantCodes.ForgotPinNo ,nameValuePairs,mObject );
        }
        
        @Override
        protected void onPostExecute(ResponsePojo result) 
        {
            super.onPostExecute(result);
            HideProgress();
       	 if(result != null)
            {   
            	// Any result flag other than "0" counts as success, but ForgetPinNumber opens only
            	// if the server also sent a non-empty message. A flag of "0" shows the server's
            	// message instead, if there is one.
            	if (!(result.getResultflag().equalsIgnoreCase("0")))
            	{
					if (result.getMessage() != null && result.getMessage().length() > 0)
					{
						Intent intent = new Intent(PasscodeSecurity.this,ForgetPinNumber.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
					}
            	}
            	else
            	{
            		if (result.getMessage() != null && result.getMessage().length() > 0)
					{
						  ((MyApplication)getApplicationContext()).showMessage(result.getMessage(),PasscodeSecurity.this);
					}
            	}
            }
       	 // Cleared on every completion, success, failure or null response, so the user can ask
       	 // again.
       	 isForgetPinClicked=false;
        }     
    }
}
