/*
 * Sends HTTP POST requests with Apache HttpClient, either as a form-encoded body or as a raw JSON
 * string, and turns a 200 response into an object with Gson. The caller passes a prototype object
 * that serves only to supply the target class. Every method records the outcome in the static
 * ConstantCodes.hasParsingError: false only for status 200, true for any other status or any
 * exception. Callers read that flag after the call returns, and concurrent calls overwrite one
 * another's result. Three methods also send session headers and a cookie built from the session
 * name and id.
 */
package com.dorvaza.signit.gson;

import com.google.gson.Gson;
import com.dorvaza.signit.application.ConstantCodes;

import java.net.HttpRetryException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/***
 * Parse Json Response with Gson Library
 */
public class GsonParser {

	/**
	 * Post Request
	 * 
	 * @param serviceurl
	 * @param valuePairs
	 * @param mObject
	 * @return
	 */
	public Object PostRequest(String serviceurl,
			List<NameValuePair> valuePairs, Object mObject) {

		// The request is built before the try, so a malformed URL throws out of the method rather
		// than setting the error flag.
		HttpPost httppost = new HttpPost(serviceurl);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
			// A new client is created on every call, so no connection or cookie state carries over
			// between requests.
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParameters = httpclient.getParams();
			// The same ConstantCodes.WebServiceTimeout value bounds both establishing the
			// connection and waiting for data on the socket.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					ConstantCodes.WebServiceTimeout);
			HttpConnectionParams.setSoTimeout(httpParameters,
					ConstantCodes.WebServiceTimeout);

			httppost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			HttpResponse mHttpResponse = httpclient
					.execute(httppost);
			HttpEntity entity = mHttpResponse.getEntity();
			// The body is read before the status check, so a non-200 response is fully consumed
			// and then discarded.
			String responsestring = EntityUtils.toString(entity);

			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ConstantCodes.hasParsingError = false;
				Gson mGson = new Gson();
				// Only the runtime class of mObject is used, and the passed instance is replaced
				// by a freshly parsed one. If mObject is null, getClass throws, the generic catch
				// handles it, and the method returns null with the flag set.
				mObject = mGson.fromJson(responsestring, mObject.getClass());
			} else {
				ConstantCodes.hasParsingError = true;
				mObject = null;
			}
		} catch (final ConnectTimeoutException connectionTimeoutException) {
			mObject = null;
			ConstantCodes.hasParsingError = true;
		} catch (final SocketTimeoutException socketTimeoutException) {
			mObject = null;
			ConstantCodes.hasParsingError = true;
		} catch (final HttpRetryException socketTimeoutException) {
			mObject = null;
			ConstantCodes.hasParsingError = true;
		} catch (Exception e) {
			mObject = null;
			ConstantCodes.hasParsingError = true;
		}
		// A null return always comes with hasParsingError true. A non-null return means status 200
		// and a successful parse.
		return mObject;
	}

	/**
	 * Post request with header and parameter
	 * 
	 * @param serviceurl
	 * @param nvps
	 * @param mObject
	 * @param session
	 * @param token
	 * @param session_id
	 * @return
	 */
	public Object postrequestNormalWithHeader(String serviceurl,
			List<NameValuePair> nvps, Object mObject, String session,
			String token, String session_id) {

		HttpPost httppost = new HttpPost(serviceurl);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpClient client = new DefaultHttpClient();
			HttpParams httpParameters = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					ConstantCodes.WebServiceTimeout);
			HttpConnectionParams.setSoTimeout(httpParameters,
					ConstantCodes.WebServiceTimeout);
			// setup headers
			httppost.addHeader("Accept", "*/*");
			httppost.addHeader("Content-Type",
					"application/x-www-form-urlencoded");
			// The session name is sent both as its own header and as the cookie key.
			httppost.addHeader("session_name", session);
			httppost.addHeader("X-CSRF-token", token);
			// The cookie joins the name and id with "=". For example, session "S" and id "42" give
			// "Cookie: S=42".
			httppost.addHeader("Cookie", session + "=" + session_id);

			// Make request
			HttpResponse httpResponse = client
					.execute(httppost);
			HttpEntity entity = httpResponse.getEntity();

			// get the string data from the response
			String responsestring = EntityUtils.toString(entity);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ConstantCodes.hasParsingError = false;
				Gson objGson = new Gson();
				// If the 200 body does not match the class's fields, Gson throws, and the generic
				// catch turns this into a null return with the flag set.
				mObject = objGson.fromJson(responsestring, mObject.getClass());
			} else {
				ConstantCodes.hasParsingError = true;
				mObject = null;
			}
		} catch (final ConnectTimeoutException connectionTimeoutException) {
			mObject = null;
			ConstantCodes.hasParsingError = true;
		} catch (final SocketTimeoutException socketTimeoutException) {
			mObject = null;
			ConstantCodes.hasParsingError = true;
		} catch (final HttpRetryException socketTimeoutException) {
			mObject = null;
			ConstantCodes.hasParsingError = true;
		} catch (Exception e) {
			mObject = null;
			ConstantCodes.hasParsingError = true;
		}
		return mObject;
	}

	/**
	 * Post request with header and parameter
	 * 
	 * @param serviceurl
	 * @param nvps
	 * @param session
	 * @param token
	 * @param session_id
	 */
	public void postrequestWithHeaderWithoutObject(String serviceurl,
			List<NameValuePair> nvps, String session, String token,
			String session_id) {

		HttpPost httppost = new HttpPost(serviceurl);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpClient client = new DefaultHttpClient();
			HttpParams httpParameters = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					ConstantCodes.WebServiceTimeout);
			HttpConnectionParams.setSoTimeout(httpParameters,
					ConstantCodes.WebServiceTimeout);
			// setup headers
			httppost.addHeader("Accept", "*/*");
			httppost.addHeader("Content-Type",
					"application/x-www-form-urlencoded");
			httppost.addHeader("session_name", session);
			httppost.addHeader("X-CSRF-token", token);
			httppost.addHeader("Cookie", session + "=" + session_id);

			// Make request; as in PostRequest, only a 200 clears the flag.
			HttpResponse httpResponse = client.execute(httppost);
			// The entity can be absent, for example on some empty responses, so it is checked
			// before consumeContent drains the unused body.
			if (httpResponse.getEntity() != null)
				httpResponse.getEntity().consumeContent();
			// Any status other than 200 counts as an error, even a successful one. For example,
			// 204 sets the flag to true.
			ConstantCodes.hasParsingError = httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK;

		} catch (final ConnectTimeoutException connectionTimeoutException) {
			ConstantCodes.hasParsingError = true;
		} catch (final SocketTimeoutException socketTimeoutException) {
			ConstantCodes.hasParsingError = true;
		} catch (final HttpRetryException socketTimeoutException) {
			ConstantCodes.hasParsingError = true;
		} catch (Exception e) {
			ConstantCodes.hasParsingError = true;
		}
	}

	/**
	 * Post request with header and parameter
	 * 
	 * @param serviceurl
	 * @param content
	 * @param mObject
	 * @param session
	 * @param token
	 * @param session_id
	 * @return
	 */
	public Object postrequestJson(String serviceurl, String content,
			Object mObject, String session, String token, String session_id) {

		HttpPost httppost = new HttpPost(serviceurl);
		try {

			// The content string is sent unchanged as a UTF-8 body, so the caller must pass
			// already-serialized JSON.
			StringEntity se = new StringEntity(content, "UTF-8");
			httppost.setEntity(se);

			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParameters = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					ConstantCodes.WebServiceTimeout);
			HttpConnectionParams.setSoTimeout(httpParameters,
					ConstantCodes.WebServiceTimeout);

			// setup headers
			httppost.setHeader("session_name", session);
			httppost.setHeader("X-CSRF-token", token);
			httppost.setHeader("Content-Type", "application/json");
			httppost.addHeader("Cookie", session + "=" + session_id);

			// Make request
			HttpResponse httpResponse = httpclient
					.execute(httppost);
			HttpEntity entity = httpResponse.getEntity();

			// get the string data from the response
			String responsestring = EntityUtils.toString(entity);

			// Parsing follows the same path as the form-encoded methods, so a JSON POST reports
			// errors through the same static flag.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ConstantCodes.hasParsingError = false;
				Gson objGson = new Gson();
				mObject = objGson.fromJson(responsestring, mObject.getClass());
			} else {
				ConstantCodes.hasParsingError = true;
				mObject = null;
			}
		} catch (final ConnectTimeoutException connectionTimeoutException) {
			mObject = null;
			ConstantCodes.hasParsingError = true;
		} catch (final SocketTimeoutException socketTimeoutException) {
			mObject = null;
			ConstantCodes.hasParsingError = true;
		} catch (final HttpRetryException socketTimeoutException) {
			mObject = null;
			ConstantCodes.hasParsingError = true;
		} catch (Exception e) {
			mObject = null;
			ConstantCodes.hasParsingError = true;
		}
		return mObject;
	}
}
