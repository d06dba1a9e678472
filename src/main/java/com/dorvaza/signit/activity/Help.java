/*
 * Done and Back both lead into one exit routine, so neither can skip the first-time check; the
 * help text is read from string resources once, in onCreate.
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
 * The user guide. Shown after the first login and from Menu's pop-up. Leaving it on first use
 * ends the first-time state and goes on to Menu; otherwise it just closes.
 */
public class Help extends Activity implements OnClickListener {

	private TextView txtHelp;
	private Button btnDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, which fails otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		initComponents();
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	public void initComponents() {
		txtHelp = (TextView) findViewById(R.id.txtHelp);
		btnDone = (Button) findViewById(R.id.btnDone);
		txtHelp.setText(getResources().getString(R.string.HelpText));
		btnDone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		leaveHelp();
	}

	@Override
	public void onBackPressed() {
		leaveHelp();
	}

	/**
	 * Clearing the flag before starting Menu means later visits, from Menu's pop-up, take only the
	 * finish branch.
	 */
	private void leaveHelp() {
		if (((MyApplication) getApplicationContext()).GetIsFirstTime()) {
			((MyApplication) getApplicationContext()).SetIsFirstTime(false);
			Intent intent = new Intent(Help.this, Menu.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		// Finishing in both branches keeps Help off the back stack, so Back from Menu does not
		// return here.
		finish();
	}
}
