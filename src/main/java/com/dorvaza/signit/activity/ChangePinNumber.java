/*
 * Lets the user change their PIN. Three masked fields are checked locally against the passcode
 * held by MyApplication, and connectivity is checked next. SubmitTask then posts a JSON body with
 * the new PIN, email address and user id to the change-PIN endpoint. A success flag with a message
 * stores the trimmed new PIN through MyApplication and closes the screen, while a "0" flag shows
 * the server's message. Analytics hits go out when the screen is created, when it starts and when
 * submit passes validation.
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

public class ChangePinNumber extends Activity implements View.OnClickListener {
    /**
     * An image button used as a spinner, made visible and rotated only while SubmitTask is
     * running.
     */
    private ImageButton btnProgress;

    private Button btnSubmit;
    private Animation mAnim_rotation;
    private EditText txtConfirmPin;
    private EditText txtNewPin;
    private EditText txtOldPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.changepin);
        initComponents();
        addListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This builder-made app view is sent in addition to the hand-built hit in initComponents,
        // so one opening of the screen sends two view hits.
        MyApplication.getGaTracker().send(MapBuilder.createAppView().build());
    }

    private void addListeners() {
        this.btnSubmit.setOnClickListener(this);
    }

    /**
     * The screen-view hit is assembled from raw parameters, with "&t" as the hit type and "&cd" as
     * the screen name. Each of the three fields gets the default typeface and a password mask, so
     * typed characters are hidden.
     */
    public void initComponents() {
        HashMap<String, String> hitParameters = new HashMap<>();
        hitParameters.put("&t", "appview");
        hitParameters.put("&cd", getResources().getString(R.string.ChangePinScreen));
        MyApplication.getGaTracker().send(hitParameters);
        this.txtOldPin = (EditText) findViewById(R.id.txtOldPin);
        this.txtNewPin = (EditText) findViewById(R.id.txtNewPin);
        this.txtConfirmPin = (EditText) findViewById(R.id.txtConfirmPin);
        this.btnProgress = (ImageButton) findViewById(R.id.btnRegisterProgress);
        this.txtOldPin.setTypeface(Typeface.DEFAULT);
        this.txtOldPin.setTransformationMethod(new PasswordTransformationMethod());
        this.txtNewPin.setTypeface(Typeface.DEFAULT);
        this.txtNewPin.setTransformationMethod(new PasswordTransformationMethod());
        this.txtConfirmPin.setTypeface(Typeface.DEFAULT);
        this.txtConfirmPin.setTransformationMethod(new PasswordTransformationMethod());
        this.btnSubmit = (Button) findViewById(R.id.btnSubmit);
        this.mAnim_rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
        // The spinner keeps turning until HideProgress clears it.
        this.mAnim_rotation.setRepeatCount(Animation.INFINITE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The checks run in a fixed order, and the first one that fails shows its own message and
     * returns false. All values are trimmed first. For example, with the stored passcode "1234",
     * old "1234", new "12" stops at the length check. Old "1234", new "5678", confirm "5678"
     * passes. Old "1234", new "1234", confirm "1234" fails only at the final old-equals-new check.
     */
    public boolean CheckValidation() {
        boolean flag;
        // If this is null, equalsIgnoreCase returns false, so any non-empty old PIN is rejected
        // with the validPasscode message.
        String passcode = ((MyApplication) getApplicationContext()).GetPasscode();
        if (!this.txtOldPin.getText().toString().trim().equalsIgnoreCase("") && this.txtOldPin.getText().toString().trim().length() != 0) {
            if (!this.txtOldPin.getText().toString().trim().equalsIgnoreCase(passcode)) {
                ((MyApplication) getApplicationContext()).showMessage(getResources().getString(R.string.validPasscode), this);
                flag = false;
            } else if (this.txtNewPin.getText().toString().trim().equalsIgnoreCase("") || this.txtNewPin.getText().toString().trim().length() == 0) {
                ((MyApplication) getApplicationContext()).showMessage(getResources().getString(R.string.emptyNewPin), this);
                flag = false;
            } else if (this.txtNewPin.getText().toString().trim().length() < 4) {
                ((MyApplication) getApplicationContext()).showMessage(getResources().getString(R.string.validPin), this);
                flag = false;
            } else if (this.txtConfirmPin.getText().toString().trim().equalsIgnoreCase("") || this.txtConfirmPin.getText().toString().trim().length() == 0) {
                ((MyApplication) getApplicationContext()).showMessage(getResources().getString(R.string.emptyConfirmPin), this);
                flag = false;
            } else if (this.txtConfirmPin.getText().toString().trim().length() < 4) {
                ((MyApplication) getApplicationContext()).showMessage(getResources().getString(R.string.validPin), this);
                flag = false;
            } else if (!this.txtNewPin.getText().toString().trim().equalsIgnoreCase(this.txtConfirmPin.getText().toString().trim())) {
                ((MyApplication) getApplicationContext()).showMessage(getResources().getString(R.string.validConfirmPasscode), this);
                flag = false;
            } else if (this.txtOldPin.getText().toString().trim().equalsIgnoreCase(this.txtNewPin.getText().toString().trim())) {
                ((MyApplication) getApplicationContext()).showMessage(getResources().getString(R.string.OldNewSamePin), this);
                flag = false;
            } else {
                flag = true;
            }
        } else {
            ((MyApplication) getApplicationContext()).showMessage(getResources().getString(R.string.emptyOldPin), this);
            flag = false;
        }
        return flag;
    }

    /**
     * Validation comes before the connectivity check, so an offline user still sees field errors
     * first. The network dialog appears only when the fields pass.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:
                if (!CheckValidation()) {
                    return;
                }
                if (((MyApplication) getApplicationContext()).checkConnectivity()) {
                    MyApplication.getGaTracker().send(MapBuilder.createEvent(getResources().getString(R.string.ChangePinScreen), getResources().getString(R.string.Submit), getResources().getString(R.string.Submit), null).build());
                    // A fresh task is created on each tap because an AsyncTask instance can be
                    // executed only once.
                    new SubmitTask().execute();
                    return;
                }
                ((MyApplication) getApplicationContext()).showNetworkDialog(this);
                return;
            default:
                return;
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. Pressing OK stores the trimmed
     * new PIN and closes this screen.
     */
    public void showMessage(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.msg_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MyApplication) getApplicationContext()).SetPasscode(txtNewPin.getText().toString().trim());
                finish();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Called from SubmitTask.doInBackground. For a new PIN " 5678 ", this produces
     * {"pinNo":"5678","emailaddress":…,"userId":…}, with the last two values taken from
     * MyApplication.
     */
    public String JsonRequestString() {
        JsonObject jsonObject = new JsonObject();
        // pinNo is the trimmed value that was validated.
        jsonObject.addProperty("pinNo", this.txtNewPin.getText().toString().trim());
        jsonObject.addProperty("emailaddress", ((MyApplication) getApplicationContext()).GetEmailAddress());
        jsonObject.addProperty("userId", ((MyApplication) getApplicationContext()).GetUserId());
        return jsonObject.toString();
    }

    private void ShowProgress() {
        this.btnProgress.setVisibility(View.VISIBLE);
        this.btnProgress.startAnimation(this.mAnim_rotation);
    }

    private void HideProgress() {
        this.btnProgress.setVisibility(View.GONE);
        this.btnProgress.clearAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the network call in
     * doInBackground. The spinner is therefore shown before the request and cleared after it,
     * whatever the outcome.
     */
    private class SubmitTask extends AsyncTask<String, Void, ResponsePojo> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ShowProgress();
        }

        @Override
        public ResponsePojo doInBackground(String... params) {
            GsonParser mParser = new GsonParser();
            ResponsePojo mObject = new ResponsePojo();
            List<NameValuePair> nameValuePairs = new ArrayList<>(2);
            // The whole JSON body travels as the value of a single form field named post_json.
            nameValuePairs.add(new BasicNameValuePair("post_json", JsonRequestString()));
            // The endpoint is the shared URL prefix plus the change-PIN path. PostRequest is
            // handed the empty ResponsePojo to fill, and its result is cast back.
            return (ResponsePojo) mParser.PostRequest(ConstantCodes.URLPrefix + ConstantCodes.ChangePinNo, nameValuePairs, mObject);
        }

        @Override
        public void onPostExecute(ResponsePojo result) {
            super.onPostExecute(result);
            HideProgress();
            // A null result only hides the spinner: no message is shown and the screen stays open.
            if (result != null) {
                // Any flag other than "0" counts as success, but the PIN is stored and the screen
                // closed only when a message is present. For example, flag "1" with "Updated"
                // closes the screen, while flag "1" with an empty message leaves it open and
                // silent.
                if (!result.getResultflag().equalsIgnoreCase("0")) {
                    if (result.getMessage() != null && result.getMessage().length() > 0) {
                        ((MyApplication) getApplicationContext()).SetPasscode(txtNewPin.getText().toString().trim());
                        finish();
                    }
                } else if (result.getMessage() != null && result.getMessage().length() > 0) {
                    ((MyApplication) getApplicationContext()).showMessage(result.getMessage(), ChangePinNumber.this);
                }
            }
        }
    }
}
