package com.dorvaza.signit.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.dorvaza.signit.R;
import com.dorvaza.signit.application.MyApplication;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the saved signatures (PNG files in the SignItSignatures folder), newest first. Opened with
 * the "ScreenName" extra "MySigns", a tap hands the chosen file's path to SignedDocument through
 * MyApplication and closes; opened from "Menu" it only shows them.
 */
public class MySignature extends Activity {

	private LinearLayout linearSignatures;
	private TextView txtNoSignatures;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_signature);
		// An earlier choice must not be placed again when this screen closes without a pick.
		((MyApplication) getApplicationContext()).setSignatureName(null);
		initComponents();
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}

	public void initComponents() {
		linearSignatures = (LinearLayout) findViewById(R.id.linearSignatures);
		txtNoSignatures = (TextView) findViewById(R.id.txtNoSignatures);
		boolean isPicking = "MySigns".equalsIgnoreCase(getIntent().getStringExtra("ScreenName"));

		File path = new File(Environment.getExternalStorageDirectory().toString() + "/.com.dorvaza.signit" + "/SignItSignatures");
		File[] files = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().toLowerCase().endsWith(".png");
			}
		});
		if (files == null || files.length == 0) {
			txtNoSignatures.setVisibility(View.VISIBLE);
			return;
		}
		txtNoSignatures.setVisibility(View.GONE);

		// Newest first; files saved in the same second fall back to their names, which hold the time.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if (lhs.lastModified() != rhs.lastModified())
					return lhs.lastModified() > rhs.lastModified() ? -1 : 1;
				return rhs.getName().compareTo(lhs.getName());
			}
		});

		int height = (int) (120 * getResources().getDisplayMetrics().density);
		int margin = (int) (8 * getResources().getDisplayMetrics().density);
		for (final File file : files) {
			ImageView imgSignature = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			params.setMargins(margin, margin, margin, margin);
			imgSignature.setLayoutParams(params);
			imgSignature.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgSignature.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			if (isPicking) {
				imgSignature.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((MyApplication) getApplicationContext()).setSignatureName(file.getAbsolutePath());
						finish();
						overridePendingTransition(0, 0);
					}
				});
			}
			linearSignatures.addView(imgSignature);
		}
	}
}
