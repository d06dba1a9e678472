package com.dorvaza.signit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorvaza.signit.application.ConstantCodes;
import com.dorvaza.signit.application.MyApplication;
import com.dorvaza.signit.gson.GsonParser;
import com.dorvaza.signit.pojo.ResponsePojo;
import com.dorvaza.signit.stubs.AppServer;
import com.dorvaza.signit.stubs.ShadowDeviceCamera;

import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the app under Robolectric as its host: the server stand-in on a free local port, the app
 * pointed at it through ConstantCodes.URLPrefix, the camera stand-in, and helpers that start the
 * screens the app asks for and wait for its background work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public abstract class AppTestCase {
	protected static AppServer server;

	@Before
	public void pointAppAtServer() throws IOException {
		if (server == null)
			server = AppServer.start(0);
		ConstantCodes.URLPrefix = server.url();
	}

	protected static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(app(), screen));
	}

	/** Starts the screen that the given one asked for, as the system would. */
	protected static Activity follow(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
		return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	/** Runs the main looper until the condition holds: AsyncTasks, threads and timers finish. */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A user registered and verified on the server, signed in on the device, past first use. */
	protected static void loggedIn(String email, String pin) {
		String id = post("registerUser", "{\"emailaddress\":\"" + email + "\"}").getUserId();
		post("authenticateOTP", "{\"emailaddress\":\"" + email + "\",\"userId\":\"" + id + "\",\"otp\":\""
				+ server.lastOtp(email) + "\",\"pinno\":\"" + pin + "\"}");
		app().SetEmail(email);
		app().SetUserId(id);
		app().SetPasscode(pin);
		app().SetIsLoggedIn(true);
		app().SetIsFirstTime(false);
	}

	/** Posts to the server stand-in as the app does. */
	protected static ResponsePojo post(String service, String json) {
		return (ResponsePojo) new GsonParser().PostRequest(server.url() + service,
				Collections.singletonList(new BasicNameValuePair("post_json", json)), new ResponsePojo());
	}
}
