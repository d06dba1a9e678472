/*
 * Drives push registration, incoming push messages and the rate prompt through the real app
 * classes under Robolectric, checking what the server, the notification manager and the started
 * activities end up holding. Robolectric runs no started service by itself, so both the
 * registration intent and each message built by push() are handed to a built GCMIntentService and
 * handled synchronously. startNext() turns whatever a fired PendingIntent queued into a live
 * activity by idling the main looper first. rateDialogAfter() and press() both work on the latest
 * AlertDialog that ShadowAlertDialog records, so every check reads the dialog shown most recently.
 */
package com.dorvaza.signit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvaza.signit.activity.GCMIntentService;
import com.dorvaza.signit.activity.Menu;
import com.dorvaza.signit.activity.NotificationActivity;
import com.dorvaza.signit.activity.PushNotification;
import com.dorvaza.signit.activity.RateThisApp;
import com.dorvaza.signit.activity.Splash;
import com.dorvaza.signit.activity.Verification;
import com.dorvaza.signit.pojo.ResponsePojo;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push registration and messages, and the rate dialog. */
public class PushTest extends AppTestCase {
	/**
	 * Expected data of the store-opening intent, shared by the notification action test and both
	 * rate-dialog tests.
	 */
	private static final String STORE = "market://details?id=com.dorvaza.signit";

	@Test
	public void loginRegistersTheDeviceTokenOnTheServer() throws Exception {
		String email = "push@example.com";
		// The user is registered on the test server first so the server has an account under this
		// email to attach a device token to; the user id comes from that response.
		ResponsePojo user = post("registerUser", "{\"emailaddress\":\"" + email + "\"}");
		app().SetEmail(email);
		app().SetUserId(user.getUserId());
		// The OTP issue time is stored in epoch seconds, hence the division of milliseconds by
		// 1000.
		app().setOTPTime(System.currentTimeMillis() / 1000);
		Verification verification = start(Verification.class);
		((EditText) verification.findViewById(R.id.txtVerificationCode)).setText(server.lastOtp(email));
		// The code typed in is the last OTP the server issued for this email, so verification
		// should succeed.
		click(verification, R.id.btnVerify);
		waitFor(() -> verification.isFinishing());

		// A successful verification is expected to queue a start of GCMIntentService; the test
		// takes that intent off the queue instead of letting it run.
		Intent registration = shadowOf(app()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		// The token is read back from the very intent the service handled, so both asserts compare
		// against exactly what registration carried.
		String token = registration.getStringExtra("registration_id");
		// The upload to the server is awaited by polling rather than checked once.
		waitFor(() -> token.equals(server.deviceTokenOf(email)));
		assertEquals(token, app().getRegId());
	}

	@Test
	public void eachMessageTypeOpensItsTextAndTheActionOpensTheStore() throws Exception {
		// Per the lookup below, "general" is expected under notification id 0, while "version" and
		// "update" share id 1.
		for (String type : new String[] { "general", "version", "update" }) {
			push("News: " + type, type);
			Notification posted = shadowOf(manager()).getNotification(type.equals("general") ? 0 : 1);
			posted.contentIntent.send();
			Activity shown = startNext();
			assertTrue(shown instanceof PushNotification);
			assertEquals("News: " + type, ((TextView) shown.findViewById(R.id.txtMessage)).getText().toString());
			if (type.equals("general")) {
				// A general message carries no action buttons, so there is nothing further to tap.
				assertNull(posted.actions);
				continue;
			}
			posted.actions[0].actionIntent.send();
			Activity action = startNext();
			assertTrue(action instanceof NotificationActivity);
			// Opening NotificationActivity cancels notification 1, which lets the next type in the
			// loop post under the same id.
			assertNull(shadowOf(manager()).getNotification(1));
			Intent store = shadowOf(action).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals(STORE, store.getDataString());
		}
	}

	@Test
	public void typedMessagesCountUnknownTypesShowAsGeneralUntypedShowNothing() {
		// The notification counter lives under "NotificationId" in the app's preferences; seeding
		// it with 4 makes the increment visible.
		SharedPreferences prefs = app().getSharedPreferences(app().getString(R.string.SignItPREF), 0);
		prefs.edit().putInt("NotificationId", 4).commit();
		// "promo" is not a type the loop above uses, yet it is still shown as a general
		// notification under id 0, and the counter moves from 4 to 5, the same 5 carried in the
		// content intent's "notificationId" extra.
		push("Hello", "promo");
		Notification general = shadowOf(manager()).getNotification(0);
		assertEquals("Hello", general.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(5, shadowOf(general.contentIntent).getSavedIntent().getIntExtra("notificationId", 0));
		assertEquals(5, prefs.getInt("NotificationId", 0));

		// With no "notificationtype" extra nothing is posted: the manager still holds one
		// notification and the counter stays at 5.
		push("Silent", null);
		assertEquals(1, shadowOf(manager()).size());
		assertEquals(5, prefs.getInt("NotificationId", 0));
	}

	@Test
	public void menuAsksForARatingAfterSevenLaunchesAndRateOpensTheStore() throws Exception {
		loggedIn("ann@example.com", "1234");
		// setup() is the first launch and the loop adds six restarts for i = 1 to 6, so the splash
		// screen starts seven times in all.
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		for (int i = 1; i < 7; i++)
			splash.pause().stop().restart().start().resume();
		waitFor(() -> splash.get().isFinishing());
		Activity menu = follow(splash.get());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The positive button is the one that opens the store.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE, store.getDataString());
		// After rating, even seven more launches bring no dialog.
		assertFalse(rateDialogAfter(7, menu));
	}

	@Test
	public void rateDialogWaitsForSevenLaunchesLaterCountsAfreshNeverStops() {
		// Menu starts without logging in; only the launch counts matter here.
		Menu menu = start(Menu.class);
		// Six launches stay below the threshold, and the seventh shows the dialog.
		assertFalse(rateDialogAfter(6, menu));
		assertTrue(rateDialogAfter(1, menu));
		// The neutral button resets the count, so six launches are again not enough.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(rateDialogAfter(6, menu));
		assertTrue(rateDialogAfter(1, menu));
		// The negative button stops the prompt for good: seven launches show nothing and no store
		// activity is started.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(rateDialogAfter(7, menu));
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	private static boolean rateDialogAfter(int launches, Activity screen) {
		// Launches are simulated by calling RateThisApp.onStart directly instead of cycling an
		// activity.
		for (int i = 0; i < launches; i++)
			RateThisApp.onStart(app());
		RateThisApp.showRateDialogIfNeeded(screen);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// True only if a dialog exists and is still showing, so an earlier dialog that was
		// dismissed reads as false.
		return dialog != null && dialog.isShowing();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted, such as dismissal or starting an activity, before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static NotificationManager manager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Delivers a message as the push service would, to the app's GCM service. */
	private static void push(String text, String type) {
		// The "message" extra becomes the notification text.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.setClass(app(), GCMIntentService.class).putExtra("message", text);
		// Passing a null type leaves the extra out, which covers untyped messages.
		if (type != null)
			message.putExtra("notificationtype", type);
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
	}

	/** Idles, then starts the screen that a tapped notification asked for. */
	private static Activity startNext() throws ClassNotFoundException {
		// PendingIntent.send only queues the start, and idling lets it be recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app()).getNextStartedActivity();
		// The activity class is looked up from the intent's component and started with that same
		// intent, so its extras reach the new screen.
		return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}
}
