/*
 * Checked exception for time-outs, with a fixed default message when none is given.
 */
package com.norrifen.adapters.mqadapter.exception;

public class TimeOutException extends Exception {

	public TimeOutException() {
		this("Time out exception");
	}

	public TimeOutException(String strMessage) {
		super(strMessage);

	}

}
