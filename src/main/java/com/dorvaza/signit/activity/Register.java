/*
 * Sign-up screen that collects a name, an email and a PIN and registers the email with the server.
 * When it is created it sends a screen-view hit to analytics, and if the device is online it
 * starts GCM registration, listening through a broadcast receiver for the id. After local
 * validation, a confirmation dialog stores the passcode and email in MyApplication and the name
 * and PIN in static ConstantCodes fields. It then posts the email. A successful reply stores the
 * returned user id and the current time in seconds as the OTP time, then moves to Verification.
 */
package com.dorvaza.signit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.dorvaza.signit.R;
import com.dorvaza.signit.application.ConstantCodes;
import com.dorvaza.signit.application.MyApplication;
import com.dorvaza.signit.gson.GsonParser;
import com.dorvaza.signit.pojo.ResponsePojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Register extends Activity implements View.OnClickListener
{
	private TextView txtTermsConditions;
	private EditText txtName,txtEmailAddress,txtPinNo;
	private CheckBox chkAcceptTerms;
	private Button btnLogin;
	private ImageButton btnProgress;
	private Animation mAnim_rotation; 	
	
	// valid email
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern  .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
	              "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// No Title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
        initComponents();
        addListeners();
	}
	
	private void addListeners() 
	{
		btnLogin.setOnClickListener(this);
	    txtTermsConditions.setOnClickListener(this);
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
		// The receiver is registered only when register() ran, which needs connectivity at
		// creation. Unregistering a receiver that was never registered throws
		// IllegalArgumentException, and this catch absorbs it. The null test always passes,
		// because the field is final and initialized.
		try 
		{
			if (mHandleMessageReceiver != null) 
			{
				unregisterReceiver(mHandleMessageReceiver);
		        GCMRegistrar.onDestroy(this);
			}}
		catch (Exception e) 
		{
            e.printStackTrace();
        }
	}
	
	public void initComponents()
	{
		// A raw analytics hit: "&t" is the hit type and "&cd" is the screen name taken from
		// resources.
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd", getResources().getString(R.string.SignUpScreen));
		MyApplication.getGaTracker().send(hitParameters);
		txtName=(EditText)findViewById(R.id.txtName);
		txtEmailAddress=(EditText)findViewById(R.id.txtEmailAddress);
		txtPinNo=(EditText)findViewById(R.id.txtPinNo);
		txtTermsConditions = (TextView)findViewById(R.id.txtTermsConditions);
		btnProgress = (ImageButton)findViewById(R.id.btnRegisterProgress);
		
		txtPinNo.setTypeface(Typeface.DEFAULT);
		txtPinNo.setTransformationMethod(new PasswordTransformationMethod());
		
		btnLogin = (Button)findViewById(R.id.btnLogin);
		chkAcceptTerms = (CheckBox)findViewById(R.id.chkAcceptTerms);
		 
		// Html.fromHtml turns the markup into an underlined blue span, so the label looks like a
		// link. Taps on it are handled by onClick, not by the text itself.
		String hyperlink = "<u><font color='blue'>Terms Of Use</font></u>.";
		txtTermsConditions.setText(Html.fromHtml(hyperlink), TextView.BufferType.SPANNABLE);
		
		mAnim_rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
		mAnim_rotation.setRepeatCount(Animation.INFINITE);
		
		// GCM registration starts only when the device is online at creation. Otherwise
		// ShowValidDialog tries again through MyApplication.register().
		if (((MyApplication)getApplicationContext()).checkConnectivity())
		{
			register();
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		finish();
		
	}
	
	public boolean CheckValidation() 
	{
		
		 // The fields are checked in a fixed order: name empty, email empty, email format, PIN
		 // empty, PIN shorter than 4 characters after trimming, then terms unchecked. Only the
		 // first failure is reported. For example, a PIN of "12 " trims to "12", whose length 2 is
		 // below 4, so the validPin message is shown.
		 boolean result = true;
		 
		 if(txtName.getText().toString().trim().equalsIgnoreCase("") || txtName.getText().toString().trim().length() == 0)
		 {
			 ((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.emptyName),Register.this);
			 result = false;
		 }
		 else if(txtEmailAddress.getText().toString().trim().equalsIgnoreCase("") || txtEmailAddress.getText().toString().trim().length() == 0)
		 {
			 ((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.emptyEmail),Register.this);
			 result = false;
		 }
		 else if(! checkEmail(txtEmailAddress.getText().toString().trim()))
		 {
			 ((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.validEmail),Register.this);
			 result = false;
		 }
		 else if(txtPinNo.getText().toString().trim().equalsIgnoreCase("") || txtPinNo.getText().toString().trim().length() == 0)
		 {
			 ((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.emptyPasscode),Register.this);
			 result = false;
		 }
		 else if(txtPinNo.getText().toString().trim().length() < 4)
		 {
			 ((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.validPin),Register.this);
			 result = false;
		 }
		 else if(chkAcceptTerms.isChecked() == false)
		 {
			 ((MyApplication)getApplicationContext()).showMessage(getResources().getString(R.string.acceptTerms),Register.this);
			 result = false;
		 }
		return result;
	}
	
	// validation email
    public boolean checkEmail(String email) 
    {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches(); 
    }
    
	@Override
	public void onClick(View v)
	{
		// Both the register button and the terms label use this one listener and are told apart by
		// view id.
		switch (v.getId())
		{
			case R.id.btnLogin:
				if(CheckValidation())
				{
					ShowValidDialog();
				}
			break;
			
			// Opens Disclaimer on top of this screen without finishing it.
			case R.id.txtTermsConditions:
				Intent intent = new Intent(this,Disclaimer.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
		}
	}
	
	public void showMessage(String message,Context context)
	{
       AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        // On OK, the current time in whole seconds is saved as the OTP time, Verification is
        // opened and this screen is finished.
        builder.setPositiveButton(getResources().getString(R.string.msg_btn_ok), new DialogInterface.OnClickListener() 
         				  {
             public void onClick(DialogInterface dialog, int which)
             {
				((MyApplication)getApplicationContext()).setOTPTime(System.currentTimeMillis()/1000);
            	Intent intent = new Intent(Register.this,Verification.class);
            	startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
				dialog.dismiss();
             }
         });
      
        builder.create().show();
	}
	
    public String JsonRequestString()
    {
    	
		JsonObject json = new JsonObject();
		json.addProperty("emailaddress", txtEmailAddress.getText().toString().trim());
		
		return json.toString();
    }
    
    
    private void ShowValidDialog()
    {
    	// Asks the user to confirm the email before any data is stored or sent. "Edit" only closes
    	// the dialog and focuses the email field.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		 builder.setTitle("Alert!");
 		 builder.setMessage("Is "+txtEmailAddress.getText().toString().trim()+" correct email address? This email address will be used for retrieving your passcode.");
 		 builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
 		          				  {
 		              public void onClick(DialogInterface dialog, int which)
 		              {
 		            	  // Connectivity is checked again at confirmation time; offline, nothing
 		            	  // is stored and the network dialog is shown.
 		            	  if (((MyApplication)getApplicationContext()).checkConnectivity())
 		            	  {
 		            		  MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.SignUpScreen),
   	            		    		 getResources().getString(R.string.SignUp), getResources().getString(R.string.SignUp), null).build());
 		            		  ((MyApplication)getApplicationContext()).SetPasscode(txtPinNo.getText().toString().trim());
 		                	  ((MyApplication)getApplicationContext()).SetEmail(txtEmailAddress.getText().toString().trim());
 		                	  
 		            		  // Static fields, so the name and PIN stay reachable from other
 		            		  // screens while the process lives.
 		            		  ConstantCodes.userName=txtName.getText().toString().trim();
 		        			  ConstantCodes.userPinNo=txtPinNo.getText().toString().trim();
 		        			  
 		                	  new SubmitTask().execute();
 		                	  // The request is started before this check. If the GCM id is still
 		                	  // empty, meaning the registration from onCreate has not yet
 		                	  // delivered one, registration is asked for again through
 		                	  // MyApplication. A null id skips this.
 		                	  if (ConstantCodes.reg_id != null && ConstantCodes.reg_id.length() == 0)
 		                	  {
 		                		 ((MyApplication)getApplicationContext()).register();
 		                	  }
 		            	  }
 		            	  else
 		            	  {
 		            		  ((MyApplication)getApplicationContext()).showNetworkDialog(Register.this);		
 		            	  }
 		              }
 		          });
 		 
 		 builder.setNegativeButton("Edit", new DialogInterface.OnClickListener() 
		          				  {
		              public void onClick(DialogInterface dialog, int which)
		              {
		            	  txtEmailAddress.requestFocus();
		                  dialog.dismiss();
		              }
		          });
 		 builder.create().show();
    }
	
	
	public void register() 
	{
		
		 // Guards the sender id constant before it is used in GCMRegistrar.register below.
		 checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
	      
	        // The receiver gets the GCM status broadcasts and is unregistered in onDestroy.
	        registerReceiver(mHandleMessageReceiver,
	                new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
	        GCMRegistrar.checkDevice(this);
	        GCMRegistrar.checkManifest(this);
	        // The stored id is copied into both ConstantCodes and MyApplication. An empty id means
	        // the device is not registered yet, so registration is started; its result arrives
	        // later through the receiver.
	        ConstantCodes.reg_id = GCMRegistrar.getRegistrationId(this);
	        ((MyApplication)getApplicationContext()).setRegId(ConstantCodes.reg_id);
	        if (ConstantCodes.reg_id.equals(""))
	        {	            
	        	 GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
	        } 
	}
	
	   /**
     * Checks that an object is not {@literal null}.
     *
     * @param reference an object reference.
     * @param name the parameter name, used on the exception message in case
     * of {@literal null} reference.
     */
    private void checkNotNull(Object reference, String name) 
    {
        if (reference == null) 
        {
            throw new NullPointerException(
                    getString(R.string.error_config, name));
        }
    }
    
	  /**
	   * Runs on the main thread for each matching broadcast and reads its "message" extra.
	   */
	  private final BroadcastReceiver mHandleMessageReceiver =
	            new BroadcastReceiver() 
	    {
	        @Override
	        public void onReceive(Context context, Intent intent) 
	        {
	        	String newMessage = intent.getExtras().getString("message");
	        	// Both the "GCM registered" and the "server registered" texts make it read the id
	        	// again and copy it into ConstantCodes and MyApplication. Other messages are
	        	// ignored.
	        	if (newMessage.trim().equals(getString(R.string.gcm_registered))||newMessage.trim().equals(getString(R.string.server_registered)))
	        	{
	        		ConstantCodes.reg_id = GCMRegistrar.getRegistrationId(Register.this);
	        		((MyApplication)getApplicationContext()).setRegId(ConstantCodes.reg_id);
	        	}
	            
	        }
	       };
	    
	    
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
	   
	   	@Override
		public void onStart()
		{
		    super.onStart();
		    // Sends an app-view hit on every start, in addition to the named screen hit sent once
		    // from initComponents.
		    MyApplication.getGaTracker().send(MapBuilder.createAppView().build());
		}
	    
	    
	   /**
	    * Posts the registration request in the background, showing the spinner from before the
	    * call until the result is handled.
	    */
	   private class SubmitTask extends AsyncTask<String, Void,ResponsePojo> 
	   {
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            ShowProgress();
        }
        
        @Override
        protected ResponsePojo doInBackground(String... Param) 
        {
        	GsonParser gsonParser = new GsonParser();
			ResponsePojo mObject = new ResponsePojo();
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("post_json",JsonRequestString()));
	        // The email JSON is sent as the single "post_json" field to URLPrefix + RegisterUser.
	        // The parser fills the passed ResponsePojo and may return null.
	        return (ResponsePojo) gsonParser.PostRequest ( ConstantCodes.URLPrefix+ConstantCodes.RegisterUser ,nameValuePairs,mObject );
        }
        
        @Override
        protected void onPostExecute(ResponsePojo result) 
        {
            super.onPostExecute(result);
            HideProgress();        
       	 if(result != null)
            {   
            	// Any flag other than "0" counts as success, but the screen moves on only when the
            	// server also sent a non-empty message. On a null result only the spinner is
            	// hidden.
            	if (!(result.getResultflag().equalsIgnoreCase("0")))
            	{
					// The user id from the server is stored before Verification opens, and the OTP
					// time is restamped in seconds.
					if (result.getMessage() != null && result.getMessage().length() > 0)
					{
						((MyApplication)getApplicationContext()).SetUserId(result.getUserId());
						((MyApplication)getApplicationContext()).setOTPTime(System.currentTimeMillis()/1000);
						Intent intent = new Intent(Register.this,Verification.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
						finish();
							
					}
            	}
            	else
            	{
            		// A flag of "0" leaves the user on this form and shows the server's message,
            		// if it has one.
            		if (result.getMessage() != null && result.getMessage().length() > 0)
					{
						  ((MyApplication)getApplicationContext()).showMessage(result.getMessage(),Register.this);
					}
            	}
            }
        }     
    }
}
