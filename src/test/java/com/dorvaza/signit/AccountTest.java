package com.dorvaza.signit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorvaza.signit.activity.ChangePinNumber;
import com.dorvaza.signit.activity.ForgetPinNumber;
import com.dorvaza.signit.activity.Help;
import com.dorvaza.signit.activity.Menu;
import com.dorvaza.signit.activity.MySignature;
import com.dorvaza.signit.activity.PasscodeSecurity;
import com.dorvaza.signit.activity.PushNotification;
import com.dorvaza.signit.activity.Register;
import com.dorvaza.signit.activity.Splash;
import com.dorvaza.signit.activity.Verification;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, registration with its OTP, and the PIN screens. */
public class AccountTest extends AppTestCase {

	/**
	 * The test puts stale files in the hidden folder, one of them in a subfolder, and a document
	 * in the visible SignIt folder. The first Splash run must delete the stale files and move the
	 * document in.
	 */
	@Test
	public void firstStartClearsTheHiddenFolderAndMovesSignItFilesIntoIt() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		File hidden = new File(ext, ".com.dorvaza.signit");
		File old = write(new File(hidden, "SignIt/old.jpg"), "old");
		File nested = write(new File(hidden, "Signatures/sign.png"), "sign");
		write(new File(ext, "SignIt/doc.jpg"), "doc");
		// routeOf blocks until Splash finishes, so the file work is done before the checks below
		// run.
		routeOf(start(Splash.class));
		assertFalse(old.exists());
		assertFalse(nested.exists());
		// The moved file keeps its content and its source is gone, so it was moved and not copied.
		assertEquals("doc", Files.readString(new File(hidden, "SignIt/doc.jpg").toPath()));
		assertFalse(new File(ext, "SignIt/doc.jpg").exists());

