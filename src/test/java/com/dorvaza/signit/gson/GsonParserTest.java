package com.dorvaza.signit.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvaza.signit.AppTestCase;
import com.dorvaza.signit.application.ConstantCodes;
import com.dorvaza.signit.pojo.ResponsePojo;

import java.net.ServerSocket;
import java.util.Collections;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

/** The posts' results, the shared error flag and the form's charset. */
public class GsonParserTest extends AppTestCase {

	@Test
	public void okParsesTheReplyOtherStatusAndNoServerGiveNullAndTheFlag() throws Exception {
		// Starting from true lets the assertion below show that a good reply clears the flag.
		ConstantCodes.hasParsingError = true;
		ResponsePojo reply = post(ConstantCodes.URLPrefix + ConstantCodes.RegisterUser);
		assertFalse(ConstantCodes.hasParsingError);
		assertEquals("1", reply.getResultflag());
		assertEquals("A One Time Passcode has been sent to gson@example.com", reply.getMessage());
		assertFalse(reply.getUserId().isEmpty());

		ConstantCodes.hasParsingError = false;
		assertNull(post(ConstantCodes.URLPrefix + "noSuchCall"));
		assertTrue(ConstantCodes.hasParsingError);

		int port;
		// Port 0 takes a free port, and closing the socket leaves nothing listening there, so the
		// post cannot connect.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ConstantCodes.hasParsingError = false;
		assertNull(post("http://127.0.0.1:" + port + "/" + ConstantCodes.RegisterUser));
		assertTrue(ConstantCodes.hasParsingError);
	}

	@Test
	public void formValuesGoAsUtf8() {
		String email = "zo\u00eb@example.com";
		// The reply quotes the address, so the ë only comes back if the form went out as UTF-8.
		assertEquals("A One Time Passcode has been sent to " + email,
				post(ConstantCodes.RegisterUser, "{\"emailaddress\":\"" + email + "\"}").getMessage());
	}

	@Test
	public void headerOnlyPostSetsTheFlagByStatus() {
		// Set first, as in the first test, so the good call must clear it.
		ConstantCodes.hasParsingError = true;
		postWithHeader(ConstantCodes.URLPrefix + ConstantCodes.RegisterUser);
		assertFalse(ConstantCodes.hasParsingError);
		postWithHeader(ConstantCodes.URLPrefix + "noSuchCall");
		assertTrue(ConstantCodes.hasParsingError);
	}

	private static void postWithHeader(String url) {
		new GsonParser().postrequestWithHeaderWithoutObject(url, Collections.singletonList(
				new BasicNameValuePair("post_json", "{\"emailaddress\":\"gson@example.com\"}")), "SESS", "token", "42");
	}

	private static ResponsePojo post(String url) {
		return (ResponsePojo) new GsonParser().PostRequest(url, Collections.singletonList(
				new BasicNameValuePair("post_json", "{\"emailaddress\":\"gson@example.com\"}")),
				new ResponsePojo());
	}
}
