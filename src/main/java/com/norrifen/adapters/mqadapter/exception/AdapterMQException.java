/*
 * Checked exception for adapter failures; the message-and-ID constructor appends the ID to the
 * text and keeps it for getId.
 */
package com.norrifen.adapters.mqadapter.exception;

public class AdapterMQException extends Exception {

	private int exceptionID;

	public AdapterMQException() {
		this("MQ Adapter Exception");
	}

	public AdapterMQException(String strMessage) {
		super(strMessage);
	}

	public AdapterMQException(String strMessage, int exceptionID) {
		super(strMessage + "  Exception ID : " + exceptionID);
		this.exceptionID = exceptionID;
	}

	public AdapterMQException(String message, Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * Returns zero unless the message-and-ID constructor was used.
	 */
	public int getId() {
		return exceptionID;
	}

}
