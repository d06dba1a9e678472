/*
 * Shows a splash layout, then on a background thread waits 3 seconds and tidies storage before
 * choosing the next screen. On the first run with the installed flag unset, it deletes the hidden
 * folder's files and sets the flag. It then moves files from the SignIt folder into the hidden
 * folder. It opens PushNotification when a non-empty "Message" extra is present; otherwise it
 * opens Register if the user is not logged in, Help on the first run, or Menu. onStart clears the
 * rate-dialog flag on each start.
 */
package com.dorvaza.signit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Window;

import com.dorvaza.signit.R;
import com.dorvaza.signit.application.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Splash extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		// The wait and the file work run on this thread, so the splash layout stays responsive.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (((MyApplication) getApplicationContext())
						.GetIsAppInstalled() == false) {

					File dir = new File(Environment
							.getExternalStorageDirectory(), ".com.dorvaza.signit");
					if (dir.exists())
						deleteDirectory(dir);

					((MyApplication) getApplicationContext())
							.SetIsAppInstalled(true);
				}

				moveFile(Environment.getExternalStorageDirectory() + "/SignIt/",
						Environment.getExternalStorageDirectory().toString()
								+ "/.com.dorvaza.signit/SignIt/");

				// The user may have left with back during the wait: then no screen is opened.
				if (isFinishing())
					return;

				Intent intent;

				// A push message takes priority over login state; it is passed on with isopen set
				// to false.
				Bundle extras = getIntent().getExtras();
				if (extras != null
						&& !TextUtils.isEmpty(getIntent().getExtras()
								.getString("Message"))) {
					Intent pushNotification = new Intent(Splash.this,
							PushNotification.class);
					pushNotification.putExtra("Message", getIntent()
							.getExtras().getString("Message"));
					pushNotification.putExtra("isopen", false);
					startActivity(pushNotification);
					finish();
					overridePendingTransition(0, 0);
				} else {
					if (!((MyApplication) getApplicationContext())
							.GetIsLoggedIn()) {
						intent = new Intent(Splash.this, Register.class);
						startActivity(intent);
						finish();
						overridePendingTransition(0, 0);
					} else {
						if (((MyApplication) getApplicationContext())
								.GetIsFirstTime()) {
							intent = new Intent(Splash.this, Help.class);
							startActivity(intent);
							finish();
							overridePendingTransition(0, 0);
						} else {
							intent = new Intent(Splash.this, Menu.class);
							startActivity(intent);
							finish();
							overridePendingTransition(0, 0);

						}

					}
				}

			}
		}).start();

	}

	/**
	 * Recurses into subdirectories and deletes each file found; a null from listFiles ends the
	 * loop.
	 */
	public static void deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}

	}

	/**
	 * Both paths are joined with file names by plain concatenation, so each must end in a
	 * separator. Each file is copied in 1024-byte chunks and its source deleted only after the
	 * copy is closed. Any exception stops the loop silently, and files already moved stay moved.
	 */
	private void moveFile(String inputPath, String outputPath) {

		InputStream in = null;
		OutputStream out = null;

		try {

			File dir = new File(inputPath);

			if (!dir.exists()) {

				return;
			}

			File[] files;
			files = dir.listFiles();
			if (files.length > 0) {

				for (int j = 0; j < files.length; j++) {

					// create output directory if it doesn't exist
					dir = new File(outputPath);
					if (!dir.exists()) {
						dir.mkdirs(); // create the folder
					}

					in = new FileInputStream(inputPath + files[j].getName());
					out = new FileOutputStream(outputPath + files[j].getName());

					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					in.close();
					in = null;

					out.flush();
					out.close();
					out = null;
					File dirFile = new File(inputPath + files[j].getName());
					dirFile.delete();
				}
			}
		}

		catch (FileNotFoundException fnfe1) {

		} catch (Exception e) {

		} finally {
			// Closes any stream left open when a copy stopped partway.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {

			}
		}

	}

	@Override
	public void onStart() {
		// The flag is reset before RateThisApp.onStart runs, on every start of this activity.
		super.onStart();
		((MyApplication) getApplicationContext()).isRateDialogShown = false;
		RateThisApp.onStart(this);
	}
}