		// Later starts keep the hidden folder and still move new files.
		write(new File(ext, "SignIt/next.jpg"), "next");
		// doc.jpg from the first run is still there, so the clearing happens only on the first
		// start while the moving happens on every start.
		routeOf(start(Splash.class));
		assertTrue(new File(hidden, "SignIt/doc.jpg").exists());
		assertEquals("next", Files.readString(new File(hidden, "SignIt/next.jpg").toPath()));
		assertFalse(new File(ext, "SignIt/next.jpg").exists());
	}

	@Test
	public void startWaitsThreeSecondsThenRoutesByMessageLoginAndFirstUse() throws Exception {
		// (Logged in, not first use -> Menu: see registerVerifyAndLeaveHelp.)
		long begun = System.currentTimeMillis();
		// Three Splash instances wait at the same time: one left with Back, one carrying a Message
		// extra, and a plain one with nobody logged in.
		Splash left = start(Splash.class);
		// Back during the wait must cancel the route; this is checked at the end, after the others
		// have had time to route.
		left.onBackPressed();
		Splash push = start(Splash.class, new Intent(app(), Splash.class).putExtra("Message", "Hello"));
		Splash fresh = start(Splash.class);
		// With no login the route is Register, and routeOf waits until it finishes, so the time
		// since begun must be at least 3000 ms.
		assertEquals(Register.class.getName(), routeOf(fresh).getComponent().getClassName());
		assertTrue(System.currentTimeMillis() - begun >= 3000);
		// The push instance routes to PushNotification and passes the Message text through
		// unchanged.
		Intent pushed = routeOf(push);
		assertEquals(PushNotification.class.getName(), pushed.getComponent().getClassName());
		assertEquals("Hello", pushed.getStringExtra("Message"));

		loggedIn("ann@example.com", "1234");
		// loggedIn clears the first-use flag, so it is set again here to reach the Help route.
		app().SetIsFirstTime(true);
		assertEquals(Help.class.getName(), routeOf(start(Splash.class)).getComponent().getClassName());
		assertNull(shadowOf(left).getNextStartedActivity()); // Back during the wait opens nothing.
	}

	@Test
	public void registerVerifyAndLeaveHelp() throws Exception {
		String email = "flow@example.com";
		Register register = start(Register.class);
		type(register, R.id.txtName, "Ann");
		type(register, R.id.txtEmailAddress, email);
		type(register, R.id.txtPinNo, "2468");
		((CheckBox) register.findViewById(R.id.chkAcceptTerms)).setChecked(true);
		// With terms accepted, the click shows a confirmation whose message names the email; the
		// request goes out only on its positive button.
		click(register, R.id.btnLogin);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains(email));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(register::isFinishing);
		// A non-empty user id means the registerUser answer was stored on the device.
		assertFalse(app().GetUserId().isEmpty());

		// Two minutes later, resend mails a new OTP and starts a new countdown.
		app().setOTPTime(System.currentTimeMillis() / 1000 - 121);
		// The OTP time set just above is 121 seconds before now, kept in seconds (hence the
		// division by 1000), so resend is enabled as soon as Verification opens.
		Verification verification = (Verification) follow(register);
		View resend = verification.findViewById(R.id.btnResendOtp);
		assertTrue(resend.isEnabled());
		String first = server.lastOtp(email);
		click(verification, R.id.btnResendOtp);
		// Resend disables the button for the new countdown, and waiting for that lets the mail
		// request finish before the OTP is compared.
		waitFor(() -> !resend.isEnabled());
		assertNotEquals(first, server.lastOtp(email));

		// Verifying with the newest OTP logs the user in and sends the PIN typed at registration,
		// which the server then holds.
		type(verification, R.id.txtVerificationCode, server.lastOtp(email));
		click(verification, R.id.btnVerify);
		waitFor(verification::isFinishing);
		assertTrue(app().GetIsLoggedIn());
		assertEquals("2468", server.pinOf(email));

		// The first-use flag is still set, so Verification opens Help; Done clears the flag, which
		// is why the next Splash routes to Menu.
		Help help = (Help) follow(verification);
		click(help, R.id.btnDone);
		assertEquals(Menu.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app().GetIsFirstTime());
		assertEquals(Menu.class.getName(), routeOf(start(Splash.class)).getComponent().getClassName());
	}

	@Test
	public void pinScreenOpensMySignaturesOnlyForTheRightPin() {
		loggedIn("pin@example.com", "1234");
		// The From extra is passed on: the right PIN opens MySignature with ScreenName set to the
		// same "Menu".
		PasscodeSecurity screen = start(PasscodeSecurity.class,
				new Intent(app(), PasscodeSecurity.class).putExtra("From", "Menu"));
		EditText pin = screen.findViewById(R.id.txtPasscode);
		pin.setText("9999");
		// The PIN is submitted from the keyboard's Done action, not from a button.
		pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(app().getString(R.string.validPasscode), shownMessage());
		assertFalse(screen.isFinishing());
		pin.setText("1234");
		pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(MySignature.class.getName(), next.getComponent().getClassName());
		assertEquals("Menu", next.getStringExtra("ScreenName"));
	}

	@Test
	public void forgotPinMailsAnOtpThatSetsANewPin() throws Exception {
		String email = "forgot@example.com";
		loggedIn(email, "1234");
		// The OTP from registration is kept so the later comparison proves that a fresh one was
		// mailed.
		String before = server.lastOtp(email);
		PasscodeSecurity screen = start(PasscodeSecurity.class,
				new Intent(app(), PasscodeSecurity.class).putExtra("From", "Menu"));
		click(screen, R.id.txtForgetPin);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The OTP request runs in the background, so the test waits until the next screen is
		// queued before it compares OTPs.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertNotEquals(before, server.lastOtp(email));

		ForgetPinNumber forget = (ForgetPinNumber) follow(screen);
		type(forget, R.id.txtOtp, server.lastOtp(email));
		type(forget, R.id.txtNewPin, "8642");
		type(forget, R.id.txtConfirmPin, "8642");
		click(forget, R.id.btnSubmit);
		waitFor(forget::isFinishing);
		// The new PIN must reach both the server and the device's stored passcode.
		assertEquals("8642", server.pinOf(email));
		assertEquals("8642", app().GetPasscode());
	}

	@Test
	public void changePinReachesTheServerAndIsStored() {
		String email = "change@example.com";
		loggedIn(email, "1234");
		// The old PIN typed here must match the passcode that loggedIn stored.
		ChangePinNumber screen = start(ChangePinNumber.class);
		type(screen, R.id.txtOldPin, "1234");
		type(screen, R.id.txtNewPin, "5678");
		type(screen, R.id.txtConfirmPin, "5678");
		click(screen, R.id.btnSubmit);
		waitFor(screen::isFinishing);
		assertEquals("5678", server.pinOf(email));
		assertEquals("5678", app().GetPasscode());
	}

	@Test
	public void registerChecksEachField() {
		Register screen = start(Register.class);
		// The rows run in order, and each row fixes the field that failed before, so exactly one
		// new check fires each time. For example "123 " fails the PIN format with validPin, and a
		// well-formed row with terms unchecked stops at acceptTerms.
		walk(screen, R.id.btnLogin, new int[] { R.id.txtName, R.id.txtEmailAddress, R.id.txtPinNo },
				new Object[][] {
						{ "  ", "", "", R.string.emptyName },
						{ "Ann", " ", "", R.string.emptyEmail },
						{ "Ann", "ann@example", "", R.string.validEmail },
						{ "Ann", "ann@example.com", "  ", R.string.emptyPasscode },
						{ "Ann", "ann@example.com", "123 ", R.string.validPin },
						{ "Ann", "ann@example.com", "1234", R.string.acceptTerms } });
	}

	@Test
	public void changePinChecksEachField() {
		// The stored passcode is what the old PIN is compared against, so "9999" fails with
		// validPasscode while "1234" moves on to the new-PIN checks.
		app().SetPasscode("1234");
		ChangePinNumber screen = start(ChangePinNumber.class);
		walk(screen, R.id.btnSubmit, new int[] { R.id.txtOldPin, R.id.txtNewPin, R.id.txtConfirmPin },
				new Object[][] {
						{ " ", "", "", R.string.emptyOldPin },
						{ "9999", "", "", R.string.validPasscode },
						{ "1234", "", "", R.string.emptyNewPin },
						{ "1234", "567", "", R.string.validPin },
						{ "1234", "5678", "", R.string.emptyConfirmPin },
						{ "1234", "5678", "567", R.string.validPin },
						{ "1234", "5678", "5679", R.string.validConfirmPasscode },
						{ "1234", "1234", "1234", R.string.OldNewSamePin } });
		// Every row fails a check, so the screen never submits or closes.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void forgetPinChecksEachField() {
		ForgetPinNumber screen = start(ForgetPinNumber.class);
		// The OTP is checked only for being empty here; "123456" passes to the PIN checks without
		// reaching the server.
		walk(screen, R.id.btnSubmit, new int[] { R.id.txtOtp, R.id.txtNewPin, R.id.txtConfirmPin },
				new Object[][] {
						{ " ", "", "", R.string.emptyOTP },
						{ "123456", "", "", R.string.emptyNewPin },
						{ "123456", "567", "", R.string.validPin },
						{ "123456", "5678", "", R.string.emptyConfirmPin },
						{ "123456", "5678", "567", R.string.validPin },
						{ "123456", "5678", "5679", R.string.validConfirmPasscode } });
		assertFalse(screen.isFinishing());
	}

	@Test
	public void verificationShowsTheServersRefusalOfAWrongOtp() {
		String email = "refused@example.com";
		app().SetEmail(email);
		// The user is registered straight on the server but never verified, so a wrong code gets a
		// refusal from the server.
		app().SetUserId(post("registerUser", "{\"emailaddress\":\"" + email + "\"}").getUserId());
		Verification screen = start(Verification.class);
		// An empty code is refused on the device with emptyOTP, before any request is sent.
		click(screen, R.id.btnVerify);
		assertEquals(app().getString(R.string.emptyOTP), shownMessage());
		type(screen, R.id.txtVerificationCode, "wrong");
		click(screen, R.id.btnVerify);
		// A wrong code goes to the server, so the test waits for the alert; its message is the
		// server's text, not a string resource.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("The One Time Passcode is not valid", shownMessage());
		assertFalse(app().GetIsLoggedIn());
		assertFalse(screen.isFinishing());
	}

	/** Sets the fields of each step, presses the button and expects the step's message. */
	private static void walk(Activity screen, int button, int[] fields, Object[][] steps) {
		// Each step holds one text per field, in the order of fields, followed by the string
		// resource id of the expected message.
		for (Object[] step : steps) {
			for (int i = 0; i < fields.length; i++)
				type(screen, fields[i], (String) step[i]);
			click(screen, button);
			assertEquals(app().getString((Integer) step[fields.length]), shownMessage());
		}
	}

	/** The message of the alert on screen, which is then closed. */
	private static String shownMessage() {
		// The alert is closed before returning: if a later step showed no alert of its own, this
		// one would stay the latest alert, and its isShowing check would then fail instead of
		// passing on old text.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Waits for Splash to route and returns the Intent of the screen it opened. */
	private static Intent routeOf(Activity splash) {
		// Splash finishes once it has started its route, so the queued Intent is read only after
		// that; it is null if Splash finished without opening anything.
		waitFor(splash::isFinishing);
		return shadowOf(splash).getNextStartedActivity();
	}

	private static File write(File file, String text) throws Exception {
		// Parent folders are created first so nested paths like Signatures/sign.png can be
		// written; an existing file is overwritten.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}
}
