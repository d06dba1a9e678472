/*
 * The message text comes only from the launching intent. Close and Back share one exit that reads
 * that intent again to decide whether to start another screen, using MyApplication's login and
 * first-time flags as they stand at the moment of closing.
 */
package com.dorvaza.signit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.dorvaza.signit.R;
import com.dorvaza.signit.application.MyApplication;

/**
 * Shows the text of a pushed message ("Message" extra). Opened from Splash ("isopen" false),
 * closing it goes on into the app as Splash would; opened from the notification it just closes.
 */
public class PushNotification extends Activity implements OnClickListener {

	private TextView txtMessage;
	private Button btnClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.push_notification);
		initComponents();
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	public void initComponents() {
		txtMessage = (TextView) findViewById(R.id.txtMessage);
		btnClose = (Button) findViewById(R.id.btnClose);
		txtMessage.setText(getIntent().getStringExtra("Message"));
		btnClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		closeMessage();
	}

	@Override
	public void onBackPressed() {
		closeMessage();
	}

	private void closeMessage() {
		// A missing "isopen" extra counts as true, so an intent without it only closes this
		// screen.
		if (!getIntent().getBooleanExtra("isopen", true)) {
			Intent intent;
			// Login is checked first: a user who is not logged in goes to Register even while the
			// first-time flag is set.
			if (!((MyApplication) getApplicationContext()).GetIsLoggedIn())
				intent = new Intent(PushNotification.this, Register.class);
			else if (((MyApplication) getApplicationContext()).GetIsFirstTime())
				intent = new Intent(PushNotification.this, Help.class);
			else
				intent = new Intent(PushNotification.this, Menu.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		// The message screen finishes in both cases, so Back from the next screen does not show it
		// again.
		finish();
	}
}
