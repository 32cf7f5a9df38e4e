/*
 * Checked exception raised when a threshold is reached, with a default message saying so.
 */
package com.norrifen.adapters.mqadapter.exception;

public class BackoutThresholdException extends Exception {

	public BackoutThresholdException() {
		this("Threshold reached");
	}
	
	
	public BackoutThresholdException(String strMessage) {
		super(strMessage);

	
	}

}
