package com.dorvaza.signit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvaza.signit.activity.Splash;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start: does the host's part and no more. Launches Splash as the launcher does, follows the
 * screens the app opens until one settles, then prints that screen's texts and writes its picture
 * to target/screen.png. Not in the default test run: see the README.
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = start(Splash.class, launch.setClass(app(), Splash.class));
		while (true) {
			final Activity current = screen;
			// Splash waits three seconds on its own thread before it routes.
			if (current instanceof Splash)
				waitFor(() -> current.isFinishing());
			Intent next = shadowOf(current).peekNextStartedActivity();
			if (next == null)
				break;
			screen = follow(current);
		}
		System.out.println("Screen: " + screen.getClass().getName());
		View root = screen.getWindow().getDecorView();
		printTexts(root);
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
			System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
