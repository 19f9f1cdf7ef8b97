/*
 * Exception that carries a string error code alongside its message, used by RequestParser to
 * report connectivity, timeout, host, I/O and parse failures. Its two code fields differ on null:
 * getCode falls back to ERROR_UNKNOWN_CODE, while getErrorCode returns the code exactly as passed.
 */
package com.norsarix.exception;

public class SpeechServiceException extends Exception {

	private static final String UNKNOWN_EXCEPTION_MSG = "unknown exception";
	private static final long serialVersionUID = -7749061324398644585L;

	public final static String ERROR_UNKNOWN_CODE = "ERROR_1000";
	public final static String LOCAL_ERROR_UNKNOWN_CODE = "LOCAL_ERROR_0100";
	public final static String ERROR_NET_CODE = "ERROR_1001";
	public final static String ERROR_PHONE_NET_CODE = "ERROR_1003";
	public final static String ERROR_TIMEOUT_CODE = "ERROR_1002";
	public final static String ERROR_JSONPARSE_CODE = "ERROR_1004";
	public final static String ERROR_SAME_CODE = "ERROR_1005";
	public final static String ERROR_NULL_CODE = "ERROR_1006";
	public final static String ERROR_TIMEMISMATCH_CODE = "ERROR_1007";
	public final static String ERROR_IO_CODE = "ERROR_1008";
	public final static String ERROR_UNKNOWNHOST_CODE = "ERROR_1009";
	
	public final static String ERROR_PHONE_NET_MSG = "Phone net work error";
	public final static String ERROR_NULL_MSG = "Host null data";
	public final static String ERROR_NET_MSG = "Net work error";
	public final static String ERROR_SAME_MSG = "Same data";
	public final static String ERROR_TIMEOUT_MSG = "Socket Timeout";
	public final static String ERROR_MSG_HTTP_URL_NULL = "Http url null";

	private String mExceptionCode = null;
	/**
	 * 错误码
	 */
	private String mErrorCode = null;
	/**
	 * 具体异常信息
	 */

	private String mErrorInfo = null;

	/**
	 * message : 具体错误信息，exCode : 错误码
	 */
	public SpeechServiceException(String exCode, String message) {
		// A null message becomes the fixed unknown-exception text for getMessage, but getErrorInfo
		// still returns null.
		super(message == null ? UNKNOWN_EXCEPTION_MSG : message);
		// For example, with exCode null, getCode gives ERROR_1000 and getErrorCode gives null.
		mExceptionCode = exCode == null ? ERROR_UNKNOWN_CODE : exCode;
		mErrorCode = exCode;
		mErrorInfo = message;
	}

	public String getMessage() {
		return super.getMessage();
	}

	/**
	 * 描述:错误码
	 * 
	 * @return 异常码
	 */
	public String getCode() {
		// This null check also covers the wrapping constructor, which never sets mExceptionCode.
		return mExceptionCode == null ? ERROR_UNKNOWN_CODE : mExceptionCode;
	}

	public SpeechServiceException(Exception e) {
		// Leaves every code field null, so getCode reports ERROR_UNKNOWN_CODE while getErrorCode
		// and getErrorInfo return null.
		super(e.getMessage(), e);
	}

	/**
	 * 通讯错误码
	 */
	public String getErrorCode() {
		return mErrorCode;
	}

	/**
	 * 互联错误信息
	 */
	public String getErrorInfo() {
		return mErrorInfo;
	}
}
