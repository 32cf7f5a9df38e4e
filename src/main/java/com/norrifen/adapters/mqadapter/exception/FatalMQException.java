/*
 * Checked exception for failures treated as fatal; an optional numeric ID is appended to the
 * message and kept for getId.
 */
package com.norrifen.adapters.mqadapter.exception;

public class FatalMQException extends Exception {

 
	private int exceptionID;
	
	public FatalMQException() {
		this("FatalMQException");
	}
	
	
	public FatalMQException(String strMessage) {
		super(strMessage);

	}
	
	public FatalMQException(String strMessage, int exceptionID) {
		super(strMessage+ "  Exception ID : "+exceptionID);
		this.exceptionID = exceptionID;

	}
	
	public FatalMQException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
	/**
	 * Zero unless the message-and-ID constructor was used.
	 */
	public int getId() {
		return exceptionID;
	}

}
