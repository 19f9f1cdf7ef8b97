/*
 * Base for queued operations with a string status lifecycle. run moves the status from INQUEUE to
 * EXECUTING, then to EXECUTED or EXEC_FAILED around exec; operate moves it to OPERATING, then to
 * OPERATED or OPER_FAILED around post. While exec runs, run also sets RequestParser's per-thread
 * failure flag from handleNetworkFailure, which decides whether network error codes carry the
 * RUNTIME prefix. Subclasses supply exec and post, and reset returns the status to INQUEUE for
 * reuse.
 */
package com.norsarix.operation;

import android.util.Log;

import com.norsarix.engine.IAsyncOperation;
import com.norsarix.engine.RequestParser;

public abstract class AbstractAsyncOperation implements IAsyncOperation {
	public static final String INQUEUE = "INQUEUE";
	public static final String EXECUTING = "EXECUTING";
	public static final String EXECUTED = "EXECUTED";
	public static final String FINISHED = "FINISHED";
	public static final String EXEC_FAILED = "EXEC_FAILED";
	public static final String NETWORK_FAILED = "NETWORK_FAILED";
	public static final String BIZ_FAILED = "BUSINESS_FAILED";
	public static final String OPERATING = "OPERATING";
	public static final String OPERATED = "OPERATED";
	public static final String OPER_FAILED = "OPER_FAILED";

	public String mStatus = INQUEUE;
	
	private static final String TAG = "LenovoData:AbstractAsyncOperation";
	
	protected String mBizErrorCode;

	public AbstractAsyncOperation() {
	}

	@Override
	public void run() {
		mStatus = EXECUTING;

		try {
			// Must be set before exec, so that RequestParser calls made by exec on this thread see
			// the flag.
			RequestParser.handleNetwkFailure.set(handleNetworkFailure());
			Log.d(getClass().getSimpleName(), "exec()");
			exec();
			mStatus = EXECUTED;
		} catch(RuntimeException rune){
			Log.e(TAG, "============RuntimeException: " + rune.toString());
			rune.printStackTrace();
			mStatus = EXEC_FAILED;
		}catch (Exception e1) {
			Log.e(TAG, "============Exception: " + e1.toString());
			e1.printStackTrace();
			mStatus = EXEC_FAILED;
		} finally {
			// Sets false rather than removing the value, so later RequestParser calls on this
			// thread outside an operation get prefixed codes instead of the plain codes a null
			// flag gives.
			RequestParser.handleNetwkFailure.set(false);
		}
	}

	/**
	 * Override it to set the per-thread network-failure flag used by
	 * RequestParser. If it is false, the thrown error codes get the
	 * RUNTIME_ prefix.
	 */
	public boolean handleNetworkFailure() {
		// Returning true instead yields plain codes, which SpeechNetServer.handleError maps to
		// specific messages.
		return false;
	}

	@Override
	public void operate() {
		mStatus = OPERATING;

		try {
			Log.d(getClass().getSimpleName(), "post()");
			post();
			mStatus = OPERATED;
		} catch (Exception e) {

			// Failures in post are swallowed and show up only as OPER_FAILED.
			e.printStackTrace();

			mStatus = OPER_FAILED;
		}
	}

	@Override
	public String status() {
		return mStatus;
	}

	@Override
	public void reset() {
		mStatus = INQUEUE;
		// Clears the last business error, so lastErr returns null until a subclass sets it again.
		mBizErrorCode = null;
	}

	@Override
	public int getProgress() {
		return -1;
	}

	@Override
	public String lastErr() {
		return mBizErrorCode;
	}

	@Override
	public int isSame(IAsyncOperation obj) {
		return -1;
	}

	@Override
	public boolean needAccessNet() {
		return true;
	}

	@Override
	public void OnErrHandling() {
	}

	protected abstract void exec() throws Exception;

	protected abstract void post() throws Exception;
}
