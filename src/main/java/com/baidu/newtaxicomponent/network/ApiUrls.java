/*
 * Supplies the dispatch service endpoints as fixed absolute HTTP strings, with one static getter
 * per operation, all on one host under the pairing path. Nothing is computed, cached or shared
 * between the getters, and each call returns the same literal. The host is repeated in every
 * literal rather than held in one base value, so moving the service means editing each getter.
 */
package com.baidu.newtaxicomponent.network;

public class ApiUrls {
	public static String getPassBdussUrl() {
		return "http://api.dispatch.example/pairing/passbduss";
	}
	/**
	 * The path ends in cancelorder2, a suffix the method name lacks; getDriverKpiUrl likewise
	 * returns driverkpi2.
	 */
	public static String getCancelOrderUrl() {
		return "http://api.dispatch.example/pairing/cancelorder2";
	}
	public static String getMyOrderUrl() {
		return "http://api.dispatch.example/pairing/myorder";
	}
	public static String getNearbyUrl() {
		return "http://api.dispatch.example/pairing/nearby";
	}
	public static String getSendOrderUrl() {
		return "http://api.dispatch.example/pairing/sendorder";
	}
	public static String getConfirmOrderUrl() {
		return "http://api.dispatch.example/pairing/confirmorder";
	}
	public static String getPollOrderUrl() {
		return "http://api.dispatch.example/pairing/pollorder";
	}
	public static String getTaxiPosUrl() {
		return "http://api.dispatch.example/pairing/taxipos";
	}
	public static String getSendCodeUrl() {
		return "http://api.dispatch.example/pairing/sendcode";
	}
	public static String getVerifyCodeUrl() {
		return "http://api.dispatch.example/pairing/verifycode";
	}
	public static String getResendOrderUrl() {
		return "http://api.dispatch.example/pairing/resendorder";
	}
	public static String getQueryOrderUrl() {
		return "http://api.dispatch.example/pairing/queryorder";
	}	
	public static String getShowBannerUrl() {
		return "http://api.dispatch.example/pairing/showbanner";
	}
	public static String getAppealOrderUrl() {
		return "http://api.dispatch.example/pairing/appealorder";
	}
	public static String getRateOrderUrl() {
		return "http://api.dispatch.example/pairing/rateorder";
	}
	
	
	public static String getRateListUrl() {
		return "http://api.dispatch.example/pairing/ratelist";
	}	
	public static String getMySosUrl() {
		return "http://api.dispatch.example/pairing/mysos";
	}
	public static String getDriverKpiUrl() {
		return "http://api.dispatch.example/pairing/driverkpi2";
	}
	public static String getPassengerVersionCheckUrl() {
		return "http://api.dispatch.example/pairing/passengerversioncheck";
	}
	
	public static String getMakePayOrderUrl() {
		return "http://api.dispatch.example/pairing/makepayorder";
	}
	
}
