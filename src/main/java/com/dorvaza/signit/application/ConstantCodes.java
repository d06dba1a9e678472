/*
 * Shared mutable static settings read and written across the app: a web service timeout, display
 * and OS values, a parse error flag, the push registration id, user credentials, and a backend URL
 * prefix that endpoint names are appended to.
 */
package com.dorvaza.signit.application;

public class ConstantCodes {
	public static int WebServiceTimeout = 60000;
	public static int ArrowHeightWidth;
	public static int deviceHeight;
	public static int deviceWidth;
	public static int OSversion;
	public static boolean hasParsingError=false;
	public static String reg_id=" ";
	public static String userName="";
	public static String userPinNo="";
	/**
	 * Endpoint names below are appended to this prefix, so it keeps its trailing slash;
	 * RegisterTask posts to the prefix plus RegisterPushNotification.
	 */
	public static String URLPrefix="https://api.example/backend.php/signit/";
	public static String RegisterUser="registerUser";
	public static String AuthenticateOTP="authenticateOTP";
	public static String ChangePinNo="changePinNo";
	public static String RegisterPushNotification="registerPushNotification";
	public static String ResendOTP="resendOTP";
	public static String ForgotPinNo="forgotPinNo";
}
