/*
 * Lets a user who forgot their PIN set a new one with a one-time code. CheckValidation checks
 * three masked fields locally. onClick then starts SubmitTask, which posts the JSON body from
 * JsonRequestString on a background thread while a rotating progress button is shown. If the
 * server returns a non-zero result flag with a message, the new PIN is stored through
 * MyApplication.SetPasscode and the screen closes. A zero flag shows the server's message instead.
 * Analytics hits go out from initComponents and again on each onStart.
 */
package com.dorvaza.signit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.JsonObject;
import com.dorvaza.signit.R;
import com.dorvaza.signit.application.ConstantCodes;
import com.dorvaza.signit.application.MyApplication;
import com.dorvaza.signit.gson.GsonParser;
import com.dorvaza.signit.pojo.ResponsePojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ForgetPinNumber extends Activity implements View.OnClickListener 
{
	private EditText txtOtp,txtNewPin,txtConfirmPin;
	private Button btnSubmit;
	private ImageButton btnProgress;
	private Animation mAnim_rotation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the framework rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgetpin);
		// initComponents must run before addListeners, which uses the btnSubmit it looks up.
		initComponents();
		addListeners();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// Sends an app-view hit on every start, so returning to this screen counts again, on top
		// of the named screen hit sent once from initComponents.
		MyApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}
	private void addListeners() 
	{
	 
		btnSubmit.setOnClickListener(this);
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
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put(Fields.HIT_TYPE, "appview");
		hitParameters.put(Fields.SCREEN_NAME,  getResources().getString(R.string.ForgetPinScreen));
		MyApplication.getGaTracker().send(hitParameters);
		
		txtOtp= (EditText)findViewById(R.id.txtOtp);
		txtNewPin= (EditText)findViewById(R.id.txtNewPin);
		txtConfirmPin= (EditText)findViewById(R.id.txtConfirmPin);
		btnProgress=(ImageButton)findViewById(R.id.btnRegisterProgress);
		
		txtOtp.setTypeface(Typeface.DEFAULT);
		// Each of the three fields gets the default typeface and a password transformation, so the
		// code and both PIN entries show as dots.
		txtOtp.setTransformationMethod(new PasswordTransformationMethod());
		txtNewPin.setTypeface(Typeface.DEFAULT);
		txtNewPin.setTransformationMethod(new PasswordTransformationMethod());
		txtConfirmPin.setTypeface(Typeface.DEFAULT);
		txtConfirmPin.setTransformationMethod(new PasswordTransformationMethod());
		
		btnSubmit= (Button)findViewById(R.id.btnSubmit);
		mAnim_rotation = AnimationUtils.loadAnimation(this,R.anim.rotate_refresh);
		// An infinite repeat count keeps the spinner turning until HideProgress clears the
		// animation.
		mAnim_rotation.setRepeatCount(Animation.INFINITE);
	}
	
	@Override
	public void onBackPressed() 
 	{
 		super.onBackPressed();
		this.finish();
 	}
	
	/****** TO CHECK VALIDATION BEFORE FORWARDING REQUEST TO SERVER *******/
	
	public boolean CheckValidation()
	{
		// Checks run in order and only the first one that fails shows its message; retFlag stays
		// false unless every check passes. For example, a new PIN of "123" passes the empty check
		// but fails the length test (3 < 4), so the validPin message appears.
		boolean retFlag=false;
		if((txtOtp.getText().toString().trim().equalsIgnoreCase(""))||(txtOtp.getText().toString().trim().length()==0))
		{
			((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.emptyOTP),this);
		}
		else if((txtNewPin.getText().toString().trim().equalsIgnoreCase(""))||(txtNewPin.getText().toString().trim().length()==0))
		{
			((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.emptyNewPin),this);
		}
		
		else if(txtNewPin.getText().toString().trim().length()<4)
		{
			((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.validPin),this);
		}
		else if((txtConfirmPin.getText().toString().trim().equalsIgnoreCase(""))||(txtConfirmPin.getText().toString().trim().length()==0))
		{
			((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.emptyConfirmPin),this);
		}
	
		else if(txtConfirmPin.getText().toString().trim().length()<4)
		{
			((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.validPin),this);
		}
		else if(!txtNewPin.getText().toString().trim().equalsIgnoreCase(txtConfirmPin.getText().toString().trim()))
		{
			((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.validConfirmPasscode),this);
		}
		else
			retFlag=true;
		
		return retFlag;
	}
	
	/****** LISTENER USED TO IMPLEMENT CLICK EVENTS *******/
	
	@Override
	public void onClick(View v) 
	{
		
		switch (v.getId()) 
		{
			case R.id.btnSubmit:
				// A hit is sent and the request started only when both local validation and the
				// connectivity check pass; otherwise the user sees a message or the network
				// dialog.
				if(CheckValidation())
				{
					if(((MyApplication) getApplicationContext()).checkConnectivity())
					{
						MyApplication.getGaTracker().send(MapBuilder
							      .createEvent(getResources().getString(R.string.ForgetPinScreen),     	// Event category (required)
							                   getResources().getString(R.string.Submit),  				// Event action (required)
							                   getResources().getString(R.string.Submit),   	// Event label
							                   null)            											// Event value
							      .build());
						
						// A new task instance is made on each click because an AsyncTask can be
						// executed only once.
						new SubmitTask().execute();
					}
					else
						((MyApplication) getApplicationContext()).showNetworkDialog(this);
				}
				break;
				
				
			
			default:
				break;
		}
		
	}

	/**
	 * Builds the request body. The one-time code goes as typed, while the PIN is trimmed to match
	 * the value CheckValidation compared and SetPasscode later stores. Email and user id come from
	 * the application object.
	 */
	public String JsonRequestString()
	{
		JsonObject json = new JsonObject();
		json.addProperty("otp",txtOtp.getText().toString());
		json.addProperty("pinNo",txtNewPin.getText().toString().trim());
		json.addProperty("emailaddress",((MyApplication) getApplicationContext()).GetEmailAddress());
		json.addProperty("userId",((MyApplication) getApplicationContext()).GetUserId());
		
		return json.toString();
	}
	
	/**
	 * Shows a non-cancelable alert whose only button stores the trimmed new PIN as the passcode
	 * and closes this activity, so dismissing it always ends the screen.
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
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				
				((MyApplication)getApplicationContext()).SetPasscode(txtNewPin.getText().toString().trim());
				ForgetPinNumber.this.finish();
				dialog.dismiss();
				
			}
		});
		builder.create().show();
	}
	
	/****** TO IMPLEMENT API CALLING WITH PROGRESS IMAGE ANIMATION  *******/
	
	private class SubmitTask extends AsyncTask<String, Void, ResponsePojo> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			ShowProgress();
		}
		
		@Override
		protected ResponsePojo doInBackground(String... params) 
		{
			GsonParser gsonParser=new GsonParser();
			ResponsePojo mObject = new ResponsePojo();
			// Runs off the UI thread but reads the EditTexts through JsonRequestString. The body
			// travels as one form field named post_json, and the value PostRequest returns
			// replaces the empty ResponsePojo passed in.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);   
			nameValuePairs.add(new BasicNameValuePair("post_json", JsonRequestString()));
			mObject =  (ResponsePojo) gsonParser.PostRequest(ConstantCodes.URLPrefix+ConstantCodes.ChangePinNo, nameValuePairs, mObject);
			return mObject;
		}
		
		@Override
		protected void onPostExecute(ResponsePojo result) 
		{
			super.onPostExecute(result);
			// Progress is hidden before any branch, so the spinner stops even when the result is
			// null.
			HideProgress();
			
			if(result!=null)
			{
				// Any flag other than "0" counts as success. The PIN is saved and the screen
				// closed only when the server also sent a non-empty message; a success with no
				// message leaves the screen open.
				if(!result.getResultflag().equalsIgnoreCase("0"))
				{
					if(result.getMessage()!=null && result.getMessage().length()>0)
				{
					
					((MyApplication) getApplicationContext()).SetPasscode(txtNewPin.getText().toString().trim());
					ForgetPinNumber.this.finish();
						
				}
				}
				else
				{
					// A "0" flag is a rejection: the server's message is shown and the fields stay
					// filled so the user can retry.
					if(result.getMessage()!=null && result.getMessage().length()>0)
			    	{
						((MyApplication)getApplicationContext()).showMessage(result.getMessage(), ForgetPinNumber.this);
					
			    	}
				}
				
		    }
  	}
	}
	/**
	 * ShowProgress and HideProgress bracket the request, called from onPreExecute and
	 * onPostExecute on the UI thread.
	 */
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
	
}
